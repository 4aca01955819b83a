/*
 * Loads images off the calling thread and delivers the results back through a Handler, merging
 * concurrent requests for the same URL. getImage registers a delegate under its URL, and only the
 * first request for that URL queues a task. The task runs ImageCache.getImage on a one-thread pool
 * and posts a message carrying a flag and the raw bytes. The handler notifies every delegate
 * registered for that URL and then drops the entry, so a later request starts a fresh load.
 */
package com.dalrovex.image;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCacheWithThread {

    /**
     * Maps a URL to the delegates waiting for it; an entry exists only while a load for that URL
     * is in flight.
     */
    private static Map<String, ArrayList<LoadImageDelegate>> loading_images = new ConcurrentHashMap<String, ArrayList<LoadImageDelegate>>();
    private static final int COMPLETE = 0;
    private static final int FAILED = 1;
    /**
     * A single worker means downloads run one at a time, in submission order.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(1);


    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first
     * initializes this class, and delegates are called on that thread.
     */
    private static final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bnd = msg.getData();
            String url = bnd.getString("urlstr");
            // A missing flag reads as -1, which counts as failure.
            int complete_flag = bnd.getInt("complete_flag", -1);
            List<LoadImageDelegate> objs = loading_images.get(url);
            if (complete_flag != COMPLETE) {
                if (objs != null) {
                    for (LoadImageDelegate o : objs) {
                        o.errorNotify(url);
                    }
                }
                loading_images.remove(url);
            } else {
                if (objs != null) {
                    for (LoadImageDelegate o : objs) {
                        // The bytes are handed over still encoded; decoding is left to each
                        // delegate.
                        if (bnd.getByteArray("bitmap") != null) {
                            o.imageReceived(url, bnd.getByteArray("bitmap"));
                        } else {
                            o.errorNotify(url);
                        }
                    }
                }
                loading_images.remove(url);
            }
            return true;
        }
    });

    public static void getImage(final String urlstr, LoadImageDelegate imp) {
        // A load is already in flight for this URL, so the delegate just joins its waiting list.
        if (loading_images.containsKey(urlstr)) {
            loading_images.get(urlstr).add(imp);
            return;
        }
        final ArrayList<LoadImageDelegate> cb_objs = new ArrayList<LoadImageDelegate>();
        cb_objs.add(imp);
        loading_images.put(urlstr, cb_objs);

        // The Thread object serves only as a Runnable when submitted to the pool; its run method
        // executes on the pool's worker.
        Thread getImageThread = new Thread() {
            public void run() {
                Message msg = new Message();
                Bundle bnd = new Bundle();
                try {
                    byte[] bitmap = ImageCache.getImage(urlstr);
                    bnd.putString("urlstr", urlstr);
                    if (bitmap != null) {
                        bnd.putInt("complete_flag", COMPLETE);
                        bnd.putByteArray("bitmap", bitmap);
                        msg.setData(bnd);
                        imageLoadedHandler.sendMessage(msg);
                    } else {
                        bnd.putInt("complete_flag", FAILED);
                        msg.setData(bnd);
                        imageLoadedHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    bnd.putInt("complete_flag", FAILED);
                    msg.setData(bnd);
                    imageLoadedHandler.sendMessage(msg);
                    return;
                }
            }
        };
        if (pool != null) {
            pool.submit(getImageThread);
        } else {
            getImageThread.start();
        }
    }
}
