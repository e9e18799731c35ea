/*
 * Reads device customization flags through the HTC customization wrapper and turns them into
 * update-policy answers. The two generic readers, getACCValue and getACCBooleanValue, open a fresh
 * reader on every call, so nothing is cached and each helper sees the current configuration. The
 * feature helpers below all pass the Software_Update_FOTA category to one of those two readers.
 * Unset integer flags read as 0, and unset boolean flags read as false, except the
 * default-auto-update flag, which reads as true.
 */
package com.htc.updater.util;

import android.util.Log;

import com.htc.wrap.com.htc.customization.HtcWrapCustomizationManager;
import com.htc.wrap.com.htc.customization.HtcWrapCustomizationReader;

public class ACCUtil {
    private static final String TAG = Const.LOG_PREFIX + ACCUtil.class.getSimpleName();

    // Feature - Feature on or off
    public static final String FLAG_NAME_SUPPORT_DEFAULT_AUTO_UPDATE = "support_default_auto_update";
    public static final String FLAG_NAME_SUPPORT_DEFAULT_AUTO_UPDATE_APU = "support_default_auto_update_apu";

    // Feature - Download Threshold
    public static final String FLAG_NAME_SUPPORT_CAPACITY_THRESHOLD = "support_capacity_threshold";

    // Feature - enablehgc
    public static final String FLAG_NAME_SUPPORT_ENABLEHGC = "support_enablehgc";

    // Feature - region Layout
    public static final String FLAG_NAME_REGION = "region";
    public static final int REGION_CHS = 3;

    // Feature - SKU ID Layout
    public static final String FLAG_NAME_SKU_ID = "sku_id";

    public static final int SKU_ID_Sprint_WWE = 10;
    public static final int SKU_ID_Sprint_WWE_BOOST = 85;
    public static final int SKU_ID_VERIZON_WWE = 13;
    public static final int SKU_ID_O2_DE = 44;
    public static final int SKU_ID_O2_UK = 45;
    public static final int SKU_ID_Sprint_WWE_VM = 98;
    public static final int SKU_ID_SFR = 63;
    public static final int SKU_ID_TMOUS = 11;

    // ACC Application Category
    public static final String APPLICATION_SYSTEM = "System";
    public static final String APPLICATION_SOFTWARE_UPDATE_FOTA = "Software_Update_FOTA";

    /**
     * Private, unlike the other flag names; it is read only through isSupportSwitchAPN.
     */
    private static final String FLAG_NAME_SUPPORT_SWITCH_APN = "support_switch_apn";

    /**
     * Returns 0 when the flag is absent from the category, which isBiggerThanThresHold treats as
     * the feature being off.
     */
    public static int getACCValue(String category, String FlagName) {
        HtcWrapCustomizationReader reader = new HtcWrapCustomizationManager().getCustomizationReader(category,
                1, false);
        int result = reader.readInteger(FlagName, 0);
        if (Const.LOG)
            Log.d(TAG, "getACCValue() - check the " + FlagName + " , the result = " + result);
        return result;
    }

    public static boolean getACCBooleanValue(String category, String FlagName) {
        HtcWrapCustomizationReader reader = new HtcWrapCustomizationManager().getCustomizationReader(category,
                1, false);
        // The fallback is true only for support_default_auto_update, so an unconfigured device
        // auto-updates by default while every other boolean flag falls back to false.
        boolean result = reader.readBoolean(FlagName, FlagName.equals(FLAG_NAME_SUPPORT_DEFAULT_AUTO_UPDATE) ? true : false);
        if (Const.LOG)
            Log.d(TAG, "getACCBooleanValue() - check the " + FlagName + " , the result = " + result);
        return result;
    }

    public static boolean isBiggerThanThresHold(float packageSize) {
        int threshold = getACCValue(APPLICATION_SOFTWARE_UPDATE_FOTA, FLAG_NAME_SUPPORT_CAPACITY_THRESHOLD);
        if (Const.LOG)
            Log.d(TAG, "isBiggerThanThresHold() threshold = " + threshold);
        // A threshold of 0 (flag unset) disables the check and always yields false; otherwise the
        // comparison is strict, e.g. threshold 500 gives true for 612.5 and false for exactly 500.
        return (threshold != 0 && packageSize > threshold) ? true : false;
    }

    /**
     * Because of the true fallback in getACCBooleanValue, this returns true unless the flag is
     * configured as false.
     */
    public static boolean isDefaultAutoUpdate() {
        boolean isDefaultAutoUpdate = getACCBooleanValue(APPLICATION_SOFTWARE_UPDATE_FOTA,
                FLAG_NAME_SUPPORT_DEFAULT_AUTO_UPDATE);
        if (Const.LOG)
            Log.d(TAG, "isDefaultAutoUpdate() isDefaultAutoUpdate = " + isDefaultAutoUpdate);
        return isDefaultAutoUpdate;
    }

    /**
     * Unlike isDefaultAutoUpdate, an unset APU flag yields false.
     */
    public static boolean isDefaultAutoUpdateApu() {
        boolean isDefaultAutoUpdateApu = getACCBooleanValue(APPLICATION_SOFTWARE_UPDATE_FOTA,
                FLAG_NAME_SUPPORT_DEFAULT_AUTO_UPDATE_APU);
        if (Const.LOG)
            Log.d(TAG, "isDefaultAutoUpdateApu() isDefaultAutoUpdateApu = " + isDefaultAutoUpdateApu);
        return isDefaultAutoUpdateApu;
    }

    public static boolean isSupportEnablehgc() {
        boolean isSupportEnablehgc = getACCBooleanValue(APPLICATION_SOFTWARE_UPDATE_FOTA,
                FLAG_NAME_SUPPORT_ENABLEHGC);
        if (Const.LOG)
            Log.d(TAG, "isSupportEnablehgc() - support enablehgc feature = " + isSupportEnablehgc);

        return isSupportEnablehgc;
    }

    public static boolean isSupportSwitchAPN() {
        boolean isSupportSwitchAPN = getACCBooleanValue(APPLICATION_SOFTWARE_UPDATE_FOTA,
                FLAG_NAME_SUPPORT_SWITCH_APN);
        if (Const.LOG)
            Log.d(TAG, "isSupportSwitchAPN() isSupportSwitchAPN = " + isSupportSwitchAPN);
        return isSupportSwitchAPN;
    }
}
