/*
 * Service that checks an install request carried by its start intent. It checks battery, charger,
 * update file and internal storage, then opens one alert or screen, or broadcasts the install. The
 * request is kept in mIntent, which the battery receiver and the helper checks read.
 * onStartCommand registers the receiver for the sticky battery-changed broadcast, and each
 * delivery runs the whole decision once and then calls stopSelf. onDestroy unregisters the
 * receiver.
 */
package com.htc.updater.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.htc.updater.db.FOTASettings;
import com.htc.updater.ui.BatteryMiddleActivity;
import com.htc.updater.ui.PesterActivity;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

// Checks update file, battery level and internal storage before installing an update
public class InstallCheckService extends Service {

    private static final String TAG = "UpdaterAPK | " + InstallCheckService.class.getSimpleName();
    /**
     * Holds the most recent start intent; it is null until the first onStartCommand, which uses
     * that null to register the receiver only once.
     */
    private Intent mIntent=null;

    public static final String INSTALL_CHECK_ERROR_KEY = "install_check_error";
    /**
     * These codes go under INSTALL_CHECK_ERROR_KEY so the alert or battery screen that opens can
     * tell which check failed.
     */
    public static final int INSTALL_CHECK_ERROR_BATTERY_LOW = 0;
    public static final int INSTALL_CHECK_ERROR_STORAGE_FULL = 1;
    public static final int INSTALL_CHECK_ERROR_BATTERY_MIDDLE = 2;

    /**
     * Broadcast with the platform permission just before PesterActivity is shown again.
     */
    public static final String ACTION_DISMISS_BATTERY = "com.htc.updater.DISMISS_BATTERY";

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The branches below run in a fixed order: file, middle battery, low battery, storage,
            // then success, and only the first failing check is reported.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra reads as 0, which is never a middle level and so lands in
                // the low-battery branch once the file check passes.
                int currentBatteryLevel = intent.getIntExtra("level", 0);
                int minBatteryBoundary = UpdaterUtil.getBatteryBoundary(context);

