/*
 * Handles the result of an update check on the IntentService worker thread and decides how the
 * user learns about an offered package. The "isFOTA" extra picks one of two paths. The firmware
 * path reads the checkin status and then stops checkin. From there it reports encrypted-package
 * errors, re-verifies an already downloaded package, runs the intranet check, saves the offer into
 * FOTASettings, and then broadcasts, launches ConfirmActivity or posts a notification. The ACU
 * path does an intranet check on each apkDetailList entry, then chooses between AcuConfirmActivity
 * and a notification. Both paths read the per-intent fields set in onHandleIntent and rewrite that
 * intent before forwarding it.
 */
package com.htc.updater.service;

import static com.htc.updater.util.Const.LOG;

import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Downloads;
import android.util.Log;

import com.htc.updater.R;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.ui.AcuConfirmActivity;
import com.htc.updater.ui.ConfirmActivity;
import com.htc.updater.util.ACCUtil;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * IntentService delivers intents one at a time to onHandleIntent, so the two fields below belong
 * to the intent currently being handled and are overwritten by the next one.
 */
public class UpdaterCheckIntranetService extends IntentService {

    private static final String TAG = "UpdaterAPK | " + UpdaterCheckIntranetService.class.getSimpleName();

    /**
     * Set to the service itself; the helpers use it for the content resolver, notifications,
     * broadcasts and activity starts.
     */
    private Context mCheckContext = null;
    /**
     * The helpers change this object's action, component, class and extras, then forward the same
     * object to a receiver, notification or activity.
     */
    private Intent mCheckIntent = null;

    /**
     * Err_Code is only inspected when the backup action equals this value and the checkin status
     * is 1.
     */
    private static final String ENCRYPTED_VAR_FOTA_CANCEL = "com.htc.checkin.FOTA_CANCEL";
    public static final String ENCRYPTED_VAR_ERROR = "Err_Code";
    public static final String ACU_VAR_TRIGGER_TYPE = "TriggerType";
    public static final String ACU_VAR_MANUAL = "Manual";

    public UpdaterCheckIntranetService() {
        super("UpdaterCheckIntranetService");
    }

    public UpdaterCheckIntranetService(String name) {
        super(name);
    }

    /**
     * Err_Code values that doCheckConfirmStatus reports as encrypted-package errors; any other
     * value, including the default 0 when the extra is absent, continues with normal processing.
     */
    private class EncryptedErrorCode {
        public static final int KEY_SERVER_ERROR = 1;
        public static final int AUTHENTICATION_ERROR = 2;
        public static final int KEY_INVALID = 3;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mCheckContext = UpdaterCheckIntranetService.this;
        mCheckIntent = intent;
        if (LOG) Log.d(TAG, "onHandleIntent() start to check intranet");

        // The default is true, so an intent without "isFOTA" takes the firmware path; the ACU path
        // runs only when the extra is present and false.
        if (mCheckIntent.getBooleanExtra("isFOTA", true)) {
            doCheckConfirmStatus();
        } else {
            doCheckAcuConfirmStatus();
        }
    }

