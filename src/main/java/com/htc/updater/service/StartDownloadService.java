/*
 * Starts update package downloads by writing rows into the download provider. There are three
 * flavors, FOTA, APU and COTA, chosen by the update_type extra. Each flavor first clears its
 * earlier state (provider rows, notifications, settings flags), then builds ContentValues for
 * network policy, destination, title and hint, and inserts them into
 * DownloadProvider.DOWNLOADS_URI. For FOTA, a finished download that can be used is handed to
 * UpdaterVerifyService instead. The static mVerificationStarted timestamp allows a full
 * verification at most once per twelve hours, unless the update intent changes or the FOTA rows
 * are removed. For APU, package entries from the intent are stored in the appupdate table, and one
 * APK is queued after a free-space check, with outcomes reported through logs and
 * permission-guarded broadcasts.
 */
package com.htc.updater.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Downloads;
import android.text.TextUtils;
import android.util.Log;

import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.db.UpdaterProvider;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.download.StorageUtils;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterTokenController;
import com.htc.updater.util.UpdaterUtil;
import com.htc.updater.util.apkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartDownloadService extends IntentService {

    private static final String TAG = "UpdaterAPK | " +  StartDownloadService.class.getSimpleName();

    /**
     * Single-element selection arguments for QUERY_WHERE_CLAUSE, one per update type, so
     * removeAllDownloads deletes only the rows of that type.
     */
    private static final String[] QUERY_WHERE_ARGS_FOTA = new String[]{Const.UpdateType.FOTA.toString()};
    private static final String[] QUERY_WHERE_ARGS_COTA = new String[]{Const.UpdateType.COTA.toString()};
    private static final String[] QUERY_WHERE_ARGS_APU = new String[]{Const.UpdateType.APU.toString()};

    private static final String QUERY_WHERE_CLAUSE = "update_type=?";

    /**
     * Separates the package name from its update type in each ApStatus entry; only the first comma
     * splits, so everything after it becomes the type.
     */
    private final String SEPATATER = ",";

    /**
     * Guards only the jobRunning flag, not the delete itself; a second caller that finds the flag
     * set returns at once without deleting anything.
     */
    private static final Object lockPkg = new Object();

    /**
     * 12 h = 43,200,000 ms between full verifications. REDOWNLOAD_MSEC, 24 h = 86,400,000 ms, is
     * the age after which an unfinished FOTA download is treated as expired.
     */
    private static final long REVERIFY_MSEC = 12 * 3600 * 1000L;
    private static final long REDOWNLOAD_MSEC = 24 * 3600 * 1000L;
    /**
     * Static, so it is shared by every instance in the process. Starting it at minus REVERIFY_MSEC
     * means the first startVerify call sees a gap of at least twelve hours, because
     * elapsedRealtime is never negative, and so runs a full verification.
     */
    private static long mVerificationStarted = -REVERIFY_MSEC;
    private static boolean jobRunning = false;

    /**
     * The last FOTA intent passed to insertFotaDownloadDB; it is compared with filterEquals to
     * decide whether the verification timer must be reset.
     */
    private static Intent mUpdateIntent = null;

    /**
     * Used as the package of the receiver component in FotaStartDownload and as the target package
     * of the verify intent.
     */
    private static final String DM_NOTIFICATION_PACKAGE = "com.htc.updater";

    /**
     * Creates the service.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public StartDownloadService(String name) {
        super(name);
    }

    /**
     * Public no-argument constructor the platform needs to create the service from its manifest
     * entry.
     */
    public StartDownloadService() {
        super("StartDownloadService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The update_type extra must be
     * a serialized Const.UpdateType; a missing one ends the call with only a log line.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (Const.LOG) Log.v(TAG, "onHandleIntent()...");

        Const.UpdateType type = (Const.UpdateType) intent.getSerializableExtra("update_type");
        if (type == null) {
            if (Const.LOG) Log.d(TAG, "Invaild update type.");
            return;
        } else {
            switch (type) {
                case FOTA :
                    FotaStartDownload(intent);
                    break;

                case APU :
                    ApuStartDownload(intent);
                    break;

                case COTA :
                    CotaStartDownload(intent);
                    break;

                default :
                    if(Const.LOG) Log.d(TAG, "Invaild update type : " + type.toString());
                    break;
            }
        }
    }

    /**
     * Does nothing when the URL is empty, or when checkPreviousDownloads finds the same package
     * already downloading or ready to verify. Otherwise it clears old packages, the notification,
     * FOTA setting 7 and the pending confirm alarm, marks FOTA status as running, and only then
     * queues a new download.
     */
    private void FotaStartDownload(Intent downloadIntent) {
        if (Const.LOG) Log.d(TAG, "Starting FotaStartDownload()...");

        String downloadUri = downloadIntent.getStringExtra("backup_uri_string");

        if (TextUtils.isEmpty(downloadUri)) {
            if(Const.LOG) Log.d(TAG, "backup_uri_string is empty, do nothing.");
            return;
        }

        if (checkPreviousDownloads(this, downloadIntent, downloadUri)) {
            if(Const.LOG) Log.d(TAG, "No need to start download, return.");
            return;
        }

        //FOTA remove all packages and check files
        UpdaterUtil.removeUpdatePackage(this, true);

        SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", "is_start_download", true);
        //cancel notification
        NotificationUtil.cancelUpdateNotification(this);

        //clear token status before starting the download.
        FOTASettings.putBoolean(getContentResolver(), 7, false);

        // alarmIntent is the same object as downloadIntent. The action and component set here
        // therefore stay on the intent passed to insertFotaDownloadDB and take part in its
        // filterEquals check.
        Intent alarmIntent = downloadIntent;
        alarmIntent.setAction("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
        ComponentName comp = new ComponentName(DM_NOTIFICATION_PACKAGE, "com.htc.updater.UpdaterReceiver");
        alarmIntent.setComponent(comp);
        UpdaterUtil.cancelNotifyAlarm(this, alarmIntent);
        UpdaterUtil.setFOTAStatus(this, true);

        insertFotaDownloadDB(downloadIntent);

    }

    /**
     * Rebuilds the app update list from scratch. Existing records are removed, ApStatus entries
     * give each package its update type, and Detail holds JSON with an apk array. Only APKs named
     * in ApStatus are stored before one is queued. Any exception in parsing or queueing removes
     * the records again and clears the app update status.
     */
    private void ApuStartDownload(Intent downloadIntent) {
        if(Const.LOG) Log.d(TAG, "Starting ApuStartDownload()...");

        // Update current State to true
        UpdaterUtil.setAppUpdateStatus(getApplicationContext(), true);
        FOTASettings.putBoolean(getContentResolver(), 18, false);
        //cancel notification
        NotificationUtil.cancelAcuNotification(this, false);

        //ACU remove all database record
        UpdaterApuUtil.removeAllAppRecord(this);

        // Keyed by package name; a package listed twice in ApStatus keeps the type of its last
        // entry.
        TreeMap<String, String> updateTypeMap = new TreeMap<String, String>();

        String strDownloadRestriction = downloadIntent.getStringExtra("downloadRestriction");

        String strApkDetail = downloadIntent.getStringExtra("Detail");
        ArrayList<String> aList = downloadIntent.getStringArrayListExtra("ApStatus");
        int nIdx, i;
        String temp, strPkgName, strUpdateType;


        try {
            // each entry is "<package name>,<update type>"
            i = 0;
            // An entry without a comma makes indexOf return -1, so substring(0, -1) throws and the
            // catch below rolls everything back. Example: "com.example.app,2" gives key
            // "com.example.app" and value "2".
            while (aList != null && i < aList.size()) {
                temp = aList.get(i);
                nIdx = temp.indexOf(SEPATATER);
                strPkgName = temp.substring(0, nIdx);
                strUpdateType = temp.substring(nIdx + 1);
                updateTypeMap.put(strPkgName, strUpdateType);
                i++;
            }

            if (Const.LOG) Log.d(TAG, "ArrayList in RunAppUpdateReceiver.");
            DumpArrayList(aList);

            //Parse the APK details from JSON
            JSONObject jsonApkInfo = new JSONObject(strApkDetail);

            //get the apk details of this delta package
            extractInstallableApkInfo(jsonApkInfo, updateTypeMap);

            // extractInstallableApkInfo catches its own errors, so this line still runs when the
            // appupdate insert failed or stored nothing.
            UpdaterApuUtil.DownloadInfo DLInfo = UpdaterApuUtil.findNextProperAPK(this);
            insertApuDownloadDB(this, DLInfo);

        } catch (Exception e) {
            Log.e(TAG, "Err in ApuStartDownload(). Err:" + e.toString() + ", " + e.getStackTrace());
            UpdaterApuUtil.removeAllAppRecord(this);
            UpdaterUtil.setAppUpdateStatus(getApplicationContext(), false);
        }
    }

    /**
     * Removes COTA download rows, cancels the COTA notification, clears COTA setting 0 and sets
     * FOTA status to false before queueing the new COTA download.
     */
    private void CotaStartDownload(Intent downloadIntent) {

        if(Const.LOG) Log.d(TAG, "Starting CotaStartDownload()...");

        removeAllDownloads(this, Const.UpdateType.COTA);

        //cancel notification
        NotificationUtil.cancelCotaNotification(this);

        //clear token status before start cota downloaded.
        COTASettings.putBoolean(getContentResolver(), 0, false);

        UpdaterUtil.setFOTAStatus(this, false);

        insertCotaDownloadDB(downloadIntent);

    }


    /**
     * Builds the FOTA download row from the intent extras and inserts it after deleting every
     * earlier FOTA row. filterEquals compares action, data, type, class, package and categories
     * but not extras, and it returns false for null. So the first call, or a differing intent,
     * resets the timer and makes the next startVerify run a full verification.
     */
    private void insertFotaDownloadDB(Intent intent) {
        if (!intent.filterEquals(mUpdateIntent)) {
            mVerificationStarted = -REVERIFY_MSEC;
        }
        mUpdateIntent = intent;

        String updateUrl = intent.getStringExtra("backup_uri_string");
        UpdaterUtil.finishUpdaterSettings(this);
        removeAllDownloads(this, Const.UpdateType.FOTA);

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();

        boolean isWifiOnly = intent.getBooleanExtra("wifiOnly", false);
        boolean isRoamingEnable = intent.getBooleanExtra("roaming_enable", false);
        String strNotifyCaption = intent.getStringExtra("message");
        // Read and then removed, so the intent kept in mUpdateIntent no longer carries the
        // caption.
        intent.removeExtra("message");

        // wifiOnly false allows Wi-Fi plus mobile; see getDownloadRestriction.
        values.put("allowed_network_types", getDownloadRestriction(isWifiOnly));
        values.put("allow_roaming", isRoamingEnable);

        String strWhichStorage = SharedPreferencesUtil.getSaveStorageLocation(this);
        values.put("uri", updateUrl);
        values.put("entity", updateUrl);
        values.put("notificationextras", "skipcheckmimetype");
        // A storage location saved in preferences wins; with none saved, the default download
        // location is used.
        if(strWhichStorage != null){
            values.put("destination", StorageUtils.getDownloadLocationFromUpdater(strWhichStorage));
        } else {
            values.put("destination", StorageUtils.getDownloadLocation());
        }

        values.put("visibility", 1);
        values.put("title", strNotifyCaption);
        // The hint starts as the URL and is overwritten below. It becomes the token file name when
        // a token is needed and that name is non-empty, otherwise the renamed file from
        // StorageUtils. An empty token file name leaves the URL as the hint.
        values.put("hint", updateUrl);
        values.put("no_integrity", true);

        if(UpdaterTokenController.isNeedToken(this)) {
            values = UpdaterTokenController.setHeaderHtc1s(this, values);
            String fileName = UpdaterTokenController.getDownloadFileName(this);
            if (fileName != null && fileName.length() > 0) {
                values.put("hint", fileName);
            }
        }
        else{
            values.put("hint", StorageUtils.getRenameFile(updateUrl));
        }


        values.put("is_visible_in_downloads_ui", false);
        values.put("update_type", Const.UpdateType.FOTA.toString());

        // Version, feature and size are saved before the insert, so they are stored even when the
        // download insert fails.
        saveUpdateInfo(cr, intent);

        Cursor cursor = null;
        try {
            // A null URI from insert is turned into an SQLException, so both failure kinds end in
            // the same log line; nothing is retried.
            Uri rtnURI = cr.insert(DownloadProvider.DOWNLOADS_URI, values);
            if (rtnURI == null) {
                throw new SQLException("Could not insert update download");
            }
            Log.i(TAG, "Started a new update download: ");

        } catch (Exception e) {
            Log.e(TAG, "Could not start update download", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Queues the APK described by DLInfo, or does nothing when its source is null. Before
     * inserting, it checks that the data partition has 1.5 times the APK size free. When it does
     * not, error code 10 is broadcast and all app records are removed instead.
     */
    public static void  insertApuDownloadDB(Context context, UpdaterApuUtil.DownloadInfo DLInfo) {
        if(Const.LOG) Log.d(TAG, "insertApuDownloadDB(), context = " + context);

        long nFreeCacheSize = 0;

        //No next proper APK.
        if(DLInfo.getSource() == null)
        {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();

        String source = DLInfo.getSource();

        int nOrder = DLInfo.getOrder();
        // Progress is the 1-based order over the total stored in preferences. For example, order 2
        // of 5 gives "2/5" and a title of the app update string followed by " (2/5)".
        String updateProgress = String.valueOf(nOrder) + "/" + SharedPreferencesUtil.getTotalInstallAppNumber(context);
        SharedPreferencesUtil.setApuUpdateProgress(context, updateProgress);
        //set caption on D/L progress
        String downloadTitle = context.getString(R.string.acu_application_update) + " (" + updateProgress + ")";

        //check the size of free user data before downloading APK
        nFreeCacheSize = UpdaterApuUtil.checkPartitionFreeSize("data");

        //desired capacity = 1.5 * file size
        long nDesireFreeSize = (long) (DLInfo.getApkSize() * 1.5F);
        // Example: a 40,000,000-byte APK needs 60,000,000 bytes free, so with 50,000,000 free the
        // download is refused.
        if(Const.LOG) Log.d(TAG, "FreeCacheSize:[" + nFreeCacheSize +"]bytes. Needed user data Size:[" + nDesireFreeSize + "]bytes");

        //No enough free user data space. Stop the procedure
        if(nDesireFreeSize > nFreeCacheSize)
        {
            if(Const.LOG) Log.d(TAG, "No enough free user data space for download. Cancel the procedure");

            Intent tempIntent;
            String strErrMsg = "";

            //save smallest timestamp into SharedPreferences before remove all APK related record.
            UpdaterApuUtil.saveSmallestTimestampOfUninstallAPK(context);

            strErrMsg = "(In downloadApk) ApkSize:" + DLInfo.getApkSize() + ". FreeCacheSize:" + nFreeCacheSize;
            tempIntent = new Intent("com.htc.checkin.APPUPDATE_FAIL");
            tempIntent.putExtra("popDirectly", true);
            tempIntent.putExtra("ErrCode", 10);
            tempIntent.putExtra("ErrMessage", strErrMsg);

            // Error code and message are read back from the intent, so the same values go into the
            // status JSON and the broadcast extras.
            JSONObject jsonAPKRecord = UpdaterApuUtil.collectAPInstallStatus(String.valueOf(tempIntent.getIntExtra("ErrCode", -1)),
                                                                            tempIntent.getStringExtra("ErrMessage"),
                                                                            context);

            tempIntent.putExtra("apkinfo", jsonAPKRecord.toString());

            //add package name to send to ACU if in individual mode
            if(SharedPreferencesUtil.getTriggerFromIndividualFlag(context))
            {
                tempIntent.putExtra("package_name", SharedPreferencesUtil.getIndividualPackageName(context));
            }

            // Only receivers holding this permission get the failure broadcast; app records are
            // removed after it is sent.
            context.sendBroadcast(tempIntent, "com.htc.permission.APP_PLATFORM");

            UpdaterApuUtil.removeAllAppRecord(context);

        } else {
            // Unlike FOTA, network policy and roaming come from saved preferences rather than the
            // intent, and visibility is 0 instead of 1.
            values.put("allowed_network_types", getDownloadRestriction(SharedPreferencesUtil.getWifiOnly(context)));
            values.put("allow_roaming", UpdaterUtil.isRoamingEnable(context));
            values.put("uri", source);
            values.put("entity", source);
            values.put("notificationextras", "skipcheckmimetype");
            values.put("destination", 98);

            values.put("visibility", 0);
            values.put("title", downloadTitle);
            values.put("hint", StorageUtils.getRenameFile(source));
            values.put("no_integrity", true);
            values.put("is_visible_in_downloads_ui", false);
            values.put("update_type", Const.UpdateType.APU.toString());

            Cursor cursor = null;
            try {
                Uri rtnURI = cr.insert(DownloadProvider.DOWNLOADS_URI, values);

                if (rtnURI == null) {
                    throw new SQLException("Could not insert APK download");
                } else {

                    // The inserted row is read back for the id and URL, taken from columns 0 and
                    // 1. The app update status is set and the trigger broadcast sent only when
                    // that row is found.
                    cursor = cr.query(rtnURI, UpdaterApuUtil.QUERY_PROJECTION, null, null, null);
                    if ((cursor != null) && cursor.moveToFirst()) {

                        //mark the app update as running
                        UpdaterUtil.setAppUpdateStatus(context, true);

                        int Id = cursor.getInt(0);
                        String url = cursor.getString(1);

                        Intent DLTriggeredIntent = new Intent("com.htc.checkin.APP_DOWNLOAD_TRIGGERED");
                        DLTriggeredIntent.putExtra("_ID", Id);
                        DLTriggeredIntent.putExtra("URL", url);
                        context.sendBroadcast(DLTriggeredIntent, "com.htc.permission.APP_PLATFORM");

                        Log.i(TAG, "Started a new APK download and notify Updater. Id:[" + Id + "], URL:[]");

                    } else {
                        Log.e(TAG, "Can't find download: " + (Const.LOG?rtnURI:""));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not start APK download:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }//else if(nDesireFreeSize > nFreeCacheSize)
    }

    /**
     * Takes the package URI from COTA setting 2 and the Wi-Fi-only choice from FOTA setting 5,
     * which defaults to true. An empty URI clears the before-first-time-fail flag and queues
     * nothing.
     */
    private void insertCotaDownloadDB(Intent intent) {
        //Build download parameters
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();

        boolean isWifiOnly = FOTASettings.getBoolean(getContentResolver(), 5, true);

        String cotaData = COTASettings.getString(getContentResolver(), 2);
        if (TextUtils.isEmpty(cotaData)) {
            if(Const.LOG) Log.d(TAG, "cota uri is empty, skipped.");
            SharedPreferencesUtil.setBeforeFirstTimeFail(this, false);
            return;
        }

        String strNotifyCaption = getString(R.string.title_cota_update);

        if (Const.LOG)Log.d(TAG, "Is Wifi only:" + isWifiOnly);
        boolean bIsInOOBE = SharedPreferencesUtil.getCotaFromOobeFlag(this);

        values.put("allowed_network_types", getDownloadRestriction(isWifiOnly));
        values.put("uri", cotaData);
        values.put("entity", cotaData);
        values.put("destination", 99);
        values.put("visibility", 0);

        //set caption on D/L progress
        values.put("title", strNotifyCaption);
        // Unlike FOTA and APU, the hint is the raw URI, not a renamed file.
        values.put("hint", cotaData);

        values.put("is_visible_in_downloads_ui", false);
        values.put("update_type", Const.UpdateType.COTA.toString());
        values.put("notificationextras", "skipcheckmimetype");
        values.put("no_integrity", true);

        //start download
        Cursor cursor = null;
        try {
            Uri rtnURI = cr.insert(DownloadProvider.DOWNLOADS_URI, values);

            if (rtnURI == null) {
                throw new SQLException("Could not insert CW package download");
            } else {
                // Only in the OOBE case is the new row read back; its status from column 2 is
                // reported through a SHOW_DOWNLOAD_PROGRESS broadcast. A missing row sends
                // COTA_UPDATE_FAIL with error code 11 and returns.
                if(bIsInOOBE)
                {
                    if(Const.LOG) Log.d(TAG, "DownloadInOOBE get [" + (Const.LOG?rtnURI:"")+ "]");

                    cursor = cr.query(rtnURI, UpdaterApuUtil.QUERY_PROJECTION, null, null, null);

                    if ((cursor != null) && cursor.moveToFirst()) {

                        int Id = cursor.getInt(0);
                        String url = cursor.getString(1);
                        int status = cursor.getInt(2);
                        String update = cursor.getString(3);

                        // A completed but unsuccessful status sends COTA_UPDATE_FAIL and still
                        // falls through to the progress broadcast below, so receivers get both
                        // intents.
                        if (Downloads.Impl.isStatusCompleted(status)
                                && !Downloads.Impl.isStatusSuccess(status)) {
                            Log.e(TAG, "Download failed" + " (code " + status + "): " + (Const.LOG?rtnURI:""));
                            //Send broadcast with error status and error code.
                            Intent intentDM = new Intent("com.htc.cota.COTA_UPDATE_FAIL");

                            intentDM.putExtra("status", "DOWNLOAD_FAILED");
                            intentDM.putExtra("errorCode", "11");
                            intentDM.putExtra("errorString", "Download failed" + " (code " + status + "): " + (Const.LOG?rtnURI:""));
                            // cotaId and forceGet come from COTA settings 9 and 10, passed with
                            // defaults -1 and false.
                            intentDM.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
                            intentDM.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
                            sendBroadcast(intentDM, "com.htc.permission.APP_PLATFORM");

                            if (Const.LOG) Log.d(TAG, "Send intent: [com.htc.cota.COTA_UPDATE_FAIL]");
                        }

                        if(Const.LOG) Log.d(TAG, "COTA package Download information" + " (code " + status + "): " + (Const.LOG?rtnURI:""));
                        Intent mIntent = new Intent("com.htc.cota.SHOW_DOWNLOAD_PROGRESS");
                        mIntent.putExtra("uri", rtnURI.toString());
                        mIntent.putExtra("_ID", Id);
                        mIntent.putExtra("URL", url);
                        mIntent.putExtra("Status", status);
                        mIntent.putExtra("Update", update);
                        sendBroadcast(mIntent, "com.htc.permission.APP_PLATFORM");
                    }
                    else
                    {
                        Log.e(TAG, "Can't find download: " + (Const.LOG?rtnURI:""));
                        Intent intentDM = new Intent("com.htc.cota.COTA_UPDATE_FAIL");
                        intentDM.putExtra("status", "DOWNLOAD_FAILED");
                        intentDM.putExtra("errorCode", "11");
                        intentDM.putExtra("errorString", "Can't find download: " + (Const.LOG?rtnURI:""));
                        intentDM.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
                        intentDM.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
                        sendBroadcast(intentDM, "com.htc.permission.APP_PLATFORM");
                        if (Const.LOG) Log.d(TAG, "Send intent: [com.htc.cota.COTA_UPDATE_FAIL]");
                        return;
                    }
                }

                if (Const.LOG)
                    Log.d(TAG, "Start a new download, URL:[]");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start CW package download:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns true when no new FOTA download should start. That is either because a finished,
     * usable file was found and verification started, or because a matching download is still
     * running and is under 24 hours old. Rows are matched by the token file name in hint when a
     * token is needed, otherwise by the URL in entity. Failed, missing, lost or expired rows are
     * skipped, and any query error is logged and gives false.
     */
    private boolean checkPreviousDownloads(Context context, Intent intent, String url) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                if(Const.LOG) Log.d(TAG, "checkPreviousDownloads(): the checkin downloadUrl = ");

                if(UpdaterTokenController.isNeedToken(context)){
                    String DL_FileName = UpdaterTokenController.getDownloadFileName(context);
                    cursor = cr.query(DownloadProvider.DOWNLOADS_URI, UpdaterApuUtil.QUERY_PROJECTION, "hint=?", new String[]{DL_FileName}, null);
                }
                else{
                    cursor = cr.query(DownloadProvider.DOWNLOADS_URI, UpdaterApuUtil.QUERY_PROJECTION, "entity=?", new String[]{url}, null);
                }

                while ((cursor != null) && cursor.moveToNext()) {
                    // Columns are read as status, file path and last-modified time in
                    // milliseconds; the time is compared with wall-clock time.
                    int status = cursor.getInt(2);
                    String update = cursor.getString(3);
                    long modified = cursor.getLong(4);
                    long now = System.currentTimeMillis();
                    if (Downloads.Impl.isStatusCompleted(status)) {
                        if (!Downloads.Impl.isStatusSuccess(status)) {
                            Log.i(TAG, "Previous update download failed.");
                        } else if (update == null) {
                            Log.w(TAG, "Previous update download missing.");

                        } else if (!update.equals(intent.getStringExtra("checkFile")) && !new File(update).exists()) {
                            Log.w(TAG, "Previous update download loss.");

                        } else {
                            Log.i(TAG, "Start verify since previous download is ready");
                            // The row id is added to the intent so that startVerify copies it into
                            // the verify request.
                            intent.putExtra("_ID", cursor.getInt(0));
                            startVerify(context, intent, update);
                            return true;
                        }
                    } else if (now < modified || now - modified > REDOWNLOAD_MSEC) {
                        Log.w(TAG, "Restarting expired download.");
                    } else {
                        Log.i(TAG, "Update is already being downloaded.");
                        return true;
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, "Error when query download provider. error: ", x);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Starts UpdaterVerifyService with the caller's data URI, all its extras, and the downloaded
     * file name in update. If the last full verification began less than twelve hours ago,
     * enable_verify is set to false and the timestamp is left unchanged. Example: a first call at
     * elapsed time 1,000 runs fully and records 1,000; a call at 5,000,000 gets enable_verify
     * false.
     */
    protected static void startVerify(Context context, Intent intent, String filename) {
        long now = SystemClock.elapsedRealtime();
        Intent verifyIntent = new Intent("com.htc.updater.VERIFY", intent.getData());
        verifyIntent.setClass(context, UpdaterVerifyService.class);
        if (now - mVerificationStarted < REVERIFY_MSEC) {
            verifyIntent.putExtra("enable_verify", false);
        } else {
            mVerificationStarted = now;
        }
        // Extras are copied after enable_verify is set, so an enable_verify extra already on the
        // caller's intent replaces it.
        verifyIntent.putExtras(intent);
        verifyIntent.putExtra("update", filename);
        verifyIntent.setPackage(DM_NOTIFICATION_PACKAGE);
        context.startService(verifyIntent);
    }

    /**
     * Deletes every download provider row whose update_type matches the given type. Only one call
     * runs at a time; a concurrent call logs a warning and returns without deleting. Deleting FOTA
     * rows also resets mVerificationStarted, so the next verification is a full one.
     */
    public static void removeAllDownloads(Context context, Const.UpdateType type) {

        //make sure there is only one thread doing the similar job
        synchronized (lockPkg) {
            if (jobRunning) {
                Log.w(TAG, "Can't remove! Another thread is running for OTA Package.");
                return;
            }
            jobRunning = true;
        }

        if (Const.LOG) Log.d(TAG, "removeAllDownloads()");

        String[] QUERY_WHERE_ARGS = new String[]{""};

        switch (type) {
            case FOTA :
                QUERY_WHERE_ARGS = QUERY_WHERE_ARGS_FOTA;
                break;

            case APU :
                QUERY_WHERE_ARGS = QUERY_WHERE_ARGS_APU;
                break;

            case COTA :
                QUERY_WHERE_ARGS = QUERY_WHERE_ARGS_COTA;
                break;

            default :
                if(Const.LOG) Log.d(TAG, "Invaild update type : " + type.toString());
                return;
        }

        // A failed delete is only logged; the flag is cleared in finally, so later calls are not
        // blocked by the failure.
        try {
            context.getContentResolver().delete(DownloadProvider.DOWNLOADS_URI, QUERY_WHERE_CLAUSE, QUERY_WHERE_ARGS);
        } catch (Exception x) {
            Log.e(TAG, "Could not remove from download provider. error: ", x);
        } finally {
            synchronized (lockPkg) {
                jobRunning = false;
            }
        }

        if ( type == Const.UpdateType.FOTA) {
            mVerificationStarted = -REVERIFY_MSEC;
        }

    }

    /**
     * Missing prompt extras become empty strings, so saveMessage stores the version, feature and
     * size columns. The URL is passed as is and is left out when null.
     */
    private static void saveUpdateInfo(ContentResolver cr, Intent intent) {
        String url = intent.getStringExtra("backup_uri_string");
        String mv = intent.getStringExtra("promptVersion");
        String ms = intent.getStringExtra("promptFeature");
        String mz = intent.getStringExtra("promptSize");
        if (mv == null) {
            mv = "";
        }
        if (ms == null) {
            ms = "";
        }
        if (mz == null) {
            mz = "";
        }
        saveMessage(cr, url, mv, ms, mz);
    }

    /**
     * Inserts one row into the wrapper message table holding only the non-null fields, and returns
     * its URI, or null when the insert throws.
     */
    public static Uri saveMessage(ContentResolver resolver, String url, String version, String feature, String size) {
        if (Const.LOG) Log.d(TAG, "saveMessage(version:" + version + ", feature:"+ feature + ", size:" + size + ")");

        Uri insertUri = null;
        try {
            ContentValues values = new ContentValues();
            if (url != null) {
                values.put("link", url);
            }
            if (version != null) {
                values.put("version", version);
            }
            if (feature != null) {
                values.put("feature", feature);
            }
            if (size != null) {
                values.put("size", size);
            }
            insertUri = resolver.insert(Const.WRAPPER_MESSAGE_CONTENT_URI, values);
        } catch (IllegalArgumentException x) {
            Log.w(TAG, "Can't save message / version: " + version + "/feature : " + feature);
        } catch (Exception x) {
            Log.e(TAG, "Can't save message / version: " + version + "/feature : " + feature);
        }
        return insertUri;
    }

    /**
     * Wi-Fi is always allowed; mobile data is added when the download is not Wi-Fi-only. With the
     * platform values NETWORK_WIFI 2 and NETWORK_MOBILE 1, false gives 3 and true gives 2.
     */
    private static int getDownloadRestriction(boolean isWifiOnly) {
        int downloadRestriction = DownloadManager.Request.NETWORK_WIFI;
        if (!isWifiOnly) {
            downloadRestriction |= DownloadManager.Request.NETWORK_MOBILE;
        }
        if (Const.LOG) Log.d(TAG, "getDownloadRestriction : isWifiOnly = " + isWifiOnly + ", restriction = " + downloadRestriction);
        return downloadRestriction;
    }

    /**
     * Logs each ApStatus entry with its index when logging is on; a null list logs nothing.
     */
    private void DumpArrayList(ArrayList<String> array) {
        String temp;
        int i = 0;

        while (array != null && i < array.size()) {
            temp = array.get(i);
            if (Const.LOG) Log.d(TAG, "[" + i + "]: " + temp);
            i++;
        }//end of while

    }

    /**
     * Writes one appupdate row for each APK in the apk array whose package name appears in
     * updateTypeMap. The install type comes from the map and finished is set to 0. Any JSON or
     * insert error is logged and swallowed, so the caller is not told.
     */
    private void extractInstallableApkInfo(JSONObject jsonApkInfo, TreeMap<String,String> updateTypeMap) {
        //for updating into database(appupdate)
        Vector<ContentValues> vecCV = new Vector<ContentValues>();

        if(Const.LOG) Log.d(TAG,"Writing updated APPs into database(appupdate)!");

        try
        {
            JSONArray aryJsonApk = jsonApkInfo.getJSONArray("apk");

            for(int i=0; i < aryJsonApk.length() ; i++)
            {
                JSONObject jsonAPK = aryJsonApk.getJSONObject(i);

                apkInfo objAPKInfo = new apkInfo(jsonAPK);

                //check the information of checkin is in server list or not
                if(!updateTypeMap.containsKey(objAPKInfo.className))
                {
                    if(Const.LOG) Log.d(TAG, "[" + objAPKInfo.className +"] doesn't need to be installed!");
                    continue;
                }

                //this APK info should be written
                ContentValues cvTemp = new ContentValues();

                // apkOrder counts only the kept APKs, starting at 1, so skipped entries leave no
                // gaps. Example: with three APKs where the second is not in the map, the other two
                // get orders 1 and 2.
                cvTemp.put("apkOrder", String.valueOf(vecCV.size() + 1));

                cvTemp.put("source", objAPKInfo.source); //The download URL

                cvTemp.put("packageName", objAPKInfo.className); //apk package name

                cvTemp.put("timestamp", objAPKInfo.timestamp); //the timestamp of apk

                cvTemp.put("appSize", objAPKInfo.appSize); //the size of apk

                cvTemp.put("apkId", objAPKInfo.apkId);

                cvTemp.put("versionCode", objAPKInfo.versionCode); //apk public version code

                cvTemp.put("finished", "0"); //download finished status

                cvTemp.put("installType", updateTypeMap.get(objAPKInfo.className));
                cvTemp.put("ableToUninstall", objAPKInfo.strAbleToUninstall);

                // The nested multipleApksInfo object is stored as its JSON text, and only when it
                // is present.
                if (jsonAPK.has("multipleApksInfo")) {
                    cvTemp.put("multipleApksInfo", jsonAPK.getJSONObject("multipleApksInfo").toString());
                }

                vecCV.add(cvTemp);
            }//for(int i=0; i < aryJsonApk.length() ; i++)

            ContentValues[] aryCtnValues = new ContentValues[vecCV.size()];

            for (int i = 0; i < aryCtnValues.length; i++) {
                aryCtnValues[i] = vecCV.get(i);
            }

            ContentResolver cr = getContentResolver();

            // All kept rows go in one bulkInsert, and the result count is only logged; with
            // nothing kept, bulkInsert gets a zero-length array.
            int nResult = cr.bulkInsert(UpdaterProvider.APPUPDATE_URI, aryCtnValues);
            if(Const.LOG) Log.d(TAG,"return value:"+nResult+", aryJsonApk.length():"+aryJsonApk.length());

        } catch (Exception e) {
            Log.e(TAG, "Error in saveApkInfo(). Err:",e);

        } finally{
            if(vecCV!=null)
                vecCV.clear();
        }

    }


}
