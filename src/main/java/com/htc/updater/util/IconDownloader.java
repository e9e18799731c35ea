/*
 * Loads app icons for list rows off the UI thread and keeps them both in memory and on disk.
 * ShowIcon serves a bitmap from the in-memory map; on a miss it shows the default icon and calls
 * downloadIcon. downloadIcon pushes a request onto a shared stack and starts the single worker
 * thread on first use. The worker pops requests and loads each bitmap through getURLBitmap, from a
 * disk file, a package icon or HTTP. It stores the bitmap in the map, posts it to the view on the
 * UI thread if the view still wants that path, and writes it to disk with saveToCache; stopThread
 * interrupts the worker.
 */
package com.htc.updater.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcListItemColorIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

// Download the icon from URL/APK and then cache locally
public class IconDownloader {
    public static final String DIRECTORY_NAME = "ApkIcon";
    private static final String TAG = "UpdaterAPK | " + IconDownloader.class.getSimpleName();
    private Context mContext;

    /**
     * Keyed by the full download path. ShowIcon reads it and the worker writes it, so every access
     * synchronizes on the map itself. Nothing here ever removes an entry.
     */
    private HashMap<String, Bitmap> mIconCache = new HashMap<String, Bitmap>();
    private File mCacheDir;
    private IconQueue mIconQueue = new IconQueue();
    private IconDownloadThread mIconDownloadThread = new IconDownloadThread();
    private int mDefaultAppIcon;
    /**
     * Set by getURLBitmap and read by saveToCache. The worker calls them in that order for one
     * request, so the saved file takes the name of the icon just loaded.
     */
    private String mFileName;

    /**
     * One pending request: the path to load and the view that asked for it.
     */
    private class QueueElement {
        public String mIconDownloadPath;
        public HtcListItemColorIcon mApkIcon;

        public QueueElement(String iconDownloadPath, HtcListItemColorIcon imageView) {
            this.mIconDownloadPath = iconDownloadPath;
            this.mApkIcon = imageView;
        }
    }

    class IconQueue {
        /**
         * Used as a LIFO queue, so the worker pops the newest request first and the row most
         * recently bound is served before older ones. Every access synchronizes on this stack, and
         * it is also the monitor the worker waits on.
         */
        private Stack<QueueElement> mQueueElementStack = new Stack<QueueElement>();