    /**
     * Runs its stages in order: status capture, encrypted-error alert, reuse of an existing
     * download, intranet check, then saving and dispatching the offer. Each early return skips
     * every later stage, including the notification cleanup.
     */
    private void doCheckConfirmStatus() {
        if (LOG) Log.d(TAG, "doCheckConfirmStatus()");

        String strAction = mCheckIntent.getStringExtra("backup_action_string");
        String strUri = mCheckIntent.getStringExtra("backup_uri_string");
        UpdaterUtil.UpdateInfo ui = null;

        // The status is captured before stopCheckin so that every branch below sees the value from
        // before the stop.
        int checkinStatus = UpdaterUtil.getCheckinStatus();
        UpdaterUtil.stopCheckin();

        // Stop checkin if there are other checking been started before this checking
        if (2 == checkinStatus) {
            return;
        }

        // With no Err_Code extra the value is 0, matches none of the three codes, and processing
        // continues as for any other intent.
        if (1 == checkinStatus
                && null != strAction && strAction.equals(ENCRYPTED_VAR_FOTA_CANCEL)) {
            int errCode = mCheckIntent.getIntExtra(UpdaterCheckIntranetService.ENCRYPTED_VAR_ERROR, 0);
            if (errCode == EncryptedErrorCode.KEY_SERVER_ERROR
                    || errCode == EncryptedErrorCode.AUTHENTICATION_ERROR
                    || errCode == EncryptedErrorCode.KEY_INVALID) {
                encryptedPackageError(mCheckContext, mCheckIntent, errCode);
                return;
            }
        }

        // When package Uri exists and is a valid file.
        // => Do verification.
        ui = UpdaterUtil.getUpdateInfo(mCheckContext);
        // An existing download is reused only when backup_uri_string equals the stored update link
        // exactly. A null update info, link or URI skips straight to the checks below.
        if (ui != null && ui.link != null && strUri != null && strUri.equals(ui.link)) {
            UpdaterUtil.DownloadInfo di = UpdaterUtil.getDownloadInfo(mCheckContext, ui);
            if (di != null && Downloads.Impl.isStatusSuccess(di.downloadStatus)) {
                File updateFile = new File(di.downloadPath);
                // Paths under either prefix go to verification even when exists() is false, so for
                // them the test is a prefix match rather than a file check.
                boolean isCacheFile = di.downloadPath.startsWith("/cache/");
                boolean isDataPartitionFile = di.downloadPath.startsWith("/data/data/com.android.providers.downloads/cache/");
                if (updateFile.exists() || isCacheFile || isDataPartitionFile) {
                    UpdaterUtil.verifyExistFOTAPackage(mCheckContext, ui, di, isCacheFile && isDataPartitionFile);
                    return;
                }
            }
        }
        boolean isFromNotify = mCheckIntent.getBooleanExtra("from_notify", false);
        // The intranet check runs only when the status is 1 or the user came from the
        // notification, and only for a URI that isDownloadPathInsideIntranet reports as inside.
        if (1 == checkinStatus || isFromNotify) {
            // Check Intranet while checking update
            if (UpdaterNetworkCheck.isDownloadPathInsideIntranet(strUri, true)) {
                Notification.Builder builder = new Notification.Builder(mCheckContext);
                builder.setSmallIcon(R.drawable.stat_notify_running_services)
                    .setContentTitle(getString(R.string.title_update_available))
                    .setContentText(getString(R.string.check_network_message));
                // Id 255 is the same foreground id the ACU path uses, so both paths show this
                // "checking network" notification in the same slot.
                startForeground(255, builder.build());
                // On an intranet error the user gets the error message, the update notification is
                // cancelled and nothing is saved or forwarded.
                if(UpdaterNetworkCheck.isOutIntranetError(mCheckContext)){
                    UpdaterNetworkCheck.displayOutIntranetErrorMessage(mCheckContext);
                    NotificationUtil.cancelUpdateNotification(mCheckContext);
                    return;
                }
            }
        }

        // to clean up update-notification
        NotificationUtil.cancelUpdateNotification(mCheckContext);

        boolean isInPhoneCall = UpdaterUtil.isInPhoneCall(mCheckContext);
        if (LOG) Log.d(TAG, "checkConfirmStatus() isInPhoneCall=" + isInPhoneCall + " isFromNotify=" + isFromNotify);

        // An offer needs both backup_action_string and backup_uri_string; without either, control
        // goes to the result-alert branch at the end.
        if (strAction != null && strUri != null) {
            // When isNeedToProcess returns false, this branch only logs: nothing is saved and no
            // notification or activity is started.
            if (UpdaterUtil.isNeedToProcess(mCheckContext, strUri) == false) {
                if (LOG) Log.d(TAG, "This file is canced by user before, don't notice user until user tap Check Now button");
            } else {
                String pSize = null;
                // The size is taken from the first non-zero source: promptSize text, then
                // promptVersion text, then package_size bytes divided by 1048576. For example, if
                // both texts give 0 and package_size is 52428800, sizeMB is 50.0.
                float sizeMB = UpdaterUtil.getSizeFromPrompt(mCheckIntent
                        .getStringExtra("promptSize"));
                if (sizeMB == 0)
                    sizeMB = UpdaterUtil.getSizeFromPrompt(mCheckIntent
                            .getStringExtra("promptVersion"));
                if (sizeMB == 0)
                    sizeMB = mCheckIntent.getLongExtra("package_size", 0)
                            / (1024F * 1024F);
                // convert to mb here.
                // format pSize using 1024 based, rather than 1000 based
                if (sizeMB > 0) {
                    // Converts back to bytes for byteToMBString; 50.0 MB gives 52428800. The
                    // formatted text replaces promptSize so the forwarded intent carries it. If no
                    // size was found, pSize stays null.
                    int sizeByte = (int) (sizeMB * 1024F * 1024F);
                    pSize = UpdaterUtil.byteToMBString(sizeByte);
                    mCheckIntent.putExtra("promptSize", pSize);
                }
                if(LOG) Log.d(TAG, "sizeMB = " + sizeMB + " pSize = " + pSize);

                if (LOG) Log.d(TAG, "update download settings of fota.db");
                // save the settings
                final ContentResolver resolver = mCheckContext.getContentResolver();
                // The offer is saved under FOTASettings' numeric keys before any dispatch. Key 10
                // receives pSize, which is null when no size was found, and key 7 is always set to
                // true on this path.
                FOTASettings.putString(resolver,
                        13,
                        strUri);
                FOTASettings.putBoolean(resolver,
                        11,
                        mCheckIntent.getBooleanExtra(
                                "download_sdcard", false)
                );
                FOTASettings.putString(resolver,
                        8,
                        mCheckIntent.getStringExtra("promptVersion"));
                FOTASettings.putString(resolver,
                        9,
                        mCheckIntent.getStringExtra("promptFeature"));
                FOTASettings.putString(resolver,
                        10,
                        pSize);
                FOTASettings.putString(resolver,
                        12,
                        mCheckIntent.getStringExtra("force_update"));
                FOTASettings.putBoolean(resolver,
                        7,
                        true);
                FOTASettings.putBoolean(resolver,
                        25,
                        mCheckIntent.getBooleanExtra("isNeedToken", false)
                );
                FOTASettings.putInt(resolver,
                        21,
                        mCheckIntent.getIntExtra("preserveData", 0));

                // big packages or packages flagged by the server are downloaded via Wi-Fi only
                boolean isPackageWifiOnly = ACCUtil.isBiggerThanThresHold(sizeMB)
                        || mCheckIntent.getBooleanExtra("downloadViaWifiOnly", false);
                // Key 22 is true when isBiggerThanThresHold accepts the MB size or when the
                // downloadViaWifiOnly extra is true.
                FOTASettings.putBoolean(resolver, 22, isPackageWifiOnly);
                // put notify message to FOTASettings
                FOTASettings.putString(resolver,
                        24,
                        mCheckIntent.getStringExtra("promptMessage"));

                // In the isDA case the service only sends a permission-restricted broadcast
                // carrying a copy of every extra plus wifiOnly and message; it starts no activity
                // and posts no notification itself.
                if (UpdaterCustomizeCheck.isDA()) {
                    Intent alertIntent = new Intent("com.htc.updater.DOWNLOAD_CHECK");
                    alertIntent.putExtras(mCheckIntent);
                    // isAttWifiOnly defaults to true, so an intent without it sends wifiOnly true.
                    if (mCheckIntent.getBooleanExtra("isAttWifiOnly", true)) {
                        alertIntent.putExtra("wifiOnly", true);
                        if (LOG) Log.d(TAG, "isAttWifiOnly = true");
                    } else {
                        alertIntent.putExtra("wifiOnly", false);
                        if (LOG) Log.d(TAG, "isAttWifiOnly = false");
                    }
                    alertIntent.putExtra("message",
                            mCheckContext.getText(R.string.download_FW));
                    if(LOG) Log.d(TAG,"broadcast intent = "+alertIntent);
                    mCheckContext.sendBroadcast(alertIntent, "com.htc.permission.APP_PLATFORM");
                } else {
                    if (LOG)
                        Log.d(TAG, "prepare to broadcast to ConfirmActivity!");
                    // The action and explicit UpdaterReceiver component are set on mCheckIntent
                    // itself. The notification calls receive it with that component, while
                    // setClass below replaces the component before ConfirmActivity is started.
                    mCheckIntent.setAction("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
                    ComponentName receiver = new ComponentName(
                            "com.htc.updater",
                            "com.htc.updater.UpdaterReceiver");
                    // Explicit Intent without specified receiver is not allowed.
                    mCheckIntent.setComponent(receiver);

                    // This is a background check: status other than 1 and not from the
                    // notification. ConfirmActivity opens with from_background when isTMOUS holds
                    // for a force-update intent, or when the auto-update preference is on.
                    // Otherwise a notification is posted, with its last argument false during a
                    // phone call.
                    if (1 != checkinStatus && !isFromNotify) {
                        // perform TMO auto-update and checkbox in UpdaterSettings
                        if ((UpdaterCustomizeCheck.isTMOUS() && UpdaterUtil.isForceUpdateIntent(mCheckIntent))
                                || SharedPreferencesUtil.getAutoUpdate(mCheckContext)) {
                            mCheckIntent.putExtra("from_background", true);
                            mCheckIntent.setClass(mCheckContext, ConfirmActivity.class);
                            mCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mCheckContext.startActivity(mCheckIntent);
                        // not auto-update and alert user via notification message
                        } else if (isInPhoneCall) {
                            NotificationUtil.notifyDownload(mCheckContext, mCheckIntent, false);
                        } else {
                            NotificationUtil.notifyDownload(mCheckContext, mCheckIntent, true);
                        }
                    } else {
                        // Status 1 or a tap on the notification always posts the notification. Its
                        // last argument is true only when neither came from the notification nor a
                        // call is active, and ConfirmActivity opens as well when the main UI is in
                        // front or the user tapped.
                        NotificationUtil.notifyDownload(mCheckContext, mCheckIntent,
                                isFromNotify == false && !isInPhoneCall);
                        // start ConfirmActivity to notify user
                        // The timing of showing ConfirmActivity is =>
                        // 1. UpdaterSettings is on the top
                        // 2. User tap on the update notification.
                        if (UpdaterUtil.isMainUiForeground(this) || isFromNotify) {
                            // from_notify is removed so the activity does not receive the flag
                            // that brought this intent here.
                            mCheckIntent.removeExtra("from_notify");
                            mCheckIntent.setClass(mCheckContext, ConfirmActivity.class);
                            mCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mCheckContext.startActivity(mCheckIntent);
                        }
                    }
                }
                // Key 20 is written after dispatch in every branch of the offer case, the isDA
                // broadcast included.
                FOTASettings.putString(resolver,
                        20,
                        mCheckIntent.getStringExtra("optional"));
            }
        } else {
            // Checking update with user operation, but there is no valid package inside
            // So give user a message to notify the check result.
            if (1 != checkinStatus) {
                return;
            }

            Intent resultIntent = null;
            // alert_type is 1 when the action is missing and 2 when the action exists but the URI
            // does not.
            if (strAction == null) {
                // no update
                resultIntent = new Intent("com.htc.updater.FOTA_ALERT");
                resultIntent.putExtra("alert_type",
                        1);
            } else {
                resultIntent = new Intent("com.htc.updater.FOTA_ALERT");
                // check failed
                resultIntent.putExtra("alert_type",
                        2);
            }
            // FLAG_ACTIVITY_NEW_TASK is needed while we use startActivity method
            // from application context.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Since alert_type is 1 or 2 here, only the missing-action case starts the alert
            // activity.
            if (resultIntent.getIntExtra("alert_type",
                        0) != 2) {
                mCheckContext.startActivity(resultIntent);
            }
        }
    }

    /**
     * Maps error codes 1, 2 and 3 to alert types 34, 35 and 36, cancels the update notification,
     * and starts the FOTA_ALERT activity. It is only called with those three codes, so the switch
     * needs no default.
     */
    private void encryptedPackageError(Context checkContext, Intent intent, int errCode) {
        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
        if(LOG) Log.d(TAG, "encryptedPackageError() errorCode = "+errCode);
        NotificationUtil.cancelUpdateNotification(checkContext);

        switch(errCode) {
            case EncryptedErrorCode.KEY_SERVER_ERROR:
                alertIntent.putExtra(
                        "alert_type", 34);
                break;
            case EncryptedErrorCode.AUTHENTICATION_ERROR:
                alertIntent.putExtra(
                        "alert_type", 35);
                break;
            case EncryptedErrorCode.KEY_INVALID:
                alertIntent.putExtra(
                        "alert_type", 36);
                break;
        }
        // A service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkContext.startActivity(alertIntent);
    }

    // APU start ===>
    private void doCheckAcuConfirmStatus() {
        if (LOG) Log.d(TAG, "doCheckAcuConfirmStatus() Intent = " + mCheckIntent);

        // Same capture-then-stop order as the firmware path, using the ACU status and stop calls.
        int checkinStatus = UpdaterUtil.getAcuCheckinStatus();
        UpdaterUtil.stopAcuCheckin();

        // Stop checkin if there are other checking been started before this checking
        if (2 == checkinStatus)
            return;

        boolean isFromNotify = mCheckIntent.getBooleanExtra("from_notify", false);

        if (1 == checkinStatus || isFromNotify) {
            // Check Intranet while checking update
            ArrayList<String> detailList;
            // Each download path in apkDetailList is checked. The isFOTA argument reads false
            // here, because this path runs only when that extra is present and false.
            detailList = mCheckIntent.getStringArrayListExtra("apkDetailList");
            for(String tempString : detailList) {
                if(LOG) Log.d(TAG, "Acu check intranet error, the download path = "+tempString);
                // Every listed path that is inside the intranet starts the foreground notification
                // again with id 255 and repeats the error check. The first error ends the method;
                // otherwise the loop goes on to the next path.
                if(UpdaterNetworkCheck.isDownloadPathInsideIntranet(tempString, mCheckIntent.getBooleanExtra("isFOTA",false))){
                    Notification.Builder builder = new Notification.Builder(mCheckContext);
                    builder.setSmallIcon(R.drawable.stat_notify_running_services)
                        .setContentTitle(getString(R.string.title_update_available))
                        .setContentText(getString(R.string.check_network_message));
                    startForeground(255, builder.build());
                    if(UpdaterNetworkCheck.isOutIntranetError(mCheckContext)){
                    UpdaterNetworkCheck.displayOutIntranetErrorMessage(mCheckContext);
                        NotificationUtil.cancelAcuNotification(mCheckContext, false);
                    return;
                    }
                }
            }
        }

        // to clean up update-notification and leave no notification if we get new acu notification
        NotificationUtil.cancelAcuNotification(mCheckContext, false);

        boolean isInPhoneCall = UpdaterUtil.isInPhoneCall(mCheckContext);

        // The action and receiver component are set before any branch, so every notification below
        // forwards this intent. showAcuConfirmActivity later replaces the component with setClass.
        mCheckIntent.setAction("com.htc.updater.ACU_CONFIRM_DOWNLOAD");
        ComponentName receiver;
        receiver = new ComponentName(
                "com.htc.updater",
                "com.htc.updater.UpdaterReceiver");
        // Explicit Intent without specified receiver is not allowed.
        mCheckIntent.setComponent(receiver);

        if (LOG) Log.d(TAG, "checkAcuConfirmStatus() isInPhoneCall = "
                + isInPhoneCall + " isFromNotify = " + isFromNotify);

        String triggerType = mCheckIntent.getStringExtra(ACU_VAR_TRIGGER_TYPE);
        // A TriggerType of "Manual" comes before every preference check and always opens
        // AcuConfirmActivity without auto-update.
        if(triggerType != null && mCheckIntent.getStringExtra(ACU_VAR_TRIGGER_TYPE).equals(ACU_VAR_MANUAL)) {
            if(LOG) Log.d(TAG, "This is from 3rd apk! triggerType = "+triggerType);
            showAcuConfirmActivity(isFromNotify, isInPhoneCall, false);
            return;
        }
        if (SharedPreferencesUtil.getTriggerFromIndividualFlag(mCheckContext)) {
            if (LOG) Log.d(TAG, "This is Individual APP case! Need to show AcuConfirmActivity = "
                    + SharedPreferencesUtil.getShowDownloadDialogFlag(mCheckContext));
            // When the show-dialog flag is false, this run only notifies and then sets the flag to
            // true, so the next individually triggered check opens the dialog.
            if (SharedPreferencesUtil.getShowDownloadDialogFlag(mCheckContext)) {
                showAcuConfirmActivity(isFromNotify, isInPhoneCall, false);
            } else {
                SharedPreferencesUtil.setShowDownloadDialogFlag(mCheckContext, true);
                setNotify(isInPhoneCall);
            }
        } else if (1 != checkinStatus && !isFromNotify) {
            if (SharedPreferencesUtil.getApuAutoUpdate(mCheckContext)) {
                showAcuConfirmActivity(isFromNotify, isInPhoneCall, true);
            } else {
                setNotify(isInPhoneCall);
            }
        } else if (UpdaterUtil.isMainUiForeground(this) || isFromNotify) {
            if(LOG) Log.d(TAG,"pop up ace download dialog directly without notification message.");
            showAcuConfirmActivity(isFromNotify, isInPhoneCall, false);
        } else {
            if(LOG) Log.d(TAG,"only show acu notification message since "
                    + "UpdaterSettings is not in foreground and user doesn't tap notification");
            setNotify(isInPhoneCall);
        }
    }

    // ACU start ====>
    private void setNotify(boolean isInPhoneCall) {
        if (LOG) Log.d(TAG, "setNotify() isInphoneCall = "+isInPhoneCall);
        if (!SharedPreferencesUtil.getIsOnlyPrism(this)) {
            if (isInPhoneCall) {
                NotificationUtil.notifyAcuDownload(mCheckContext, mCheckIntent, false);
            } else {
                NotificationUtil.notifyAcuDownload(mCheckContext, mCheckIntent, true);
            }
        }
    }
    /**
     * Posts the ACU notification unless getIsOnlyPrism is true, and sets or clears autoUpdate. It
     * then stops firmware checkin unless isFotaExist, and starts AcuConfirmActivity with the
     * shared intent.
     */
    private void showAcuConfirmActivity(boolean isFromNotify, boolean isInPhoneCall, boolean isAutoUpdate) {
        if (LOG) Log.d(TAG, "isFromNotify = "+isFromNotify
                +"  , isInPhoneCall = "+isInPhoneCall);
        // if we can update via Prism version, there should not be twice notification message
        if (!SharedPreferencesUtil.getIsOnlyPrism(this)) {
            NotificationUtil.notifyAcuDownload(mCheckContext, mCheckIntent, isFromNotify == false
                    && !isInPhoneCall);
            if (isAutoUpdate) {
                mCheckIntent.putExtra("autoUpdate", true);
            } else {
                // Clearing the extra makes autoUpdate match this call even if the incoming intent
                // already carried it.
                mCheckIntent.removeExtra("autoUpdate");
            }
        }
        // Individual App case without download dialog also gets a notification message
        if (SharedPreferencesUtil.getTriggerFromIndividualFlag(mCheckContext)
                && !SharedPreferencesUtil.getShowDownloadDialogFlag(mCheckContext)) {
            NotificationUtil.notifyAcuDownload(mCheckContext, mCheckIntent, isFromNotify == false
                    && !isInPhoneCall);
        }

        boolean isFotaExist = mCheckIntent.getBooleanExtra("isFotaExist", false);
        if (LOG) Log.d(TAG, "showAcuConfirmActivity() the fota is exist = "+isFotaExist);

        // This stops the firmware checkin (stopCheckin, not stopAcuCheckin), and is skipped when
        // the intent says a firmware package exists.
        if (!isFotaExist) {
            UpdaterUtil.stopCheckin();
        }
        mCheckIntent.setClass(mCheckContext, AcuConfirmActivity.class);
        // from_notify is removed so AcuConfirmActivity does not receive the flag that routed this
        // intent.
        mCheckIntent.removeExtra("from_notify");
        mCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mCheckContext.startActivity(mCheckIntent);
    }
    // <=== ACU end
}
