package com.htc.updater.util;

import android.os.SystemProperties;

/**
 * Reads system properties.
 */
public class SystemPropertyUtils {
    public static String getString(String key) {
        return SystemProperties.get(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
