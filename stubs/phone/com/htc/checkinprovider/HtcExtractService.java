// Stand-in for the check-in app's extract service (com.htc.checkinprovider.HtcExtractService): it
// reads the customization zip through the URI the updater granted it (extra uriString), extracts
// cw.crc, cwpkg.zip and cw.prop into the phone's customization folder /data/data/cwtemp, remembers
// the package's cotaId (from the updater's cotasettings) as installed, and answers
// com.htc.intent.action.CHECKINPROVIDER_COTA_PARTITION_EXTRACT with isSuccess.
package com.htc.checkinprovider;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HtcExtractService extends Service {
    private static final String TAG = "HtcExtractService";
    static final File COTA_DIR = new File("/data/data/cwtemp");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int found = 0;
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(intent.getStringExtra("uriString")));
             ZipInputStream zip = new ZipInputStream(in)) {
            COTA_DIR.mkdirs();
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (!name.equals("cw.crc") && !name.equals("cwpkg.zip") && !name.equals("cw.prop")) continue;
                try (OutputStream os = new FileOutputStream(new File(COTA_DIR, name))) {
                    zip.transferTo(os);
                }
                found++;
            }
        } catch (Exception e) {
            Log.e(TAG, "extract failed", e);
            found = -1;
        }
        boolean success = found == 3;
        if (success) CheckinState.installedCotaId = cotaId();
        Log.i(TAG, "extracted to " + COTA_DIR + ", success=" + success);
        Intent answer = new Intent("com.htc.intent.action.CHECKINPROVIDER_COTA_PARTITION_EXTRACT");
        answer.putExtra("isSuccess", success);
        sendBroadcast(answer, htcCheckinService.PERMISSION);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** cota_id of the updater's cotasettings, -1 when unknown. */
    private int cotaId() {
        try (Cursor c = getContentResolver().query(Uri.parse("content://com.htc.updater/cotasettings"),
                new String[] {"_value"}, "_name=?", new String[] {"cota_id"}, null)) {
            if (c != null && c.moveToFirst()) return Integer.parseInt(c.getString(0));
        } catch (Exception e) {
            Log.w(TAG, "no cota_id: " + e);
        }
        return -1;
    }
}