                if(Const.LOG) Log.d(TAG, "battery change level=" + currentBatteryLevel + " boundary=" + minBatteryBoundary);
                // A missing plugged extra reads as -1, which matches neither AC nor USB and so
                // counts as not charging in isBatteryMiddle.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (Const.LOG) Log.d(TAG, "battery plugged = "+plugged+" ac = " +BatteryManager.BATTERY_PLUGGED_AC+" usb = "+BatteryManager.BATTERY_PLUGGED_USB);
                // The file check comes first, so a missing update file is reported whatever the
                // battery state is.
                if(!checkUpdateFile()){
                    if(Const.LOG) Log.d(TAG, "absense of update file");

                    // Storage alerts apply only when the settings flag read with key 11 is on;
                    // otherwise a missing file falls through to the key 25 flag or the plain
                    // missing-file alert.
                    boolean isStorageFeatureOn = FOTASettings.getBoolean(context.getContentResolver(), 11, false);

                    // Only results 1 and 3 pick a storage alert; any other result falls through to
                    // the next branches.
                    int resultOfStorageCheck = UpdaterUtil.checkStorageStatus(0L, context);

                    Intent fotaAlert = new Intent("com.htc.updater.FOTA_ALERT");
                    if (isStorageFeatureOn && (resultOfStorageCheck == 1)) {
                        // low storage case
                        fotaAlert.putExtra("alert_type", 21);
                    } else if (isStorageFeatureOn && (resultOfStorageCheck == 3)) {
                        fotaAlert.putExtra("alert_type", 22);
                    } else if (FOTASettings.getBoolean(context.getContentResolver(), 25, false)) {
                        if (Const.LOG) Log.d(TAG, "BroadcastReceiver() : security token case. pop up file corrupted dialog");
                        fotaAlert.putExtra("alert_type", 56);
                        NotificationUtil.cancelUpdateNotification(context);
                    } else {
                       // update file does not exist
                        fotaAlert.putExtra("alert_type", 23);
                        fotaAlert.putExtras(UpdaterUtil.prepareDownloadExtras(context));
                    }
                    fotaAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fotaAlert);
                }else if (isBatteryMiddle(currentBatteryLevel, minBatteryBoundary, plugged)) {
                    if(Const.LOG) Log.d(TAG, "This is battery middle case. pop up Battery Middle Activity");
                    Intent batteryIntent = new Intent();
                    batteryIntent.setClass(context, BatteryMiddleActivity.class);
                    batteryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The request's extras are copied, then both position keys are dropped so the
                    // battery screen does not carry the button choice forward.
                    batteryIntent.putExtras(mIntent);
                    batteryIntent.removeExtra("position");
                    batteryIntent.removeExtra("batteryPosition");
                    batteryIntent.putExtra(INSTALL_CHECK_ERROR_KEY, INSTALL_CHECK_ERROR_BATTERY_MIDDLE);
                    startActivity(batteryIntent);
                } else if (currentBatteryLevel <= 34) {
                    if(Const.LOG) Log.d(TAG, "battery low");
                    Intent batteryAlert = new Intent("com.htc.updater.FOTA_ALERT");
                    batteryAlert.putExtras(mIntent);
                    batteryAlert.removeExtra("position");
                    batteryAlert.putExtra(INSTALL_CHECK_ERROR_KEY, INSTALL_CHECK_ERROR_BATTERY_LOW);
                    batteryAlert.putExtra("alert_type", 16);
                    batteryAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(batteryAlert);
                } else if (!checkInternalStorage()) {
                    Log.i(TAG, "Internal storage space is not enough to install update");
                    Intent storageAlert = new Intent("com.htc.updater.FOTA_ALERT");
                    storageAlert.putExtras(mIntent);
                    storageAlert.removeExtra("position");
                    storageAlert.putExtra(INSTALL_CHECK_ERROR_KEY, INSTALL_CHECK_ERROR_STORAGE_FULL);
                    storageAlert.putExtra("alert_type", 20);
                    storageAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(storageAlert);
                } else {
                    // safe case it will prompt pester window, if not tap install
                    int installOption = mIntent.getIntExtra("position", 0);
                    if (Const.LOG) Log.d(TAG, "installOption=" + installOption);
                    // Position 1 sends the install broadcast; any other value, including a missing
                    // one, shows PesterActivity again.
                    if (installOption == 1) {
                       String updateFilePath = mIntent.getStringExtra("updateFile");
                        if (Const.LOG) Log.d(TAG, "tap install now OK button, file path = " + updateFilePath);
                        // updateFile is not null here, because checkUpdateFile already found the
                        // file; checkFilePath may swap the Download folder for a differently cased
                        // sibling.
                        Intent updateIntent = new Intent("com.htc.checkin.FOTA_INSTALL", Uri.fromFile(checkFilePath(new File(updateFilePath))));
                        sendBroadcast(updateIntent, "com.htc.permission.APP_PLATFORM");
                        UpdaterUtil.setFOTAInstallFlag(true);
                    } else {
                        // This is the same object as mIntent, not a copy, so removing the error
                        // key and setting the class also change the stored request.
                        Intent batterySuitIntent = mIntent;
                        if(batterySuitIntent.hasExtra(INSTALL_CHECK_ERROR_KEY)){
                            // clean up error flag
                            batterySuitIntent.removeExtra(INSTALL_CHECK_ERROR_KEY);
                        }
                        Intent dismissIntent = new Intent(ACTION_DISMISS_BATTERY);
                        dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(dismissIntent, "com.htc.permission.APP_PLATFORM");
                        batterySuitIntent.setClass(context, PesterActivity.class);
                        batterySuitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(batterySuitIntent);
                    }
                }
                // Stops after one decision, whichever branch ran.
                stopSelf();
            }
        }
    };

    /**
     * True only for a PesterActivity request whose level is above 34 and below the boundary while
     * not on AC or USB. Example: boundary 50, level 40, unplugged gives true; the same level on AC
     * gives false, and the low-battery branch is skipped because 40 is above 34.
     */
    private boolean isBatteryMiddle (int currentBatteryLevel, int minBatteryBoundary, int plugged) {
        boolean isBatteryMiddle = false;
        if (isFromPesterActivity()) {
            if (currentBatteryLevel < minBatteryBoundary &&
                    currentBatteryLevel > 34 &&
                    plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB) {
                isBatteryMiddle = true;
            }
        }
        return isBatteryMiddle;
    }

    private boolean isFromPesterActivity () {
        // button position 1 or 2 means the request came from PesterActivity
        boolean isPester = false;
        // A missing position reads as 0, which is not a PesterActivity request.
        int buttonPosition = mIntent.getIntExtra("position", 0);
        if (Const.LOG) Log.d(TAG, "the button position ( must =1 or =2) from Pester Activity is = " + buttonPosition);
        if (buttonPosition == 1 || buttonPosition == 2) isPester = true;
        return isPester;
    }

    @Override
    public void onCreate() {
        if(Const.LOG) Log.d(TAG, "onCreate()");
        super.onCreate();
        mIntent=null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Const.LOG) Log.d(TAG, "onStartCommand()");
        // Only the first start registers; the sticky battery broadcast then triggers the decision
        // almost at once.
        if(mIntent==null){
            // The sticky broadcast may be delivered inside registerReceiver, so the request is set first.
            mIntent = intent;
            registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        // Later starts just replace the request the receiver will read on its next delivery.
        mIntent = intent;
        // The service is not restarted with a null intent after being killed, so mIntent never
        // comes from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if(Const.LOG) Log.d(TAG, "onDestroy()");
        // Registration happened in the first onStartCommand; this undoes it.
        unregisterReceiver(mBatteryReceiver);
        super.onDestroy();
    }

    private boolean checkInternalStorage () {
        // Example: 500 MB free minus a 200 MB preload leaves 300 MB, which passes against a 250 MB
        // boundary.
        long availableSize = UpdaterUtil.getAvailableDataPartitionSize();
        long preloadSize = 0;
        // Without an updateFile extra the preload size stays 0 and the full free space is
        // compared.
        if(mIntent.hasExtra("updateFile")){
            preloadSize = UpdaterUtil.obtainPreloadSizeFromPackage(new File(mIntent.getStringExtra("updateFile")));
        }
        availableSize -= preloadSize;
        if (Const.LOG) Log.d(TAG, "checkInternalStorage availableSize=" + availableSize);
        return (availableSize >= UpdaterUtil.getStorageBoundary(InstallCheckService.this));
    }

    private boolean checkUpdateFile() {
        boolean fileExist = false;
        // A missing updateFile extra counts as no file.
        String updateFilePath = mIntent.getStringExtra("updateFile");
        if(updateFilePath != null){
            File updateFile = new File(updateFilePath);
            if (updateFile.exists()) {
                fileExist = true;
            }
        }
        if (Const.LOG) {
            Log.d(TAG, "checkUpdateFile() and the file is exist = " + fileExist);
        }
        return fileExist;
    }

    // Resolves the Download directory case-insensitively among the parent's siblings
    private File checkFilePath (File file) {
        // The input file is returned unchanged unless its parent folder is named exactly Download
        // and a case-insensitive match is found among the grandparent's entries.
        File refinedFile = file;
        try {
            File parentFile = file.getParentFile();
            if (Environment.DIRECTORY_DOWNLOADS.equals(parentFile.getName())) {
                File cacheFile = parentFile.getParentFile();
                File[] fileList = cacheFile.listFiles();
                for (File f : fileList) {
                    // The first entry in listing order that matches wins, and the file's own name
                    // is kept under it.
                    if (f.getName().equalsIgnoreCase(Environment.DIRECTORY_DOWNLOADS)) {
                        refinedFile = new File(f, file.getName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkFilePath() error occurred", e);
            refinedFile = file;
        }

        if (Const.LOG) {
            Log.d(TAG, "checkFilePath() the real file path is = " + refinedFile);
        }
        return refinedFile;
    }
}
