/*
 * Resumes unfinished work: it queries every row whose status is below STATUS_SUCCESS and starts a
 * DownloadThread for each, leaving rows that already have a thread to startDownload, then stops
 * itself. START_NOT_STICKY means the system does not restart it if it is killed.
 */
package com.htc.updater.download;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.htc.updater.util.Const;

/**
 * Started at boot: starts again the downloads that were pending or running.
 */
public class DownloadService extends Service {

    private static final String TAG = Const.LOG_PREFIX + DownloadService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cursor cursor = getContentResolver().query(DownloadProvider.DOWNLOADS_URI, new String[] { "_id" },
                "status<?", new String[] { String.valueOf(DownloadProvider.STATUS_SUCCESS) }, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                if (Const.LOG) Log.d(TAG, "resume download " + cursor.getLong(0));
                DownloadThread.startDownload(this, cursor.getLong(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
