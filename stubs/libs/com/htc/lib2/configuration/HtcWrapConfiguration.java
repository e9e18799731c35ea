// Stand-in for the UI library's font-scale helper (com.htc.lib2.configuration). The phone's font
// scale is the system one, which Android already puts into every context's configuration.
package com.htc.lib2.configuration;

import android.content.Context;

public class HtcWrapConfiguration {

    /** The system font scale is already applied; returns whether anything had to change (never). */
    public static boolean applyHtcFontscale(Context context) {
        return false;
    }

    /** True when the context's font scale differs from the one the caller recorded. */
    public static boolean checkHtcFontscaleChanged(Context context, float oldFontScale) {
        return context.getResources().getConfiguration().fontScale != oldFontScale;
    }
}
