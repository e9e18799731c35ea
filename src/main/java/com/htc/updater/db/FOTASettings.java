/*
 * Keeps the updater's settings as name/value rows behind a content provider URI, addressed by
 * integer indexes into a fixed name table. getDefaultSettings builds a complete name-to-value map
 * from built-in defaults, overridden by a customization bundle. getString and putString go through
 * a lazily created, process-wide cache that queries or updates the provider and remembers each
 * value it handles. The typed getters and setters convert to and from text on top of those two.
 * Positions must stay aligned across SETTINGS_TABLE, DEFAULT_SETTINGS and the int constants,
 * because the constants are used directly as array indexes.
 */
package com.htc.updater.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterUtil;

import java.util.HashMap;

public class FOTASettings {

    private static final String TAG = "UpdaterAPK | " + FOTASettings.class.getSimpleName();

    /**
     * Row names in the provider; a setting's position here is its key for every accessor.
     * getDefaultSettings reads DEFAULT_SETTINGS at the same indexes, so both arrays must keep the
     * same order and length, currently 28 entries each.
     */
    private static final String[] SETTINGS_TABLE = {
        "enable_fota_ui",
        "enable_manual_check",
        "default_scheduled_check",
        "enable_backup",
        "supress_backup_warning",
        "download_via_wifi_only",
        "fota_setting_existed",
        "fota_notify_download",
        "fota_prompt_version",
        "fota_prompt_feature",
        "fota_prompt_size",
        "download_sdcard",
        "fota_force_update",
        "backup_uri_string",
        "backup_action_string",
        "feedback_network",
        "feedback_tos_accepted",
        "app_update_download_install",
        "app_update_notify_download",
        "default_download_wifi",
        "fota_optional",
        "fota_reserve_data_size",
        "fota_package_download_via_wifi",
        "allow_mobile_network",
        "fota_prompt_message",
        "fota_need_token",
        "show_datafee_warning",
        "download_acu_via_wifi_only"
    };

    /**
     * Defaults stored as text: flags use Boolean.toString output, so getBoolean can read them
     * back, and numeric entries use decimal text, so getInt can parse them.
     */
    private static final String[] DEFAULT_SETTINGS = {
        Boolean.toString(true),        // int ENABLE_FOTA_UI
        Boolean.toString(true),        // int ENABLE_MANUAL_CHECK
        Boolean.toString(true),        // int DEFAULT_SCHEDULED_CHECK
        Boolean.toString(false),        // int ENABLE_BACKUP
        Boolean.toString(false),        // int SUPRESS_BACKUP_WARNING
        Boolean.toString(false),      // int DOWNLOAD_VIA_WIFI_ONLY
        Boolean.toString(true),       // int FOTA_SETTING_EXISTED
        Boolean.toString(false),        // int FOTA_NOTIFY_DOWNLOAD
        "",         // FOTA version in prompt
        "",          // int FOTA_PROMPT_FEATURE
        "",          // FOTA_PROMPT_SIZE
        Boolean.toString(false),        // DOWNLOAD_TO_SDCARD
        Boolean.toString(false),        // FOTA_FORCE_UPDATE
        "",         // BACKUP_URI_STRING
        "",         // BACKUP_ACTION_STRING
        "0",       // FEEDBACK_NETWORK
        Boolean.toString(false),        // FEEDBACK_TOS_ACCEPTED
        Boolean.toString(false),        // int APP_UPDATE_DOWNLOAD_INSTALL
        Boolean.toString(false),        // int APP_UPDATE_NOTIFY_DOWNLOAD
        Boolean.toString(false),      // DEFAULT_DOWNLOAD_WIFI
        Boolean.toString(false),        // FOTA_OPTIONAL
        "0",        //FOTA_PRESERVE_DATA_SIZE
        Boolean.toString(false),     // FOTA_PACKAGE_DOWNLOAD_VIA_WIFI
        Boolean.toString(true),        // ALLOW_MOBILE_NETWORK
        "",         // FOTA_PROMPT_MESSAGE,
        Boolean.toString(false),        // FOTA_NEED_TOKEN
        Boolean.toString(false),        // Show_DataFee_Warning
        Boolean.toString(false),        // Download_ACU_Via_WIFI_Only

    };

