/*
 * Tests how station logos are fetched and shown. ImageCache downloads from serviceUrl, falls back
 * to serviceUrl1, and keeps files on disk. ImageCacheWithThread shares one load among waiting
 * delegates. UrlImageView shows either the downloaded image or a default one. BitmapUtils handles
 * camera results and converts dips to pixels. Before each test the cache folder moves into a
 * temporary folder and both server URLs point at the local catalogue server; tearDown puts the old
 * tempPath back directly.
 */
package com.dalrovex.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalrovex.internetradio.AndroidHost;
import com.dalrovex.internetradio.AppTestRunner;
import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Station logos from the server through the disk cache, the loader thread and the view. */
@RunWith(AppTestRunner.class)
public class ImagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String oldTempPath;

    @Before
    public void setUp() {
        // Saved so that tearDown can restore it after the temporary folder is deleted.
        oldTempPath = ImageCache.tempPath;
        ImageCache.setSystemTempPath(tmp.getRoot().getPath());
        RadioStationsActivity.serviceUrl = AndroidHost.startServer();
        RadioStationsActivity.serviceUrl1 = AndroidHost.startServer();
    }

    @After
    public void tearDown() {
        ImageCache.tempPath = oldTempPath;
    }

    private static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * A PNG file starts with byte 0x89 followed by the ASCII letters "PNG".
     */
    private static void assertPng(byte[] bytes) {
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals("PNG", new String(bytes, 1, 3));
    }

    @Test
    public void downloadedOnceThenServedFromDiskUntilDeleted() throws IOException {
        String image = "/images/i1.png?cache";
        byte[] first = ImageCache.getImage(image);
        assertPng(first);
        // Both servers are now unreachable, so the same bytes on the next call can only come from
        // the disk copy.
        RadioStationsActivity.serviceUrl = closedUrl();
        RadioStationsActivity.serviceUrl1 = RadioStationsActivity.serviceUrl;
        assertArrayEquals(first, ImageCache.getImage(image));
        ImageCache.deleteImageFromCache(image);
        // Once the file is deleted and no server answers, getImage returns null.
        assertNull(ImageCache.getImage(image));
    }

    @Test
    public void fallsBackToSecondServer() throws IOException {
        // Only the first server is closed; serviceUrl1 still reaches the live server.
        RadioStationsActivity.serviceUrl = closedUrl();
        assertPng(ImageCache.getImage("/images/i2.png?fallback"));
    }

    /**
     * Keeps the bytes and thread of the latest imageReceived call and ignores errors.
     */
    static class Delegate implements LoadImageDelegate {
        byte[] bytes;
        Thread thread;

        @Override
        public void imageReceived(String url_str, byte[] imgb) {
            bytes = imgb;
            thread = Thread.currentThread();
        }

        @Override
        public void errorNotify(String url_str) {
        }
    }

    @Test
    public void oneLoadReachesEveryWaitingDelegateOnMainLooper() {
        Delegate a = new Delegate();
        Delegate b = new Delegate();
        ImageCacheWithThread.getImage("/images/i3.png?thread", a);
        // Same path again while the first load is pending; the assertSame below shows both
        // delegates got the one array.
        ImageCacheWithThread.getImage("/images/i3.png?thread", b);
        AndroidHost.waitUntil(() -> a.bytes != null && b.bytes != null);
        assertPng(a.bytes);
        assertSame(a.bytes, b.bytes);
        // waitUntil idles the main looper, which runs the posted deliveries on its thread.
        assertSame(Looper.getMainLooper().getThread(), a.thread);
    }

    @Test
    public void urlImageViewShowsDownloadedImage() {
        UrlImageView view = new UrlImageView(RuntimeEnvironment.getApplication(), (String) null);
        view.setImage("/images/i4.png?view");
        // The image view stays invisible until the download finishes.
        assertEquals(View.INVISIBLE, view.getImageView().getVisibility());
        AndroidHost.waitUntil(() -> view.getImageView().getVisibility() == View.VISIBLE);
        assertEquals(48, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void urlImageViewShowsDefaultImageWhenDownloadFails() throws IOException {
        RadioStationsActivity.serviceUrl = closedUrl();
        RadioStationsActivity.serviceUrl1 = RadioStationsActivity.serviceUrl;
        UrlImageView view = new UrlImageView(RuntimeEnvironment.getApplication(), (String) null);
        // The default drawable must be set before setImage, so the failed download has something
        // to show.
        view.setDefImage(R.drawable.def_radio_img);
        view.setImage("/images/i5.png?failed");
        AndroidHost.waitUntil(() -> view.getImageView().getVisibility() == View.VISIBLE);
        // Robolectric's drawable shadow records which resource the shown drawable was created
        // from.
        assertEquals(R.drawable.def_radio_img, shadowOf(view.getImageView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cameraResultWithOnlyTheInlinePhotoIsSaved() {
        // Only an inline bitmap under "data", the way camera apps return a thumbnail when no
        // output file is given.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Uri saved = BitmapUtils.getCameraResult(activity, result, false);
        assertEquals(BitmapUtils.getTmpFileUri(), saved);
        assertTrue(new File(saved.getPath()).length() > 0);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dipsToPixelsRoundToNearest() {
        // hdpi scales by 1.5, so 3 dips is 4.5 pixels, rounded to 5.
        assertEquals(5, BitmapUtils.convertDipsToPixels(RuntimeEnvironment.getApplication(), 3));
    }
}
