/*
 * Posts and cancels the updater's status-bar notifications for the owner user. Each family reuses
 * one notification id taken from a drawable resource id: one for notifyUpdate, notifyDownload and
 * notifyInstallation; one for the Acu notifications; one for the Cota notifications; and one for
 * the ApuAdv prompt. The private cancelNotification overloads and cancelApuAdvNotification remove
 * these ids, so a notify method and its cancel must keep using the same resource. Every builder
 * fills a Notification field by field, tints it through getNotificationThemeColor and attaches a
 * PendingIntent with request code 0 and FLAG_CANCEL_CURRENT. The Acu methods also clear database
 * records and preference flags.
 */
package com.htc.updater.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.updater.R;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.ui.AcuInstallProgressActivity;
import com.htc.updater.ui.ApuAdvActivity;

public class NotificationUtil {
    private static final String TAG = "UpdaterAPK | " + NotificationUtil.class.getSimpleName();
    public static final int NOTIFY_FOTA_TYPE = 1;
    public static final int NOTIFY_APPUPDATE_TYPE = 2;
    public static final int NOTIFY_HTCAPPS_TYPE = 3;
    public static final int NOTIFY_APUADV_TYPE =4;
    public static final String ACU_VAR_PROGRESS = "Progress";

    /**
     * Maps the flag to an id. True cancels the id that notifyUpdate and notifyDownload post under;
     * false cancels the id that every Acu notification uses.
     */
    private static void cancelNotification(Context context, boolean isFotaNotification) {
        if (Const.LOG) {
            Log.d(TAG, "cancelNotification() : is fota case = "+ isFotaNotification);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isFotaNotification) {
            notificationManager.cancel(R.drawable.stat_notify_running_services);
        } else {
            notificationManager.cancel(R.drawable.tips_arrow_shadow);
        }
    }