    // int ENABLE_FOTA_UI = 0;
    public static final int ENABLE_FOTA_UI = 0;
    // int ENABLE_MANUAL_CHECK = 1;
    public static final int ENABLE_MANUAL_CHECK = 1;
    // int DEFAULT_SCHEDULED_CHECK = 2;
    public static final int DEFAULT_SCHEDULED_CHECK = 2;
    // int ENABLE_BACKUP = 3;
    public static final int ENABLE_BACKUP = 3;
    // int SUPRESS_BACKUP_WARNING = 4;
    public static final int SUPRESS_BACKUP_WARNING = 4;
    // int DOWNLOAD_VIA_WIFI_ONLY = 5;
    public final static int DOWNLOAD_VIA_WIFI_ONLY = 5;
    // int FOTA_SETTING_EXISTED = 6;
    public final static int FOTA_SETTING_EXISTED = 6;
    // int FOTA_NOTIFY_DOWNLOAD = 7;
    public static final int FOTA_NOTIFY_DOWNLOAD = 7;
    // int FOTA_PROMPT_VERSION = 8;
    public static final int FOTA_PROMPT_VERSION = 8;
    // int FOTA_PROMPT_FEATURE = 9;
    public static final int FOTA_PROMPT_FEATURE = 9;
    // int FOTA_PROMPT_SIZE = 10;
    public static final int FOTA_PROMPT_SIZE = 10;
    // int DOWNLOAD_TO_SDCARD = 11;
    public final static int DOWNLOAD_TO_SDCARD = 11;
    // int FOTA_FORCE_UPDATE = 12;
    public final static int FOTA_FORCE_UPDATE = 12;
    // int BACKUP_URI_STRING = 13;
    public final static int BACKUP_URI_STRING = 13;
    // int BACKUP_ACTION_STRING = 14;
    public final static int BACKUP_ACTION_STRING = 14;
    // int FEEDBACK_NETWORK = 15;
    public final static int FEEDBACK_NETWORK = 15;
    // int FEEDBACK_TOS_ACCEPTED = 16;
    public final static int FEEDBACK_TOS_ACCEPTED = 16;
    // int APP_UPDATE_DOWNLOAD_INSTALL = 17;
    public final static int APP_UPDATE_DOWNLOAD_INSTALL = 17;
    // int APP_UPDATE_NOTIFY_DOWNLOAD = 18;
    public final static int APP_UPDATE_NOTIFY_DOWNLOAD = 18;
    // int DEFAULT_DOWNLOAD_WIFI = 19;
    public final static int DEFAULT_DOWNLOAD_WIFI = 19;
    // int FOTA_OPTIONAL = 20;
    public final static int FOTA_OPTIONAL = 20;
    // int FOTA_PRESERVE_DATA_SIZE = 21;
    public final static int FOTA_PRESERVE_DATA_SIZE = 21;
    // int FOTA_PACKAGE_DOWNLOAD_VIA_WIFI = 22;
    public final static int FOTA_PACKAGE_DOWNLOAD_VIA_WIFI = 22;
    // int ALLOW_MOBILE_NETWORK = 23;
    public final static int ALLOW_MOBILE_NETWORK = 23;
    // int FOTA_PROMPT_MESSAGE = 24;
    public final static int FOTA_PROMPT_MESSAGE = 24;
    // int FOTA_NEED_TOKEN = 25;
    public final static int FOTA_NEED_TOKEN = 25;
    // int Show_DataFee_Warning = 26;
    public final static int SHOW_DATAFEE_WARNING = 26;
    // int Download_ACU_Via_WIFI_Only = 27;
    public final static int DOWNLOAD_ACU_VIA_WIFI_ONLY = 27;


