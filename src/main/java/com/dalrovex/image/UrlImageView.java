/*
 * Shows an image fetched by URL inside a frame holding one ImageView, with a fallback drawable for
 * missing or failed images. setImage records the current URL, hides the image and asks
 * ImageCacheWithThread for the bytes. imageReceived then downsamples and decodes them, errorNotify
 * shows the default, and both ignore callbacks for any URL but the current one. Bitmaps this view
 * decoded or was given are tracked and recycled before being replaced. OnParentPause recycles the
 * bitmap and marks the view for reload, OnParentResume requests the same URL again, and the static
 * helpers apply both to every such view in an activity's content tree.
 */
package com.dalrovex.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrovex.android.LogWrapper;

public class UrlImageView extends FrameLayout implements LoadImageDelegate {

    private Drawable def_image;
    /**
     * Fallback decode target size, used when the view has not been laid out yet; 0 means unset.
     */
    int reqHeight, reqWidth;
    /**
     * URL this view currently wants; results for any other URL are dropped.
     */
    private String urlpic;
    /**
     * Set by OnParentPause so the next setImage reloads even an unchanged URL, and so results
     * arriving meanwhile are ignored.
     */
    protected boolean needResume = false;
    /**
     * True only while picForRecycle holds a bitmap that this view may recycle.
     */
    protected boolean isNeedRecycle = false;
    protected Bitmap picForRecycle = null;
    ImageView image;