    /**
     * Cancels the id that the two Cota notifications post under.
     */
    private static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.drawable.stat_notify_fota);
    }

    public static void cancelUpdateNotification(Context context) {
        if (Const.LOG) {
            Log.d(TAG, "cancelUpdateNotification()");
        }
        cancelNotification(context, true);
    }

    /**
     * Same effect as cancelUpdateNotification without its log line, since both cancel the
     * true-flag id.
     */
    public static void cancelFotaNotification(Context context) {
        cancelNotification(context, true);
    }

    /**
     * Posts the sticky "update ready" notification; a tap sends intent as a broadcast. It returns
     * without posting while UpdaterUtil reports a system update install in progress. The caller's
     * intent object is changed by the from_notify extra, which lets the receiver tell that the tap
     * came from this notification.
     */
    public static void notifyUpdate(Context context, Intent intent, boolean sound) {
        if (Const.LOG) {
            Log.d(TAG, "notifyUpdate action = " + intent.getAction());
        }

        if(UpdaterUtil.getFOTAInstallingFlag()) {
            return;
        }

        intent.putExtra("from_notify", true);
        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.title_update_ready);
        message = context.getText(R.string.msg_update_ready);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.stat_notify_fota;
        notification.when = 0;
        notification.tickerText = title;
        // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT keeps the user from swiping it away or
        // clearing it with the rest; only a cancel call removes it.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        //set upper notification icon color
        try {
            // If theming throws, the notification keeps its default color and is still posted.
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }

        // With request code 0 and FLAG_CANCEL_CURRENT, any earlier PendingIntent matching this
        // intent is cancelled and replaced. The tap then carries this call's extras and not stale
        // ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, pendingIntent);

        // Posted to the owner user under the id that cancelNotification(context, true) removes.
        notificationManager.notifyAsUser(null, R.drawable.stat_notify_running_services, notification, UserHandle.OWNER);

        // Only receivers holding the named permission get this broadcast.
        context.sendBroadcast(new Intent(
                "com.htc.updater.CHECKIN_FINISHED"),
                "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Same as notifyUpdate but with the "update available" texts and no install-in-progress check.
     * It posts under the same id, so it and notifyUpdate replace each other.
     */
    public static void notifyDownload(Context context, Intent intent, boolean sound) {
        if (Const.LOG) {
            Log.d(TAG, "notifyDownload "+sound+" action = " + intent.getAction());
        }

        intent.putExtra("from_notify", true);
        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.title_update_available);
        message = context.getText(R.string.msg_update_available);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.icon = R.drawable.stat_notify_fota;

        notification.when = 0;

        notification.tickerText = title;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, pendingIntent);

        notificationManager.notifyAsUser(null, R.drawable.stat_notify_running_services, notification, UserHandle.OWNER);

        context.sendBroadcast(new Intent(
                "com.htc.updater.CHECKIN_FINISHED"),
                "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Copies every extra of the caller's intent into a new FOTA_READY broadcast intent, drops
     * "position", and posts silently through notifyUpdate, so the install-in-progress check still
     * applies.
     */
    public static void notifyInstallation(Context context, Intent intent) {
        Intent t_intent = new Intent("com.htc.checkin.FOTA_READY");
        t_intent.putExtras(intent);
        t_intent.removeExtra("position");
        notifyUpdate(context, t_intent, false);
    }

    /**
     * Posts the sticky app-update notification under the Acu id; a tap broadcasts
     * AcuConfirmIntent, which the from_notify extra modifies in place.
     */
    public static void notifyAcuDownload(Context context, Intent AcuConfirmIntent, boolean sound) {
        if (Const.LOG) {
            Log.d(TAG, "notifyAcuDownload() and sound:" + sound + " and AcuConfirmIntent = " + AcuConfirmIntent);
        }

        AcuConfirmIntent.putExtra("from_notify", true);
        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.acu_title_update_available);
        message = context.getText(R.string.acu_msg_update_available);

        //use the individually triggered title and message if both are set
        if (SharedPreferencesUtil.getTriggerFromIndividualFlag(context)) {
            String getTitle = SharedPreferencesUtil.getIndividualNotifyTitle(context);
            String getMessage = SharedPreferencesUtil.getIndividualNotifyMessage(context);
            // Both the title and the message must be non-empty for the override. If either is
            // missing or empty, both default texts stay, so a custom title is never paired with
            // the default message.
            if (getTitle != null && !getTitle.isEmpty() && getMessage != null && !getMessage.isEmpty()) {
                title = getTitle;
                message = getMessage;
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        notification.icon = R.drawable.stat_notify_fota;
        notification.when = 0;
        notification.tickerText = title;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, AcuConfirmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notifyAsUser(null, R.drawable.tips_arrow_shadow, notification, UserHandle.OWNER);

        //check the fota flag and add log
        boolean isShowFota = AcuConfirmIntent.getBooleanExtra("isFotaExist", false);
        // The isFotaExist extra, false when absent, only feeds this log line.
        if (Const.LOG) {
            Log.d(TAG, "notifyAcuDownload() the fota is exist = "+ isShowFota);
        }
    }

    /**
     * Shows install progress in the title; for example, a Progress extra of "2/5" gives the
     * app-update label followed by " (2/5)", and a missing extra gives " (null)". Unlike the
     * download notifications, it is stamped with the current time. A tap starts
     * AcuInstallProgressActivity in a new task with a copy of the intent's extras.
     */
    public static void notifyAcuInstall(Context context, Intent intent) {
        if (Const.LOG) {
            Log.d(TAG, "notifyAcuInstall()");
        }

        String progress = intent.getStringExtra(ACU_VAR_PROGRESS);

        String title = context.getString(R.string.acu_application_update);
        title += " (" + progress + ")";

        CharSequence message = context.getText(R.string.acu_installing);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.stat_notify_fota;
        notification.when = System.currentTimeMillis();
        notification.tickerText = title;
        notification.flags = Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        Intent t_intent = new Intent();
        t_intent.setClass(context, AcuInstallProgressActivity.class);
        t_intent.putExtras(intent);
        t_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, t_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notifyAsUser(null, R.drawable.tips_arrow_shadow, notification, UserHandle.OWNER);
    }

    /**
     * Posts under the same id as the install-progress notification, so it replaces that one. It
     * sets no NO_CLEAR or ONGOING flags, so the user can dismiss it. A tap starts an activity for
     * the FOTA_ALERT action with alert_type 32.
     */
    public static void notifyAcuSuccess(Context context) {
        if (Const.LOG) {
            Log.d(TAG, "notifyAcuSuccess()");
        }

        CharSequence title = context.getText(R.string.acu_application_update);

        CharSequence message = context.getText(R.string.acu_success_message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.icon = R.drawable.stat_notify_fota;
        notification.when = System.currentTimeMillis();
        notification.tickerText = title;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        Intent intent = new Intent("com.htc.updater.FOTA_ALERT");
        intent.putExtra("alert_type", 32);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notifyAsUser(null, R.drawable.tips_arrow_shadow, notification, UserHandle.OWNER);

        // remove record from database
        removeRecord(context);

        //reset the flag, ready for next time
        SharedPreferencesUtil.setTriggerFromIndividualFlag(context, false, "");
    }

    /**
     * When the SharedPreferencesUtil check at the top returns true, nothing is cancelled and no
     * record is removed. Otherwise the Acu id is cancelled, and all apk detail records are deleted
     * only when isRemoveRecord is true.
     */
    public static void cancelAcuNotification(Context context, boolean isRemoveRecord) {
        if (Const.LOG) {
            Log.d(TAG, "cancelAcuNotification()");
        }

        if (SharedPreferencesUtil.getIsOnlyPrism(context)) {
            if (Const.LOG) {
                Log.d(TAG, "It's only Prism case, SKIP.");
            }
        } else {
            cancelNotification(context, false);
            if (isRemoveRecord) {
                // remove record from database
                removeRecord(context);
            }
        }
    }

    /**
     * Deletes every apk detail record through the content resolver; notifyAcuSuccess and
     * cancelAcuNotification share it.
     */
    private static void removeRecord (Context context) {
        ContentResolver cr = context.getContentResolver();
        FOTADetail.removeAllApkDetail(cr, context);
    }

    /**
     * Sticky Cota download notification; a tap broadcasts intent. It posts under the id that
     * cancelCotaNotification removes.
     */
    public static void notifyCotaDownload(Context context, Intent intent, boolean sound) {
        if (Const.LOG) {
            Log.d(TAG, "notifyCotaDownload() and sound:" + sound + " and intent = " + intent);
        }

        intent.putExtra("from_notify", true);
        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.title_cota_download);
        message = context.getText(R.string.msg_cota_available);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        notification.icon = R.drawable.stat_notify_fota;
        notification.when = 0;
        notification.tickerText = title;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(
                context,
                title,
                message,
                pendingIntent);

        notificationManager.notifyAsUser(null, R.drawable.stat_notify_fota, notification, UserHandle.OWNER);
    }

    /**
     * Same as notifyCotaDownload with the install texts, but a tap starts intent as an activity
     * rather than sending a broadcast, so intent must resolve to an activity. It shares the id, so
     * it replaces a Cota download notification.
     */
    public static void notifyCotaInstall(Context context, Intent intent, boolean sound) {
        if (Const.LOG) {
            Log.d(TAG, "notifyCotaDownload() and sound:" + sound + " and intent = " + intent);
        }

        intent.putExtra("from_notify", true);
        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.title_cota_install_notify);
        message = context.getText(R.string.msg_cota_install_notify);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        notification.icon = R.drawable.stat_notify_fota;
        notification.when = 0;
        notification.tickerText = title;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(
                context,
                title,
                message,
                pendingIntent);

        notificationManager.notifyAsUser(null, R.drawable.stat_notify_fota, notification, UserHandle.OWNER);
    }

    public static void cancelCotaNotification(Context context) {
        if (Const.LOG) {
            Log.d(TAG, "cancelCotaNotification()");
        }

        cancelNotification(context);
    }

    /**
     * Cancels the Cota, update and Acu ids in turn, with no preference check and no record
     * removal. The ApuAdv prompt keeps its own id and is left in place.
     */
    public static void cancelAllNotification(Context context) {
        if (Const.LOG) {
            Log.d(TAG, "cancelAllNotification()");
        }

        cancelNotification(context);
        cancelNotification(context, true);
        cancelNotification(context, false);
    }

    /**
     * Initializes the theme on a context wrapped with the app's default device style, then reads
     * common theme color 8 through the plain context. Callers catch any exception this throws.
     */
    private static int getNotificationThemeColor(Context context){
        HtcCommonUtil.initTheme(
                new ContextThemeWrapper(
                        context,
                        R.style.HtcDeviceDefault
                ),
                0
        );
        return HtcCommonUtil.getCommonThemeColor(context, 8);
    }

    /**
     * Posts a one-time prompt about automatic app updates. It is skipped when auto update is
     * already on or when this advType was shown before. It always plays the default sound and sets
     * no NO_CLEAR or ONGOING flags, so the user can dismiss it. A tap opens ApuAdvActivity with
     * advType.
     */
    public static void notifyApuAdv(Context context, String advType) {
        if (Const.LOG) {
            Log.d(TAG, "notifyApuAdv(), the advType = " + advType);
        }

        // If the auto update is enabled, just ignore this notification
        if (SharedPreferencesUtil.getApuAutoUpdate(context)) {
            if (Const.LOG) {
                Log.d(TAG, "notifyApuAdv() the auto update apu is already checked, ignore this notification");
            }
            return;
        }

        // Don't pop up the adv again if it was shown before
        if (SharedPreferencesUtil.isApuAdvPopUp(context, advType)) {
            if (Const.LOG) {
                Log.d(TAG, "isApuAdvPopUp() the adv dialog is pop up before, ignore this notification");
            }
            return;
        }

        Intent intent = new Intent();

        intent.setClass(context, ApuAdvActivity.class);
        intent.putExtra("advType", advType);

        CharSequence title;
        CharSequence message;

        title = context.getText(R.string.settings_auto_update_software_title_app);
        message = context.getText(R.string.notify_auto_update_software_app);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();

        notification.defaults |= Notification.DEFAULT_SOUND;

        notification.icon = R.drawable.stat_notify_fota;
        notification.when = 0;
        notification.tickerText = title;

        //set upper notification icon color
        try {
            notification.color = getNotificationThemeColor(context);
        } catch( Exception e ) {
            Log.e(TAG, "Fail to initial Theme color: "+e);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(
                context,
                title,
                message,
                pendingIntent);

        // This id is used by no other notification here and is removed only by
        // cancelApuAdvNotification.
        notificationManager.notifyAsUser(null, R.drawable.vector_drawable_htcprogressbar_actionbar, notification, UserHandle.OWNER);

        // Remember that the adv has been shown
        SharedPreferencesUtil.setApuAdvPopUp(context, advType);
    }

    public static void cancelApuAdvNotification(Context context){
        if (Const.LOG) {
            Log.d(TAG, "cancelApuAdvNotification()");
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels only the ApuAdv prompt; cancelAllNotification leaves this id alone.
        notificationManager.cancel(R.drawable.vector_drawable_htcprogressbar_actionbar);
    }
}
