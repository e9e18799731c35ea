/*
 * Routes update-related broadcasts for the FOTA, ACU and COTA flows to handler methods. onReceive
 * may abort an ordered COTA broadcast, then hands every intent to a CheckActionThread. That thread
 * handles an intent only when FOTA setting 0 is on and UpdaterUtil.isDeviceOwner holds, and then
 * picks a single handler by action string. Handlers read state from FOTASettings, COTASettings,
 * SharedPreferencesUtil and the download provider. They respond by starting services, launching
 * activities (most often the FOTA_ALERT activity with an alert_type extra), posting notifications
 * or sending further broadcasts. The COTA handler rebroadcasts a copy of its intent marked
 * byUpdater, and both onReceive and the dispatcher skip intents carrying that mark.
 */
package com.htc.updater;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Downloads;
import android.text.TextUtils;
import android.util.Log;

import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.service.AcuParserService;
import com.htc.updater.service.InstallCheckService;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.service.UpdaterCheckIntranetService;
import com.htc.updater.service.UpdaterDemofloService;
import com.htc.updater.ui.AcuProgressActivity;
import com.htc.updater.ui.CotaConfirmActivity;
import com.htc.updater.ui.CotaProgressActivity;
import com.htc.updater.ui.ProgressActivity;
import com.htc.updater.util.Const;
import com.htc.updater.util.CotaVerifier;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

/**
 * Has no mutable instance fields. All state lives in settings providers, shared preferences and
 * the download provider, so each broadcast is handled on its own.
 */