        /**
         * Drops every pending request aimed at this view, so a view reused for another row does
         * not receive the older row's icon. Views are compared by identity, and requests for other
         * views stay queued.
         */
        public void removeRedundant(HtcListItemColorIcon apkIcon) {
            synchronized (mQueueElementStack) {
                Iterator<QueueElement> iterator = mQueueElementStack.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().mApkIcon == apkIcon) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Single worker loop: it waits while the stack is empty, pops one request, then loads it
     * outside the lock so that callers pushing requests are not blocked during network or disk
     * work.
     */
    class IconDownloadThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (mIconQueue.mQueueElementStack) {
                        // Waits only when the stack is empty; the push in downloadIcon calls
                        // notifyAll on this same monitor to wake it. An interrupt during wait
                        // throws InterruptedException, which ends the loop.
                        if (mIconQueue.mQueueElementStack.size() == 0) {
                            mIconQueue.mQueueElementStack.wait();
                        }
                    }

                    QueueElement queueElement = null;
                    synchronized (mIconQueue.mQueueElementStack) {
                        // Checked again under a fresh lock because removeRedundant may have
                        // emptied the stack between the two synchronized blocks.
                        if (mIconQueue.mQueueElementStack.size() != 0) {
                            queueElement = mIconQueue.mQueueElementStack.pop();
                        }
                    }
                    if (queueElement != null) {
                        try {
                            Bitmap bmp = null;
                            bmp = getURLBitmap(queueElement.mIconDownloadPath);
                            if (bmp != null) {
                                synchronized (mIconCache) {
                                    mIconCache.put(queueElement.mIconDownloadPath, bmp);
                                }
                                // Make sure the item is at its original position
                                if (((String) queueElement.mApkIcon.getTag()).equals(queueElement.mIconDownloadPath)) {
                                    BitmapDisplayer bd = new BitmapDisplayer(bmp, queueElement.mApkIcon);
                                    // The view's context must be an Activity, because the bitmap
                                    // is handed to the UI thread through runOnUiThread.
                                    Activity a = (Activity) queueElement.mApkIcon.getContext();
                                    a.runOnUiThread(bd);
                                }
                                saveToCache(bmp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Thread.interrupted clears the flag as it reads it. An interrupt that arrives
                    // while a request is loading ends the loop once that request is done.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public IconDownloader(Context c) {
        if (Const.LOG) {
            Log.d(TAG, "IconDownloader()");
        }
        // Icons persist under the app cache directory in ApkIcon; mkdir creates only this last
        // directory level.
        mCacheDir = new File(c.getCacheDir().toString(), DIRECTORY_NAME);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdir();

            if (Const.LOG) {
                Log.d(TAG, "IconDownloader() create folder : " + mCacheDir.getAbsolutePath());
            }
        }
        this.mContext = c;
        mDefaultAppIcon = android.R.drawable.sym_def_app_icon;

        mIconDownloadThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    public void ShowIcon(String iconDownloadPath, HtcListItemColorIcon apkIcon) {
        if (Const.LOG) {
            Log.d(TAG, "DisplayImage() Icon download path = " + iconDownloadPath);
        }
        Bitmap cached;
        synchronized (mIconCache) {
            cached = mIconCache.get(iconDownloadPath);
        }
        // A map hit is shown at once. A miss shows the platform default app icon and queues a
        // load, which replaces it later only if the tag still matches.
        if (cached != null) {
            apkIcon.setColorIconImageBitmap(cached);
        } else {
            // Unloaded bitmap, show the default icon instead
            apkIcon.setColorIconImageResource(mDefaultAppIcon);
            downloadIcon(iconDownloadPath, apkIcon);
        }
    }

    public void downloadIcon(String iconDownloadPath, HtcListItemColorIcon apkIcon) {
        if (Const.LOG) {
            Log.d(TAG, "downloadIcon()");
        }
        // Remove redundant
        mIconQueue.removeRedundant(apkIcon);

        QueueElement queueElement = new QueueElement(iconDownloadPath, apkIcon);

        synchronized(mIconQueue.mQueueElementStack) {
            mIconQueue.mQueueElementStack.push(queueElement);
            mIconQueue.mQueueElementStack.notifyAll();
        }

        // Starting a Thread twice throws IllegalThreadStateException, so start is called only from
        // the NEW state. After stopThread the thread has ended and is not restarted, so later
        // requests just stay queued.
        if (mIconDownloadThread.getState() == Thread.State.NEW) {
            mIconDownloadThread.start();
        }
    }

    /** Ends the worker thread; the owning screen calls this when it is destroyed. */
    public void stopThread() {
        mIconDownloadThread.interrupt();
    }

    /**
     * The file name is the text after the last '/'; for example "a/b/icon.png" gives "icon.png",
     * and a path with no '/' gives lastIndexOf -1, so the whole path is used. A cached file of
     * that name is decoded first. Otherwise a path not starting with "http" goes to
     * UpdaterUtil.getPreloadAppIcon, and anything else is fetched over HTTP. Returns null when
     * every source fails.
     */
    public Bitmap getURLBitmap(String iconDownloadPath) {
        //Get icon file name
        mFileName = iconDownloadPath.substring(iconDownloadPath.lastIndexOf('/')+1,iconDownloadPath.length());
        String iconCachePath = mCacheDir.toString() + "/" + mFileName;
        Bitmap bitmap = BitmapFactory.decodeFile (iconCachePath);

        if (bitmap != null) {
            if (Const.LOG) {
                Log.d(TAG, "getURLBitmap() from cache = " + iconCachePath);
            }
        } else if (!iconDownloadPath.startsWith("http")) {
            if (Const.LOG) {
                Log.d(TAG, "getURLBitmap() from apk source = " + iconDownloadPath);
            }
            bitmap = null;
            try {
                // The cast throws if the drawable is not a BitmapDrawable; the catch logs it and
                // null is returned.
                BitmapDrawable bd = (BitmapDrawable) UpdaterUtil.getPreloadAppIcon(mContext, iconDownloadPath);
                if (bd != null) {
                    bitmap = bd.getBitmap();
                }
            } catch (Exception e) {
                Log.e(TAG, "Can not convert icon to bitmap from path : " + iconDownloadPath);
                e.printStackTrace();
            }
        } else {
            if (Const.LOG) {
                Log.d(TAG, "getURLBitmap() from URL = " + iconDownloadPath);
            }

            try {
                URL iconDownloadPathUrl = new URL(iconDownloadPath);
                HttpURLConnection conn = (HttpURLConnection) iconDownloadPathUrl.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, and the worker then skips
                // caching.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "getURLBitmap() can not download file : " + iconDownloadPath);
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    //Save bitmap to the cache folder as PNG
    private void saveToCache(Bitmap bmp) {
        // The quality argument is ignored for PNG. An existing file of the same name is
        // overwritten, and failures are only logged.
        String iconCachePath = mCacheDir.toString() + "/" + mFileName;

        try {
            FileOutputStream os = new FileOutputStream(iconCachePath);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
            } finally {
                os.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveToCache() can not save file : " + iconCachePath);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread to set the loaded bitmap on the view.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap mBitmap;
        HtcListItemColorIcon mApkIcon;

        public BitmapDisplayer(Bitmap b, HtcListItemColorIcon apkIcon) {
            mBitmap = b;
            mApkIcon = apkIcon;
        }

        public void run() {
            if (mBitmap != null) {
                mApkIcon.setColorIconImageBitmap(mBitmap);
            }
        }
    }
}
