/*
 * Installs, for the running user, each package named in the "packageNameList" extra sent by
 * UpdaterMumGetApkService. For each name it asks UpdaterApuUtil.isPackageExists. When that returns
 * false, it calls PackageManager.installExistingPackage, which makes a package already on the
 * device available to this user.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterApuUtil;

import java.util.ArrayList;

public class UpdaterMumInstallApkService extends IntentService {
    /** Logging */
    private static final String TAG = "UpdaterAPK | " + UpdaterMumInstallApkService.class.getSimpleName();

    public UpdaterMumInstallApkService() {
        super("UpdaterMumInstallApkService");
        setIntentRedelivery(true);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, for debugging purposes.
     */
    public UpdaterMumInstallApkService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Const.LOG) Log.d(TAG, "Starting handle the mum install apk.");            
        ArrayList<String> pkgList = new ArrayList<String>();


        try {
            // If the extra is missing this is null and size() throws; the outer catch logs it and
            // no package is touched.
            ArrayList<String> packageNameList = intent.getStringArrayListExtra("packageNameList");
            PackageManager pm = getPackageManager();
            
            for(int i=0, size=packageNameList.size(); i<size; i++) {
                String newpac = packageNameList.get(i);
                if(Const.LOG) Log.d(TAG, "MUM feature, the new package name from owner table = " + newpac);                    
                // An exception on one package is logged, and later names in the list are still
                // tried.
                try {
                    // Packages reported as existing are skipped, so a repeated or redelivered list
                    // does not install them again.
                    if(!UpdaterApuUtil.isPackageExists(pm, newpac)){
                        pm.installExistingPackage(newpac);
                        if(Const.LOG) Log.d(TAG, "MUM feature, this package name = " + newpac + " must be installed.");
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "ERROR! can't install the new install package name : " + newpac, e);
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "ERROR! can't install the new install package name : ", e);
        }
    }
}
