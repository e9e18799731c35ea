// Stand-in for the phone's customization manager (com.htc.customization): it reads the phone's
// customization values from a Properties file whose path is the system property
// "phone.customization". Keys are "Category/key" (for example System/region=3); the CID is "cid".
// With no property or no file every read returns its default.
package com.htc.customization;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HtcCustomizationManager {

    /** getStatus(): the values file was read, or there is none. */
    public static final int STATUS_READY = 0;
    public static final int STATUS_NO_DATA = 1;

    private final Properties mValues = new Properties();
    private int mStatus = STATUS_NO_DATA;

    public HtcCustomizationManager() {
        String path = System.getProperty("phone.customization");
        if (path == null) return;
        try (InputStream in = new FileInputStream(path)) {
            mValues.load(in);
            mStatus = STATUS_READY;
        } catch (IOException e) {
            // No file: every read returns its default.
        }
    }

    public String readCID() {
        return mValues.getProperty("cid");
    }

    /** A reader for one category; the type and isCustomized flags don't change where values come from. */
    public HtcCustomizationReader getCustomizationReader(String name, int type, boolean isCustomized) {
        return new HtcCustomizationReader(mValues, name);
    }

    public int getStatus() {
        return mStatus;
    }
}
