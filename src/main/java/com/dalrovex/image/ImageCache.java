/*
 * Stores downloaded images as files in a cache directory and serves them back, keyed by the
 * relative URL string. getImage reads the cached file for a URL first. On a miss, loadFromUrlSafe
 * fetches the image by prefixing RadioStationsActivity.serviceUrl, falling back to serviceUrl1 if
 * that throws, and cacheImage then writes the bytes under the same derived name. The cache
 * directory is shared static state: set it with setSystemTempPath before use, or the first
 * getTempPath call falls back to the JVM temp directory. Empty byte arrays are never written and
 * empty files are read as misses, so a zero-length entry means fetch again.
 */
package com.dalrovex.image;

import com.dalrovex.android.LogWrapper;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {

    /**
     * Absolute cache directory; null until setSystemTempPath runs, either directly or through
     * getTempPath.
     */
    protected static String tempPath;

    public static void setSystemTempPath(String basepath) {
        // The cache lives in an InternetRadioCache subdirectory of the given base; mkdirs creates
        // any missing parents and its result is not checked.
        tempPath = basepath + File.separator + "InternetRadioCache";
        (new File(tempPath)).mkdirs();
    }

    private static String getCacheFileName(String fileName) {
        // Escapes slash, colon, question mark and dot so a URL becomes one flat file name, e.g.
        // "img/a.png" becomes "img%2Fa%2Epng".
        String res = fileName.replace("/", "%2F");
        res = res.replace(":", "%3A");
        res = res.replace("?", "%3F");
        res = res.replace(".", "%2E");

        return res;
    }

    public static String getTempPath() {
        // Lazy default, so callers that never configured a path still get a directory.
        if (tempPath == null) {
            setSystemTempPath(System.getProperty("java.io.tmpdir"));
        }
        return tempPath;
    }

    public static void deleteImageFromCache(String urlstr) {
        String fn = getCacheFileName(urlstr);
        try {
            File f = new File(getTempPath() + File.separator + fn);
            if (!f.exists()) {
                return;
            }

            f.delete();
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

    public static byte[] getCachedImage(String urlstr) {
        String fn = getCacheFileName(urlstr);
        if (fn != null) {
            try {
                File f = new File(getTempPath() + File.separator + fn);
                if (!f.exists()) {
                    return null;
                }

                // The file length is cast to int because it sizes a single byte array; the whole
                // file is read into memory at once.
                int len = (int) f.length();

                // Zero-length files count as misses, matching cacheImage, which never writes empty
                // data.
                if (len == 0) {
                    return null;
                }

                FileInputStream fis = new FileInputStream(f);

                byte[] b = new byte[len];
                // readFully fills the array completely or throws EOFException, an IOException,
                // which is logged and yields null.
                new DataInputStream(fis).readFully(b);
                fis.close();
                return b;
            } catch (FileNotFoundException e) {
                LogWrapper.e("===", "try-catch", e);
                return null;
            } catch (IOException e) {
                LogWrapper.e("===", "try-catch", e);
                return null;
            }
        }
        return null;

    }


    public static byte[] getImage(String url_str) {
        byte[] img_b;
        if (url_str == null) {
            return null;
        }

        if (((img_b = getCachedImage(url_str)) != null)) {
            return img_b;
        }

        img_b = loadFromUrlSafe(url_str);
        if (img_b != null) {
            // Only successful downloads are cached, so a failed fetch is retried on the next call.
            cacheImage(img_b, url_str);
        }
        return img_b;
    }

    public static void cacheImage(byte[] im, String url_str) {
        if (im == null || url_str == null) {
            return;
        }

        if (im.length == 0) {
            return;
        }

        BufferedOutputStream out = null;
        File f;
        String nm;
        try {
            nm = getCacheFileName(url_str);
            f = new File(getTempPath() + File.separator + nm);
            // createNewFile does nothing if the file already exists; the FileOutputStream then
            // truncates it, so caching the same URL again overwrites the old bytes.
            f.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(f));
            out.write(im);
            out.flush();
        } catch (IOException ignored) {
            LogWrapper.e("===", "try-catch", ignored);
        } catch (Throwable e) {
            LogWrapper.e("===", "try-catch", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    LogWrapper.e("===", "try-catch", ignored);
                }
            }
        }
    }

    public static byte[] loadFromUrlSafe(String url_str) {
        try {
            // A failure from the primary server is swallowed without logging so the secondary one
            // can be tried; only a second failure is logged and turned into null.
            return loadFromUrl(RadioStationsActivity.serviceUrl + url_str);
        } catch (Exception ignored) {

        }
        try {
            return loadFromUrl(RadioStationsActivity.serviceUrl1 + url_str);
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }
        return null;
    }

    public static byte[] loadFromUrl(String url_str) throws IOException {
        URL connURL;
        URLConnection conn;
        InputStream is = null;
        ByteArrayOutputStream ostream = null;

        try {

            connURL = new URL(url_str);
            conn = connURL.openConnection();
            // Connecting and each read give up after 10 seconds with an IOException that reaches
            // the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(true);
            is = conn.getInputStream();

            ostream = new ByteArrayOutputStream();
            int tmp_len;
            byte[] tmp_buf;
            // Drains whatever available() reports in chunks; read may return fewer bytes than
            // requested, so the returned count, not tmp_len, bounds each write.
            while ((tmp_len = is.available()) > 0) {
                tmp_buf = new byte[tmp_len];
                ostream.write(tmp_buf, 0, is.read(tmp_buf));
            }

            int c;
            // available() can report 0 before the stream ends, so this byte-by-byte loop reads the
            // rest until end of stream.
            while ((c = is.read()) != -1) {
                ostream.write(c);
            }

            return ostream.toByteArray();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogWrapper.e("===", "try-catch", e);
                }
            }
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (IOException e) {
                    LogWrapper.e("===", "try-catch", e);
                }
            }
        }
    }

}
