package com.dalrovex.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalrovex.android.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Image helpers: rounded corners, centre cropping, dip conversion, saving a JPEG temp file, and
 * turning camera or editor results into a Uri. The static capture mode is shared state and is
 * stored in the "CAMERA" preferences as the enum ordinal. getCameraResult reads it and steps it
 * down from file Uri to media Uri to skip when the camera does not deliver as expected.
 * loadCaptureType must run before getCameraResult; while the mode is null the temp-file check
 * never runs.
 */
public class BitmapUtils {
  protected enum CaptureType { extraOutputFileUri, extraOutputMediaUri, extraOutputSkip };
  protected static CaptureType m_captureType = null;
  
  /**
   * Draws an opaque rounded rectangle and then draws the input with SRC_IN, so only pixels inside
   * the rectangle survive and the corners stay transparent; the radius is given in dips.
   */
  public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels) {
    if(null == input)
      return null;
      
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = convertDipsToPixels(context, pixels);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        return output;
  }

  public static int convertDipsToPixels(Context context, int dips) {
      final float scale = context.getResources().getDisplayMetrics().density;
      // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3 dips at density 1.5 gives
      // 4.5 + 0.5 = 5.
      return (int) (dips * scale + 0.5f);
  }
  
  public static boolean hasImageCaptureBug() {

      // list of known devices that have the bug
      ArrayList<String> devices = new ArrayList<String>();
      devices.add("android-devphone1/dream_devphone/dream");
      devices.add("generic/sdk/generic");
      devices.add("vodafone/vfpioneer/sapphire");
      devices.add("tmobile/kila/dream");
      devices.add("verizon/voles/sholes");
      devices.add("google_ion/google_ion/sapphire");

      return true;

  }
  
  public static Uri getTmpFileUri() {
    return Uri.fromFile(new File(ImageCache.getTempPath() + File.separator + "temp_bubbalon_picture.jpg"));
  }

  /**
   * Writes the bitmap as a quality-100 JPEG to the single temp file, overwriting any earlier
   * picture, and returns its Uri, or null if writing threw.
   */
  public static Uri saveBitmap(Bitmap bitmap, Context aContext) {
    if(null == bitmap)
      return null;
    
    Uri photoUri = getTmpFileUri();
    OutputStream outputStream = null;
    
    Uri newPhotoUri = photoUri;
    try {
      ContentResolver content = aContext.getContentResolver();
      outputStream = content.openOutputStream(photoUri);
      if(outputStream != null)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream );
    } catch (IOException e) {
      newPhotoUri = null;
    } catch (Exception e) {
      newPhotoUri = null;
    } finally {
      if(outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LogWrapper.e("===", "try-catch", e);
        }
      }
    }
    
    
    return newPhotoUri;
  }


  /**
   * Scales and centre-crops the bitmap to fill width by height, trimming the axis with the larger
   * ratio. E.g. 400x300 into 100x100 gives ratios 4 and 3, so a 300 px wide slice from x 50 to 350
   * is scaled to the target.
   */
  public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
    Bitmap res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(res);
    
    final int dleft = 0;
    final int dtop = 0;
    final int dright = width;
    final int dbottom = height;
    
    int left = 0;
    int top = 0;
    int right = bitmap.getWidth();
    int bottom = bitmap.getHeight();
    
    final Rect dst = new Rect(dleft, dtop, dright, dbottom);
    
    double dratioX = 1.0 * bitmap.getWidth() / width;
    double dratioY = 1.0 * bitmap.getHeight() / height;
    
    Rect srcNew;
    if(dratioX < dratioY) {
      int h = (int)(height * dratioX);
      top = (bitmap.getHeight() - h) / 2;
      bottom = h + (bitmap.getHeight() - h) / 2;
      
      srcNew = new Rect(left, top, right, bottom);
    }
    else {
      int w = (int)(width * dratioY);
      left = (bitmap.getWidth() - w) / 2;
      right = w + (bitmap.getWidth() - w) / 2;
      top = 0;
      bottom = bitmap.getHeight();
      
      srcNew = new Rect(left, top, right, bottom);
    }
    
    
    final Paint paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setDither(true);
    
    canvas.drawBitmap(bitmap, srcNew, dst, paint);
    
    return res;
  }

  protected static void loadCaptureType(Context aContext) {
    final String name = "CAMERA";
    final SharedPreferences prefs = aContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    final int captureType = prefs.getInt("captureType", 0);
    // Values 0, 1 and anything else map to the enum in declaration order, matching the ordinal
    // written by storeCaptureType.
    if(captureType == 0)
      m_captureType = CaptureType.extraOutputFileUri;
    else if(captureType == 1)
      m_captureType = CaptureType.extraOutputMediaUri;
    else
      m_captureType = CaptureType.extraOutputSkip;
  }

  /**
   * Expects m_captureType to be set, since its ordinal is stored.
   */
  protected static void storeCaptureType(Context aContext) {
    final String name = "CAMERA";
    final SharedPreferences prefs = aContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("captureType", m_captureType.ordinal());
    editor.commit();
  }

  
  /**
   * Without a stored choice the standard camera is assumed.
   */
  protected static boolean isStandardCamera(Context aContext) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    if(null != prefs)
      return prefs.getBoolean("stdcamera", true);
        
    return true;
  }
  
  /**
   * Resolves a photo Uri in this order: the Uri in the result intent, then the temp file for
   * file-Uri mode, then an action string holding a Uri, and finally the inline "data" bitmap saved
   * to the temp file. Returns null when none of these yields a photo.
   */
  public static Uri getCameraResult(Activity activity, Intent aData, boolean photoFromCamera) {
    Uri newPhotoUri = null;
    if(null != aData)
      newPhotoUri = aData.getData();
    
    boolean newCaptureType = false;
    // In file-Uri mode the camera is expected to have written the temp file; if it exists its Uri
    // is returned as is.
    if(null == newPhotoUri && photoFromCamera && m_captureType == CaptureType.extraOutputFileUri) {
      newPhotoUri = getTmpFileUri();
      try {
        File f = new File(getTmpFileUri().getPath());      
        if(!f.exists()) {
          // no file was written, fall back to the data returned in the intent
          newPhotoUri = null;
          m_captureType = CaptureType.extraOutputMediaUri;
          newCaptureType = true;
          storeCaptureType(activity);
        }
      }
      catch (Exception e) {
        LogWrapper.e("===", "try-catch", e);
      }
    }
    
    if(null == newPhotoUri && aData != null && aData.getExtras() != null) {
      // With no action the photo can only be the inline data.
      if(aData.getAction() != null && !aData.getAction().equals("inline-data")) {
        newPhotoUri = Uri.parse(aData.getAction());
      }
      else {
        // An inline bitmap in media-Uri mode means the camera also ignored the media Uri, so the
        // mode drops to skip. This is not done when the mode was lowered to media-Uri earlier in
        // this same call.
        if(photoFromCamera && m_captureType == CaptureType.extraOutputMediaUri && newCaptureType == false) {
          m_captureType = CaptureType.extraOutputSkip;
          storeCaptureType(activity);
        }
        
        Bitmap photo = (Bitmap) aData.getExtras().getParcelable("data");
        newPhotoUri = saveBitmap(photo, activity);
      }
    }    
    
    return newPhotoUri;
  }  

  /**
   * Same resolution as getCameraResult for an editor result, but without the temp-file check or
   * any capture-mode change.
   */
  public static Uri getEditResult(Activity activity, Intent aData) {
    Uri newPhotoUri = null;
    if(aData != null)
      newPhotoUri = aData.getData();
    
    if(null == newPhotoUri) {
      // With no action the photo can only be the inline data.
      if(aData.getAction() != null && !aData.getAction().equals("inline-data")) {
        newPhotoUri = Uri.parse(aData.getAction());
      }
      else {
        Bitmap photo = (Bitmap) aData.getExtras().getParcelable("data");
        newPhotoUri = saveBitmap(photo, activity);
      }
    }    
    
    return newPhotoUri;
  }
}
