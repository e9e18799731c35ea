/*
 * Reacts to a broadcast that carries data. It first checks that the project supports the
 * enable-HGC feature and that a zip archive exists at a fixed path on external storage. If both
 * hold, it sends a FOTA_INSTALL broadcast whose data is that file and which carries an isFromHGC
 * extra set to true.
 */
package com.htc.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterCustomizeUtil;

import java.io.File;

public class SecretCodeReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdaterAPK | " + SecretCodeReceiver.class.getSimpleName();
    private final String  TEMP_FOLDER = "HGC";
    private final String  HGC_FILE_NAME = "ptt.zip";
    private final String  KEY_IS_FROM_HGC = "isFromHGC";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of data is checked and its value is never read, so any non-null data
        // URI passes this gate.
        if (intent.getData() == null) {
            Log.e(TAG, "Missing data: " + intent);
            return;
        }

        if (!UpdaterCustomizeUtil.isSupportEnablehgc()) {
            Log.d(TAG, "This is not support enableHGC project, ignore enable hgc feature");
            return;
        }

        try {
            // Builds <external storage root>/HGC/ptt.zip using the platform separator.
            String hgc_file_path = Environment.getExternalStorageDirectory() + java.io.File.separator + TEMP_FOLDER + java.io.File.separator + HGC_FILE_NAME;
            if (Const.LOG)
                Log.d(TAG, "check hgc file = " + hgc_file_path);
            File hgcFile = new File(hgc_file_path);

            if (!hgcFile.exists()) {
                Log.d(TAG, "the file : " + hgc_file_path + " is not exist");
                return;
            } else {
                Log.d(TAG, "call recovery system install API");
                Intent installIntent = new Intent("com.htc.checkin.FOTA_INSTALL", Uri.fromFile(hgcFile));
                installIntent.putExtra(KEY_IS_FROM_HGC, true);
                // The file URI travels as the intent data, and delivery is limited to receivers
                // holding the checkin provider permission.
                context.sendBroadcast(installIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
                Log.d(TAG, "after call recovery system install feature.");
            }

        } catch (Exception e) {
            // Any exception from building the path or sending is logged and swallowed, so
            // onReceive always returns normally.
            Log.e(TAG, "can't into recovery mode");
        }


    }
}