    public ImageView getImageView() {
        return image;
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
        try {
            // The ImageView is built from the same attributes and stays GONE until an image or the
            // default is shown.
            image = new ImageView(context, attrs);
            addView(image);
            image.setVisibility(View.GONE);
        } catch (Throwable e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

    public UrlImageView(Context context, String serviceurl) {
        super(context);
        image = new ImageView(context);
        addView(image);
        image.setVisibility(View.GONE);
    }

    public void OnParentPause() {
        if (urlpic != null) {
            needResume = true;
            recycleBitmap();
        }
    }

    public void OnParentResume() {
        setImage(urlpic);
    }

    public static void OnParentPauseForAllInView(Activity a) {
        // Walks from the activity's content root; if that root is not a ViewGroup, nothing is
        // paused.
        View view = a.findViewById(android.R.id.content);
        if (view instanceof ViewGroup) {
            OnParentPauseForAllInView((ViewGroup) view);
        }
    }

    public static void OnParentPauseForAllInView(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            // Recursion stops at a UrlImageView, so its own children are not searched.
            if (view instanceof UrlImageView) {
                ((UrlImageView) view).OnParentPause();
            } else if (view instanceof ViewGroup) {
                OnParentPauseForAllInView((ViewGroup) view);
            }
        }
    }

    public static void OnParentResumeForAllInView(Activity a) {
        View view = a.findViewById(android.R.id.content);
        if (view instanceof ViewGroup) {
            OnParentResumeForAllInView((ViewGroup) view);
        }
    }

    public static void OnParentResumeForAllInView(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof UrlImageView) {
                ((UrlImageView) view).OnParentResume();
            } else if (view instanceof ViewGroup) {
                OnParentResumeForAllInView((ViewGroup) view);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (Throwable e) {
            // If drawing throws, the bitmap is cleared and the default is shown instead of letting
            // the error propagate out of draw.
            image.setImageBitmap(null);
            setDefaultImage();
            LogWrapper.e("===", "try-catch", e);
        }
    }

    public void setDefImage(Drawable def) {
        def_image = def;
    }

    public void setDefImage(int idrs) {
        def_image = getResources().getDrawable(idrs);
    }

    public void clearOldImage() {
        // Forgetting the URL makes a later setImage with the same URL reload it and makes pending
        // callbacks for it be ignored.
        urlpic = null;
    }

    public void setDefImage(Bitmap def) {
        def_image = new BitmapDrawable(def);
    }

    public void setImage(String url_pic) {
        // Same URL and no pending resume: the image is already shown or on its way, so no new
        // request is made.
        if (url_pic != null && url_pic.equals(urlpic) && !needResume) {
            return;
        }

        needResume = false;
        urlpic = url_pic;
        if (urlpic != null) {
            // INVISIBLE rather than GONE keeps the view's layout space while the load runs.
            image.setVisibility(View.INVISIBLE);
            recycleBitmap();
            ImageCacheWithThread.getImage(url_pic, this);
        } else {
            try {
                setDefaultImage();
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
            }
        }
    }

    protected void setDefaultImage() {
        // The ImageView becomes visible even when no default drawable is set, in which case its
        // previous content stays.
        image.setVisibility(View.VISIBLE);
        if (def_image != null) {
            recycleBitmap();
            image.setImageDrawable(def_image);
        }
    }

    protected void setImageBitmap(Bitmap pic) {
        if (pic != null) {
            image.setVisibility(View.VISIBLE);
            recycleBitmap();
            image.setImageBitmap(pic);
            // From here on this view owns pic and recycles it when it is replaced or the parent
            // pauses.
            isNeedRecycle = true;
            picForRecycle = pic;
        } else {
            setDefaultImage();
        }
    }

    public void setImageBitmapMakeCopy(Bitmap pic) {
        // The bitmap returned by BitmapUtils.cropBitmap at the source's full size is the one this
        // view tracks and later recycles.
        Bitmap pc = BitmapUtils.cropBitmap(pic, pic.getWidth(), pic.getHeight());
        urlpic = null;
        setImageBitmap(pc);
    }

    public void setImageBitmapNoCopy(Bitmap pic) {
        // Clearing the URL keeps a late callback for an earlier request from replacing this
        // bitmap; the caller's bitmap becomes the one this view recycles.
        urlpic = null;
        setImageBitmap(pic);
    }

    public void imageReceived(String url_str, byte[] imgb) {
        if (urlpic == null || !url_str.equals(urlpic)) {
            return;
        }
        // While paused, the result is dropped; OnParentResume requests it again.
        if (needResume) {
            return;
        }
        if (imgb != null) {
            Bitmap bitmap;

            BitmapFactory.Options options = null;
            try {
                options = new BitmapFactory.Options();
                int w = getWidth(), h = getHeight();
                // Before layout, getWidth and getHeight return 0, so the size from setReqSize
                // stands in when both of its values are set.
                if (w == 0 || h == 0) {
                    if (reqHeight != 0 && reqWidth != 0) {
                        h = reqHeight;
                        w = reqWidth;
                    }
                }

                if (w != 0
                        && h != 0) {
                    int inSampleSize = 1;

                    // This first decode reads only the dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imgb, 0, imgb.length,
                            options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // Halves the size while both sides stay at least 1.8 times the target. For
                    // example, a 1000x800 image for a 200x150 view goes to 500x400, then 250x200,
                    // giving inSampleSize 4.
                    while ((double) width / 1.8 >= w
                            && (double) height / 1.8 >= h) {
                        width /= 2;
                        height /= 2;
                        inSampleSize *= 2;
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize;
                }
            } catch (Throwable e) {
                LogWrapper.e("===", "try-catch", e);
                errorNotify(urlpic);
                return;
            }

            try {
                // With no known target size, options keeps its defaults and the image decodes at
                // full size.
                bitmap = BitmapFactory.decodeByteArray(imgb, 0, imgb.length,
                        options);
            } catch (Throwable e) {
                LogWrapper.e("===", "try-catch", e);
                errorNotify(urlpic);
                return;
            }

            // setImageBitmap shows the default instead if decoding returned null.
            setImageBitmap(bitmap);

        } else {
            errorNotify(urlpic);
        }
    }

    public void errorNotify(String url_str) {
        if (urlpic == null || !url_str.equals(urlpic)) {
            return;
        }
        setDefaultImage();
    }

    public void setReqSize(int w, int h) {
        reqWidth = w;
        reqHeight = h;
    }

    protected void recycleBitmap() {
        if (isNeedRecycle && picForRecycle != null) {
            try
            {
                // The ImageView drops its references before the bitmap is recycled, so it no
                // longer points at a recycled bitmap.
                image.setImageURI(null);
                image.setImageBitmap(null);
                isNeedRecycle = false;
                picForRecycle.recycle();
                picForRecycle = null;
            }
            catch (Throwable e)
            {
                // Even on failure the reference is dropped, so the same bitmap is not recycled
                // twice.
                picForRecycle = null;
                isNeedRecycle = false;
                LogWrapper.e("===", "try-catch", e);
            }

        }

    }

}
