/*
 * Starts UpdaterInitService with a customize_change extra when a CUSTOMIZATION_CHANGE broadcast
 * arrives. It skips the start when the broadcast's reason extra says the change came from a FOTA
 * upgrade.
 */
package com.htc.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.service.UpdaterInitService;
import com.htc.updater.util.Const;

public class UpdaterCustomizeReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdaterAPK | " + UpdaterCustomizeReceiver.class.getSimpleName();
    private static final String ACTION_CUSTOMIZATION_FORCE = "com.htc.intent.action.CUSTOMIZATION_CHANGE";

    private static final String KEY_CUSTOMIZED_REASON = "com.htc.CUSTOMIZED_REASON";
    private static final String CASE_FOTA_UPGRADE = "com.htc.FOTA_UPGRADE";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean isFOTACase = false;
        // When the reason extra is absent, isFOTACase stays false, so a broadcast without a reason
        // still starts the service.
        String customizedReason = intent.getStringExtra(KEY_CUSTOMIZED_REASON);
        if (customizedReason != null) {
            isFOTACase = (customizedReason.equals(CASE_FOTA_UPGRADE));
        }

        if (Const.LOG) {
            Log.d(TAG, "onReceive " + action + " isFOTACase = " + isFOTACase);
        }

        //Start the init service when customization changes, except when triggered by FOTA upgrade
        if (action.equals(ACTION_CUSTOMIZATION_FORCE) && !isFOTACase) {
            Intent initIntent = new Intent();
            initIntent.setClass(context, UpdaterInitService.class);
            // The customize_change=true extra marks this start as coming from a customization
            // change. The boot receiver's start sends no extras.
            initIntent.putExtra("customize_change", true);

            context.startService(initIntent);
        }
    }

}
