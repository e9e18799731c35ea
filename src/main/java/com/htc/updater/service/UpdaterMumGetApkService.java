/*
 * Collects every package name from the provider's new-package table and hands the whole list to
 * UpdaterMumInstallApkService in one intent. onHandleIntent runs on the IntentService worker
 * thread. It queries the cursor, copies column 0 of each row into a list, and starts the install
 * service for the current user with that list in the "packageNameList" extra.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.UserHandle;
import android.util.Log;

import com.htc.updater.db.UpdaterProvider;
import com.htc.updater.util.Const;

import java.util.ArrayList;

public class UpdaterMumGetApkService extends IntentService {
    /** Logging */
    private static final String TAG = "UpdaterAPK | " + UpdaterMumGetApkService.class.getSimpleName();

    public UpdaterMumGetApkService() {
        super("UpdaterMumGetApkService");
        // With redelivery on, an intent whose handling is cut off by process death is delivered
        // again, so the query and hand-off run again.
        setIntentRedelivery(true);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, for debugging purposes.
     */
    public UpdaterMumGetApkService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Const.LOG) Log.d(TAG, "collect mum install apk list");
        
        final ContentResolver cr = getContentResolver();
        ArrayList<String> packageNameList = new ArrayList<String>();
        Cursor wOwnersCursor = null;
        
        try {
            wOwnersCursor = cr.query(UpdaterProvider.NEW_PACKAGENAME_URI,
                                     new String[]{"packageName"},
                                     null, null, null);

            // moveToFirst returns false on an empty table, so the loop is skipped and the install
            // service is still started, with an empty list.
            if(wOwnersCursor != null && wOwnersCursor.moveToFirst())
            {
                do{
                    // A failure reading one row is logged and the loop moves on, so one bad row
                    // does not drop the rows after it.
                    try {
                        String newpac = wOwnersCursor.getString(0);
                        if(Const.LOG) Log.d(TAG, "MUM feature, the new package name from owner table = " + newpac);                    
                        packageNameList.add(newpac);
                    }
                    catch(Exception e) {
                        Log.e(TAG, "apk can't install error", e);
                    }                
                }while(wOwnersCursor.moveToNext());
            }
            
            if(Const.LOG) Log.d(TAG, "start UpdaterMumInstallApkService with package name list");
            // The explicit class plus setPackage keep the intent aimed at this app's own install
            // service.
            Intent sIntent = new Intent(this, UpdaterMumInstallApkService.class);
            sIntent.setPackage("com.htc.updater");
            sIntent.putStringArrayListExtra("packageNameList", packageNameList);                          
            // The install service is started for UserHandle.CURRENT, the user in the foreground.
            startServiceAsUser(sIntent, UserHandle.CURRENT);
        
        } catch (Exception e)
        { 
            // If the query or the service start throws, nothing is handed off and the error is
            // only logged.
            Log.e(TAG, "ERROR! can't record the new install package name : ", e);                      
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (wOwnersCursor != null) wOwnersCursor.close();
        }
    }


}
