/*
 * Starts UpdaterMumGetApkService when a user comes to the foreground or a new user is initialized;
 * other actions are only logged.
 */
package com.htc.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.service.UpdaterMumGetApkService;
import com.htc.updater.util.Const;

/**
 * @category for listening to multiple user session.
 */
public class UpdaterSwitchUserReceiver extends BroadcastReceiver {
    
    private static final String TAG = "UpdaterAPK | " + UpdaterSwitchUserReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (Const.LOG) Log.d(TAG, "onReceive " + action);
        // Both actions lead to the same start, so a foreground switch and a first-time user
        // initialization are handled alike.
        if (action.equals("com.htc.intent.action.USER_FOREGROUND") || action.equals(Intent.ACTION_USER_INITIALIZE)) {
            if (Const.LOG) Log.d(TAG, "start UpdaterMumGetApkService to get packagename list.");
            
            // The intent carries an explicit class, this app's package and no extras, matching how
            // the other receivers in this app start services.
            Intent intentInitService = new Intent();
            intentInitService.setClass(context, UpdaterMumGetApkService.class);
            intentInitService.setPackage("com.htc.updater");
            context.startService(intentInitService);
            
        }
    }
}
