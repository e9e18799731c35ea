/*
 * Runs as a started service that, only when UpdaterUtil.isDeviceOwner reports true, applies
 * customization to the FOTA settings and then reconciles update state at startup, all on
 * background threads. onStartCommand picks CustomizeThread when the intent carries
 * customize_change, and InitThread otherwise. CustomizeThread writes FOTA settings from the
 * customization bundle and then launches an InitThread that skips the setup check. InitThread
 * proceeds only once setup has run, the device is provisioned, or customization changed. It hands
 * off to CustomizeThread first while stored FOTA flag 6 is false, and otherwise calls
 * checkInstall, which either handles a finished firmware install from the result log or re-sends
 * pending FOTA, app and COTA work. The static isCustomizeStarted flag, read and set under the
 * class lock, keeps two customization runs from overlapping.
 */
package com.htc.updater.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Downloads;
import android.provider.Settings;
import android.util.Log;

import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.ui.InstallSuccessActivity;
import com.htc.updater.util.ACCUtil;
import com.htc.updater.util.Const;
import com.htc.updater.util.CotaVerifier;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Started-only service: each start spawns a new thread and returns START_NOT_STICKY, so the thread
 * does the work after onStartCommand has already returned.
 */
public class UpdaterInitService extends Service {
    private static final String TAG = "UpdaterAPK | " + UpdaterInitService.class.getSimpleName();

    /**
     * Result log that checkInstall parses as name=value lines; its lastModified time decides
     * whether it was already handled, and it is deleted afterwards.
     */
    private static final String UPDATE_RESULT_LOG_PATH = "/cache/recovery/last_update_result.log";
    /**
     * App-private file holding a single long: the lastModified time of the last result log that
     * checkInstall processed.
     */
    private static final String UPDATE_RECORD_FILE = "update_record";

    private static final String PACKAGE_NAME_OLD_CHECKINPROVIDER = "com.android.providers.htcCheckin";
    private static final String PACKAGE_NAME_OLD_UPDATER = "com.android.updater";
    /**
     * Sent as tag2 when a result with update_result "0" carries no error_msg.
     */
    private static final String UPDATE_RESULT_NO_ERROR_MSG = "NA";

    /**
     * Shared by all CustomizeThread instances across starts; it is true from a run's check-and-set
     * until its reset, so a run arriving in between returns at once.
     */
    private static boolean isCustomizeStarted = false;

    @Override
    public void onCreate() {
        if (Const.LOG)
            Log.d(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Const.LOG)
            Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra defaults to false, which routes the start to InitThread.
        boolean isCustomizeChange = intent.getBooleanExtra("customize_change", false);
        if (Const.LOG)
            Log.d(TAG, "onStartCommand() customize_change=" + isCustomizeChange);

        // For a non-owner user the service stops without starting any thread.
        if (!UpdaterUtil.isDeviceOwner(this)) {
            if (Const.LOG)
                Log.d(TAG, "this is not device owner. skip the service task.");

            stopSelf();
            return UpdaterInitService.START_NOT_STICKY;
        }

        // Both branches hand the work to a new thread, so this method returns immediately on the
        // main thread.
        if (isCustomizeChange) {
            new CustomizeThread(this).start();
        } else {
            new InitThread(this, false).start();
        }

        // With START_NOT_STICKY the system does not recreate the service if its process dies, so
        // an interrupted run waits for the next explicit start.
        return UpdaterInitService.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers can only start this service.
        return null;
    }