public class UpdaterReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdaterAPK | " + UpdaterReceiver.class.getSimpleName();

    /**
     * Action strings matched in CheckActionThread.run. A few are also used here to build outgoing
     * intents: ACTION_CONFIRM_DOWNLOAD for the download notification in checkInstallStatus, and
     * ACTION_COTA_UPDATE when checkCotaConfirmStatus retargets its intent at this receiver.
     */
    public static final String ACTION_UPDATE = "com.htc.checkin.FOTA_UPDATE";
    public static final String ACTION_CONFIRM_DOWNLOAD = "com.htc.updater.FOTA_CONFIRM_DOWNLOAD";
    public static final String ACTION_CONFIRM_INSTALL = "com.htc.checkin.FOTA_READY";
    public static final String ACTION_DOWNLOAD_CHECK = "com.htc.updater.DOWNLOAD_CHECK";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.htc.updater.FOTA_DOWNLOAD_PROGRESS";
    public static final String ACTION_RECHECK_INSTALL = "com.htc.updater.FOTA_RECHECK_INSTALL";
    public static final String ACTION_PRELOAD_DATA_FAIL = "com.htc.intent.action.PRELOAD_COPY_FAIL";

    /**
     * ACU actions. ACTION_ACU_INDIVIDUAL_STATUS and ACTION_ACU_INDIVIDUAL_NO_NETWORK are only sent
     * by triggerACUIndividualCheck, never matched by the dispatcher.
     */
    public static final String ACTION_ACU_NEXT_DOWNLOADING = "com.htc.checkin.APP_DOWNLOAD_TRIGGERED";
    public static final String ACTION_ACU_DOWNLOAD_PROGRESS = "com.htc.checkin.APP_NOTIFY_DLPROGRESS";
    public static final String ACTION_ACU_BEFORE_PARSER = "com.htc.checkin.APP_UPDATE";
    public static final String ACTION_ACU_CONFIRM_DOWNLOAD = "com.htc.updater.ACU_CONFIRM_DOWNLOAD";
    public static final String ACTION_ACU_INSTALLING_NOTIFY = "com.htc.checkin.APP_NOTIFY";
    public static final String ACTION_ACU_UPDATE_FAIL = "com.htc.checkin.APPUPDATE_FAIL";
    public static final String ACTION_ACU_APP_CANCEL = "com.htc.checkin.APP_CANCEL";
    public static final String ACTION_ACU_INDIVIDUAL_STATUS = "com.htc.updater.FEEDBACK_INDIVIDUAL_STATUS";
    public static final String ACTION_ACU_INDIVIDUAL_NO_NETWORK = "com.htc.updater.INDIVIDUAL_NO_NETWORK";
    public static final String ACTION_ACU_TRIGGER_INDIVIDUAL = "com.htc.updater.FOTA_SETTING_INDIVIDUAL";

    /**
     * COTA actions. COTA_UPDATE is both received and rebroadcast by this class. EXTRACT_NOTIFY
     * arrives with an isSuccess extra, which cotaExtractNotify requires.
     */
    public static final String ACTION_COTA_UPDATE = "com.htc.cota.COTA_UPDATE";
    public static final String ACTION_COTA_CANCEL = "com.htc.cota.COTA_CANCEL";
    public static final String ACTION_COTA_DOWNLOAD_PROGRESS = "com.htc.cota.SHOW_DOWNLOAD_PROGRESS";
    public static final String ACTION_COTA_DOWNLOAD_FAIL = "com.htc.cota.DOWNLOAD_FAIL";
    public static final String ACTION_COTA_EXTRACT_FAIL = "com.htc.cota.EXTRACT_FAIL";
    public static final String ACTION_COTA_EXTRACT_NOTIFY = "com.htc.intent.action.CHECKINPROVIDER_COTA_PARTITION_EXTRACT";

    /**
     * Extra put on the UpdaterCheckIntranetService intent: true from checkConfirmStatus (FOTA),
     * false from checkAcuConfirmStatus (ACU).
     */
    public static final String VAR_IS_FOTA = "isFOTA";
    /**
     * Boolean extra read by showUpToDate. When it is true, a cancel broadcast turns into a
     * recheckInstall of the stored FOTA package instead of the up-to-date flow.
     */
    public static final String KEY_IS_FOTA_EXIST = "isFotaExist";

    /**
     * Private action that starts GetCheckinStatusThread, which runs checkCheckinStatus on its own
     * thread.
     */
    private static final String ACTION_FOTA_EVENT = "com.htc.checkin.FOTA_EVENT";

    /**
     * Used only in isDataPartitionEnough. Example: a total of 8,000,000,000 bytes reserves
     * 800,000,000 bytes before the package size is even added.
     */
    public static final double SAFE_TOTAL_SPACE_RATIO = 0.1; // 10% Total Space on Data partition
    /**
     * Multiplier applied to the prompt size for both cache and data partition checks. Example: a
     * 100 MB prompt (104,857,600 bytes) needs 125,829,120 bytes free.
     */
    public static final double SAVE_FREE_SPACE_RATIO = 1.2; // 20% more free space than PROMPT_SIZE

    /**
     * Extra keys and values for ACU broadcasts. acuNotifyInstall compares NotifyType with show and
     * success, and compares restartDecision with dontRestart. acuUpdateFail reads ErrCode and
     * popDirectly.
     */
    public static final String ACU_VAR_SUCCESS            = "success";
    public static final String ACU_VAR_SHOW               = "show";
    public static final String ACU_VAR_CANCEL             = "cancel";
    public static final String ACU_VAR_ERROR              = "ErrCode";
    public static final String ACU_VAR_TYPE               = "NotifyType";
    public static final String ACU_VAR_JSON_OBJECT        = "jsonObject";
    public static final String ACU_VAR_RESTART_DECISION   = "restartDecision";
    public static final String ACU_VAR_DONT_RESTART       = "dontRestart";
    public static final String ACU_VAR_POP_DIRECTLY       = "popDirectly";

    /**
     * Key for the int status extra in the ACTION_ACU_INDIVIDUAL_STATUS broadcast.
     */
    public static final String INDIVIDULA_VAR_STATUS   = "status";

    /**
     * Extra keys of the COTA update intent. checkCotaConfirmStatus reads these and copies them
     * into COTASettings.
     */
    public static final String COTA_VAR_DATA                           = "Data";
    public static final String COTA_VAR_DATA_PATH                     = "data_path";
    /**
     * Set to true only on the copy that checkCotaConfirmStatus rebroadcasts. onReceive and the
     * dispatcher check it so that the copy, if it arrives here again, is neither aborted nor
     * processed.
     */
    private static final String COTA_VAR_BYUPDATER                     = "byUpdater";
    public static final String COTA_VAR_COTAID                         = "cotaId";
    public static final String COTA_VAR_ZIP_FILE_SIZE                  = "zipFileSize";
    public static final String COTA_VAR_UNZIP_FILE_SIZE                = "unZipFileSize";
    public static final String COTA_VAR_FORCEGET                       = "forceGet";
    public static final String COTA_VAR_FORCEUPDATE                    = "forceUpdate";
    public static final String COTA_VAR_OPTIONAL                       = "optional";
    public static final String COTA_VAR_DESCRIPTION                    = "description";
    public static final String COTA_VAR_WIFIONLY                       = "showWifiOnly";
    /**
     * cotaExtractNotify returns early when this key is absent. Presence is tested separately from
     * the value, so an absent extra is not read as false.
     */
    public static final String COTA_VAR_IS_EXTRACT_SUCCESS             = "isSuccess";
    // cwupdate error code
    private static final String COTA_VAR_ERROR                         = "ErrCode";

    /**
     * The only status value sent in the individual status broadcast. Constant int fields are
     * allowed in this non-static inner class because they are compile-time constants.
     */
    private class IndividualStatusCode {
        public static final int DOWNLOAD_PROGRESS = 1;
    }

    /**
     * Names for the errno values that checkCheckinStatus tests; that method uses the bare numbers.
     * For example, 7 is VerifyFail, 6 is PackageInProgress, and the default 999 used when errno is
     * missing is UncategoryFail.
     */
    private class CheckinFailureType {
        public static final int NoError = 0;
        public static final int BlockedRequest = 1;
        public static final int ConnectTimeout = 2;
        public static final int SocketFail = 3;
        public static final int ServerFail = 4;
        public static final int PackageNotFound = 5;
        public static final int PackageInProgress = 6;
        public static final int VerifyFail = 7;
        public static final int NetworkNotReady = 8;
        public static final int UncategoryFail = 999;
    }

    /**
     * ErrCode values that acuUpdateFail maps to alert types. For example, FILE_CORRUPTED (20)
     * becomes alert_type 29; any other code leaves alert_type unset.
     */
    public class AcuErrorCode {
        public static final int CACHE_FULL = 10;  //storage full
        public static final int DOWNLOAD_FAILED = 11;
        public static final int FILE_CORRUPTED = 20;
        public static final int INSTALLATION_FAILED = 21;
        public static final int STORAGE_FULL = 30;  //storage full
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Const.LOG) Log.d(TAG, "onRecevice() action=" + action + " extra=" + intent.getExtras());

        // abortBroadcast has effect only during an ordered broadcast and only inside onReceive, so
        // it cannot be moved to the worker thread. It repeats the dispatcher's COTA conditions, so
        // an intent that will be ignored here (byUpdater set, OOBE flag set, FOTA off, not device
        // owner) still reaches lower-priority receivers.
        if (ACTION_COTA_UPDATE.equals(action)
                && !intent.getBooleanExtra(COTA_VAR_BYUPDATER, false)
                && !SharedPreferencesUtil.getCotaFromOobeFlag(context)
                && FOTASettings.getBoolean(context.getContentResolver(), 0, false)
                && UpdaterUtil.isDeviceOwner(context)) {
            abortBroadcast();
        }

        // onReceive returns at once and nothing joins this thread. Each broadcast gets its own
        // thread, so two broadcasts can be handled at the same time against the same shared
        // settings.
        Thread checkActionThread = new CheckActionThread(intent, context);
        checkActionThread.start();
    }

    /**
     * Carries one broadcast's intent and context. Both fields are assigned once in the constructor
     * and then only read by run.
     */
    private class CheckActionThread extends Thread {
        private Intent intent;
        private Context context;
        public CheckActionThread(Intent getIntent, Context getContext) {
            intent = getIntent;
            context = getContext;
        }

        @Override
        public void run() {
            if (Const.LOG) Log.d(TAG, "checkActionThread()");
            final String action = intent.getAction();

            // Get FOTA flag
            boolean isFOTAEnabled = FOTASettings.getBoolean(context.getContentResolver(), 0, false);

            if (Const.LOG) Log.d(TAG, "isFOTAEnabled=" + isFOTAEnabled + ",getCotaFromOobeFlag="
                    + SharedPreferencesUtil.getCotaFromOobeFlag(context));

            // Every action, including media-mounted cleanup and preload failure, is dropped
            // silently unless FOTA setting 0 is true and the device-owner check passes.
            if (isFOTAEnabled && UpdaterUtil.isDeviceOwner(context)) {
                // At most one branch runs per intent. An action that matches none of the strings
                // falls through and does nothing.
                if (action.equals(ACTION_DOWNLOAD_CHECK)) {
                    checkDownloadStatus(context, intent);
                } else if (action.equals(ACTION_CONFIRM_DOWNLOAD)) {
                    checkConfirmStatus(context, intent);
                } else if (action.equals(ACTION_CONFIRM_INSTALL)) {
                    checkInstallStatus(context, intent);
                } else if (action.equals(ACTION_FOTA_EVENT)) {
                    if (Const.LOG) Log.d(TAG, "run getCheckinStatusThread()!");
                    // Adds a second hop: this dispatcher thread ends right away while
                    // checkCheckinStatus runs on the new thread.
                    GetCheckinStatusThread mGetCheckinStatusThread = new GetCheckinStatusThread(context, intent);
                    mGetCheckinStatusThread.start();
                } else if (action.equals(ACTION_DOWNLOAD_PROGRESS)) {
                    displayUpdaterProgressActivity(context, intent);
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // Calls removeUpdatePackage with false. notifyPreloadFail calls the same
                    // method with true.
                    UpdaterUtil.removeUpdatePackage(context, false);
                } else if (action.equals(ACTION_ACU_APP_CANCEL)) {
                    // ACU cancel and COTA cancel both end in showUpToDate, which decides from the
                    // KEY_IS_FOTA_EXIST extra and the checkin statuses.
                    showUpToDate(context, intent);
                } else if (action.equals(ACTION_ACU_BEFORE_PARSER)) {
                    acuJsonParser(context, intent);
                } else if (action.equals(ACTION_ACU_CONFIRM_DOWNLOAD)) {
                    checkAcuConfirmStatus(context, intent);
                } else if (action.equals(ACTION_ACU_INSTALLING_NOTIFY)) {
                    acuNotifyInstall(context, intent);
                } else if (action.equals(ACTION_ACU_DOWNLOAD_PROGRESS)) {
                    displayAcuProgressActivity(context, intent);
                } else if (action.equals(ACTION_ACU_UPDATE_FAIL)) {
                    acuUpdateFail(context, intent);
                } else if (action.equals(ACTION_COTA_CANCEL)) {
                    showUpToDate(context, intent);
                } else if (action.equals(ACTION_COTA_UPDATE)) {
                    // The OOBE flag is tested before byUpdater, so both ignore paths only log.
                    // Neither path clears the detail table.
                    if (!SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
                        if (!intent.getBooleanExtra(COTA_VAR_BYUPDATER, false)) {
                            // Clear the Detail table when getting the COTA broadcast.
                            removeDetailTable(context);
                            // The detail table is cleared before checkCotaConfirmStatus. This
                            // happens even if that method later returns early because checkin
                            // status is 2.
                            checkCotaConfirmStatus(context, intent);
                        } else {
                            if (Const.LOG) Log.d(TAG, "get COTA update from Updater, ignore.");
                        }
                    } else {
                        if (Const.LOG) Log.d(TAG, "get COTA update in OOBE, ignore.");
                    }
                } else if (action.equals(ACTION_COTA_DOWNLOAD_PROGRESS)) {
                    displayCotaProgressActivity(context, intent);
                } else if (action.equals(ACTION_COTA_DOWNLOAD_FAIL)) {
                    cotaDownloadFail(context, intent);
                } else if (action.equals(ACTION_COTA_EXTRACT_FAIL)) {
                    cotaExtractFail(context, intent);
                } else if (action.equals(ACTION_ACU_TRIGGER_INDIVIDUAL)) {
                    triggerACUIndividualCheck(context, intent);
                } else if (action.equals(ACTION_RECHECK_INSTALL)) {
                    recheckInstall(context, intent);
                } else if (action.equals("com.htc.demoflo.install_finish")) {
                    // handle demoflo installed.
                    Intent demofloServiceIntent = new Intent(context, UpdaterDemofloService.class);
                    // The intent names the service class explicitly and is limited to this app's
                    // package. No extras from the incoming broadcast are passed along.
                    demofloServiceIntent.setPackage("com.htc.updater");
                    context.startService(demofloServiceIntent);
                } else if (action.equals(ACTION_COTA_EXTRACT_NOTIFY)) {
                    // receive notice from [CheckinProvider]
                    cotaExtractNotify(context, intent);
                } else if (action.equals(ACTION_PRELOAD_DATA_FAIL)) {
                    // notify data preload fail from [preload]
                    notifyPreloadFail(context);
                }
            }
        }
    }

    /**
     * Handles a request from an individual app. It reads the package name, update type, dialog
     * flag and custom notification texts, then acts only when update_type is individual_appupdate
     * and setup has finished. After storing the dialog flag and texts, it decides whether the
     * network can be used. It then broadcasts a status, starts the external checkin service, or
     * broadcasts a no-network notice to the caller.
     */
    private void triggerACUIndividualCheck(Context context, Intent intent) {
        String packageName = intent.getStringExtra("package_name");
        String updateType = intent.getStringExtra("update_type");
        boolean needShowDownload = intent.getBooleanExtra("show_download_dialog", false);
        if (Const.LOG) Log.d(TAG, "package name = " + packageName);
        if (Const.LOG) Log.d(TAG, "update type = " + updateType);
        if (Const.LOG) Log.d(TAG, "show app update download ui = " + needShowDownload);

        //receive cus_notify_title cus_notify_message from individual app
        String notifyTitle = intent.getStringExtra("cus_notify_title");
        String notifyMessage = intent.getStringExtra("cus_notify_message");
        if (Const.LOG) Log.d(TAG, "the individual notify title = " + notifyTitle);
        if (Const.LOG) Log.d(TAG, "the individual notify message = " + notifyMessage);

        // Starts as true, so if the component lookup throws, the flow continues as though setup
        // had finished.
        boolean bSetupFinished = true;
        // Get HTC Setup Wizard status
        try {
            ComponentName mainComponent = new ComponentName("com.htc.android.htcsetupwizard", "com.htc.android.htcsetupwizard.PostSetup");
            int state = context.getPackageManager().getComponentEnabledSetting(mainComponent);
            // Setup counts as finished only when PostSetup is explicitly DISABLED. The DEFAULT and
            // ENABLED states both count as unfinished, and then the method does nothing more.
            bSetupFinished = (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            if (Const.LOG) Log.d(TAG, "Setup wizard has finished:"+ bSetupFinished);
        } catch (Exception e) {
            Log.e(TAG, "Error in get OOBE status:",e);
        }
        // Intent notify there is an update in individual update
        if(updateType != null && updateType.equals("individual_appupdate")) {
            if(bSetupFinished) {
                // Store show download dialog flag
                SharedPreferencesUtil.setShowDownloadDialogFlag(context, needShowDownload);
                //Store Individual Notification title and message.
                SharedPreferencesUtil.setIndividualNotify(context, notifyTitle, notifyMessage);
                // Check network
                NetworkInfo network = null;
                // Starts false and is decided in three steps. A null or disconnected active
                // network sets it true. IPT mode resets it to false. When neither Wi-Fi nor IPT is
                // on, roaming with roaming disabled, or the not-allow-3G customization, sets it
                // true again.
                boolean isConnectionFail = false;
                try {
                    ConnectivityManager netinfo = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    network = netinfo.getActiveNetworkInfo();
                } catch (Exception e) {
                    Log.e(TAG, "can't get network status! " + e);
                }

                // Example: connected mobile data while roaming with roaming disabled ends true and
                // sends NO_NETWORK. The same roaming state while Wi-Fi is on ends false.
                if(network == null || !network.isConnected()) {
                    isConnectionFail = true;
                }

                // add additional check for IPT Mode
                if (UpdaterNetworkCheck.isIPTOn(context)) {
                    isConnectionFail = false;
                }

                boolean isRoamingEnable = UpdaterUtil.isRoamingEnable(context);
                // wifi, IPT mode => network enable
                if ((!UpdaterNetworkCheck.isWifiOn(context) && !UpdaterNetworkCheck.isIPTOn(context))) {
                    // not wifi, not IPT mode
                    if ((!isRoamingEnable && UpdaterNetworkCheck.isRoaming(context))
                                            || UpdaterCustomizeCheck.isNotAllow3G(context) ) {
                        // stop at "no roaming setting" or "Not Allow 3G" case
                        isConnectionFail = true;
                    }
                }

                if(!isConnectionFail) {
                    // FOTA setting 17 picks between two paths. When it is true, the caller is told
                    // DOWNLOAD_PROGRESS and no checkin is started; otherwise the request goes to
                    // the checkin service.
                    if(FOTASettings.getBoolean(context.getContentResolver(), 17, false)) {
                        Intent it = new Intent(ACTION_ACU_INDIVIDUAL_STATUS);
                        it.putExtra(INDIVIDULA_VAR_STATUS, IndividualStatusCode.DOWNLOAD_PROGRESS);
                        // Only receivers holding the APP_PLATFORM permission get this broadcast.
                        context.sendBroadcast(it, "com.htc.permission.APP_PLATFORM");
                        if(Const.LOG) Log.d(TAG, "Intent to notify there is an update in individual update, package name = " + packageName);
                    } else {
                        Intent it = new Intent();
                        it.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.htcCheckinService");
                        it.setAction(intent.getAction());
                        // The forwarded intent copies the incoming action and every extra,
                        // including package_name and the custom notification texts.
                        it.putExtras(intent);
                        it.setPackage("com.htc.checkinprovider");
                        context.startService(it);

                        // Mark that the checkin was triggered by an individual app.
                        SharedPreferencesUtil.setTriggerFromIndividualFlag(context, true, packageName);

                        if(Const.LOG) Log.d(TAG, "Intent to FOTA Client via Individual App. Intent = " + it);
                    }
                } else {
                    // Carries only package_name, so the caller app can tell which request had no
                    // network.
                    Intent it = new Intent(ACTION_ACU_INDIVIDUAL_NO_NETWORK);
                    it.putExtra("package_name", packageName);
                    context.sendBroadcast(it, "com.htc.permission.APP_PLATFORM");
                    if(Const.LOG) Log.d(TAG, "In individual case, there is no network and notify caller app. Intent = " + it);
                }
            }
        }
    }

    /**
     * Reacts to the install-ready broadcast. The checkin status is read and then the checkin is
     * stopped. If the status was 2, nothing else happens. Otherwise the download task is hidden
     * and the update notification cancelled. Any error flag leads to a download notification plus
     * an alert. With no error flag, the code posts an install notification and may start
     * InstallCheckService.
     */
    private void checkInstallStatus(Context context, Intent intent) {
        boolean genericError = intent.getBooleanExtra("generic_error", false);
        boolean storageError = intent.getBooleanExtra("storage_error", false);
        boolean apnError = intent.getBooleanExtra("apn_error", false);
        // Read before stopCheckin, so the decisions below use the status as it was before
        // stopping.
        final int checkinStatus = UpdaterUtil.getCheckinStatus();

        UpdaterUtil.stopCheckin();

        if (checkinStatus != 2) {
            UpdaterUtil.hideDownloadTask(context);
            NotificationUtil.cancelUpdateNotification(context);

            boolean isInPhoneCall = UpdaterUtil.isInPhoneCall(context);
            boolean isFromNotify = intent.getBooleanExtra("from_notify", false);
            if (Const.LOG) Log.d(TAG, "checkInstallStatus() storageError=" + storageError + " apnError="
                    + apnError + " genericError=" + genericError + " isInPhoneCall=" + isInPhoneCall
                    + " isFromNotify=" + isFromNotify);

            Intent alert = null;
            // Precedence is genericError, then storageError, then apnError. Only the first true
            // flag picks the alert type, but all three share the download notification.
            if (genericError || storageError || apnError) {
                // The same extras bundle feeds both the re-download notification and the alert, so
                // the alert activity gets the download details too.
                Bundle downloadExtras = UpdaterUtil.prepareDownloadExtras(context);
                Intent downloadIntent = new Intent(ACTION_CONFIRM_DOWNLOAD);
                downloadIntent.putExtras(downloadExtras);
                NotificationUtil.notifyDownload(context, downloadIntent,
                        false);

                alert = new Intent("com.htc.updater.FOTA_ALERT");
                alert.putExtras(downloadExtras);
                // The first matching test wins, and every specific type requires an unbundled-SD
                // build. Example: unbundled SD, location sdStorage, card mounted, too little space
                // gives 11. On any other build the type is always 9.
                if (genericError) {
                    // check save storage
                    if (UpdaterCustomizeCheck.isUnbundleSD()
                            && SharedPreferencesUtil.getSaveStorageLocation(context)
                            .equals("dataStorage")
                            && !isSDCardMounted(context)) {
                        // internal storage is used & no SD card exists
                        alert.putExtra("alert_type", 55);
                    } else if (UpdaterCustomizeCheck.isUnbundleSD() && !isSDCardMounted(context)) {
                        alert.putExtra("alert_type", 10);
                    } else if (UpdaterCustomizeCheck.isUnbundleSD() && !isSDCardEnoughSpace(context)) {
                        alert.putExtra("alert_type", 11);
                    } else if (UpdaterCustomizeCheck.isUnbundleSD() && isSDCardShared(context)) {
                        alert.putExtra("alert_type", 13);
                    } else {
                        alert.putExtra("alert_type", 9);
                    }
                } else if (storageError) {
                    ContentResolver cr = context.getContentResolver();
                    // The prompt size from FOTA setting 10 is treated as megabytes. Example: 150.5
                    // becomes 157,810,688 bytes. Here status 2 gives 11, 3 gives 13, 4 gives 38,
                    // and any other value, 0 included, gives 10.
                    float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(cr, 10));
                    long promptSize = (long)(1024.0F * sizeMB * 1024.0F);
                    int storageStatus = UpdaterUtil.checkStorageStatus(promptSize, context);
                    if (storageStatus == 2) {
                        alert.putExtra("alert_type", 11);
                    } else if (storageStatus == 3) {
                        alert.putExtra("alert_type", 13);
                    } else if (storageStatus == 4) {
                        alert.putExtra("alert_type", 38);
                    } else {
                        alert.putExtra("alert_type", 10);
                    }
                } else {
                    // Reached only when apnError is the sole true flag.
                    alert.putExtra("alert_type", 1);
                }
            } else {
                // Three outcomes. From the notification: notify with false and start the service.
                // Not from the notification and not in a call: notify with true and start the
                // service. In a call and not from the notification: notify with false only, with
                // no service.
                if (isFromNotify || !isInPhoneCall) {
                    NotificationUtil.notifyUpdate(context, intent, !isFromNotify && !isInPhoneCall);
                    intent.removeExtra("from_notify");
                    // The received intent is reused, so InstallCheckService gets every incoming
                    // extra except from_notify. notifyUpdate above was handed the same object
                    // before it was retargeted.
                    intent.setClass(context, InstallCheckService.class);
                    intent.setPackage("com.htc.updater");
                    context.startService(intent);
                } else {
                    NotificationUtil.notifyUpdate(context, intent, false);
                }
            }

            // Non-null only on the error path. NEW_TASK is needed because the context here is not
            // an Activity.
            if (alert != null) {
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED. A read-only mount or a shared state counts as not mounted.
     */
    private boolean isSDCardMounted(Context context) {
        // Check SD Card status
        final String state = Environment.getExternalStorageState();
        boolean isMounted = state.equals(Environment.MEDIA_MOUNTED);

        if (Const.LOG) Log.d(TAG, "isSDCardMounted(): Is SD Card mounted now = " + isMounted);

        return isMounted;
    }

    /**
     * Compares the prompt size from FOTA setting 10 with usable space on primary external storage,
     * with no extra margin. Equal sizes pass. Example: a 300 MB prompt needs at least 314,572,800
     * usable bytes.
     */
    private boolean isSDCardEnoughSpace(Context context) {
        boolean isSDEnough = true;
        // check SD Card space
        File storagePath = Environment.getExternalStorageDirectory();
        long availableSize = storagePath.getUsableSpace();
        float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(
                context.getContentResolver(), 10));
        long promptSize = (long)(sizeMB * 1024.0F * 1024.0F);

        if (promptSize > availableSize) {
            isSDEnough = false;
        }
        if (Const.LOG) Log.d(TAG, "Does SD Card have enough free space = " + isSDEnough);
        return isSDEnough;
    }

    /**
     * True only while external storage is in the MEDIA_SHARED state.
     */
    private boolean isSDCardShared(Context context) {
        // Check SD Card status
        final String state = Environment.getExternalStorageState();
        boolean isMounted = state.equals(Environment.MEDIA_SHARED);

        if (Const.LOG) Log.d(TAG, "isSDCardMounted(): Is SD Card shared to pc now = " + isMounted);

        return isMounted;
    }

    /**
     * Checks the download cache directory with a 20% margin. Example: a 200 MB prompt (209,715,200
     * bytes) requires more than 251,658,240 bytes usable. The product is computed as a double, so
     * large prompts do not overflow a long.
     */
    private boolean isCacheEnough(Context context) {
        boolean isCacheEnough = true;
        // check cache space
        File storagePath = Environment.getDownloadCacheDirectory();
        long availableSize = storagePath.getUsableSpace();
        float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(
                context.getContentResolver(), 10));
        // Prompt Size in Byte
        long promptSize = (long)(sizeMB * 1024.0F * 1024.0F);

        if ((promptSize * SAVE_FREE_SPACE_RATIO) > availableSize) {
            isCacheEnough = false;
        }

        if (Const.LOG) Log.d(TAG, "isCacheEnough(): promptSize = " + promptSize + " availableSize = "
                + availableSize + " cache storage enough = " + isCacheEnough);
        return isCacheEnough;
    }

    /**
     * Requires a reserve of 10% of the data partition's total size plus 1.2 times the prompt size.
     * Example: a total of 8,000,000,000 bytes and a 500 MB prompt (524,288,000 bytes) gives
     * safeSize 1,429,145,600, which the available space must reach.
     */
    private boolean isDataPartitionEnough(Context context) {
        boolean isDataPartitionEnough = true;
        // check data partition space
        long availableSize = UpdaterUtil.getAvailableDataPartitionSize();
        float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(
                context.getContentResolver(), 10));
        // Prompt Size in Byte
        long promptSize = (long)(1024.0F * sizeMB * 1024.0F);

        // Get data partition total space
        File cacheStoragePath = Environment.getDataDirectory();
        long totalSize = cacheStoragePath.getTotalSpace();

        // The cast truncates the double sum toward zero before it is compared with available
        // bytes.
        long safeSize = (long)(totalSize * SAFE_TOTAL_SPACE_RATIO + promptSize * SAVE_FREE_SPACE_RATIO);

        if (safeSize > availableSize) {
            isDataPartitionEnough = false;
        }

        if (Const.LOG) Log.d(TAG, "isDataPartitionEnough(): totalSize = " + totalSize
                + " promptSize = " + promptSize + " safeSize = " + safeSize + " availableSize = "
                + availableSize + " data storage enough = " + isDataPartitionEnough);
        return isDataPartitionEnough;
    }

    /**
     * Runs on GetCheckinStatusThread after a FOTA event. With checkin status 1 and errno 1, 2, 3,
     * 4, 5 or 8, an already successful FOTA download is verified instead, and the method returns
     * without stopping the checkin. Otherwise the checkin is stopped. An alert or up-to-date
     * broadcast follows only for a nonzero errno when the status is not 2, and the status is 1 or
     * errno is 7.
     */
    private void checkCheckinStatus(Context context, Intent intent) {
        // A missing errno defaults to 999. That value skips the first block and hits the switch's
        // default, so no UI is shown.
        final int checkinErrorCode = intent.getIntExtra("errno", 999);
        final int checkinStatus = UpdaterUtil.getCheckinStatus();

        if (Const.LOG) Log.d(TAG, "checkCheckinStatus errorCode=" + checkinErrorCode
                + " checkinStatus=" + checkinStatus);

        if (checkinStatus == 1
                && (checkinErrorCode == 2
                        || checkinErrorCode == 3
                        || checkinErrorCode == 1
                        || checkinErrorCode == 4
                        || checkinErrorCode == 5
                        || checkinErrorCode == 8)) {

            UpdaterUtil.UpdateInfo ui = UpdaterUtil.getUpdateInfo(context);
            UpdaterUtil.DownloadInfo di = UpdaterUtil.getDownloadInfo(context, ui);
            if (di != null && Downloads.Impl.isStatusSuccess(di.downloadStatus)) {
                File updateFile = new File(di.downloadPath);
                // A path under either prefix is accepted without an existence check. Any other
                // path must exist on disk before the package is verified.
                boolean isCacheFile = di.downloadPath.
                        startsWith("/cache/");
                boolean isDataPartitionFile = di.downloadPath.
                        startsWith("/data/data/com.android.providers.downloads/cache/");
                if (isCacheFile || updateFile.exists() || isDataPartitionFile) {
                    UpdaterUtil.verifyExistFOTAPackage(context, ui, di, (isCacheFile && isDataPartitionFile));
                    return ;
                }
            }
        }

        UpdaterUtil.stopCheckin();

        // Example: status 0 with errno 7 shows an alert. Status 0 with errno 6 does nothing.
        // Status 1 with errno 0 does nothing. Status 2 never shows anything.
        if (checkinErrorCode != 0 && checkinStatus != 2
                && (checkinStatus == 1 || checkinErrorCode == 7)) {
            NotificationUtil.cancelUpdateNotification(context);

            if (Const.LOG) Log.d(TAG, "checkCheckinStatus checkErrorCode :" + checkinErrorCode);
            Intent alert = null;
            switch (checkinErrorCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Send intent to show up to date UI
                    Intent upToDateIntent = new Intent("com.htc.updater.SHOW_UP_TO_DATE");
                    context.sendBroadcast(upToDateIntent);
                    return;

                case 6:
                    alert = new Intent("com.htc.updater.FOTA_ALERT");
                    alert.putExtra("alert_type", 3);
                    break;

                case 7:
                    UpdaterUtil.hideDownloadTask(context);
                    alert = new Intent("com.htc.updater.FOTA_ALERT");

                    // The error text must equal CID not match exactly. Any other text, or none,
                    // gives alert type 9.
                    if(intent.getStringExtra("error") != null && intent.getStringExtra("error").equals("CID not match")) {
                        // CID not match
                        alert.putExtra("alert_type", 33);
                    } else {
                        alert.putExtra("alert_type", 9);
                    }

                    // Only the errno 7 alert carries the download extras and hides the download
                    // task first.
                    alert.putExtras(UpdaterUtil.prepareDownloadExtras(context));
                    break;

                case 8:
                    alert = new Intent("com.htc.updater.FOTA_ALERT");
                    alert.putExtra("alert_type", 1);
                    break;
                default:
                    // no operation for other cases
                    break;
            }
            if (alert != null) {
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
            }
        }
    }

    /**
     * Confirms a FOTA download request. Any FOTA row in the download provider whose status is not
     * completed cancels the update notification and stops here. Completed rows, successful or
     * failed, do not block. A query exception is only logged, and the flow then goes on to the
     * intranet check as if no rows existed.
     */
    private void checkConfirmStatus(Context context, Intent intent) {
        if (Const.LOG) Log.d(TAG, "checkConfirmStatus intent = " + intent);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                DownloadProvider.DOWNLOADS_URI,
                new String[] { "status" },
                "update_type=?",
                new String[] { Const.UpdateType.FOTA.toString() }, null);

            // Check if there is an existing download record
            if (cursor != null && cursor.getCount() > 0) {
                // Stops at the first incomplete row. An empty cursor skips the loop entirely.
                while(cursor.moveToNext()) {
                    int status = cursor.getInt(0);
                    if(!Downloads.Impl.isStatusCompleted(status)) {
                        if (Const.LOG) Log.d(TAG, "There's unfinished FOTA download process(status = " +
                                status + "), skip this notification");
                        NotificationUtil.cancelUpdateNotification(context);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cursor get fota status error! " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Clears COTA setting 0, which checkCotaConfirmStatus sets to true. Starting a FOTA
        // download therefore resets the stored COTA state before the intranet check starts.
        COTASettings.putBoolean(context.getContentResolver(), 0, false);
        // start intranet check
        Intent checkIntranetServiceIntent = new Intent(context, UpdaterCheckIntranetService.class);
        // All incoming extras are copied, and isFOTA is then set true, overwriting any value the
        // sender supplied.
        checkIntranetServiceIntent.putExtras(intent);
        checkIntranetServiceIntent.putExtra(VAR_IS_FOTA, true);
        checkIntranetServiceIntent.setPackage("com.htc.updater");
        context.startService(checkIntranetServiceIntent);
    }

    /**
     * Picks storage in a fixed order: SD card if mounted with enough space, else cache, else data
     * partition. FOTA setting 11 is true only for the SD choice. If none fits, nothing is written,
     * and the previous setting 11 and storage location stay in effect.
     */
    private void decideSaveStorage(Context context) {
        if (isSDCardMounted(context)
                && isSDCardEnoughSpace(context)) {
            // save to Internal SD Card
            if (Const.LOG) Log.d(TAG, "decideSaveStorage(): save to sd card");
            FOTASettings.putBoolean(context.getContentResolver(),
                    11, true);
            SharedPreferencesUtil.setSaveStorageLocation(context, "sdStorage");
        } else if (isCacheEnough(context)) {
            // save to Cache
            if (Const.LOG) Log.d(TAG, "decideSaveStorage(): save to cache");
            FOTASettings.putBoolean(context.getContentResolver(),
                    11, false);
            SharedPreferencesUtil.setSaveStorageLocation(context, "cacheStorage");
        } else if (isDataPartitionEnough(context)) {
            // save to Data Partition
            if (Const.LOG) Log.d(TAG, "decideSaveStorage(): save to data partition");
            FOTASettings.putBoolean(context.getContentResolver(),
                    11, false);
            SharedPreferencesUtil.setSaveStorageLocation(context, "dataStorage");
        }
    }
    /**
     * Validates the chosen storage and then shows the download confirmation alert. Storage checks
     * run only when the download_sdcard extra is true. Without it the method goes straight to the
     * Wi-Fi-only alert choice.
     */
    private void checkDownloadStatus(Context context, Intent intent) {
        // check save location to determine
        // 1. where to put downloaded package : sdcard, cache or data partition
        // 2. which save storage error message will be used
        if (UpdaterCustomizeCheck.isUnbundleSD()) {
            // Customize Unbundle SD Card
            decideSaveStorage(context);
            // On unbundled-SD builds this overwrites the sender's download_sdcard with FOTA
            // setting 11 as just decided. On other builds the sender's value stands while the
            // location is forced to dataStorage.
            intent.putExtra("download_sdcard", FOTASettings.getBoolean(context.getContentResolver(),
                    11, false));
        } else {
            SharedPreferencesUtil.setSaveStorageLocation(context, "dataStorage");
        }

        boolean downloadStorage = intent.getBooleanExtra("download_sdcard", false);
        boolean wifiOnly = intent.getBooleanExtra("wifiOnly", false);
        ContentResolver cr = context.getContentResolver();
        if (Const.LOG) Log.d(TAG, "onReceive downloadStorage=" + downloadStorage
                + " wifiOnly=" + wifiOnly);

        if (downloadStorage) {
            // download to unbundle sd card
            if (UpdaterCustomizeCheck.isUnbundleSD() && !isSDCardMounted(context)) {
                // no sd card, alert to clear data partition to get more free space
                if (Const.LOG) Log.d(TAG, "there is no sd card, tell user to"
                        + " clear data partition to get more free space.");
                // show alert
                Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
                alert.putExtras(intent);
                alert.putExtra("alert_type", 55);
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
                return;
            }

            // compare with prompt_size, which will be used to download
            float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(cr,
                    10));
            // A fixed reserve of 304,087,040 bytes (290 MiB) is added to the package size.
            // Example: a 200 MB prompt gives 209,715,200 + 304,087,040 = 513,802,240 bytes to
            // check.
            long preloadSizeByte = 304087040L;
            if (Const.LOG) Log.d(TAG, "Preserve preload data size : " + preloadSizeByte);
            long promptSize = (long)(1024.0F * sizeMB * 1024.0F) + preloadSizeByte;

            int storageStatus = UpdaterUtil.checkStorageStatus(promptSize, context);
            if (Const.LOG) Log.d(TAG, "storageStatus=" + storageStatus + " promptSize=" + promptSize);

            // This mapping differs from checkInstallStatus. Here status 1 gives 10, 3 gives 13, 4
            // gives 38, and any other nonzero value, 2 included, gives 11.
            if (storageStatus != 0) {
                Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
                alert.putExtras(intent);
                if (storageStatus == 3) {
                    alert.putExtra("alert_type", 13);
                } else if (storageStatus == 1) {
                    alert.putExtra("alert_type", 10);
                } else if (storageStatus == 4) {
                    alert.putExtra("alert_type", 38);
                } else {
                    alert.putExtra("alert_type", 11);
                }
                // show alert
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
                return;
            }
        }

        // storage is ok
        Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
        alert.putExtras(intent);
        // Writes FOTA setting 5 to match wifiOnly. This write happens only when storage passed or
        // was not checked.
        if (wifiOnly) {
            alert.putExtra("alert_type", 5);
            FOTASettings.putBoolean(cr, 5, true);
        } else {
            alert.putExtra("alert_type", 4);
            FOTASettings.putBoolean(cr, 5, false);
        }
        // show alert
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);
    }

    /**
     * Reuses the incoming progress intent with its action and extras. setClass makes it explicit,
     * and NEW_TASK is required because the context is not an Activity.
     */
    private void displayUpdaterProgressActivity(Context context, Intent intent) {
        intent.setClass(context, ProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // If a FOTA package exists, recheck its install; otherwise show up to date UI
    private void showUpToDate(Context context, Intent intent) {
        if (Const.LOG) Log.d(TAG, "this upgrade is up to date!");

        boolean isFotaExist = intent.getBooleanExtra(KEY_IS_FOTA_EXIST, false);
        if (Const.LOG) Log.d(TAG, "showUpToDate() the fota is exist = " + isFotaExist);
        if(isFotaExist) {
            recheckInstall(context, intent);
        } else {
            int acuCheckinStatus = UpdaterUtil.getAcuCheckinStatus();
            if (acuCheckinStatus != 2) {
                ContentResolver cr = context.getContentResolver();
                boolean checkIndividual = SharedPreferencesUtil.getTriggerFromIndividualFlag(context);
                if (checkIndividual) {
                    SharedPreferencesUtil.setTriggerFromIndividualFlag(context, false, "");
                } else {
                    // Stop Checkin when check is up to date only
                    int checkinStatus = UpdaterUtil.getCheckinStatus();
                    if (checkinStatus != 2) {
                        // Inside this block status is never 2, so the test passes for every status
                        // except 1. Those statuses return early unless the trigger was manual.
                        if (checkinStatus == 2 || checkinStatus != 1) {
                            String triggerType = intent.getStringExtra("TriggerType");
                            if (triggerType != null && triggerType.equals("Manual")) {
                                // Manually triggered check, go on.
                            } else {
                                return ;
                            }
                        }
                        UpdaterUtil.stopCheckin();
                        UpdaterUtil.stopAcuCheckin();
                        // Send intent to show up to date UI
                        Intent upToDateIntent = new Intent("com.htc.updater.SHOW_UP_TO_DATE");
                        context.sendBroadcast(upToDateIntent);
                    }
                }
            }
        }
    }

    /**
     * Forwards every extra to AcuParserService. The incoming action is not copied onto the service
     * intent.
     */
    private void acuJsonParser(Context context, Intent intent) {
        if (Const.LOG) Log.d(TAG, "Start to parser json string.");

        Intent parserIntent = new Intent();
        parserIntent.putExtras(intent);
        parserIntent.setClass(context, AcuParserService.class);
        parserIntent.setPackage("com.htc.updater");
        context.startService(parserIntent);
    }

    /**
     * Starts the same intranet check as the FOTA confirm, but with isFOTA false. There is no
     * download-record check and no COTASettings write.
     */
    private void checkAcuConfirmStatus(Context context, Intent intent){
        if (Const.LOG) Log.d(TAG, "checkAcuConfirmStatus() Intent = " + intent);

        // start intranet check
        Intent checkIntranetServiceIntent = new Intent(context, UpdaterCheckIntranetService.class);
        checkIntranetServiceIntent.putExtras(intent);
        checkIntranetServiceIntent.putExtra(VAR_IS_FOTA, false);
        checkIntranetServiceIntent.setPackage("com.htc.updater");
        context.startService(checkIntranetServiceIntent);
    }

    /**
     * Handles the ACU installer's NotifyType. show marks the installer busy and posts the install
     * notification. success shows the advert notification, marks the installer idle, closes the
     * progress UI and decides on a restart. Any other value only cancels the ACU notification.
     */
    private void acuNotifyInstall(Context context, Intent intent) {
        String typeString =  intent.getStringExtra(ACU_VAR_TYPE);
        if (Const.LOG) Log.d(TAG, "acuNotifyInstall()  type = " + typeString);

        if(typeString.equals(ACU_VAR_SHOW)) {
            //Set ACU installer tool status.
            UpdaterUtil.setAppUpdateStatus(context, true);
            //create notification
            NotificationUtil.notifyAcuInstall(context, intent);
        } else if (typeString.equals(ACU_VAR_SUCCESS)) {
            NotificationUtil.notifyApuAdv(context, "from_apu");
            //Reset ACU installer tool status to idle,
            //so that next time, updater can trigger ACU installer again.
            UpdaterUtil.setAppUpdateStatus(context, false);

            // Notify ACU UI to close now.
            Intent intentToAcuUI = new Intent("com.htc.updater.FINISH_ACU_INSTALL_PROGRESS_UI");
            context.sendBroadcast(intentToAcuUI, "com.htc.permission.APP_PLATFORM");

            NotificationUtil.cancelAcuNotification(context, false);

            // Restart Decision
            String restartValue = intent.getStringExtra(ACU_VAR_RESTART_DECISION);
            if(restartValue != null && Const.LOG) Log.d(TAG, "The restart decision = " + restartValue);
            // Example: dontRestart with no pending ACU reboot gives the success notification.
            // dontRestart with a reboot pending gives the restart dialog. A missing decision
            // always gives the restart dialog.
            if(restartValue != null && restartValue.equals(ACU_VAR_DONT_RESTART)) {
                boolean isNeedReboot = SharedPreferencesUtil.isACUNeedReboot(context);
                if(!isNeedReboot) {
                    NotificationUtil.cancelAcuNotification(context, false);
                    NotificationUtil.notifyAcuSuccess(context);
                } else {
                    UpdaterUtil.popRestartDialog(context, false);
                }
            } else {
                //If there is not a restart decision value on the intent, it means the case is Case:ACU Restart CheckinProvider.
                //In this case, pop up the restart dialog directly.
                if (Const.LOG) Log.d(TAG, "This is the restart CheckinProvider case!");
                UpdaterUtil.popRestartDialog(context, false);
            }
        } else {
            NotificationUtil.cancelAcuNotification(context, false);
        }
    }

    /**
     * Does nothing unless popDirectly is true. For an individual-app trigger it clears that flag
     * and cancels the notification but leaves the installer status alone. Otherwise it marks the
     * installer idle and launches the alert. An unknown ErrCode launches the alert without an
     * alert_type extra.
     */
    public static void acuUpdateFail(Context context, Intent intent){
        // If popDirectly is false, don't pop up any UI.
        boolean popDirectly = intent.getBooleanExtra(ACU_VAR_POP_DIRECTLY, false);
        if(popDirectly) {
            if(SharedPreferencesUtil.getTriggerFromIndividualFlag(context)) {
                SharedPreferencesUtil.setTriggerFromIndividualFlag(context, false, "");
                NotificationUtil.cancelAcuNotification(context, false);
                // don't set the acu tool status to idle, because we don't know the process status now.
            } else {
                UpdaterUtil.setAppUpdateStatus(context, false);

                Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
                int errorCode = intent.getIntExtra(ACU_VAR_ERROR, 0);
                if (Const.LOG) Log.d(TAG, "acuUpdateFail() errorCode = " + errorCode);
                //for notify upate fail
                NotificationUtil.cancelAcuNotification(context, false);
                switch (errorCode) {
                    case AcuErrorCode.CACHE_FULL:
                        alert.putExtra("alert_type", 27);
                        break;
                    case AcuErrorCode.DOWNLOAD_FAILED:
                        alert.putExtra("alert_type", 28);
                        break;
                    case AcuErrorCode.FILE_CORRUPTED:
                        alert.putExtra("alert_type", 29);
                        break;
                    case AcuErrorCode.INSTALLATION_FAILED:
                        alert.putExtra("alert_type", 31);
                        break;
                    case AcuErrorCode.STORAGE_FULL:
                        alert.putExtra("alert_type", 30);
                        break;
                    default:
                        break;
                }
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
            }
        }
    }

    /**
     * Same pattern as the FOTA progress display, using the incoming intent and extras for the ACU
     * progress activity.
     */
    private void displayAcuProgressActivity(Context context, Intent intent){
        intent.setClass(context, AcuProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Removes every stored APK detail record through FOTADetail, before a new COTA update is
     * processed.
     */
    private void removeDetailTable(Context context) {
        if (Const.LOG) Log.d(TAG, "remove records of detail table.");
        ContentResolver cr = context.getContentResolver();
        FOTADetail.removeAllApkDetail(cr, context);
    }

    /**
     * Handles a new COTA update. After snapshotting and stopping the checkin, status 2 ends it.
     * Otherwise a verified COTA package already in the download provider shows the install dialog
     * and returns. If not, the update's fields are stored in COTASettings, a notification or
     * confirm screen may be shown, and a byUpdater copy of the intent is rebroadcast.
     */
    private void checkCotaConfirmStatus(Context context, Intent intent) {
        if (Const.LOG) Log.d(TAG, "checkCotaConfirmStatus() Intent = " + intent);
        int checkinStatus;
        // The copy keeps the original action, component and extras. It is later rebroadcast, while
        // the received intent is mutated below.
        Intent originIntent = new Intent(intent);
        checkinStatus = UpdaterUtil.getCheckinStatus();
        UpdaterUtil.stopCheckin();

        if (checkinStatus != 2) {
            // If there already exists a verified COTA package, show the install dialog
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        DownloadProvider.DOWNLOADS_URI,
                        new String[] { "_data" },
                        "update_type=?",
                        new String[] { Const.UpdateType.COTA.toString() }, null);

                // Only the first COTA row is looked at. A verified package returns before any
                // settings are stored or the copy is rebroadcast. A verify failure or query
                // exception falls through to the full flow.
                if (cursor != null && cursor.moveToNext()) {
                    String update_path = cursor.getString(0);
                    if (CotaVerifier.verifyCWFiles(update_path)) {
                        UpdaterUtil.stopCheckin();
                        UpdaterUtil.displayCotaInstallDialog(context, update_path);
                        return;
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

            NotificationUtil.cancelCotaNotification(context);

            boolean isInPhoneCall = UpdaterUtil.isInPhoneCall(context);
            boolean isNeedToProcess = true;
            // For an optional package, isNeedToProcess is taken from the stored data string. It
            // only matters in the branch where status is not 1 and the intent did not come from
            // the notification.
            if(UpdaterUtil.isOptionalCotaPackage(originIntent)) {
                String savePackageData = intent.getDataString();
                isNeedToProcess = UpdaterUtil.isNeedToProcess(context, savePackageData);
            }

            // Target this receiver with the COTA update action
            intent.setAction(ACTION_COTA_UPDATE);
            ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
            intent.setComponent(comp);

            boolean isFromNotify = intent.getBooleanExtra("from_notify", false);
            if (Const.LOG) Log.d(TAG, "checkCotaConfirmStatus() isInPhoneCall = " + isInPhoneCall
                    + " isFromNotify = " + isFromNotify);
            ContentResolver cr = context.getContentResolver();

            // Get all information and store it into DB
            COTASettings.putBoolean(cr, 0, true);
            COTASettings.putString(cr, 2, intent.getDataString());
            COTASettings.putString(cr, 5,
                    intent.getStringExtra(COTA_VAR_DESCRIPTION));
            COTASettings.putString(cr, 3,
                                             String.valueOf(intent.getLongExtra(COTA_VAR_ZIP_FILE_SIZE, 0)));
            COTASettings.putString(cr, 4,
                    String.valueOf(intent.getLongExtra(COTA_VAR_UNZIP_FILE_SIZE, 0)));
            COTASettings.putString(cr, 9,
                    String.valueOf(intent.getIntExtra(COTA_VAR_COTAID, -1)));
            COTASettings.putBoolean(cr, 10,
                    intent.getBooleanExtra(COTA_VAR_FORCEGET, false));
            boolean forceUpdate = intent.getBooleanExtra(
                    COTA_VAR_FORCEUPDATE, false);
            boolean optional = intent.getBooleanExtra(COTA_VAR_OPTIONAL, false);

            // Optional and ForceUpdate can't be true at the same time.
            if(forceUpdate && optional) {
                if(Const.LOG) Log.d(TAG, "The Optional and ForceUpdate value are true, set to false by request.");
                forceUpdate = false;
                optional = false;
            }

            COTASettings.putBoolean(cr, 6, forceUpdate);
            COTASettings.putBoolean(cr, 7,
                            intent.getBooleanExtra(COTA_VAR_WIFIONLY, false));
            COTASettings.putBoolean(cr, 8, optional);

            if(Const.LOG) Log.d(TAG, "The COTA optional is = "+ optional);
            if(Const.LOG) Log.d(TAG, "The COTA zip file size is = "+ String.valueOf(intent.getLongExtra(COTA_VAR_ZIP_FILE_SIZE, 0)));
            if(Const.LOG) Log.d(TAG, "The COTA unzip file size is = "+ String.valueOf(intent.getLongExtra(COTA_VAR_UNZIP_FILE_SIZE, 0)));
            if(Const.LOG) Log.d(TAG, "The COTA description is = " + intent.getStringExtra(COTA_VAR_DESCRIPTION));
            if(Const.LOG) Log.d(TAG, "The COTA forceUpdate is = " + forceUpdate);
            if(Const.LOG) Log.d(TAG, "The COTA showWifiOnly is = " + String.valueOf(intent.getBooleanExtra(COTA_VAR_WIFIONLY, false)));
            if(Const.LOG) Log.d(TAG, "The COTA DATA = "+intent.getDataString());

            // If this is not COTA oobe case and the setup wizard is not finished yet,
            // ignore this COTA. Or we can say if COTA oobe enabled or setup wizard is
            // finished, it's OK to show notification bar to indicate user.
            if(UpdaterUtil.isSetupFinished(context) || SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
                // Example: status 1 while not in a call notifies with true. Coming from the
                // notification notifies with false and always opens the confirm screen. Status 1
                // opens it only when the main UI is in front.
                if (checkinStatus == 1 || isFromNotify ) {
                    NotificationUtil.notifyCotaDownload(context, intent, !isFromNotify && !isInPhoneCall);
                    if (UpdaterUtil.isMainUiForeground(context) || isFromNotify) {
                        // Same object as intent, not a copy. setClass replaces the component set
                        // above, and from_notify is removed before launch.
                        Intent confirmIntent = intent;
                        confirmIntent.setClass(context, CotaConfirmActivity.class);
                        confirmIntent.removeExtra("from_notify");
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmIntent);
                    }
                } else {
                    if (isNeedToProcess) {
                        if (isInPhoneCall) {
                            NotificationUtil.notifyCotaDownload(context, intent, false);
                        } else {
                            NotificationUtil.notifyCotaDownload(context, intent, true);
                        }
                    } else {
                        if (Const.LOG) Log.d(TAG, "This file is canced by user before, don't notice user until user tap Check Now button");
                    }
                }
            }

            // Strip the component and mark as sent by Updater, so this receiver ignores it
            originIntent.setComponent(null);

            // Only the copy is marked. It goes out whenever status was not 2 and no verified
            // package existed, whether or not any UI was shown.
            originIntent.putExtra(COTA_VAR_BYUPDATER, true);
            context.sendBroadcast(originIntent, "com.htc.permission.APP_PLATFORM");
        }
    }

    /**
     * Reuses the incoming intent and extras for the COTA progress activity. NEW_TASK is needed
     * from this non-Activity context.
     */
    private void displayCotaProgressActivity(Context context, Intent intent) {
        intent.setClass(context, CotaProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * ErrCode is only logged. The alert type depends solely on the OOBE flag: 51 when it is set,
     * 43 otherwise.
     */
    private void cotaDownloadFail(Context context, Intent intent) {
        Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
        int errorCode = intent.getIntExtra(COTA_VAR_ERROR, 0);
        if (Const.LOG) Log.d(TAG, "cotaExtractFail() ErrorCode = " + errorCode);
        NotificationUtil.cancelCotaNotification(context);

        // Check if System in OOBE phase
        if (SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
            alert.putExtra("alert_type", 51);
        } else {
            alert.putExtra("alert_type", 43);
        }

        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);
    }

    /**
     * Always alert type 44. When called from cotaExtractNotify the intent has no ErrCode, so 0 is
     * logged.
     */
    private void cotaExtractFail(Context context, Intent intent) {
        Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
        int errorCode = intent.getIntExtra(COTA_VAR_ERROR, 0);
        if (Const.LOG) Log.d(TAG, "cotaExtractFail() ErrorCode = " + errorCode);
        NotificationUtil.cancelCotaNotification(context);

        // alert notification to user
        alert.putExtra("alert_type", 44);
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);
    }


    /**
     * Verifies the stored FOTA package only when the download succeeded and the file exists on
     * disk. The final argument is always true here, and nothing happens otherwise.
     */
    public static void recheckInstall(Context context, Intent intent) {
        UpdaterUtil.UpdateInfo ui = UpdaterUtil.getUpdateInfo(context);
        UpdaterUtil.DownloadInfo di = UpdaterUtil.getDownloadInfo(context, ui);

        if (Const.LOG) Log.d(TAG, "ui: " + ui + " di: " + di);
        if (di != null && Downloads.Impl.isStatusSuccess(di.downloadStatus)
                && new File(di.downloadPath).exists()) {
            UpdaterUtil.verifyExistFOTAPackage(context, ui, di, true);
        }
    }

    /**
     * Notify COTA extracting result
     */
    private void cotaExtractNotify(Context context, Intent intent) {
        // Returns before querying or removing any downloads, so the COTA download records stay.
        if (!intent.hasExtra(COTA_VAR_IS_EXTRACT_SUCCESS)) {
            if (Const.LOG) Log.d(TAG, "Fail to obtain extraceting result, skipped.");
            return;
        }

        boolean res = intent.getBooleanExtra(COTA_VAR_IS_EXTRACT_SUCCESS, false);
        if (Const.LOG) Log.d(TAG, "cotaExtractNotify, result = " + res);

        // Get original Download record
        String update = "";
        boolean isQuerySuccess = false;
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        try {
            c = context.getContentResolver().query(
                    DownloadProvider.DOWNLOADS_URI, UpdaterApuUtil.QUERY_PROJECTION,
                    "update_type=?",
                    new String[] { Const.UpdateType.COTA.toString() }, null);
            // Only the first COTA row is read, and column 3 of the projection is taken as the zip
            // file path.
            if (c != null && c.moveToNext()) {
                c.getString(1);
                update = c.getString(3);
                isQuerySuccess = true;
            } else {
                if (Const.LOG) Log.i(TAG, "Fail to get cota url.");
            }
        } catch (Exception e) {
            Log.e(TAG, "cursor get cota info error! " + e);
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // If the query failed, neither result broadcast is sent and nothing is deleted, but the
        // COTA download records are still removed below.
        if (isQuerySuccess) {
            if (res) {
                Intent suc_intent = new Intent("com.htc.cota.COTA_UPDATE_SUCCESS");
                suc_intent.putExtra("status", "DOWNLOAD_SUCCESS");
                suc_intent.putExtra(COTA_VAR_COTAID,
                        COTASettings.getInt(cr, 9, -1));
                suc_intent.putExtra(COTA_VAR_FORCEGET,
                        COTASettings.getBoolean(cr, 10, false));
                context.sendBroadcast(suc_intent, "com.htc.permission.APP_PLATFORM");
                if (Const.LOG) Log.i(TAG, "Extract COTA files successfully.");
            } else {
                // On failure the user sees the extract-failed alert first, and then the failure
                // broadcast with errorCode sent as the string 12.
                cotaExtractFail(context, intent);

                Intent fail_intent = new Intent("com.htc.cota.COTA_UPDATE_FAIL");
                fail_intent.putExtra("status", "DOWNLOAD_FAILED");
                fail_intent.putExtra("errorCode", "12");
                fail_intent.putExtra("errorString", "Extract COTA files FAILED!");
                fail_intent.putExtra(COTA_VAR_COTAID,
                        COTASettings.getInt(cr, 9, -1));
                fail_intent.putExtra(COTA_VAR_FORCEGET,
                        COTASettings.getBoolean(cr, 10, false));
                context.sendBroadcast(fail_intent, "com.htc.permission.APP_PLATFORM");
                if(Const.LOG) Log.d(TAG, "Send intent: [com.htc.cota.COTA_UPDATE_FAIL]");
            }

            if (Const.LOG) Log.d(TAG, "Delete [" + update + "] ...");

            // Delete zip file
            if (!TextUtils.isEmpty(update)) {
                File cwzip = new File(update);
                if (cwzip.exists()) {
                    boolean isDeleteOK = cwzip.delete();
                    if (!isDeleteOK && Const.LOG) {
                        Log.d(TAG, "Delete [" + update + "] failed...");
                    }
                }
            }

            // The path is appended directly after the authority, so an absolute path supplies the
            // separating slash. An empty path gives the bare authority URI.
            Uri fileUri = Uri.parse("content://com.htc.updater.file" + update);
            // Revoke permission for UPDATER app's temporary file sharing.
            context.revokeUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (Const.LOG) {
            Log.i(TAG, "Fail to get cota info in Download DB.");
        }
        // Runs whenever the isSuccess extra was present, whether the query succeeded, the extract
        // succeeded or either failed.
        StartDownloadService.removeAllDownloads(context, Const.UpdateType.COTA);
    }

    /**
     * Notify User preload data copy failed scenario
     */
    private void notifyPreloadFail(Context context) {
        // Steps run in order: clear the install flag, cancel the notification, wipe the package,
        // and delete the FOTA download records. Then the alert opens with freshly prepared
        // download extras, and the preload progress UI is dismissed by a permission-restricted
        // broadcast.
        if (Const.LOG) Log.d(TAG, "notifyPreloadFail()");

        // Give up current package
        UpdaterUtil.setFOTAInstallFlag(false);

        // Cancel update notification
        NotificationUtil.cancelUpdateNotification(context);
        // Wipe existing package
        UpdaterUtil.removeUpdatePackage(context, true);
        // Delete all download record from Download db
        StartDownloadService.removeAllDownloads(context, Const.UpdateType.FOTA);
        // Show preload fail to user
        Bundle downloadExtras = UpdaterUtil.prepareDownloadExtras(context);
        Intent alert = new Intent("com.htc.updater.FOTA_ALERT");
        alert.putExtras(downloadExtras);
        alert.putExtra("alert_type", 58);
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);

        // Hide preload progress dialog or notification
        Intent intent = new Intent("com.htc.intent.action.PRELOAD_PROGRESS_DISMISS");
        context.sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");

    }


    /**
     * Runs checkCheckinStatus off the dispatcher thread for FOTA events. The context and intent
     * are fixed at construction.
     */
    private class GetCheckinStatusThread extends Thread {
        private Context mGetContext;
        private Intent mGetIntent;

        public GetCheckinStatusThread(Context context, Intent intent) {
            mGetContext = context;
            mGetIntent = intent;
        }

        @Override
        public void run() {
            if (Const.LOG) Log.d(UpdaterReceiver.TAG, "getCheckinStatusThread()!");
            checkCheckinStatus(mGetContext, mGetIntent);
        }
    }
}
