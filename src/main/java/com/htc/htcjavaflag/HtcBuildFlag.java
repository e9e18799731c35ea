/*
 * Holds one public static mutable flag, Htc_DEBUG_flag, which starts as true.
 */
package com.htc.htcjavaflag;

public final class HtcBuildFlag {
    public static boolean Htc_DEBUG_flag = true;
    public HtcBuildFlag() {

    }
}