    /**
     * Renders a flag as yes/no for the Cust_FOTA log lines, the same strings getCustomizeData
     * parses.
     */
    private String getValueString(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Maps a customization value to a flag: exactly "yes" gives true and any other present string
     * gives false, case-sensitively, so "Yes" yields false. A missing key gives false for
     * Enable_Backup and Show_DataFee_Warning and true for every other key, the same defaults
     * customizeFOTA starts with.
     */
    private boolean getCustomizeData(Bundle settings, String keyValue) {
        String value = settings.getString(keyValue);
        boolean returnValue = true;
        if (value != null) {
            if (value.equals("yes")) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        } else {
            if (keyValue.equals("Enable_Backup") || keyValue.equals("Show_DataFee_Warning")) {
                returnValue = false;
            } else {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Startup reconciliation; a true isCustomizeChange means CustomizeThread launched it, and the
     * setup check is skipped.
     */
    private class InitThread extends Thread {
        private Context mContext;
        boolean isCustomizeChange = false;

        public InitThread(Context context, boolean customizeChange) {
            this.mContext = context;
            this.isCustomizeChange = customizeChange;
        }

        @Override
        public void run() {
            boolean oobeComplete;

            // the 1st stage can be executed when any of:
            // (1) SetupWizard finishes (setup_wizard_has_run != 0)
            // (2) Phone is provisioned (device_provisioned == 1)
            // (3) customization change
            oobeComplete = ((Settings.System.getInt(mContext.getContentResolver(),
                    "setup_wizard_has_run", 0) != 0) || (Settings.System.getInt(
                    UpdaterInitService.this.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0) == 1));
            // FOTA flag 6 is only read in this class, never written; while it is false the run
            // goes to CustomizeThread instead of checkInstall.
            boolean isFinishCustomize = FOTASettings.getBoolean(mContext.getContentResolver(),
                    6, false);

            if (Const.LOG)
                Log.d(TAG, "InitThread start! oobeComplete=" + oobeComplete + " settingExist="
                        + isFinishCustomize);
            // Before setup completes, and without a customization change, the thread does nothing
            // and the service is left running.
            if (isCustomizeChange || oobeComplete) {
                if (isFinishCustomize) {
                    checkInstall();
                    // The service stops only on this path; in the CustomizeThread branch, stopping
                    // is left to the InitThread that thread starts later.
                    stopSelf();
                } else {
                    // The new CustomizeThread ends by starting another InitThread that skips the
                    // setup check.
                    new CustomizeThread(mContext).start();
                }
            }
            if (Const.LOG)
                Log.d(TAG, "InitThread end!");
        }

        /**
         * Handles the outcome of a firmware install when the result log exists, and otherwise
         * resumes pending download prompts. The log path runs in a fixed order: check the stored
         * record, parse the log, store the record, clean up the package, log and FOTA downloads,
         * broadcast the result, then possibly show the success screen.
         */
        private void checkInstall() {
            if (Const.LOG) {
                Log.d(TAG, "start checkInstall");
            }
            File updateLog = new File(UPDATE_RESULT_LOG_PATH);
            if (updateLog.exists()) {
                if (Const.LOG) {
                    Log.d(TAG, "the update log exist!");
                }
                FileInputStream updateRecordIn = null;
                try {
                    // On the first run the record file is absent; openFileInput then throws, the
                    // catch logs it and processing continues.
                    updateRecordIn = mContext.openFileInput(UPDATE_RECORD_FILE);
                    if (updateRecordIn != null) {
                        DataInputStream din = new DataInputStream(updateRecordIn);
                        long updateTime = din.readLong();
                        // this update log has already been handled
                        if (updateTime == updateLog.lastModified()) {
                            // Closing the DataInputStream also closes the underlying file stream.
                            din.close();
                            return;
                        }
                        updateRecordIn.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fail to read update record", e);
                    if (updateRecordIn != null) {
                        try {
                            updateRecordIn.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Collects every name=value pair from the log; the bundle becomes the extras of
                // the FOTA_INSTALL_COMPLETE broadcast.
                Bundle updateBundle = new Bundle();

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(updateLog));
                    try {
                        String log = null;
                        while ((log = reader.readLine()) != null) {
                            if (Const.LOG) {
                                Log.d(TAG, log);
                            }
                            // Splitting on '=' and rejoining the pieces from index 1 drops any
                            // inner '=': "file_path = a=b" stores name "file_path" and value "ab".
                            // A line with no '=' gives one piece and is skipped. So does "key=",
                            // because split removes trailing empty strings.
                            String[] logArray = log.split("=");
                            if (logArray.length >= 2) {
                                String name = logArray[0].trim();
                                StringBuilder builder = new StringBuilder();
                                for (int i = 1; i < logArray.length; i++) {
                                    builder.append(logArray[i]);
                                }
                                String value = builder.toString().trim();
                                if (name != null && name.length() > 0) {
                                    updateBundle.putString(name, value);
                                }
                            }
                        }
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "checkInstallComplete exception", e);
                }
                try {
                    // The record is written even when parsing failed, so this log is not handled
                    // again on a later start; MODE_PRIVATE replaces the previous value.
                    FileOutputStream updateRecordOut = mContext.openFileOutput(UPDATE_RECORD_FILE,
                            Context.MODE_PRIVATE);
                    if (updateRecordOut != null) {
                        DataOutputStream dout = new DataOutputStream(updateRecordOut);
                        dout.writeLong(updateLog.lastModified());
                        dout.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fail to read update record", e);
                }

                if (Const.LOG) {
                    Log.d(TAG, "RemoveFotaRecord!");
                }
                // Cleanup runs for every result, success or not, before the broadcast is sent.
                UpdaterUtil.removeUpdatePackage(UpdaterInitService.this, true);
                updateLog.delete();
                if (Const.LOG) {
                    Log.d(TAG, "Delete update Log file!");
                }
                // Make sure that no FOTA download task is left active
                StartDownloadService.removeAllDownloads(UpdaterInitService.this,
                        Const.UpdateType.FOTA);

                long timestamp = 0;
                // getTimeInMillis gives epoch milliseconds whatever the zone; if an exception
                // occurs, time_stamp stays 0.
                try {
                    timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
                            .getTimeInMillis();
                } catch (Exception e) {
                    Log.e(TAG, "timestamp exception ", e);
                }
                updateBundle.putLong("time_stamp", timestamp);

                Intent fotaComplete = new Intent("com.htc.checkin.FOTA_INSTALL_COMPLETE");
                fotaComplete.putExtras(updateBundle);

                String tag1 = null;
                String tag2 = null;

                // tag1 and tag2 are filled only when update_result is exactly "0"; for any other
                // result both extras are sent as null, and tag1 also stays null when update_status
                // is absent.
                String updateStatus = "NA";
                try {
                    String updateResultError = updateBundle.getString("update_result");
                    if (updateResultError != null && updateResultError.equals("0")) {
                        if (updateBundle.getString("update_status") != null) {
                            updateStatus = updateBundle.getString("update_status");
                            tag1 = updateStatus;
                        }
                        if (updateBundle.getString("error_msg") != null) {
                            tag2 = updateBundle.getString("error_msg");
                        } else {
                            tag2 = UPDATE_RESULT_NO_ERROR_MSG;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateBundle getstring (update_result) error" + e);
                }
                if (Const.LOG) {
                    Log.d(TAG, "the update_status = " + updateStatus);
                }
                fotaComplete.putExtra("tag1", tag1);
                fotaComplete.putExtra("tag2", tag2);
                // Only receivers holding com.htc.permission.APP_PLATFORM get the result.
                mContext.sendBroadcast(fotaComplete, "com.htc.permission.APP_PLATFORM");

                // popup congratulation dialog and remove the update record only when update
                // success.
                String updateResult = updateBundle.getString("update_result");
                // The success path needs update_result "1"; any other value ends checkInstall
                // after the broadcast.
                if (updateResult != null && updateResult.equals("1")) {
                    String updatePath = updateBundle.getString("file_path");
                    if (updatePath != null) {
                        // An absolute path splits with an empty first piece, so
                        // "/cache/fumo/pkg.zip" gives ["", "cache", "fumo", "pkg.zip"] and index 2
                        // is "fumo". A name starting with fumo or FUMO there returns without
                        // removing the record or showing the screen.
                        String[] updateSplit = updatePath.split("/");
                        if (updateSplit != null && updateSplit.length >= 4) {
                            if (Const.LOG)
                                Log.d(TAG, "updateSplit[1] = " + updateSplit[1] + " updateSplit[2] = "
                                        + updateSplit[2] + " updateSplit[3] = " + updateSplit[3]);
                            if (updateSplit[2].startsWith("FUMO") || updateSplit[2].startsWith("fumo")) {
                                // FUMO update not need to pop up congratulation dialog
                                return;
                            }
                        }

                        // A second form is checked as well: the text after the first ':', so
                        // "x:FUMO_pkg" gives update[1] "FUMO_pkg" and returns.
                        String[] update = updatePath.split(":");
                        if (update != null && update.length >= 2) {
                            if (update[1].startsWith("FUMO") || update[1].startsWith("fumo")) {
                                // FUMO update not need to pop up congratulation dialog
                                return;
                            }
                        }
                    }

                    // The record is removed for every non-FUMO success, even when the screen below
                    // is skipped.
                    removeUpdateRecord();
                    // Flag 0 holds the Enable_FOTA_UI value that customizeFOTA stores; when it is
                    // false, no success screen is shown.
                    if (FOTASettings.getBoolean(mContext.getContentResolver(), 0, false)) {
                        // On these builds, outside generic testing, the method returns before flag
                        // 7 is cleared or the activity is started.
                        if ((UpdaterCustomizeCheck.isATTSku() || UpdaterCustomizeCheck.isVZWProject()) && !UpdaterCustomizeCheck.isGenericTesting()) {
                            if (Const.LOG)
                                Log.d(TAG, "DA mode project, ignore the congradulation dialog!");
                            return;
                        }

                        // Clearing flag 7 stops a later checkInstall without a log from re-sending
                        // FOTA_CONFIRM_DOWNLOAD.
                        FOTASettings.putBoolean(mContext.getContentResolver(), 7, false);
                        if (Const.LOG) {
                            Log.d(TAG, "pop up congradulation dialog!");
                        }
                        Intent alertIntent = new Intent();
                        alertIntent.setClass(mContext, InstallSuccessActivity.class);
                        // NEW_TASK is required because mContext is a service context, not an
                        // activity.
                        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(alertIntent);
                    }
                }
            } else {
                if (Const.LOG) {
                    Log.d(TAG, "the update log doesn't exist!");
                }
                ContentResolver cr = mContext.getContentResolver();
                // While flag 7 is set, the confirm-download broadcast is rebuilt from stored FOTA
                // settings and sent again, and the app and COTA checks below are skipped.
                if (FOTASettings.getBoolean(cr, 7, false)) {
                    if (Const.LOG) {
                        Log.d(TAG, "check if it is need to broadcast intent " + "com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
                    }
                    Intent downloadIntent = new Intent("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
                    downloadIntent
                            .putExtra("name", "com.htc.checkin.HTC_CHECKIN")
                            .putExtra("backup_action_string", "com.htc.checkin.FOTA_UPDATE")
                            .putExtra("backup_uri_string",
                                    FOTASettings.getString(cr, 13))
                            .putExtra("download_sdcard",
                                    FOTASettings.getBoolean(cr, 11, false))
                            .putExtra("promptVersion",
                                    FOTASettings.getString(cr, 8))
                            .putExtra("promptFeature",
                                    FOTASettings.getString(cr, 9))
                            .putExtra("promptSize",
                                    FOTASettings.getString(cr, 10))
                            .putExtra("force_update",
                                    FOTASettings.getString(cr, 12))
                            .putExtra("optional",
                                    FOTASettings.getString(cr, 20))
                            .putExtra(
                                    "preserveData",
                                    FOTASettings.getInt(cr, 21, 0))
                            .putExtra("downloadViaWifiOnly",
                                    FOTASettings.getBoolean(cr, 22, false))
                            .putExtra("isNeedToken",
                                    FOTASettings.getBoolean(cr, 25, false));

                    mContext.sendBroadcast(downloadIntent, "com.htc.permission.APP_PLATFORM");
                } else {
                    boolean haveACURecord = false;
                    // Sentinel for when no download row is found; it is only read after a row has
                    // set haveACURecord.
                    int downloadStatus = -9999;
                    Cursor cursor = null;
                    String[] queryProjection = {
                        "status"
                    };
                    // check ACU ready apk or running download task
                    ArrayList<String> apkUrl = FOTADetail.getAllApkUrl(
                            getContentResolver(), false);
                    // Runs one download-table query per URL and stops at the first URL that has a
                    // row, so only that row's status decides the branch below; the previous cursor
                    // is closed before each new query.
                    try {
                        for (String tempString : apkUrl) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            cursor = getContentResolver().query(DownloadProvider.DOWNLOADS_URI,
                                    queryProjection, "entity=?",
                                    new String[] {
                                        tempString
                                    }, null);
                            if (cursor != null && cursor.moveToNext()) {
                                haveACURecord = true;
                                downloadStatus = cursor.getInt(0);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "cursor get apk url error! " + e);
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // With no row at all, or a first row whose status is completed (success or
                    // error), the app-update state is cleared and its files, records and APU
                    // downloads are removed; otherwise the state is set to true.
                    if (!haveACURecord || Downloads.Impl.isStatusCompleted(downloadStatus)) {
                        if (Const.LOG)
                            Log.d(TAG, "no any ACU apk is downloading.");

                        // no any ACU apk is downloading, set false
                        UpdaterUtil.setAppUpdateStatus(
                                UpdaterInitService.this.getApplicationContext(), false);
                        UpdaterApuUtil.removeLastInstallFiles(UpdaterInitService.this);
                        UpdaterApuUtil.removeAllAppRecord(UpdaterInitService.this);
                        StartDownloadService.removeAllDownloads(UpdaterInitService.this,
                                Const.UpdateType.APU);
                    } else {
                        if (Const.LOG)
                            Log.d(TAG, "one or more ACU apks are downloading.");

                        // if one or more ACU apks are downloading, set true
                        UpdaterUtil.setAppUpdateStatus(
                                UpdaterInitService.this.getApplicationContext(), true);
                    }

                    // When COTA flag 0 is set, the COTA_UPDATE broadcast is rebuilt from stored
                    // COTA settings, and the FOTA package and COTA dialog checks are skipped.
                    if (COTASettings.getBoolean(cr, 0, false)) {
                        if (Const.LOG) {
                            Log.d(TAG, "check if it is need to broadcast intent " + "com.htc.cota.COTA_UPDATE");
                        }
                        Intent downloadIntent = new Intent("com.htc.cota.COTA_UPDATE");
                        // Long.parseLong throws on a missing or non-numeric stored size; nothing
                        // in checkInstall or run catches that, so the exception ends the thread.
                        downloadIntent.setData(Uri.parse(COTASettings.getString(cr, 2)))
                                .putExtra("zipFileSize", Long.parseLong(COTASettings.getString(cr, 3)))
                                .putExtra("unZipFileSize", Long.parseLong(COTASettings.getString(cr, 4)))
                                .putExtra("cotaId", COTASettings.getInt(cr, 9, -1))
                                .putExtra("forceGet", COTASettings.getBoolean(cr, 10, false))
                                .putExtra("description", COTASettings.getString(cr, 5))
                                .putExtra("forceUpdate", COTASettings.getBoolean(cr, 6, false))
                                .putExtra("showWifiOnly", COTASettings.getBoolean(cr, 7, false))
                                .putExtra("optional", COTASettings.getBoolean(cr, 8, false));

                        mContext.sendBroadcast(downloadIntent, "com.htc.permission.APP_PLATFORM");
                    } else {
                        // Otherwise a FOTA download with a success status is checked again, and
                        // then a COTA download may be offered for install.
                        UpdaterUtil.UpdateInfo ui = UpdaterUtil.getUpdateInfo(mContext);
                        UpdaterUtil.DownloadInfo di = UpdaterUtil.getDownloadInfo(mContext, ui);
                        if (Const.LOG)
                            Log.d(TAG, "ui: " + ui + " di: " + di);

                        if (di != null && Downloads.Impl.isStatusSuccess(di.downloadStatus) ) {
                            // For paths under /cache/ or the downloads provider cache, the file
                            // does not have to exist before verification is called.
                            boolean isCacheFile = di.downloadPath.startsWith("/cache/");
                            boolean isDataPartitionFile = di.downloadPath.startsWith("/data/data/com.android.providers.downloads/cache/");
                            File file = new File(di.downloadPath);
                            if (file.exists() || isCacheFile || isDataPartitionFile) {
                                UpdaterUtil.verifyExistFOTAPackage(mContext, ui, di, (isCacheFile && isDataPartitionFile));
                            }
                        }

                        try {
                            // Only the first COTA row is used; a missing row is logged as an error
                            // and the method continues to its end.
                            cursor = cr.query(DownloadProvider.DOWNLOADS_URI, new String[] {
                                "_data"
                            }, "update_type=?", new String[] {
                                Const.UpdateType.COTA.toString()
                            }, null);

                            if (cursor != null && cursor.moveToNext()) {
                                String update_path = cursor.getString(0);
                                // check CW file integrity before showing the COTA install dialog
                                if (CotaVerifier.verifyCWFiles(update_path)) {
                                    UpdaterUtil.displayCotaInstallDialog(mContext, update_path);
                                }
                            } else {
                                Log.e(TAG, "can't find COTA info in Download DB");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "cursor get cota info error! " + e);
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Deletes every row under Const.WRAPPER_MESSAGE_CONTENT_URI, since the selection is null;
         * a failure is logged and ignored.
         */
        private void removeUpdateRecord() {
            if (Const.LOG)
                Log.d(TAG, "removeUpdateRecord()");

            try {
                ContentResolver resolver = mContext.getContentResolver();
                resolver.delete(Const.WRAPPER_MESSAGE_CONTENT_URI, null, null);
            } catch (Exception ex) {
                Log.e(TAG, "Could not remove update record", ex);
            }

        }
    }

    /**
     * Applies customization once per run that does not overlap another, then hands control to
     * InitThread.
     */
    private class CustomizeThread extends Thread {
        private Context mContext;

        public CustomizeThread(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            if (Const.LOG)
                Log.d(TAG, "CustomizeThread start! " + isCustomizeStarted);
            boolean alreadyStarted;
            // The read and the set happen in one synchronized block, so of two racing threads only
            // one sees false and proceeds.
            synchronized (UpdaterInitService.class) {
                alreadyStarted = isCustomizeStarted;
                isCustomizeStarted = true;
            }
            if (alreadyStarted) {
                if (Const.LOG)
                    Log.d(TAG, "CustomizeThread return!");
            } else {

                // Auto-update preferences are only switched on here, never off, so an existing
                // true setting is kept.
                if (ACCUtil.isDefaultAutoUpdate()) {
                    SharedPreferencesUtil.setAutoUpdate(mContext, true);
                }

                if (ACCUtil.isDefaultAutoUpdateApu()) {
                    SharedPreferencesUtil.setApuAutoUpdate(mContext, true);
                }

                // customizeFOTA finishes before InitThread starts, because checkInstall reads
                // flags it writes, such as flag 0.
                customizeFOTA();
                // Passing true lets the new InitThread skip the setup check.
                new InitThread(this.mContext, true).start();

                // The flag is reset right after InitThread is started, not after it finishes, so a
                // new CustomizeThread can begin while that InitThread still runs.
                synchronized (UpdaterInitService.class) {
                    isCustomizeStarted = false;
                }
                if (Const.LOG)
                    Log.d(TAG, "CustomizeThread end!");
            }
        }

        /**
         * Writes FOTA settings from the FOTA customization bundle. It keeps the same defaults
         * getCustomizeData uses when the bundle or its settings entry is absent.
         */
        private void customizeFOTA() {
            if (Const.LOG)
                Log.d(TAG, "start customzeFOTA");
            ContentResolver cr = mContext.getContentResolver();

            boolean enableFOTA = true;
            boolean enableManualCheck = true;
            boolean defaultScheduledCheck = true;
            boolean enableBackup = false;

            // by default, FOTA will download image via wifi only if customer doesn't provide the
            // mcf setting
            boolean defaultDownloadWifi = true;
            boolean allowMobileNetwork = true;
            boolean showDataFeeWarning = false;

            // A null bundle or a missing settings entry keeps every default declared above.
            Bundle customizationBundle = UpdaterUtil.loadCustomizeData(mContext, "FOTA");
            if (customizationBundle != null) {
                if (Const.LOG)
                    Log.d(TAG, "FOTA customizationBundle=" + customizationBundle);
                Bundle settings = customizationBundle.getBundle("settings");
                if (settings != null) {
                    enableFOTA = getCustomizeData(settings, "Enable_FOTA_UI");
                    enableManualCheck = getCustomizeData(settings, "Enable_Manual_Check");
                    defaultScheduledCheck = getCustomizeData(settings, "Default_Scheduled_Ckeck");
                    enableBackup = getCustomizeData(settings, "Enable_Backup");
                    defaultDownloadWifi = getCustomizeData(settings, "Default_Download_Wifi");
                    allowMobileNetwork = getCustomizeData(settings, "Allow_Mobile_Network");
                    showDataFeeWarning = getCustomizeData(settings, "Show_DataFee_Warning");
                }
            }

            // with FOTA disabled, manual and scheduled checks are turned off too
            if (!enableFOTA)
                enableManualCheck = defaultScheduledCheck = false;

            if (Const.LOG)
                Log.d(TAG, "fota = " + enableFOTA + " manual = " + enableManualCheck + " scheduled = "
                        + defaultScheduledCheck + " backup = " + enableBackup + " default wifi = "
                        + defaultDownloadWifi + " allow mobile network = " + allowMobileNetwork);

            if (Const.LOG) {
                Log.d("Cust_FOTA", "Enable_FOTA_UI >" + UpdaterInitService.this.getValueString(enableFOTA));
                Log.d("Cust_FOTA", "Enable_Manual_Check >" + UpdaterInitService.this.getValueString(enableManualCheck));
                Log.d("Cust_FOTA", "Default_Scheduled_Ckeck >" + UpdaterInitService.this.getValueString(defaultScheduledCheck));
                Log.d("Cust_FOTA", "Default_Download_Wifi >" + UpdaterInitService.this.getValueString(defaultDownloadWifi));
                Log.d("Cust_FOTA", "Allow_Mobile_Network >" + UpdaterInitService.this.getValueString(allowMobileNetwork));
                Log.d("Cust_FOTA", "Show_DataFee_Warning >" + UpdaterInitService.this.getValueString(showDataFeeWarning));
            }

            // These indices are read back by InitThread; for example, index 0 controls whether the
            // install-success screen appears.
            FOTASettings.putBoolean(cr, 0, enableFOTA);
            FOTASettings.putBoolean(cr, 1, enableManualCheck);
            FOTASettings.putBoolean(cr, 2, defaultScheduledCheck);
            FOTASettings.putBoolean(cr, 3, enableBackup);
            FOTASettings.putBoolean(cr, 19, defaultDownloadWifi);
            FOTASettings.putBoolean(cr, 23, allowMobileNetwork);
            FOTASettings.putBoolean(cr, 26, showDataFeeWarning);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.htc.updater_preferences", Context.MODE_PRIVATE);
            // The Wi-Fi-only choice is copied into the app's preference file; apply writes to disk
            // in the background, but the read below sees the new value at once.
            sharedPreferences.edit().putBoolean("full_activity_network_wifi_only", defaultDownloadWifi).apply();

            if (Const.LOG)
                Log.d(TAG, "full_activity_network_wifi_only" + " = " + sharedPreferences.getBoolean("full_activity_network_wifi_only", false));
        }
    }
}
