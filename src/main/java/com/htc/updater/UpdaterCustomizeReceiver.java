/*
 * Decides whether a forced customization change should rerun UpdaterInitService. A broadcast
 * flagged as a chameleon case is only logged. Otherwise the service is started with a
 * customize_change flag, but only when the CID extra is true, the action matches the forced-change
 * action and the customization reason is not the FOTA upgrade reason.
 */
package com.htc.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.service.UpdaterInitService;
import com.htc.updater.util.Const;

/**
 * @category for listening to com.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE broadcast
 */
public class UpdaterCustomizeReceiver extends BroadcastReceiver {
    
    private static final String TAG = "UpdaterAPK | " + UpdaterCustomizeReceiver.class.getSimpleName();
    
    private static final String ACTION_CUSTOMIZATION_FORCE = "com.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE";
    private static final String KEY_CUSTOMIZED_REASON = "com.htc.CUSTOMIZED_REASON";
    private static final String CASE_FOTA_UPGRADE = "com.htc.FOTA_UPGRADE";
        
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both boolean extras default to false when absent, so a broadcast without CID never
        // starts the service.
        boolean CID = intent.getBooleanExtra("CID",false);
        boolean isChameleon = intent.getBooleanExtra("com.htc.CHAMELEON",false);
        
        if (isChameleon) {
            if (Const.LOG) Log.d(TAG,"onReceive " + action + " Chameleon case = " + isChameleon + " , ignore this time");
        } else {
        
            String customizedReason = intent.getStringExtra(KEY_CUSTOMIZED_REASON);
            // A missing reason extra leaves isFOTACase false, so such a broadcast is treated as a
            // non-FOTA change.
            boolean isFOTACase = false;
            if (customizedReason != null) {
                isFOTACase = customizedReason.equals(CASE_FOTA_UPGRADE);
            }
            
            if (Const.LOG) Log.d(TAG,"onReceive " + action + " CID="+ CID + " isFOTACase = " + isFOTACase);
        
            if (CID && action.equals(ACTION_CUSTOMIZATION_FORCE)) {
                if (!isFOTACase) {
                    Intent intentInitService = new Intent();
                    intentInitService.setClass(context, UpdaterInitService.class);
                    // The boot receiver starts this same service without this extra, so the extra
                    // is what separates a customization-driven start from a boot start.
                    intentInitService.putExtra("customize_change", true);
                    intentInitService.setPackage("com.htc.updater");
                    context.startService(intentInitService);
                }
            }
        }
    }
}
