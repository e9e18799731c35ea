/*
 * Starts background services in answer to system broadcasts delivered to this receiver. On boot
 * completion it starts three services in order: a service in another package, named by explicit
 * package and class strings, then this app's UpdaterInitService, then DownloadService. When this
 * app's own package is replaced, it starts UpdaterResumeService. The receiver keeps no state, so
 * each broadcast only issues the startService calls for its action.
 */
package com.htc.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.download.DownloadService;
import com.htc.updater.service.UpdaterInitService;
import com.htc.updater.service.UpdaterResumeService;
import com.htc.updater.util.Const;

/**
 * @category for listening to ACTION_BOOT_COMPLETED broadcast
 */
public class UpdaterBootCompleteReceiver extends BroadcastReceiver {
    
    private static final String TAG = "UpdaterAPK | " + UpdaterBootCompleteReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        
        if (Const.LOG) Log.d(TAG,"onReceive " + action);
        
        // Boot completion starts services here, and a replaced package of this app resumes its
        // app updates; any other action delivered to this receiver is ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // start checkinservice
            Intent intentService = new Intent();
            // The target class is in a different package, so the component is named by strings
            // rather than a class literal, and setPackage keeps resolution within that package.
            intentService.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.htcCheckinService");
            intentService.setPackage("com.htc.checkinprovider");
            context.startService(intentService);
            
            Log.d(TAG, "onReceive() - start htcCheckinService");
            
            Intent intentInitService = new Intent();
            intentInitService.setClass(context, UpdaterInitService.class);
            intentInitService.setPackage("com.htc.updater");
            context.startService(intentInitService);
            
            startDownloadService(context);
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            context.startService(new Intent(context, UpdaterResumeService.class));
        }
    }
    
    /**
     * Starts DownloadService with an intent that carries both an explicit class and this app's
     * package name.
     */
    private void startDownloadService (Context mContext) {
        
        Intent downloadService = new Intent(mContext, DownloadService.class);
        downloadService.setPackage("com.htc.updater");
        mContext.startService(downloadService);
    }
}
