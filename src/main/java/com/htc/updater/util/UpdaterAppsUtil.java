/*
 * Reports whether a package is installed by asking the package manager for its info; only a
 * not-found exception counts as absent.
 */
package com.htc.updater.util;

import android.content.pm.PackageManager;

public class UpdaterAppsUtil {
    private static final String TAG = "UpdaterAPK | " + UpdaterUtil.class.getSimpleName();

    public static boolean isPackageExists (PackageManager packageManager, String packageName) {
        boolean packageExist = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageExist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageExist;
    }



}
