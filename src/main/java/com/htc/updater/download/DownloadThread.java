/*
 * Runs one thread per download row and tracks threads in a static map keyed by row id, so
 * startDownload does not add a second thread for a row that is already there. The thread reads the
 * row's URL, name hint, header, destination and network rules, chooses the file, then loops. While
 * the network is not allowed it waits; otherwise it requests the file, resuming with a Range
 * header from the bytes already written, and copies it while saving progress at most every half
 * second. Every write goes through save, which reports failure once the download is cancelled or
 * its row is gone, and that ends the thread. finish writes the final state, wakes threads waiting
 * on mWaitObject and starts DownloadEventService with the completion intent.
 */
package com.htc.updater.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.htc.updater.R;
import com.htc.updater.service.DownloadEventService;
import com.htc.updater.util.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads one row of DownloadProvider over HTTP and keeps the row up to date.
 */
public class DownloadThread extends Thread {

    private static final String TAG = Const.LOG_PREFIX + DownloadThread.class.getSimpleName();

    /** False while a thread writes a row's final state; DownloadEventService waits for true. */
    public static Boolean isAlreadySaveDB = null;
    /**
     * finish takes this lock to set isAlreadySaveDB to true and wake all threads waiting on it.
     */
    public static final Object mWaitObject = new Object();

    public static final String ACTION_DOWNLOAD_COMPLETED = "android.intent.action.DOWNLOAD_COMPLETED";
    public static final String ACTION_NOTIFICATION_CLICKED = "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";

    private static final int STATUS_RUNNING = 192;
    private static final int STATUS_WAITING_FOR_NETWORK = 195;
    private static final int STATUS_QUEUED_FOR_WIFI = 196;
    private static final int STATUS_INSUFFICIENT_SPACE = 198;
    private static final int STATUS_DEVICE_NOT_FOUND = 199;
    private static final int STATUS_FILE_ERROR = 492;
    private static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    private static final int STATUS_HTTP_DATA_ERROR = 495;

    private static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
    private static final int VISIBILITY_HIDDEN = 2;

    private static final int TIMEOUT_MSEC = 30 * 1000;
    /**
     * While the network is unusable, the paused status is written again and the network rechecked
     * every 5 s.
     */
    private static final long NETWORK_POLL_MSEC = 5 * 1000;
    /**
     * During a transfer, progress reaches the database and the notification at most once every 500
     * ms.
     */
    private static final long PROGRESS_MSEC = 500;
    private static final String NOTIFICATION_TAG = "download";

    /**
     * Guarded by its own lock. An entry lasts from startDownload until run ends or cancelDownload
     * removes it.
     */
    private static final HashMap<Long, DownloadThread> sRunning = new HashMap<Long, DownloadThread>();

    private final Context mContext;
    private final long mId;
    private final Uri mUri;
    /**
     * Volatile because cancelDownload sets it from another thread; the copy loop and save both
     * check it.
     */
    private volatile boolean mCancelled = false;
    /**
     * Set once the target path is chosen; run deletes this file after a cancel.
     */
    private File mFile;

    private DownloadThread(Context context, long id) {
        super("DownloadThread-" + id);
        // The application context keeps the thread from holding an activity or service past its
        // lifetime.
        mContext = context.getApplicationContext();
        mId = id;
        mUri = ContentUris.withAppendedId(DownloadProvider.DOWNLOADS_URI, id);
    }

    /** Starts the row's download unless it is already running. */
    public static void startDownload(Context context, long id) {
        synchronized (sRunning) {
            // A row already in the map is left alone, so a resume from DownloadService does not
            // duplicate a thread that insert started.
            if (!sRunning.containsKey(id)) {
                DownloadThread thread = new DownloadThread(context, id);
                sRunning.put(id, thread);
                thread.start();
            }
        }
    }

    /** Stops the row's download, if it runs. */
    public static void cancelDownload(long id) {
        DownloadThread thread;
        synchronized (sRunning) {
            // Removed under the lock, so a later startDownload can start a new thread even while
            // this one is still ending.
            thread = sRunning.remove(id);
        }
        if (thread != null) {
            // The transfer sees the flag at its next block; disconnect() would wait for that read.
            thread.mCancelled = true;
            // The interrupt cuts short a sleep in the network wait.
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            download();
        } finally {
            synchronized (sRunning) {
                // Compares identity: after a cancel and restart, the map holds the newer thread,
                // which must not be removed.
                if (sRunning.get(mId) == this) {
                    sRunning.remove(mId);
                }
            }
            // Only a cancelled run deletes its partial file and notification; any other ending
            // keeps them.
            if (mCancelled) {
                if (mFile != null) mFile.delete();
                getNotificationManager().cancel(NOTIFICATION_TAG, (int) mId);
            }
        }
    }