    /**
     * Builds the first-run value for every setting. It copies the defaults, then overlays up to
     * six flags from the "settings" bundle inside the "FOTA" customization data, then applies the
     * rule that manual and scheduled checks are off whenever the FOTA UI is off. For example,
     * Enable_FOTA_UI="no" with Enable_Manual_Check="yes" yields enable_fota_ui="false" and
     * enable_manual_check="false".
     */
    public static HashMap<String, String> getDefaultSettings(Context context)
    {
        final String FalseString = Boolean.toString(false);
        final String TrueString = Boolean.toString(true);

        final int table_Size = SETTINGS_TABLE.length;

        String settings[] = new String[table_Size];
        //use the default setting first, and change by customized setting
        for (int index = 0; index < table_Size; ++index) {
            // Works on a copy so that the shared DEFAULT_SETTINGS array is never changed by
            // customization.
            settings[index] = DEFAULT_SETTINGS[index];
        }

        //Check customization data for customized settings
        Bundle bundle = UpdaterUtil.loadCustomizeData(context, "FOTA");
        // With no customization bundle, the result is the plain defaults; the FOTA UI default is
        // true, so the rule below changes nothing in that case.
        if (bundle != null) {
            if(Const.LOG) Log.d(TAG, "FOTA customizationBundle=" + bundle);
            Bundle settingBundle = bundle.getBundle("settings");
            if (settingBundle != null) {
                String customizeSetting_UI = null;

                // For FOTA UI
                customizeSetting_UI = settingBundle.getString("Enable_FOTA_UI");
                // An absent key keeps the default. Any present value other than exactly "yes"
                // (case-sensitive, so "Yes" too) becomes false; the same mapping applies to each
                // flag below.
                if(customizeSetting_UI != null)
                {
                    settings[ENABLE_FOTA_UI] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

                // For Manual Check
                customizeSetting_UI = settingBundle.getString("Enable_Manual_Check");
                if(customizeSetting_UI != null)
                {
                    settings[ENABLE_MANUAL_CHECK] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

                // For Schedule Check
                customizeSetting_UI = settingBundle.getString("Default_Scheduled_Ckeck");
                // The bundle key is matched exactly as spelled here, so customization data must
                // use the same spelling to take effect.
                if(customizeSetting_UI != null)
                {
                    settings[DEFAULT_SCHEDULED_CHECK] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

                // For Backup function
                customizeSetting_UI = settingBundle.getString("Enable_Backup");
                if(customizeSetting_UI != null)
                {
                    settings[ENABLE_BACKUP] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

                // For default download via wifi
                customizeSetting_UI = settingBundle.getString("Default_Download_Wifi");
                if(customizeSetting_UI != null)
                {
                    settings[DEFAULT_DOWNLOAD_WIFI] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

                // For Allow Mobile Network
                customizeSetting_UI = settingBundle.getString("Allow_Mobile_Network");
                if(customizeSetting_UI != null)
                {
                    settings[ALLOW_MOBILE_NETWORK] = customizeSetting_UI.equals("yes") ? TrueString : FalseString;
                }

            }
        }

        //If user selects not to enable FOTA UI
        //We MUST turn off schedule update and manual update option specially.
        if(settings[ENABLE_FOTA_UI].equals(FalseString)) {
            // Runs after the customization overlay, so it overrides a "yes" given for either of
            // these two flags.
            settings[ENABLE_MANUAL_CHECK] = FalseString;
            settings[DEFAULT_SCHEDULED_CHECK] = FalseString;
        }

        // A new map is built on each call, so callers can change it without affecting later calls.
        final HashMap<String, String> defaultSettings = new HashMap<String, String>();

        for (int index = 0; index < table_Size; ++index) {
            defaultSettings.put(SETTINGS_TABLE[index], settings[index]);
        }

        return defaultSettings;
    }

    /**
     * All state and behavior are static; an instance carries nothing.
     */
    public FOTASettings() {
        ;
    }

    /**
     * Shared by both static accessors and created on first use by either. Its entries are only
     * ever added or replaced here, so once a name is cached, later reads return the cached value
     * without querying the provider again.
     */
    private static volatile NameValueCache mNameValueCache = null;

    /**
     * Read-through cache for one settings URI; each setting is a row whose _name column holds the
     * key and whose _value column holds the text.
     */
    private static class NameValueCache {
        private final HashMap<String, String> mValues = new HashMap<String, String>();
        private final Uri mUri;

        NameValueCache(final Uri uri) {
            mUri = uri;
        }

        /**
         * Updates the rows whose _name matches and then caches the value. The count of changed
         * rows is not checked, so true means only that no exception was thrown, and the cache
         * takes the value even when no row matched.
         */
        boolean putString(final ContentResolver cr, final String name, final String value) {
            try {
                final ContentValues values = new ContentValues();
                values.put("_name", name);
                values.put("_value", value);
                cr.update(mUri, values, "_name=?", new String[] {name});
                // Reached only if the update did not throw, so a failed write leaves the cached
                // value unchanged.
                mValues.put(name, value);
                return true;
            } catch (final Exception e) {
                Log.e(TAG, "Can't set key " + name, e);
            }
            return false;
        }

        /**
         * On a cache miss, reads the first matching row's _value. A null cursor or no row caches
         * null, so that name is not queried again. If the query throws, nothing is cached, so the
         * call returns null and the next call retries.
         */
        String getString(final ContentResolver cr, final String name) {
            if (!mValues.containsKey(name)) {
                String value = null;
                Cursor cursor = null;
                try {
                    cursor = cr.query(mUri, new String[] {"_value"}, "_name=?", new String[] {name}, null);
                    if (null != cursor) {
                        if (cursor.moveToNext()) {
                            value = cursor.getString(0);
                        }
                    }
                    mValues.put(name, value);
                } catch (final Exception e) {
                    Log.e(TAG, "Can't get key " + name + " from " + mUri, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return mValues.get(name);
        }
    }

    /**
     * Synchronized on the class together with putString, so creating the cache and using its
     * unsynchronized HashMap are serialized. The index must be 0 to 27; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static synchronized String getString(final ContentResolver resolver, final int name) {
        if (null == mNameValueCache) {
            mNameValueCache = new NameValueCache(UpdaterProvider.SETTINGS_URI);
        }
        return mNameValueCache.getString(resolver, SETTINGS_TABLE[name]);
    }

    public static synchronized boolean putString(final ContentResolver resolver, final int name, final String value) {
        if (null == mNameValueCache) {
            mNameValueCache = new NameValueCache(UpdaterProvider.SETTINGS_URI);
        }
        return mNameValueCache.putString(resolver, SETTINGS_TABLE[name], value);
    }

    /**
     * Returns def when the stored text is null or not a decimal int. For example, "12" gives 12,
     * while "abc" gives def.
     */
    public static int getInt(final ContentResolver cr, final int name, final int def) {
        final String v = getString(cr, name);
        int value = def;
        if (null != v) {
            try {
                value = Integer.parseInt(v);
            } catch (final NumberFormatException e) {
            }
        }
        return value;
    }

    /**
     * Stores the value as decimal text, which getInt can parse back.
     */
    public static boolean putInt(final ContentResolver cr, final int name, final int value) {
        return putString(cr, name, Integer.toString(value));
    }

    /**
     * Boolean.parseBoolean returns true only for "true" ignoring case and never throws, so def
     * applies only when no value is stored. Any other text, such as "0", reads as false.
     */
    public static boolean getBoolean(final ContentResolver resolver, final int name, final boolean def) {
        final String v = getString(resolver, name);
        boolean value = def;
        if (null != v) {
            try {
                value = Boolean.parseBoolean(v);
            } catch (final NumberFormatException e) {
                Log.e(TAG, "convert " + v + " intto boolean fail!", e);
            }
        }
        return value;
    }

    /**
     * Writes "true" or "false", the same form the defaults use.
     */
    public static boolean putBoolean(final ContentResolver resolver, final int name, final boolean value) {
        return putString(resolver, name, Boolean.toString(value));
    }
}
