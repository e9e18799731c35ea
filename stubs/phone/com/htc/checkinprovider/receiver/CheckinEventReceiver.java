// Stand-in for the check-in app's receivers of what the updater sends it. com.htc.checkin.FOTA_INSTALL
// (data = file:// of the firmware package) installs: as recovery would, it writes
// /cache/recovery/last_update_result.log (update_result=1 and file_path, or update_result=0 and
// error_msg), which the updater reads after the next boot, and sets the new build's system
// properties from the package's system/build.prop (else ro.product.version from the offer's
// message row). com.htc.checkin.HTC_CHECKIN sent as a broadcast (the token retry) starts
// htcCheckinService. Everything else is logged.
package com.htc.checkinprovider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CheckinEventReceiver extends BroadcastReceiver {
    private static final String TAG = "CheckinEventReceiver";
    public static final File RESULT_LOG = new File("/cache/recovery/last_update_result.log");

    /** The actions the updater sends the check-in app. */
    public static final String[] ACTIONS = {
        "com.htc.checkin.FOTA_INSTALL", "com.htc.checkin.HTC_CHECKIN",
        "com.htc.checkin.FOTA_VERIFY_COMPLETE", "com.htc.checkin.FOTA_INSTALL_COMPLETE",
        "com.htc.checkin.FOTA_EXTRAMESSAGE_BEHAVIOR", "com.htc.intent.action.REMOVE_PRELOAD_COPY_FILES",
        "com.htc.checkin.APP_DOWNLOAD_TRIGGERED", "com.htc.checkin.APPUPDATE_SUCCESS",
        "com.htc.checkin.APPUPDATE_FAIL", "com.htc.intent.action.APP_UPDATE_FINISH",
        "com.htc.cota.COTA_UPDATE_SUCCESS", "com.htc.cota.COTA_UPDATE_FAIL",
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "received " + action + " " + intent.getExtras());
        if ("com.htc.checkin.FOTA_INSTALL".equals(action)) {
            install(context, intent.getData() == null ? null : intent.getData().getPath());
        } else if ("com.htc.checkin.HTC_CHECKIN".equals(action)) {
            Intent checkin = new Intent(intent);
            checkin.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.htcCheckinService");
            context.startService(checkin);
        }
    }

    static void install(Context context, String path) {
        String result;
        try (ZipFile zip = new ZipFile(path)) {
            Properties build = new Properties();
            ZipEntry prop = zip.getEntry("system/build.prop");
            if (prop != null) {
                try (InputStream in = zip.getInputStream(prop)) {
                    build.load(in);
                }
            } else {
                try (Cursor c = context.getContentResolver().query(
                        android.net.Uri.parse("content://android.server.htcCheckin/message"), new String[] {"version"}, null, null, null)) {
                    if (c != null && c.moveToFirst()) build.setProperty("ro.product.version", c.getString(0));
                }
            }
            for (String key : build.stringPropertyNames()) SystemProperties.set(key, build.getProperty(key));
            result = "update_result=1\nupdate_status=success\nfile_path=" + path + "\n";
            Log.i(TAG, "installed " + path + ": " + build);
        } catch (Exception e) {
            Log.e(TAG, "install failed: " + path, e);
            result = "update_result=0\nupdate_status=fail\nerror_msg=" + e + "\nfile_path=" + path + "\n";
        }
        RESULT_LOG.getParentFile().mkdirs();
        try (Writer w = new FileWriter(RESULT_LOG)) {
            w.write(result);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + RESULT_LOG, e);
        }
    }
}
