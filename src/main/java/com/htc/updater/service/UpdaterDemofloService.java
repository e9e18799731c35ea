/*
 * Turns off the updater's roaming preference when the device is in demo mode. onHandleIntent
 * checks the secure setting htc_is_demo and continues only when it equals 1. setFOTAinRoamingOFF
 * then clears roaming_enable in the com.htc.updater_preferences file.
 */
package com.htc.updater.service;

import static com.htc.updater.util.Const.LOG;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

public class UpdaterDemofloService extends IntentService {

    private static final String TAG = "UpdaterAPK | " + UpdaterDemofloService.class.getSimpleName();
    // For Demo FLO mode
    private static final String KEY_DEMOFLO_ACTIVE = "htc_is_demo";
    public static final String ACTION_DEMOFLO_INSTALL_FINISH = "com.htc.demoflo.install_finish";

    public UpdaterDemofloService() {
        super("UpdaterDemofloService");
    }

    public UpdaterDemofloService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LOG) Log.d(TAG, "Starting handle the demoFLO event");
        // 1. Confirm that under DemoFLO mode then continue.
        // 2. Turn off roaming on FOTA setting.
        if (!isDemofloActive()) {
            if (LOG) Log.d(TAG, "Demo mode is off, finish the service.");
            return;
        }
        setFOTAinRoamingOFF();
    }

    private boolean isDemofloActive() {
        // A missing setting reads as 0, so both an absent key and any value other than 1 count as
        // off.
        return Settings.Secure.getInt(getContentResolver(), KEY_DEMOFLO_ACTIVE, 0/*off*/) == 1;
    }

    private void setFOTAinRoamingOFF() {
        SharedPreferences preferences = getSharedPreferences(
                "com.htc.updater_preferences", Context.MODE_PRIVATE);

        // The preference is written only when it is currently true. apply() stores the change
        // asynchronously and does not wait for the disk write.
        boolean isRoamingEnabled = preferences.getBoolean("roaming_enable", false);
        if (isRoamingEnabled) {
            if (LOG) Log.d(TAG, "Roaming enable is on, turn it off.");
            preferences.edit().putBoolean("roaming_enable", false).apply();
        }
    }
}
