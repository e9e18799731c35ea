// Stand-in for the check-in app's preload copy service (com.htc.checkinprovider.CopyPreloadService):
// it reads the firmware package the updater serves at its data URI
// (content://com.htc.updater.file/getOTAPreloadFeature), copies the package's preload part (entries
// under preload/ or data/preload/) to <phone.dir>/preload, counting the bytes in
// CheckinState.preloadCurrentByte, then calls the updater's UpdaterVerifyService back with the
// request's extras, isFromCopyPreloadService=true and isSuccess.
package com.htc.checkinprovider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.htc.phone.World;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CopyPreloadService extends Service {
    private static final String TAG = "CopyPreloadService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean success = false;
        CheckinState.preloadCurrentByte = 0;
        File dest = new File(World.phoneDir(), "preload");
        try (InputStream in = getContentResolver().openInputStream(intent.getData());
             ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                String part = name.startsWith("preload/") ? name.substring(8)
                        : name.startsWith("data/preload/") ? name.substring(13) : null;
                if (part == null || e.isDirectory() || part.isEmpty()) continue;
                File out = new File(dest, part);
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                        CheckinState.preloadCurrentByte += n;
                    }
                }
            }
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "preload copy failed", e);
        }
        Log.i(TAG, "preload copied " + CheckinState.preloadCurrentByte + " bytes, success=" + success);
        Intent back = new Intent();
        back.setClassName("com.htc.updater", "com.htc.updater.service.UpdaterVerifyService");
        back.putExtras(intent);
        back.putExtra("isFromCopyPreloadService", true);
        back.putExtra("isSuccess", success);
        startService(back);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
