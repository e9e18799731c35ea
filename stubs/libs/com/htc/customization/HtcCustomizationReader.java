// Stand-in for the phone's customization reader (com.htc.customization): the values of one category
// of the customization file that HtcCustomizationManager read. Arrays are comma-separated. A missing
// or unreadable value gives the default.
package com.htc.customization;

import java.util.Properties;

/**
 * Looks up "category/name" and trims the value. Number and array reads give the default on any
 * parse failure, and a boolean is true only for the text "true" in any letter case.
 */
public class HtcCustomizationReader {

    private final Properties mValues;
    private final String mCategory;

    HtcCustomizationReader(Properties values, String category) {
        mValues = values;
        mCategory = category;
    }

    public String readString(String name, String defaultString) {
        String value = mValues.getProperty(mCategory + "/" + name);
        return value == null ? defaultString : value.trim();
    }

    public int readInteger(String name, int defaultNum) {
        try {
            return Integer.parseInt(readString(name, null));
        } catch (NumberFormatException e) {
            return defaultNum;
        }
    }

    public Boolean readNullableBoolean(String name, Boolean defaultBoolean) {
        String value = readString(name, null);
        return value == null ? defaultBoolean : Boolean.valueOf(value);
    }

    public boolean readBoolean(String name, boolean defaultBoolean) {
        return readNullableBoolean(name, defaultBoolean);
    }

    public byte readByte(String name, byte defaultByte) {
        try {
            return Byte.parseByte(readString(name, null));
        } catch (NumberFormatException e) {
            return defaultByte;
        }
    }

    public int[] readIntArray(String name, int[] defaultIntArray) {
        String[] parts = readStringArray(name, null);
        if (parts == null) return defaultIntArray;
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) values[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return defaultIntArray;
        }
        return values;
    }

    public String[] readStringArray(String name, String[] defaultStringArray) {
        String value = readString(name, null);
        return value == null ? defaultStringArray : value.split("\\s*,\\s*");
    }
}