    private void download() {
        String url, hint, header;
        int destination, allowedNetworks;
        boolean allowRoaming;
        Cursor cursor = mContext.getContentResolver().query(mUri, new String[] { "uri", "hint",
                "http_header_htc1s", "destination", "allowed_network_types", "allow_roaming" }, null, null, null);
        try {
            // The row was deleted before the thread ran, so there is nothing to do.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            url = cursor.getString(0);
            hint = cursor.getString(1);
            header = cursor.getString(2);
            destination = cursor.getInt(3);
            // A null network type means every bit is set, so checkNetwork accepts any network
            // type.
            allowedNetworks = cursor.isNull(4) ? ~0 : cursor.getInt(4);
            // A null allow_roaming reads as 0, so roaming is refused.
            allowRoaming = cursor.getInt(5) != 0;
        } finally {
            if (cursor != null) cursor.close();
        }

        File dir = StorageUtils.getDownloadDir(mContext, destination);
        if (dir == null) {
            finish(STATUS_DEVICE_NOT_FOUND, 0, 0);
            return;
        }
        // The result of mkdirs is ignored; isDirectory covers both an existing folder and a failed
        // creation.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            Log.e(TAG, "Can't create " + dir);
            finish(STATUS_FILE_ERROR, 0, 0);
            return;
        }
        // The name is the hint's last path segment, or update.zip. current starts at 0 below, so
        // the first open truncates any file already there.
        mFile = new File(dir, StorageUtils.getRenameFile(hint));
        ContentValues values = new ContentValues();
        values.put("_data", mFile.getAbsolutePath());
        // The path is stored before the transfer so that DownloadProvider.delete can remove the
        // file; false here means cancelled or the row is gone.
        if (!save(values)) {
            return;
        }

