/*
 * Declares the updater data permission name as a string constant.
 */
package com.htc.updater;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS_UPDATER_DATA = "com.htc.updater.permission.ACCESS_UPDATER_DATA";
    }
}
