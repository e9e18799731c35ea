/*
 * Persists the updater's flags, counters and user choices in several private SharedPreferences
 * files through static getter and setter pairs. Each method opens its file by name on every call,
 * so the class holds no state and a getter sees only what a setter wrote to the same file and key.
 * Most writes use apply(), which updates the in-memory copy at once and saves to disk later, while
 * the FOTA verifying flag uses commit(). The settings-entry flag is derived once from a
 * customization bundle and then cached, and the storage location falls back on
 * UpdaterCustomizeCheck when nothing is stored.
 */
package com.htc.updater.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesUtil {
    private static final String TAG = "UpdaterAPK | " +  SharedPreferencesUtil.class.getSimpleName();

    /**
     * Names of the private preference files. A getter must open the same file as its setter,
     * otherwise it silently reads its default value.
     */
    private static final String INDIVIDUAL_INFO = "individual_info";
    private static final String APP_UPDATE_INFO = "app_update_info";
    /**
     * Keys inside APP_UPDATE_INFO, used by the install-count and reboot getters and setters.
     */
    private static final String TOTAL_INSTALL_APP_NUMBER = "totalInstallAppNumber";
    private static final String IS_NEED_REBOOT = "isNeedReboot";
    /**
     * Keys inside INDIVIDUAL_INFO. TRIGGER_FROM_INDIVIDUAL also gates SHOW_ACU_DOWNLOAD_DIALOG in
     * getShowDownloadDialogFlag.
     */
    private static final String TRIGGER_FROM_INDIVIDUAL = "fromIndividual";
    private static final String SHOW_ACU_DOWNLOAD_DIALOG = "showAcuDownloadDialog";
    private static final String INDIVIDUAL_PACKAGE_NAME = "indiPackageName";
    private static final String INDIVIDUAL_NOTIFY_TITLE = "notifyTitle";
    private static final String INDIVIDUAL_NOTIFY_MESSAAGE = "notifyMessage";
    private static final String CUSTOMIZE_INFO = "customize_info";
    private static final String IS_SETTINGS_ENTRY_ENABLED = "isSettingsEntryEnabled";
    private static final String SIM_PACKAGE_LIST = "simPackageList";
    private static final String KEY_APU_UPDATE_PROGRESS = "updateProgress";
    private static final String KEY_APU_DOWNLOAD_PAHT = "downloadFilePath";
    private static final String KEY_APU_INSTALLABLE_NO = "installableApkNo";
    /**
     * Public strings that callers can pass as the type of isApuAdvPopUp and setApuAdvPopUp. The
     * string itself becomes the boolean key, so each value tracks its own one-time flag.
     */
    public static final String ADV_APU_TYPE = "from_apu";
    public static final String ADV_FOTA_TYPE = "from_ota";
    public static final String ADV_OOBE_TYPE = "from_oobe";
    private static final String DOWNLOAD_INFO = "download_info";
    private static final String KEY_DOWNLOAD_NOTIFICATION_TAGS = "download_notification_tags";
    /**
     * Public so that other code can reach this file and key. Its setter writes with commit()
     * rather than apply().
     */
    public static final String FOTA_VERIFY_INFO = "fota_verify_info";
    public static final String KEY_FOTA_PKG_VERIFYING = "fota_pkg_verifying";


    /**
     * The three values stored under KEY_WHICH_STORAGE. StorageCheckUtil.decideSaveStorage writes
     * one of them, and getSaveStorageLocation falls back on the sd or data value.
     */
    public static final String VAR_SD_STORAGE = "sdStorage";
    public static final String VAR_CACHE_STORAGE = "cacheStorage";
    public static final String VAR_DATA_STORAGE = "dataStorage";
    public static final String KEY_WHICH_STORAGE = "whichStorage";
    /**
     * Boolean keys in the updater preferences file. The getters below return false for them when a
     * key was never written.
     */
    public static final String KEY_IS_START_DOWNLOAD = "is_start_download";
    public static final String KEY_IS_ONLY_PRISM = "is_only_prism";
    public static final String KEY_COTA_BEFORE_FIRST_FAIL = "isBeforeFirstTimeFail";
    public static final String KEY_COTA_FROM_OOBE = "isCotaFromOobe";
    public static final String KEY_COTA_CHECKIN_FROM_OOBE_FINISHED = "isCotaCheckinFromOobeFinished";
    /**
     * Returns whether the settings entry is enabled. On the first call the value comes from the
     * "settings" bundle of the "FOTA" customization data. An Enable_Manual_Check of "yes" gives
     * true, any other string gives false, and no value at all gives true. The result is then
     * cached in CUSTOMIZE_INFO.
     */
    public static boolean getIsSettingsEntryEnabled (Context context) {
        SharedPreferences spf = context.getSharedPreferences(CUSTOMIZE_INFO,Context.MODE_PRIVATE);
        boolean ret = true;
        boolean hasCusResult = false;
        // Only the first call consults the customization data. Once the key exists, later calls
        // read the cached value, so a changed bundle is not picked up.
        if(!spf.contains(IS_SETTINGS_ENTRY_ENABLED)) {
            Bundle bund = UpdaterUtil.loadCustomizeData(context, "FOTA");
            if(bund != null) {
                if(Const.LOG) Log.d(TAG, "FOTA customizationBundle=" + bund);
                Bundle bSetting = bund.getBundle("settings");
                if(bSetting != null) {
                    String def = bSetting.getString("Enable_Manual_Check");
                    if(null != def) {
                        hasCusResult = true;
                        // The match is exact and case-sensitive: "yes" enables, while "Yes" or
                        // "no" gives false.
                        ret = def.equals("yes") ? true : false;
                    }
                }
            }

            // ret is still true here when the bundle, the settings bundle or the
            // Enable_Manual_Check value is missing. That true is what gets cached on the next
            // line.
            if(!hasCusResult && Const.LOG) Log.d(TAG, "getIsSettingsEntryEnabled(): Can't find Key and SIE settings, set isSettingsEntryEnabled to true");
            spf.edit().putBoolean(IS_SETTINGS_ENTRY_ENABLED,ret).apply();
        }
        else {
            ret = spf.getBoolean(IS_SETTINGS_ENTRY_ENABLED, true);
        }
        if(Const.LOG) Log.d(TAG, "getIsSettingsEntryEnabled(): " + ret);
        return ret;
    }

    /**
     * Stores the individual-trigger flag and its package name in INDIVIDUAL_INFO, as two separate
     * edits. When the flag is false, the title and message are also blanked to "", so their
     * getters then return "" rather than null. Passing a null packageName removes that entry.
     */
    public static void setTriggerFromIndividualFlag(
            Context context, boolean flag, String packageName) {
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        spf.edit().putBoolean(TRIGGER_FROM_INDIVIDUAL, flag).apply();
        spf.edit().putString(INDIVIDUAL_PACKAGE_NAME, packageName).apply();
        if(Const.LOG) Log.d(TAG, "setTriggerFromIndividualFlag() from individual = " + flag
        + " packagename = " + packageName);

        if (!flag) {
            if(Const.LOG) Log.d(TAG, "setTriggerFromIndividualFlag() clear the notify title and message");
            SharedPreferencesUtil.setIndividualNotify(context, "", "");
        }
    }

    /**
     * Returns null when no package name was stored or when null was passed to
     * setTriggerFromIndividualFlag.
     */
    public static String getIndividualPackageName(Context context) {
        String name;
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        name = spf.getString(INDIVIDUAL_PACKAGE_NAME, null);
        if(Const.LOG) Log.d(TAG, "getIndividualPackageName(): name = " + name);
        return name;
    }

    /**
     * False until setTriggerFromIndividualFlag stores true.
     */
    public static boolean getTriggerFromIndividualFlag(Context context) {
        boolean flag;
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        flag = spf.getBoolean(TRIGGER_FROM_INDIVIDUAL, false);
        if(Const.LOG) Log.d(TAG, "getTriggerFromIndividualFlag(): flag = " + flag);
        return flag;
    }

    /**
     * Stores the flag as given. Whether it takes effect depends on the trigger flag, which the
     * getter checks.
     */
    public static void setShowDownloadDialogFlag(Context context, boolean flag) {
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        spf.edit().putBoolean(SHOW_ACU_DOWNLOAD_DIALOG, flag).apply();
        if(Const.LOG) Log.d(TAG, "setShowDownloadDialogFlag(): flag = " + flag);
    }

    /**
     * Returns the stored dialog flag only while the trigger flag is true. For example, a dialog
     * flag of true with a trigger of false yields false. Clearing the trigger therefore suppresses
     * the dialog without rewriting SHOW_ACU_DOWNLOAD_DIALOG.
     */
    public static boolean getShowDownloadDialogFlag(Context context) {
        boolean flag = false;
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        if(spf.getBoolean(TRIGGER_FROM_INDIVIDUAL, false)) {
            flag = spf.getBoolean(SHOW_ACU_DOWNLOAD_DIALOG, false);
        }

        if(Const.LOG) Log.d(TAG, "getShowDownloadDialogFlag(): flag = " + flag);
        return flag;
    }

    /**
     * setTriggerFromIndividualFlag(false) calls this with "" to clear both values. A null argument
     * removes that entry instead, so its getter returns null.
     */
    public static void setIndividualNotify(Context context, String title, String message) {
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        spf.edit().putString(INDIVIDUAL_NOTIFY_TITLE, title).apply();
        spf.edit().putString(INDIVIDUAL_NOTIFY_MESSAAGE, message).apply();
        if(Const.LOG) Log.d(TAG, "setIndividualNotify(): notify title = " + title +
         "  , notify message = " +  message);
    }

    /**
     * Get Individual App Service passed notify title
     * @param context
     * @return
     */
    public static String getIndividualNotifyTitle(Context context) {
        String name;
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        // null when never set, "" after a clear through setTriggerFromIndividualFlag(false).
        name = spf.getString(INDIVIDUAL_NOTIFY_TITLE, null);
        if(Const.LOG) Log.d(TAG, "getIndividualNotifyTitle(): notify title = " + name);
        return name;
    }

    /**
     * Get Individual App Service passed notify message
     * @param context
     * @return
     */
    public static String getIndividualNotifyMessage(Context context) {
        String name;
        SharedPreferences spf =
                context.getSharedPreferences(INDIVIDUAL_INFO, Context.MODE_PRIVATE);
        // Same null-versus-empty rule as the title: null when never set, "" after a clear.
        name = spf.getString(INDIVIDUAL_NOTIFY_MESSAAGE, null);
        if(Const.LOG) Log.d(TAG, "getIndividualNotifyMessage(): name = " + name);
        return name;
    }

    /**
     * set updater total install app number
     * @param context
     * @param num
     */
    public static void setTotalInstallAppNumber(Context context, int num) {
        SharedPreferences spf =
                context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE);
        // The count is stored as given, with no range check, so zero or negative values are kept.
        spf.edit().putInt(TOTAL_INSTALL_APP_NUMBER, num).apply();
        if(Const.LOG) Log.d(TAG, "setTotalInstallAppNumber(): total installed apk number = " + num);
    }

    /**
     * Get updater total install app number
     * @return
     */
    public static int getTotalInstallAppNumber(Context context) {
        int numInstalledAPK;
        SharedPreferences spf =
                context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE);
        // Defaults to 1, not 0, when nothing has been stored.
        numInstalledAPK = spf.getInt(TOTAL_INSTALL_APP_NUMBER, 1);
        if(Const.LOG) Log.d(TAG, "getTotalInstallAppNumber(): total installed apk number = "
                + numInstalledAPK);
        return numInstalledAPK;
    }

    /**
     * Set after Updater installed, if the apk needs reboot
     * @param needReboot
     */
    public static void setACUNeedReboot(Context context, boolean needReboot) {
        SharedPreferences spf =
                context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE);
        // Shares APP_UPDATE_INFO with the install count and the progress value.
        spf.edit().putBoolean(IS_NEED_REBOOT, needReboot).apply();
        if(Const.LOG) Log.d(TAG, "setACUNeedReboot(): apk needs reboot = " + needReboot);
    }

    /**
     * Check after Updater installed, if the apk needs reboot, then device should reboot
     * @return
     */
    public static boolean isACUNeedReboot(Context context) {
        boolean needReboot;
        SharedPreferences spf =
                context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE);
        // False when never set.
        needReboot = spf.getBoolean(IS_NEED_REBOOT, false);
        if(Const.LOG) Log.d(TAG, "isACUNeedReboot(): is need to reboot? = " + needReboot);
        return needReboot;
    }

	/**
	 * Stores the progress as an opaque string under APP_UPDATE_INFO. No format is parsed or
	 * checked here.
	 */
	public static void setApuUpdateProgress(Context context, String ratio) {
	       SharedPreferences spf = context.getSharedPreferences(
	                APP_UPDATE_INFO, Context.MODE_PRIVATE);
	        spf.edit().putString(KEY_APU_UPDATE_PROGRESS, ratio).apply();
	        if (Const.LOG) Log.d(TAG, "setApuUpdateProgress(): update progress = " + ratio);
	    }

    public static String getApuUpdateProgress(Context context) {
        String ratio;
        SharedPreferences spf = context.getSharedPreferences(
                APP_UPDATE_INFO, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no progress was ever stored.
        ratio = spf.getString(KEY_APU_UPDATE_PROGRESS, "");
        if (Const.LOG) Log.d(TAG, "getApuUpdateProgress(): update progress  = " + ratio);
        return ratio;
    }

    /**
     * Returns a new empty set when nothing is stored. Otherwise the set comes straight from
     * SharedPreferences, so a caller that needs to change it must copy it first, as
     * addDownloadNotificationTags does.
     */
    public static Set<String> getDownloadNotificationTags(Context context) {
        Set<String> tags;
        SharedPreferences spf = context.getSharedPreferences(
                DOWNLOAD_INFO, Context.MODE_PRIVATE);
        tags = spf.getStringSet(KEY_DOWNLOAD_NOTIFICATION_TAGS, new HashSet<String>());
        if (Const.LOG) Log.d(TAG, "getDownloadNotificationTags(): Download notification tags  = " + tags);
        return tags;
    }

    public static void addDownloadNotificationTags(Context context, String tag) {
        SharedPreferences spf = context.getSharedPreferences(
                DOWNLOAD_INFO, Context.MODE_PRIVATE);
        Set<String> tags;
        // Copy the stored set; the instance returned by getStringSet must not be modified
        tags = new HashSet<String>(spf.getStringSet(KEY_DOWNLOAD_NOTIFICATION_TAGS, new HashSet<String>()));
        // Set semantics make a repeated tag a no-op: {"a"} plus "a" stays {"a"}, although the
        // write still happens.
        tags.add(tag);
        spf.edit().putStringSet(KEY_DOWNLOAD_NOTIFICATION_TAGS, tags).apply();
        if (Const.LOG) Log.d(TAG, "setDownloadNotificationTags(): Download notification tags = " + tags);
    }

    /**
     * Removes the key instead of storing an empty set. getDownloadNotificationTags then returns
     * its fresh empty default.
     */
    public static void setDownloadNotificationTagsEmpty(Context context) {
        SharedPreferences spf = context.getSharedPreferences(
                DOWNLOAD_INFO, Context.MODE_PRIVATE);
        spf.edit().remove(KEY_DOWNLOAD_NOTIFICATION_TAGS).apply();
        if (Const.LOG) Log.d(TAG, "setDownloadNotificationTagsEmpty()");
    }

    /**
     * Uses commit(), so the value reaches disk before this returns, unlike the apply() writes
     * elsewhere. putBoolean unboxes the Boolean, so a null argument throws NullPointerException.
     */
    public static void setFotaPkgVerifying(Context context, Boolean isFotaPkgVerifying) {
        SharedPreferences spf = context.getSharedPreferences(
                FOTA_VERIFY_INFO, Context.MODE_PRIVATE);
        spf.edit().putBoolean(KEY_FOTA_PKG_VERIFYING, isFotaPkgVerifying).commit();
        if (Const.LOG) Log.d(TAG, "setFotaPkgVerifying(): isFotaPkgVerifying  = " + isFotaPkgVerifying);
    }

    public static boolean getFotaPkgVerifying(Context context) {
        boolean isFotaPkgVerifying;
        SharedPreferences spf = context.getSharedPreferences(
                FOTA_VERIFY_INFO, Context.MODE_PRIVATE);
        // False when never set or when the last commit stored false.
        isFotaPkgVerifying = spf.getBoolean(KEY_FOTA_PKG_VERIFYING, false);
        if (Const.LOG) Log.d(TAG, "getFotaPkgVerifying(): isFotaPkgVerifying  = " + isFotaPkgVerifying);
        return isFotaPkgVerifying;
    }

    /**
     * Save if only use wifi check in updater preference
     * @param context
     * @param wifiOnly
     */
    public static void setWifiOnly(Context context, boolean wifiOnly) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        spf.edit().putBoolean("full_activity_network_wifi_only", wifiOnly).apply();
        // Unlike the other setters here, this one tells BackupManager the app's data changed, so
        // the Android backup service schedules a backup.
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
        if (Const.LOG) Log.d(TAG, "setWifiOnly(): user choose wifi only = " + wifiOnly);
    }

    /**
     * check if only use wifi check
     * @param context
     */
    public static boolean getWifiOnly(Context context) {
        boolean wifiOnly;
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // Reads the same file and key that setWifiOnly writes, and returns false when unset.
        wifiOnly = spf.getBoolean("full_activity_network_wifi_only", false);
        if (Const.LOG) Log
                .d(TAG,
                        "the wify only value from other settings activity = "
                                + wifiOnly);
        return wifiOnly;
    }

    /**
     * check if need to recheck all; always false
     *
     * @param con
     * @return
     */
    public static boolean isRecheckAll(Context con) {
        return false;
    }

    /**
     * check if user set auto update
     * @param con
     * @return
     */
    public static boolean getAutoUpdate(Context con) {
        boolean isAutoUpdate;
        SharedPreferences spf = con.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // This key is separate from "full_activity_auto_update_apu", so the two auto-update
        // settings are independent.
        isAutoUpdate = spf.getBoolean("full_activity_auto_update", false);
        if (Const.LOG) Log.d(TAG, "the auto update value from other settings activity = " + isAutoUpdate);
        return isAutoUpdate;
    }

    /**
     * Save if need to auto update
     * @param context
     * @param auto
     */
    public static void setAutoUpdate(Context context, boolean auto) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // Unlike setWifiOnly, this does not call BackupManager.dataChanged().
        spf.edit().putBoolean("full_activity_auto_update", auto).apply();
        if (Const.LOG) Log.d(TAG, "setAutoUpdate(): set the auto update to = " + auto);
    }

    /**
     * Save which storage user select
     * @param context
     * @param which
     */
    public static void setSaveStorageLocation(Context context, String which) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // decideSaveStorage passes one of the VAR_*_STORAGE values here. Any other string is
        // stored unchecked.
        spf.edit().putString(KEY_WHICH_STORAGE, which).apply();
        if (Const.LOG) Log.d(TAG, "setSaveStorageLocation(): the FOTA save storage location = " + which);
    }

    /**
     * Get which storage user select
     * @param context
     */
    public static String getSaveStorageLocation(Context context) {
        String whichStorage;
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // The default applies only while no location is stored: sdStorage if
        // UpdaterCustomizeCheck.isUnbundleSD() returns true, otherwise dataStorage.
        whichStorage = spf.getString(KEY_WHICH_STORAGE,
                UpdaterCustomizeCheck.isUnbundleSD() ? VAR_SD_STORAGE : VAR_DATA_STORAGE);
        if (Const.LOG) Log
                .d(TAG, "getSaveStorageLocation(): the FOTA save storage location = "
                        + whichStorage);
        return whichStorage;
    }

    /**
     * An int argument makes overload resolution pick the private int version of setPrefValue.
     */
    public static void setBackupAgentVersion(Context context, int version) {
        setPrefValue(context, "com.htc.updater_preferences",
                "updater_backup_agent_version", version);
    }

    /**
     * The flag setters below pass a primitive boolean. That cannot widen to int, so Java boxes it
     * and picks this overload. A null endValue throws NullPointerException when unboxed.
     */
    public static void setPrefValue(Context context, String prefGroup, String endKey,
            Boolean endValue) {
        SharedPreferences spf = context.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
        spf.edit().putBoolean(endKey, endValue).apply();
        if(Const.LOG) Log.d(TAG, "setPrefIntValue(): set " + endKey + " = " + endValue);
    }

    /**
     * Private int variant, reached through setBackupAgentVersion.
     */
    private static void setPrefValue(Context context, String prefGroup, String endKey,
            int endValue) {
        SharedPreferences spf = context.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
        spf.edit().putInt(endKey, endValue).apply();
        if(Const.LOG) Log.d(TAG, "setPrefIntValue(): set " + endKey + " = " + endValue);
    }

    /**
     * check if already start download
     * @param context
     */
    public static boolean getIsStartDownload(Context context) {
        boolean isStartDownload;
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        isStartDownload = spf.getBoolean(KEY_IS_START_DOWNLOAD, false);
        if (Const.LOG) Log
                .d(TAG, "getIsStartDownload(): the start downloading flag = "
                        + isStartDownload);
        return isStartDownload;
    }

    /**
     * check if it is before first time failed.
     * @param context
     */
    public static boolean getBeforeFirstTimeFail(Context context) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // Unlike most getters here, this one reads without logging; it returns false when unset.
        return spf.getBoolean(KEY_COTA_BEFORE_FIRST_FAIL, false);
    }

    /**
     * Set it is before first time failed.
     * @param context
     */
    public static void setBeforeFirstTimeFail(Context context, boolean value) {
        setPrefValue(context, "com.htc.updater_preferences",
                SharedPreferencesUtil.KEY_COTA_BEFORE_FIRST_FAIL, value);
    }

    /**
     * check if it is from oobe COTA flow.
     * @param context
     */
    public static boolean getCotaFromOobeFlag(Context context) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        return spf.getBoolean(KEY_COTA_FROM_OOBE, false);
    }

    /**
     * Set it is from oobe COTA flow.
     * @param context
     */
    public static void setCotaFromOobeFlag(Context context, boolean value) {
        setPrefValue(context, "com.htc.updater_preferences",
                SharedPreferencesUtil.KEY_COTA_FROM_OOBE, value);
    }

    /**
     * Set whether the COTA check-in started from oobe has finished.
     * @param context
     */
    public static void setCotaCheckinFromOobeFinished(Context context, boolean value) {
        setPrefValue(context, "com.htc.updater_preferences",
                SharedPreferencesUtil.KEY_COTA_CHECKIN_FROM_OOBE_FINISHED, value);
    }

    /**
     * check only prism?
     * @param context
     */
    public static boolean getIsOnlyPrism(Context context) {
        boolean isOnlyPrism;
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // False when unset; setIsOnlyPrism writes the same key through setPrefValue.
        isOnlyPrism = spf.getBoolean(KEY_IS_ONLY_PRISM, false);
        if (Const.LOG) Log
                .d(TAG, "getIsOnlyPrism(): the is Only Prism flag = "
                        + isOnlyPrism);
        return isOnlyPrism;
    }

    /**
     * Set it is only prism.
     * @param context
     * @param value
     */
    public static void setIsOnlyPrism(Context context, boolean value) {
        setPrefValue(context, "com.htc.updater_preferences",
                SharedPreferencesUtil.KEY_IS_ONLY_PRISM, value);
    }

    /**
     * check if user set apu auto update
     * @param con
     * @return
     */
    public static boolean getApuAutoUpdate(Context con) {
        boolean isAutoUpdate;
        SharedPreferences spf = con.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        // Returns false when never set.
        isAutoUpdate = spf.getBoolean("full_activity_auto_update_apu", false);
        if (Const.LOG) Log.d(TAG, "the APU auto update value = "
                + isAutoUpdate);
        return isAutoUpdate;
    }

    /**
     * Save if need to auto update
     * @param context
     * @param auto
     */
    public static void setApuAutoUpdate(Context context, boolean auto) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        spf.edit().putBoolean("full_activity_auto_update_apu", auto).apply();
        if (Const.LOG) Log.d(TAG, "setAutoUpdate(): set the APU auto update to = " + auto);
    }
    /**
     * Uses the caller's type string directly as the key, so ADV_OOBE_TYPE reads "from_oobe". It
     * returns false until setApuAdvPopUp has run for that type.
     */
    public static boolean isApuAdvPopUp(Context con, String type) {
        boolean isPopUp;
        SharedPreferences spf = con.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        isPopUp = spf.getBoolean(type, false);
        if (Const.LOG) Log.d(TAG, "isApuAdvPopUp() - adv dialog event = " + type+" , it is pop up before = " + isPopUp);
        return isPopUp;
    }

    /**
     * Only ever writes true. Once this runs for a type, isApuAdvPopUp reports that type as already
     * shown.
     */
    public static void setApuAdvPopUp(Context context, String type) {
        SharedPreferences spf = context.getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);
        spf.edit().putBoolean(type, true).apply();
        if (Const.LOG) Log.d(TAG, "setApuAdvPopUp() - this adv type = " + type +" will not pop up again.");
    }


}