        // These counters persist across loop passes, so after a dropped connection the next pass
        // resumes from the bytes already written.
        long current = 0;
        long total = 0;
        while (!mCancelled) {
            // A non-zero value is a paused status. It is saved, which also updates the
            // notification, and the loop sleeps; this does not count as a failure.
            int networkStatus = checkNetwork(allowedNetworks, allowRoaming);
            if (networkStatus != 0) {
                if (!saveStatus(networkStatus, current, total)) {
                    return;
                }
                try {
                    Thread.sleep(NETWORK_POLL_MSEC);
                } catch (InterruptedException e) {
                    // An interrupt comes from cancelDownload, so the thread ends.
                    return;
                }
                continue;
            }
            if (!saveStatus(STATUS_RUNNING, current, total)) {
                return;
            }
            FileOutputStream out = null;
            InputStream in = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MSEC);
                connection.setReadTimeout(TIMEOUT_MSEC);
                // Only one header is sent, split at the first colon: "X-Token: abc" gives the name
                // "X-Token" and the value "abc". A missing colon, or one at position 0, skips it.
                if (header != null && header.indexOf(':') > 0) {
                    int colon = header.indexOf(':');
                    connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                if (current > 0) {
                    connection.setRequestProperty("Range", "bytes=" + current + "-");
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_PARTIAL && current > 0) {
                    // A 206 carries only the remaining length, so total is written plus remaining,
                    // e.g. 4096 + 6144 = 10240.
                    total = current + connection.getContentLengthLong();
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 sends the whole body from the start, so the count restarts and the
                    // file is opened without append below; an unknown length (-1) becomes 0.
                    current = 0;
                    total = Math.max(connection.getContentLengthLong(), 0);
                } else {
                    // HTTP codes 400 to 599 are stored as the status itself; any other code,
                    // including a 206 when nothing was written yet, becomes
                    // STATUS_UNHANDLED_HTTP_CODE.
                    finish(code >= 400 && code < 600 ? code : STATUS_UNHANDLED_HTTP_CODE, current, total);
                    return;
                }
                // Only the bytes still to come must fit, e.g. total 100 MB with 40 MB written
                // needs 60 MB usable. An unknown total of 0 always passes.
                if (total > dir.getUsableSpace() + current) {
                    finish(STATUS_INSUFFICIENT_SPACE, current, total);
                    return;
                }
                try {
                    // Appends when resuming and truncates after a fresh 200.
                    out = new FileOutputStream(mFile, current > 0);
                } catch (IOException e) {
                    Log.e(TAG, "Can't write " + mFile, e);
                    finish(STATUS_FILE_ERROR, current, total);
                    return;
                }
                in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long lastSaved = 0;
                int count;
                // Stops on a cancel or at end of stream.
                while (!mCancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    current += count;
                    long now = System.currentTimeMillis();
                    // lastSaved starts at 0, so the first block is always saved.
                    if (now - lastSaved >= PROGRESS_MSEC) {
                        lastSaved = now;
                        // False means the row was deleted or the download cancelled.
                        if (!saveStatus(STATUS_RUNNING, current, total)) {
                            return;
                        }
                    }
                }
                if (mCancelled) {
                    // On a cancel, run's finally block deletes the file.
                    return;
                }
                if (total > 0 && current < total) {
                    // A stream that ends early with a known length is handled like a dropped
                    // connection in the catch below.
                    throw new IOException("connection closed at " + current + " of " + total);
                }
                // When the length was unknown, the total is recorded as the bytes received.
                finish(DownloadProvider.STATUS_SUCCESS, current, Math.max(total, current));
                return;
            } catch (IOException e) {
                Log.e(TAG, "Download " + mId + " stopped: " + e);
                // If the network is still usable, the error is final. Otherwise the loop
                // continues: after a network loss it waits and resumes, and after a cancel it
                // exits at the while test.
                if (!mCancelled && checkNetwork(allowedNetworks, allowRoaming) == 0) {
                    finish(STATUS_HTTP_DATA_ERROR, current, total);
                    return;
                }
            } finally {
                // Runs on every path, including the returns inside the try.
                close(in);
                close(out);
                if (connection != null) connection.disconnect();
            }
        }
    }

    /** 0 when the active network may be used, else the paused status to show. */
    private int checkNetwork(int allowedNetworks, boolean allowRoaming) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Disconnected, no network at all, or roaming without permission all mean waiting for the
        // network.
        if (info == null || !info.isConnected() || (info.isRoaming() && !allowRoaming)) {
            return STATUS_WAITING_FOR_NETWORK;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile is allowed only with its bit set, otherwise the row is queued for Wi-Fi; any
            // other network type, e.g. Ethernet, is judged by the Wi-Fi bit.
            return (allowedNetworks & DownloadManager.Request.NETWORK_MOBILE) != 0 ? 0 : STATUS_QUEUED_FOR_WIFI;
        }
        return (allowedNetworks & DownloadManager.Request.NETWORK_WIFI) != 0 ? 0 : STATUS_WAITING_FOR_NETWORK;
    }

    /** Writes the row; false when it is gone or the download was cancelled. */
    private boolean save(ContentValues values) {
        if (mCancelled) {
            return false;
        }
        // Every save also refreshes lastmod.
        values.put("lastmod", System.currentTimeMillis());
        // A count of 0 means the row was deleted, and the caller stops.
        return mContext.getContentResolver().update(mUri, values, null, null) > 0;
    }

    private boolean saveStatus(int status, long current, long total) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("current_bytes", current);
        values.put("total_bytes", total);
        if (!save(values)) {
            return false;
        }
        // The notification is updated only after the write succeeds.
        notifyProgress(status, current, total);
        return true;
    }

    /** Writes the final state, then tells DownloadEventService. */
    private void finish(int status, long current, long total) {
        // Set to false before the write and to true after it even if the write fails, so waiters
        // are always released.
        isAlreadySaveDB = false;
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("current_bytes", current);
        values.put("total_bytes", total);
        boolean saved = save(values);
        synchronized (mWaitObject) {
            isAlreadySaveDB = true;
            mWaitObject.notifyAll();
        }
        // The completion intent goes out only when the final state reached the row; a cancelled or
        // deleted row gets none.
        if (saved) {
            notifyProgress(status, current, total);
            mContext.startService(getEventIntent(ACTION_DOWNLOAD_COMPLETED));
        }
    }

    private Intent getEventIntent(String action) {
        // An explicit intent to DownloadEventService, with the row URI as its data.
        Intent intent = new Intent(action, mUri, mContext, DownloadEventService.class);
        Cursor cursor = mContext.getContentResolver().query(mUri, new String[] { "update_type" }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // update_type must name a Const.UpdateType constant; for any other text, valueOf
                // throws IllegalArgumentException.
                intent.putExtra(Const.VAR_UPDATE_TYPE, Const.UpdateType.valueOf(cursor.getString(0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return intent;
    }

    /** Shows the row's notification as its visibility asks. */
    private void notifyProgress(int status, long current, long total) {
        // The notification stays hidden when the row cannot be read.
        int visibility = VISIBILITY_HIDDEN;
        String title = null;
        Cursor cursor = mContext.getContentResolver().query(mUri, new String[] { "visibility", "title" }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                visibility = cursor.getInt(0);
                title = cursor.getString(1);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // STATUS_SUCCESS and every error status (200 and above) count as completed; the pending,
        // paused and running statuses are below it.
        boolean completed = status >= DownloadProvider.STATUS_SUCCESS;
        NotificationManager nm = getNotificationManager();
        // Hidden rows never show a notification. A completed row keeps one only with
        // VISIBILITY_VISIBLE_NOTIFY_COMPLETED; other visibilities show progress only.
        if (visibility == VISIBILITY_HIDDEN || (completed && visibility != VISIBILITY_VISIBLE_NOTIFY_COMPLETED)) {
            nm.cancel(NOTIFICATION_TAG, (int) mId);
            return;
        }
        // The row id as request code gives each row its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent click = PendingIntent.getService(mContext, (int) mId,
                getEventIntent(ACTION_NOTIFICATION_CLICKED), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.stat_notify_running_services)
                .setContentTitle(title)
                .setContentIntent(click)
                .setOngoing(!completed)
                .setAutoCancel(completed);
        if (!completed) {
            // Progress is in KiB so that sizes above 2 GiB fit an int, e.g. a 3 GiB total gives
            // 3145728. A total of 0 or less shows an indeterminate bar.
            builder.setProgress((int) (total >> 10), (int) (current >> 10), total <= 0);
        }
        nm.notify(NOTIFICATION_TAG, (int) mId, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Close errors are ignored, since the outcome of the transfer is already decided.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
