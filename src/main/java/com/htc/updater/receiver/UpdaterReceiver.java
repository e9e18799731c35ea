/*
 * Receives FOTA, COTA and ACU update broadcasts and turns each one into settings writes,
 * notifications, service starts or alert activities. onReceive hands every intent to a new
 * CheckActionThread. Its run method picks one private handler by the action string, and it drops
 * any action that matches no branch. Handlers share state through COTASettings keys: key 1 is
 * cleared when a COTA update arrives, set when COTA install is confirmed, and read by showUpToDate
 * to announce a pending install again. Several handlers also read UpdaterUtil's checkin status
 * before calling stopCheckin, and they return early when it is 2.
 */
package com.htc.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.AcuParserService;
import com.htc.updater.service.InstallCheckService;
import com.htc.updater.service.UpdaterCheckIntranetService;
import com.htc.updater.ui.AcuProgressActivity;
import com.htc.updater.ui.CotaConfirmActivity;
import com.htc.updater.ui.CotaProgressActivity;
import com.htc.updater.ui.UpdaterAlertActivity;
import com.htc.updater.util.Const;
import com.htc.updater.util.CotaVerifier;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

/**
 * Has no instance fields. All data for each broadcast travels through the Intent and Context
 * passed to every handler, so the handlers keep no state between calls apart from settings and
 * preferences.
 */
