/*
 * Decides whether an interrupted self-update of this app should go on, and if so resumes the
 * multi-APK install. It takes the next download source from UpdaterApuUtil.findNextProperAPK and
 * stops when that source is empty. It then checks that the source belongs to package
 * "com.htc.updater", and that the installed version code equals the versionCode stored for that
 * source in the provider's app-update table. Only when both hold does it call installMultipleAPK
 * with that source, an empty InstallInfo list and 0.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.htc.updater.db.UpdaterProvider;
import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterApuUtil;

import java.util.ArrayList;

public class UpdaterResumeService extends IntentService{

    private static final String TAG = "UpdaterAPK | "+UpdaterResumeService.class.getSimpleName();


    public UpdaterResumeService() {
        super("UpdaterResumeService");
        setIntentRedelivery(true);
    }

    public UpdaterResumeService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Const.LOG) Log.d(TAG, "Starting handle the Updater resume event.");

        //Judge if an updater needs to resume
        //1. find out the next proper updater's apk for download
        //2. if no APK need to be download,doesn't resume Updater and exit
        UpdaterApuUtil.DownloadInfo DLInfo = UpdaterApuUtil.findNextProperAPK(UpdaterResumeService.this);
        // TextUtils.isEmpty treats both null and "" as empty, so either one means there is nothing
        // to resume.
        if(TextUtils.isEmpty(DLInfo.getSource())){
            if(Const.LOG) Log.d(TAG, "No necessary to resume download, ignore");
            return;
        }

        //3. check following conditions
        //get Package name, if package name is NOT 'com.htc.updater',ignore
        //compare device's Updater version code with apk's version code,if they differ, ignore
        Boolean isUpdaterInstallSuccess = false;
        try {

            // If getPackageNameBySource returns null, equals throws NullPointerException, which
            // the catch below turns into the no-resume path.
            if (UpdaterApuUtil.getPackageNameBySource(DLInfo.getSource(),UpdaterResumeService.this).equals("com.htc.updater") ) {
                PackageInfo devicePkgInfo = UpdaterResumeService.this.getPackageManager().getPackageInfo("com.htc.updater", PackageManager.GET_CONFIGURATIONS);
                // Example: installed versionCode 120 with a stored "120" resumes, while a stored
                // "121" returns early; a lookup that finds no row yields 0.
                if (devicePkgInfo.versionCode == getVersionCodeByResource(DLInfo.getSource(),UpdaterResumeService.this)) {
                    if(Const.LOG) Log.d(TAG, "Updater install success case.");                    
                    isUpdaterInstallSuccess = true;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to check the Updater install state: "+e);
        }

        if(!isUpdaterInstallSuccess)
        {
            if(Const.LOG) Log.d(TAG, "NOT Updater install success case, ignore");
            return;
        }

        //4. call Updater to resume the install process
        UpdaterApuUtil.installMultipleAPK(DLInfo.getSource(), new ArrayList<UpdaterApuUtil.InstallInfo>(), UpdaterResumeService.this, 0);
    }

    /**
     * Reads versionCode from the app-update rows whose source column equals source and returns it
     * as an int. When several rows match, the loop keeps the last value parsed. No rows or a null
     * cursor give 0. A non-numeric value throws NumberFormatException, which ends the loop and
     * keeps whatever was parsed before it, 0 if nothing was.
     */
    private int getVersionCodeByResource(String source, Context ctx) {
        String QUERY_WHERE_SOURCE = "source=?";
        String[] Query_SELECT_VERSIONCODE = {"versionCode"};

        String VersionCode = "";
        int versioncode = 0;
        Cursor cur = null;
        if(Const.LOG) Log.d(TAG, "Source: " + source+ "]");
        // The value binds to the "?" in "source=?", so the source string goes in as a parameter
        // rather than being spliced into the clause.
        String[] arySource = new String[] { source };
        try {
            ContentResolver cr = ctx.getContentResolver();
            cur = cr.query(UpdaterProvider.APPUPDATE_URI, Query_SELECT_VERSIONCODE, QUERY_WHERE_SOURCE, arySource, null);
            while (cur != null && cur.moveToNext()) {
                VersionCode = cur.getString(0);
                versioncode = Integer.parseInt(VersionCode);
            }
            
        } catch (Exception e) {
                Log.e(TAG, "Error in getVersionCodeByResource." ,e);
        } finally {
            if (cur != null){
                cur.close();
            } 
        }

        if (Const.LOG) Log.d(TAG, "Source:[" + source + " ) ], version code:[" + versioncode + "]");
        return versioncode;
    }

}