public class UpdaterReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdaterAPK | " + UpdaterReceiver.class.getSimpleName();

    public static final String ACTION_CONFIRM_DOWNLOAD = "com.htc.updater.FOTA_CONFIRM_DOWNLOAD";
    public static final String ACTION_RECHECK_INSTALL = "com.htc.updater.FOTA_RECHECK_INSTALL";

    public static final String ACTION_COTA_UPDATE = "com.htc.cota.COTA_UPDATE";
    public static final String ACTION_COTA_CANCEL = "com.htc.cota.COTA_CANCEL";
    public static final String ACTION_COTA_EXTRACT_FAIL = "com.htc.cota.EXTRACT_FAIL";
    public static final String ACTION_COTA_DOWNLOAD_FAIL = "com.htc.cota.DOWNLOAD_FAIL";
    public static final String ACTION_COTA_DOWNLOAD_PROGRESS = "com.htc.cota.SHOW_DOWNLOAD_PROGRESS";
    public static final String ACTION_COTA_CONFIRM_INSTALL = "com.htc.cota.CONFIRM_INSTALL";
    /**
     * Uses the same extra key as ACU_VAR_ERROR. cotaDownloadFail and cotaExtractFail read it with
     * a default of 0 and only log it; the alert they show does not depend on it.
     */
    private static final String COTA_VAR_ERROR = "ErrCode";
    public static final String COTA_VAR_ZIP_FILE_SIZE = "zipFileSize";
    public static final String COTA_VAR_UNZIP_FILE_SIZE = "unZipFileSize";
    public static final String COTA_VAR_DESCRIPTION = "description";
    public static final String COTA_VAR_FORCEUPDATE = "forceUpdate";
    public static final String COTA_VAR_WIFIONLY = "showWifiOnly";
    public static final String COTA_VAR_DATA = "Data";
    /**
     * Set to true on the copy that checkCotaConfirmStatus broadcasts again. The COTA_UPDATE branch
     * in run ignores intents carrying it, so this receiver does not process its own broadcast a
     * second time.
     */
    private static final String COTA_VAR_BYUPDATER = "byUpdater";

    /**
     * Values compared with the ErrCode extra in acuUpdateFail, where each one is mapped to an
     * alert_type for the alert dialog.
     */
    private class AcuErrorCode {
        public static final int CACHE_FULL = 10;
        public static final int DOWNLOAD_FAILED = 11;
        public static final int FILE_CORRUPTED = 20;
        public static final int INSTALLATION_FAILED = 21;
        public static final int STORAGE_FULL = 30;
    }

    // ACU Intent Action Receiver
    public static final String ACTION_ACU_UPDATE_FAIL = "com.htc.checkin.APPUPDATE_FAIL";
    public static final String ACTION_ACU_INSTALLING_NOTIFY = "com.htc.checkin.APP_NOTIFY";
    public static final String ACTION_ACU_NEXT_DOWNLOADING = "com.htc.checkin.APP_DOWNLOAD_TRIGGERED";
    public static final String ACTION_ACU_DOWNLOAD_PROGRESS = "com.htc.checkin.APP_NOTIFY_DLPROGRESS";
    public static final String ACTION_ACU_BEFORE_PARSER = "com.htc.checkin.APP_UPDATE";
    public static final String ACTION_ACU_CONFIRM_DOWNLOAD = "com.htc.updater.ACU_CONFIRM_DOWNLOAD";
    public static final String ACTION_ACU_APP_CANCEL = "com.htc.checkin.APP_CANCEL";

    // ACU Intent Variable
    public static final String ACU_VAR_ERROR = "ErrCode";
    public static final String ACU_VAR_TYPE = "NotifyType";
    public static final String ACU_VAR_JSON_OBJECT = "jsonObject";
    public static final String ACU_VAR_DONT_RESTART = "dontRestart";
    public static final String ACU_VAR_RESTART_DECISION = "restartDecision";
    public static final String ACU_VAR_CANCEL = "cancel";
    public static final String ACU_VAR_SUCCESS = "success";
    public static final String ACU_VAR_SHOW = "show";
    public static final String ACU_VAR_POP_DIRECTLY = "popDirectly";

    public static final String ACTION_FOTA_EVENT = "com.htc.checkin.FOTA_EVENT";
    public static final String ACTION_CONFIRM_INSTALL = "com.htc.checkin.FOTA_READY";
    public static final String KEY_IS_FOTA_EXIST = "isFotaExist";
    public static final String ACTION_FOTA_CANCEL = "com.htc.checkin.FOTA_CANCEL";
    public static final String VAR_IS_FOTA = "isFOTA";

    public static final double SAFE_TOTAL_SPACE_RATIO = 0.1;
    /**
     * Multiplier on the prompt size in isCacheEnough: the download cache must have room for the
     * package plus 20 percent.
     */
    public static final double SAVE_FREE_SPACE_RATIO = 1.2;

    /**
     * Values compared with the errno extra in checkCheckinStatus. A broadcast without that extra
     * is treated as UncategoryFail, which matches no case in that method's switch.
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
     * Logs the broadcast and returns at once. All real work happens on a separate thread, so the
     * handlers may block on settings, files or checksum checks without holding up onReceive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (Const.LOG) {
            Log.d(TAG, "onRecevice() action=" + action + " extra=" + intent.getExtras() );
        }

        // A new thread is started for each broadcast, with nothing to serialize them. Two
        // broadcasts that arrive close together can run their handlers at the same time against
        // the same settings.
        Thread checkActionThread = new CheckActionThread(intent, context);
        checkActionThread.start();
    }

    /**
     * Keeps the Intent and Context of one broadcast so that run can pass them to the outer class's
     * handlers.
     */
    private class CheckActionThread extends Thread {
        private Intent intent;
        private Context context;

        public CheckActionThread(Intent getIntent, Context getContext) {
            intent = getIntent;
            context = getContext;
        }

        public void run() {
            if (Const.LOG) {
                Log.d(TAG, "checkActionThread()");
            }

            // Compares the action with each constant in turn; the first match wins. Because the
            // chain has no final else, an action such as ACTION_RECHECK_INSTALL that has no branch
            // does nothing here.
            String action = intent.getAction();
            if (action.equals(ACTION_CONFIRM_DOWNLOAD)) {
                checkConfirmStatus(context, intent);
            } else if (action.equals(ACTION_CONFIRM_INSTALL)) {
                checkInstallStatus(context, intent);
            } else if (action.equals(ACTION_FOTA_EVENT)) {
                if (Const.LOG) {
                    Log.d(TAG, "run getCheckinStatusThread()!");
                }
                checkCheckinStatus(context, intent);
            } else if (action.equals(ACTION_FOTA_CANCEL)) {
                showUpToDate(context, intent);
            } else if (action.equals(ACTION_ACU_APP_CANCEL)) {
                showUpToDate(context, intent);
            } else if (action.equals(ACTION_ACU_BEFORE_PARSER)) {
                acuJsonParser(context, intent);
            } else if (action.equals(ACTION_ACU_CONFIRM_DOWNLOAD)) {
                checkAcuConfirmStatus(context, intent);
            } else if (action.equals(ACTION_ACU_INSTALLING_NOTIFY)) {
                acuNotifyInstall(context, intent);
            } else if (action.equals(ACTION_ACU_NEXT_DOWNLOADING)) {
                // This action only marks the app update as in progress; nothing is shown.
                UpdaterUtil.setAppUpdateStatus(context, true);
            } else if (action.equals(ACTION_ACU_DOWNLOAD_PROGRESS)) {
                displayAcuProgressActivity(context, intent);
            } else if (action.equals(ACTION_ACU_UPDATE_FAIL)) {
                acuUpdateFail(context, intent);
            } else if (action.equals(ACTION_COTA_CANCEL)) {
                showUpToDate(context, intent);
            } else if (action.equals(ACTION_COTA_UPDATE)) {
                // A COTA update is handled only outside the OOBE flow, and only when it did not
                // come from this receiver's own re-broadcast (byUpdater).
                if (!SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
                    boolean byUpdater = intent.getBooleanExtra(COTA_VAR_BYUPDATER, false);
                    if (!byUpdater) {
                        checkCotaConfirmStatus(context, intent);
                    } else {
                        if (Const.LOG) {
                            Log.d(TAG, "get COTA update from Updater, ignore.");
                        }
                    }
                } else {
                    if (Const.LOG) {
                        Log.d(TAG, "get COTA update in OOBE, ignore.");
                    }
                }
            } else if (action.equals(ACTION_COTA_DOWNLOAD_PROGRESS)) {
                displayCotaProgressActivity(context, intent);
            } else if (action.equals(ACTION_COTA_DOWNLOAD_FAIL)) {
                cotaDownloadFail(context, intent);
            } else if (action.equals(ACTION_COTA_EXTRACT_FAIL)) {
                cotaExtractFail(context, intent);
            } else if (action.equals(ACTION_COTA_CONFIRM_INSTALL)) {
                // During OOBE a confirmed install only closes the COTA main UI. Otherwise key 1 is
                // set first, so showUpToDate can later find the pending install, and then the
                // install dialog is shown.
                if (SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
                    UpdaterUtil.finishCotaMainUI(context, true);
                } else {
                    ContentResolver cr = context.getContentResolver();
                    COTASettings.putBoolean(cr, 1, true);
                    displayCotaInstallDialog(context);
                }
            }

        }
    }

    private void checkInstallStatus(Context context, Intent intent) {
        boolean genericError = intent.getBooleanExtra("generic_error", false);
        boolean storageError = intent.getBooleanExtra("storage_error", false);
        boolean apnError = intent.getBooleanExtra("apn_error", false);
        // Status is read before stopCheckin, so the return for status 2 uses the value from before
        // the stop.
        int status = UpdaterUtil.getCheckinStatus();

        UpdaterUtil.stopCheckin();

        if (status == 2) {
            return;         // ignore for checkin status 2
        }

        UpdaterUtil.hideDownloadTask(context);
        NotificationUtil.cancelFotaNotification(context);

        boolean isFromNotify = intent.getBooleanExtra("from_notify", false);
        if (Const.LOG) {
            Log.d(TAG, "checkInstallStatus() storageError=" + storageError
                    + " apnError=" + apnError + " genericError=" + genericError
                    + " isFromNotify=" + isFromNotify);
        }

        Intent alertDialogIntent = null;
        // The errors are checked in a fixed order: generic, then storage, then APN. Example:
        // generic_error and storage_error both true give alert_type -2.
        if (genericError || storageError || apnError) {
            alertDialogIntent = new Intent("com.htc.updater.FOTA_ALERT");
            if (genericError) {
                // Show upgrade error messages page
                alertDialogIntent.putExtra("alert_type", -2);
            } else if (storageError) {
                // device storage not enough, show not enough message page
                alertDialogIntent.putExtra("alert_type", -3);
            } else {
                alertDialogIntent.putExtra("alert_type", -1);
            }
        } else {
            // The last argument to notifyUpdate is false when the user came from the notification,
            // and true otherwise.
            if (isFromNotify) {
                NotificationUtil.notifyUpdate(context, intent, false);
            } else {
                NotificationUtil.notifyUpdate(context, intent, true);
            }
            // The incoming intent itself is sent on to InstallCheckService. from_notify is removed
            // first, so the service only sees the other extras.
            intent.removeExtra("from_notify");
            intent.setClass(context, InstallCheckService.class);
            context.startService(intent);
        }

        // An alert is launched only on the error path; the success path has already handed off to
        // InstallCheckService.
        if (alertDialogIntent != null) {
            alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alertDialogIntent);
        }
    }

    // Try to make sure enough cache for caching package, it will check with
    // the size in prompt data
    private boolean isCacheEnough(Context context) {
        // Returns true unless free space on the download cache directory is below the prompt size
        // times SAVE_FREE_SPACE_RATIO.
        boolean isCacheEnough = true;
        File downloadDir =
                Environment.getDownloadCacheDirectory();
        long availSpace = downloadDir.getFreeSpace();
        float promptSize =
                UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(context.getContentResolver(),
                        4));

        // Treats the prompt size as MiB. Example: 50.0 becomes 52428800 bytes, times 1.2 is
        // 62914560, so free space below 62914560 bytes gives false.
        long promptByteSize = (long) (promptSize * 1024 * 1024);
        if (promptByteSize * SAVE_FREE_SPACE_RATIO > availSpace) {
            isCacheEnough = false;
        }
        if (Const.LOG) {
            Log.d(TAG, "isCacheEnough(): promptSize = "
                    + promptByteSize
                    + " availableSize = " + availSpace
                    + " cache storage enough = " + isCacheEnough);
        }
        return isCacheEnough;
    }

    // handle broadcast: com.htc.checkin.FOTA_EVENT
    private void checkCheckinStatus(Context context, Intent intent) {

        // A missing errno extra defaults to UncategoryFail, which takes the generic path below and
        // shows no alert.
        int errorCode = intent.getIntExtra("errno", CheckinFailureType.UncategoryFail);
        int status = UpdaterUtil.getCheckinStatus();
        if (Const.LOG) {
            Log.d(TAG, "checkCheckinStatus errorCode=" + errorCode
                    + " checkinStatus=" + status);
        }

        // Only for status 1 and a network or server type failure: if a package was already
        // downloaded successfully and its file still exists, that package is verified and the
        // method returns. In that case stopCheckin is not called and no alert is shown.
        if((status == 1)
                && (errorCode == CheckinFailureType.ConnectTimeout
                 || errorCode == CheckinFailureType.SocketFail
                 || errorCode == CheckinFailureType.BlockedRequest
                 || errorCode == CheckinFailureType.ServerFail
                 || errorCode == CheckinFailureType.PackageNotFound
                 || errorCode == CheckinFailureType.NetworkNotReady)){
            // check download status when checkin fail.
            //if already downloaded success and package exist, popup install dialog.
            UpdaterUtil.UpdateInfo updateInfo = UpdaterUtil.getUpdateInfo(context);
            UpdaterUtil.DownloadInfo downInfo = UpdaterUtil.getDownloadInfo(context, updateInfo);
            // If any condition fails (no download info, status not successful, or the file is
            // missing), control falls through to the normal failure handling.
            if(downInfo != null){
                if(UpdaterNetworkCheck.isStatusSuccess(downInfo.downloadStatus)){
                    File cacheFile = new File(downInfo.downloadPath);
                    if(cacheFile.exists()){
                        //User need to install the package later.
                        UpdaterUtil.verifyExistFOTAPackage(context, updateInfo, downInfo);
                        return;
                    }
                }
            }
        }
        // Early returns: NoError or status 2 ends here, and apart from status 1 only VerifyFail
        // goes on. Example: status 0 with SocketFail returns; status 0 with VerifyFail shows the
        // alert with type -2.
        UpdaterUtil.stopCheckin();

        if (errorCode == CheckinFailureType.NoError
                || status == 2) {
            return;
        } else if (status != 1
                && errorCode != CheckinFailureType.VerifyFail) {
            return;
        }

        // The FOTA notification is cancelled for every error that gets this far, even when the
        // switch shows no alert.
        NotificationUtil.cancelFotaNotification(context);

        Intent intentFail = null;
        if (Const.LOG) {
            Log.d(TAG, "checkCheckinStatus checkErrorCode :" + errorCode);
        }
        // The network and server failures broadcast SHOW_UP_TO_DATE and return at once.
        // PackageInProgress, VerifyFail and NetworkNotReady each choose an alert_type. Any other
        // code leaves intentFail null.
        switch (errorCode) {
            case CheckinFailureType.ConnectTimeout:
            case CheckinFailureType.SocketFail:
            case CheckinFailureType.ServerFail:
            case CheckinFailureType.PackageNotFound:
            case CheckinFailureType.BlockedRequest:
                Intent updateIntent = new Intent(
                        "com.htc.updater.SHOW_UP_TO_DATE");
                context.sendBroadcast(updateIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
                return;
            case CheckinFailureType.PackageInProgress:
                intentFail = new Intent("com.htc.updater.FOTA_ALERT");
                intentFail.putExtra("alert_type", -6);
                break;
            case CheckinFailureType.VerifyFail:
                UpdaterUtil.hideDownloadTask(context);
                intentFail = new Intent("com.htc.updater.FOTA_ALERT");
                intentFail.putExtra("alert_type", -2);
                break;
            case CheckinFailureType.NetworkNotReady:
                intentFail = new Intent("com.htc.updater.FOTA_ALERT");
                intentFail.putExtra("alert_type", -1);
                break;
        }
        if (intentFail != null) {
            intentFail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentFail);
        }
    }

    // To start another service to check intranet
    private void checkConfirmStatus(Context context, Intent intent) {
        if (Const.LOG) {
            Log.d(TAG, "checkConfirmStatus intent = " + intent);
        }
        // Reset the COTA ready flag at the beginning
        COTASettings.putBoolean(context.getContentResolver(),
                0, false);

        // Copies every extra of the broadcast into an intent for UpdaterCheckIntranetService.
        // VAR_IS_FOTA is not set, unlike the ACU variant below, which sets it to false.
        Intent intent2 = new Intent(context,
                UpdaterCheckIntranetService.class);
        intent2.putExtras(intent);
        context.startService(intent2);
    }

    // handle broadcast: com.htc.checkin.FOTA_CANCEL & com.htc.cota.COTA_CANCEL
    private void showUpToDate(Context context, Intent intent) {
        if (Const.LOG) {
            Log.d(TAG, "this upgrade is up to date!");
        }

        // When the broadcast says a FOTA package exists, this method does nothing at all.
        boolean bFotaExist = intent.getBooleanExtra(KEY_IS_FOTA_EXIST, false);
        if (Const.LOG) {
            Log.d(TAG, "showUpToDate() the fota is exist = " + bFotaExist);
        }
        if (!bFotaExist) {
            // An ACU checkin status of 2 stops the up-to-date handling before any COTA or FOTA
            // checks run.
            int acuStatus = UpdaterUtil.getAcuCheckinStatus();

            if(acuStatus == 2){
                return;
            }

            // If COTA never install, should install now
            ContentResolver cr = context.getContentResolver();
            // Key 1 is set only by the COTA confirm-install branch in run. When it is still true,
            // the install is announced again, but only if all three files exist and the checksum
            // passes.
            if (COTASettings.getBoolean(cr,
                    1, false)) {
                File updateFile = new File("/data/data/cwtemp/cwpkg.zip");
                File propFile = new File("/data/data/cwtemp/cw.prop");
                File crcFile = new File("/data/data/cwtemp/cw.crc");
                if (updateFile.exists() && propFile.exists() && crcFile.exists()) {
                    CotaVerifier cotaVerifier = new CotaVerifier();
                    if (cotaVerifier.isChecksumSuccess()) {
                        if (Const.LOG) {
                            Log.d(TAG, "verify the check sum of cota file, and the result is correct!");
                        }
                        // This broadcast goes back to this receiver, whose COTA_CONFIRM_INSTALL
                        // branch shows the install dialog. The method returns before sending
                        // SHOW_UP_TO_DATE.
                        context.sendBroadcast(new Intent(ACTION_COTA_CONFIRM_INSTALL),
                                "com.htc.permission.CONNECT_CHECKINPROVIDER");
                        UpdaterUtil.stopCheckin();
                        return;
                    }
                }
            }

            int status = UpdaterUtil.getCheckinStatus();
            // When checkin status is not 1, only a TriggerType of exactly "Manual" goes on. A
            // missing or different trigger returns without stopping either checkin.
            if (status != 1) {
                // only a manual trigger is handled when checkin is not running
                String type = intent.getStringExtra("TriggerType");
                if (type == null || !type.equals("Manual")) {
                    return;
                }
            }
            // Both FOTA and ACU checkin are stopped before the up-to-date broadcast is sent.
            UpdaterUtil.stopCheckin();
            UpdaterUtil.stopAcuCheckin();

            Intent updateIntent = new Intent(
                    "com.htc.updater.SHOW_UP_TO_DATE");
            context.sendBroadcast(updateIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
        }
    }

    // Get the description from Checkin provider, then send to parser service
    private void acuJsonParser(Context context, Intent intent) {
        if(Const.LOG){
            Log.d(TAG, "Start to parser json string." );
        }
        // Passes the broadcast's extras to AcuParserService unchanged; all parsing happens in that
        // service.
        Intent jsonParserIntent = new Intent();
        jsonParserIntent.putExtras(intent);
        jsonParserIntent.setClass(context, AcuParserService.class);
        context.startService(jsonParserIntent);
    }

    // Check ACU confirm status
    private void checkAcuConfirmStatus(Context context, Intent intent){
        if(Const.LOG){
            Log.d(TAG, "checkAcuConfirmStatus() Intent = " + intent );
        }

        Intent intent2 = new Intent(context, UpdaterCheckIntranetService.class);
        intent2.putExtras(intent);
        // Marks the request as not FOTA, so UpdaterCheckIntranetService can tell ACU confirmations
        // apart from the FOTA ones sent by checkConfirmStatus.
        intent2.putExtra(VAR_IS_FOTA, false);
        context.startService(intent2);
    }

    private void acuNotifyInstall(Context context, Intent intent){
        String type = intent.getStringExtra(ACU_VAR_TYPE);
        if(Const.LOG){
            Log.d(TAG, "acuNotifyInstall()  type = " + type );
        }
        // The NotifyType extra must be present, because equals is called on it. "show" marks the
        // update as running and posts the install notification. "success" ends it. Any other value
        // only cancels the ACU notification.
        if(type.equals(ACU_VAR_SHOW)){
            UpdaterUtil.setAppUpdateStatus(context, true);
            NotificationUtil.notifyAcuInstall(context, intent);
        }else if(type.equals(ACU_VAR_SUCCESS)){
            UpdaterUtil.setAppUpdateStatus(context, false);
            Intent acuProgressIntent = new Intent("com.htc.updater.FINISH_ACU_INSTALL_PROGRESS_UI");
            context.sendBroadcast(acuProgressIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
            NotificationUtil.cancelAcuNotification(context, false);

            // The restart dialog is skipped only when the decision is exactly dontRestart and the
            // preferences say no reboot is needed. A null decision is handled as the restart case.
            String restartDecision = intent.getStringExtra(ACU_VAR_RESTART_DECISION);
            if (restartDecision != null) {
                if (Const.LOG) {
                    Log.d(TAG, "The restart decision = " + restartDecision);
                }
            }

            if ((restartDecision != null) && restartDecision.equals(ACU_VAR_DONT_RESTART)) {
                // Send Notification to notify success
                boolean isReboot = SharedPreferencesUtil.isACUNeedReboot(context);
                if(!isReboot){
                    NotificationUtil.cancelAcuNotification(context, false);
                    NotificationUtil.notifyAcuSuccess(context);
                } else {
                    UpdaterUtil.popRestartDialog(context, false);
                }
            } else {
                if (Const.LOG) {
                    Log.d(TAG, "This is the restart CheckinProvider case!");
                }
                UpdaterUtil.popRestartDialog(context, false);
            }
        } else {
            NotificationUtil.cancelAcuNotification(context, false);
        }
    }

    // Under restart CheckinProvider case to pop progress activity
    private void displayAcuProgressActivity(Context context, Intent intent){
        // The incoming intent, with all its extras, is retargeted to the progress activity rather
        // than copied.
        intent.setClass(context, AcuProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void acuUpdateFail(Context context, Intent intent){
        // Without popDirectly set to true, a failure is ignored here.
        boolean popFlag = intent.getBooleanExtra(ACU_VAR_POP_DIRECTLY, false);
        if(popFlag){
            // An update triggered individually only clears its flag and its notification; the
            // failure dialog is shown only for other triggers.
            boolean individualFlag = SharedPreferencesUtil.getTriggerFromIndividualFlag(context);
            if(individualFlag){
                SharedPreferencesUtil.setTriggerFromIndividualFlag(context, false, "");
                NotificationUtil.cancelAcuNotification(context, false);
            } else {
                UpdaterUtil.setAppUpdateStatus(context, false);
                Intent acuFailIntent = new Intent("com.htc.updater.FOTA_ALERT_DIALOG");
                int errorCode = intent.getIntExtra(ACU_VAR_ERROR, 0);
                if(Const.LOG){
                    Log.d(TAG, "acuUpdateFail() errorCode = " + errorCode );
                }
                NotificationUtil.cancelAcuNotification(context, false);

                // Maps each AcuErrorCode to alert types 116 to 120. An unlisted code, including
                // the default 0 when ErrCode is missing, still launches the dialog, but without an
                // alert_type extra.
                switch (errorCode) {
                    case AcuErrorCode.CACHE_FULL:
                        acuFailIntent.putExtra("alert_type", 116);
                        break;
                    case AcuErrorCode.DOWNLOAD_FAILED:
                        acuFailIntent.putExtra("alert_type", 117);
                        break;
                    case AcuErrorCode.FILE_CORRUPTED:
                        acuFailIntent.putExtra("alert_type", 118);
                        break;
                    case AcuErrorCode.STORAGE_FULL:
                        acuFailIntent.putExtra("alert_type", 119);
                        break;
                    case AcuErrorCode.INSTALLATION_FAILED:
                        acuFailIntent.putExtra("alert_type", 120);
                        break;
                }

                acuFailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(acuFailIntent);
            }
        }
    }

    // To handle COTA update
    private void checkCotaConfirmStatus(Context context, Intent intent) {
        if(Const.LOG){
            Log.d(TAG, "checkCotaConfirmStatus() Intent = " + intent );
        }

        // A copy is taken before the intent is changed below, so the broadcast sent at the end
        // keeps the original action and component.
        Intent tmpIntent = new Intent(intent);

        // Status is read before stopCheckin. Status 2 returns before any COTA settings are written
        // and before the broadcast is sent again.
        int status = UpdaterUtil.getCheckinStatus();

        UpdaterUtil.stopCheckin();

        if(status == 2){
            return;
        }

        // Put here incase to release the notification when FOTA trigger
        NotificationUtil.cancelCotaNotification(context);

        boolean isInPhoneCall = UpdaterUtil.isInPhoneCall(context);
        // The live intent is set to this receiver's COTA_UPDATE action and component before being
        // passed to notifyCotaDownload, so the notification refers back to this receiver.
        intent.setAction(ACTION_COTA_UPDATE);
        ComponentName myComponent = new ComponentName(context.getPackageName(),
                UpdaterReceiver.class.getName());
        intent.setComponent(myComponent);

        boolean fromNotify = intent.getBooleanExtra("from_notify",
                false);
        if (Const.LOG) {
            Log.d(TAG, "checkCotaConfirmStatus() isInPhoneCall = " + isInPhoneCall
                    + " isFromNotify = " + fromNotify);
        }

        ContentResolver cr = context.getContentResolver();
        //Saving COTA related values in Settings.
        COTASettings.putBoolean(cr, 0, true);
        // Clears any pending-install mark left from an earlier COTA package, so showUpToDate will
        // not announce it again.
        COTASettings.putBoolean(cr, 1, false);
        COTASettings.putString(cr, 2,
                intent.getDataString());
        COTASettings.putString(cr, 5,
                intent.getStringExtra(COTA_VAR_DESCRIPTION));
        COTASettings.putString(cr, 3,
                intent.getStringExtra(COTA_VAR_ZIP_FILE_SIZE));
        COTASettings.putString(cr, 4,
                intent.getStringExtra(COTA_VAR_UNZIP_FILE_SIZE));
        // Key 6 holds forceUpdate; displayCotaInstallDialog reads it later to choose between alert
        // types 105 and 106.
        COTASettings.putBoolean(cr, 6,
                intent.getBooleanExtra(COTA_VAR_FORCEUPDATE, false));
        COTASettings.putBoolean(cr, 7,
                intent.getBooleanExtra(COTA_VAR_WIFIONLY, false));

        if(Const.LOG){
            Log.d(TAG, "The COTA zip file size is = " + intent.getStringExtra(COTA_VAR_ZIP_FILE_SIZE) );
        }
        if(Const.LOG){
            Log.d(TAG, "The COTA unzip file size is = " + intent.getStringExtra(COTA_VAR_UNZIP_FILE_SIZE) );
        }
        if(Const.LOG){
            Log.d(TAG, "The COTA description is = " + intent.getStringExtra(COTA_VAR_DESCRIPTION) );
        }
        if(Const.LOG){
            Log.d(TAG, "The COTA forceUpdate is = " + String.valueOf(intent.getBooleanExtra(COTA_VAR_FORCEUPDATE, false)) );
        }
        if(Const.LOG){
            Log.d(TAG, "The COTA showWifiOnly is = " + String.valueOf(intent.getBooleanExtra(COTA_VAR_WIFIONLY, false)) );
        }

        // Settings are saved in every case, but the notification and dialog appear only after
        // setup has finished or while the OOBE flag is set.
        if (UpdaterUtil.isSetupFinished(context)
                || SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
            if(status == 1 || fromNotify){
                // The last flag is true only when the update came from neither the notification
                // nor a phone call. Example: status 1, not from the notification, not in a call
                // gives true; the confirm activity opens only if the main UI is in the foreground.
                NotificationUtil.notifyCotaDownload(context, intent, ((fromNotify || isInPhoneCall) ? false : true));
                if(UpdaterUtil.isMainUiForeground(context) || fromNotify){
                    intent.setClass(context, CotaConfirmActivity.class);
                    intent.removeExtra("from_notify");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                // Without running checkin or a notification tap, only the notification is posted;
                // its flag is false during a phone call.
                if(isInPhoneCall){
                    NotificationUtil.notifyCotaDownload(context, intent, false);
                } else {
                    NotificationUtil.notifyCotaDownload(context, intent, true);
                }
            }
        }

        // Re-broadcast the original intent, marked as sent by Updater
        tmpIntent.setComponent(null);
        // The component is removed so the copy goes out as a broadcast to any permitted receiver.
        // The flag makes this receiver's own dispatch ignore it.
        tmpIntent.putExtra(COTA_VAR_BYUPDATER, true);
        context.sendBroadcast(tmpIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
    }

    private void displayCotaProgressActivity(Context context, Intent intent){
        // The incoming intent, with its extras, is retargeted to the progress activity.
        intent.setClass(context, CotaProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void cotaDownloadFail(Context context, Intent intent){
        // The error code is only logged. The alert chosen depends only on whether the OOBE flag is
        // set (102 when set, 103 otherwise).
        int errorCode = intent.getIntExtra(COTA_VAR_ERROR, 0);
        if(Const.LOG){
            Log.d(TAG, "cotaExtractFail() ErrorCode = " + errorCode );
        }
        NotificationUtil.cancelCotaNotification(context);

        if (SharedPreferencesUtil.getCotaFromOobeFlag(context)) {
            UpdaterAlertActivity.launchAlertActivity(context, 102);
        } else {
            UpdaterAlertActivity.launchAlertActivity(context, 103);
        }
    }

    private void cotaExtractFail(Context context, Intent intent) {
        Intent cotaFailIntent = new Intent("com.htc.updater.FOTA_ALERT_DIALOG");
        int errorCode = intent.getIntExtra(COTA_VAR_ERROR, 0);
        if(Const.LOG){
            Log.d(TAG, "cotaExtractFail() ErrorCode = " + errorCode );
        }
        NotificationUtil.cancelCotaNotification(context);

        // Every extract failure shows the same alert type, whatever the error code.
        cotaFailIntent.putExtra("alert_type", 104);
        cotaFailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(cotaFailIntent);
    }

    private void displayCotaInstallDialog(Context context){
        // Reads the forceUpdate value that checkCotaConfirmStatus stored under key 6. It defaults
        // to false when nothing was stored, which gives alert type 106.
        boolean isForceUpdate = COTASettings.getBoolean(context.getContentResolver(),
                6, false);
        Intent cotaIntent = new Intent("com.htc.updater.FOTA_ALERT_DIALOG");
        if(isForceUpdate){
            cotaIntent.putExtra("alert_type", 105);
        } else {
            cotaIntent.putExtra("alert_type", 106);
        }
        cotaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The same intent is given to the install notification and then used to open the dialog,
        // so both lead to the same alert type.
        NotificationUtil.notifyCotaInstall(context, cotaIntent, true);

        context.startActivity(cotaIntent);
    }
}
