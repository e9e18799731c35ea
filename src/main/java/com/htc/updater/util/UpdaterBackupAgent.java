/*
 * Backs up the updater preferences file through the platform backup helper and, on restore, keeps
 * device-local state from being replaced by the restored copy. onCreate registers a
 * SharedPreferencesBackupHelper, and onBackup stores an agent version before the helper runs.
 * onRestore runs in a fixed order: copyCurrentValues saves the storage choice and the
 * download-state flags to a side preferences file, and the helper then overwrites the main file.
 * CheckBlank fills in keys the restore did not supply. recheckRestoreValues then puts the saved
 * values back, drops restored state keys that had no local value, sets several settings to fixed
 * values and clears the side file.
 */
package com.htc.updater.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import com.htc.updater.db.FOTASettings;

import java.io.IOException;

public class UpdaterBackupAgent extends BackupAgentHelper {
	/** TAG: log prefix followed by the name of this class */
	private static final String TAG = "UpdaterAPK | " + UpdaterBackupAgent.class.getSimpleName();
    /**
     * Key prefix under which the preferences helper is registered; the helper's backup data is
     * stored under this key.
     */
    private static final String KEY_UPDATER = "Updater_";
    /**
     * Boolean settings that CheckBlank makes sure exist after a restore; its loop runs over these
     * four entries and uses the same position to index DEFAULT_VALUES and the INDEX_ constants.
     */
    private static final String[] BACKUP_KEYS = { 
        "periodic_checkin",
        "roaming_enable",
        "full_activity_network_wifi_only", 
        "full_activity_recheck_all_updates"
    };
    
    /**
     * Keys handled around a restore. Only whichStorage (a string) and the four download-state
     * booleans are copied to the side file; the first three entries are instead set to fixed
     * values when the restored file holds them.
     */
    private static final String[] PREF_RECHECK_KEYS = { 
        "periodic_checkin",
        "roaming_enable", 
        "full_activity_recheck_all_updates",
        "whichStorage",
        "is_start_download",
        "isBeforeFirstTimeFail",
        "isCotaFromOobe",
        "is_only_prism"
    };
    
    /**
     * Fallback values by BACKUP_KEYS position: periodic_checkin true, roaming_enable false,
     * full_activity_recheck_all_updates false; position 2 takes its default from FOTASettings
     * instead.
     */
    private static final Boolean[] DEFAULT_VALUES = {
        true, false, false, false, false, false
    };   
    
    private static final int INDEX_PERIODIC_CHECKIN = 0;
    private static final int INDEX_ROAMING_ENABLE = 1;
    private static final int INDEX_WIFI_ONLY = 2;
    private static final int INDEX_RECHECK_ALL_UPDATES = 3;
    private static final int INDEX_AUTO_UPDATE = 4;
    private static final int INDEX_AUTO_UPDATE_APU = 5;
    
    /**
     * Written on each backup; CheckBlank logs the value read back under KEY_BACKUPAGENT_VERSION
     * from the restored preferences, or 0 when it is absent.
     */
    private static final int BACKUPAGENT_VERSION = 3;
    public static final String KEY_BACKUPAGENT_VERSION = "updater_backup_agent_version";
    
    /**
     * Name of the side preferences file that holds local values while onRestore runs;
     * recheckRestoreValues empties it at the end.
     */
    public static final String UPDATER_BACKUP_PREFERENCE = "updater_backup_preferences";

    @Override
    public void onCreate() {
        super.onCreate();

        // Backs up the whole updater preferences file as one unit; the restore helpers below
        // reopen this same file by name.
        SharedPreferencesBackupHelper pref = new SharedPreferencesBackupHelper(this, "com.htc.updater_preferences");
        if (pref != null) {
            if (Const.LOG) Log.d(TAG, "onCreate()");
            addHelper(KEY_UPDATER, pref);
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        if (Const.LOG) Log.d(TAG, "onBackup()");
        // Stored before super.onBackup, so the version is in place before the helper writes its
        // data.
        SharedPreferencesUtil.setBackupAgentVersion(this, BACKUPAGENT_VERSION);
        super.onBackup(oldState, data, newState);
        if (Const.LOG) Log.d(TAG, "onBackup() done");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        if (Const.LOG) Log.d(TAG, "onRestore()");
        // Keep the current "whichStorage" and download state values before they are overwritten.
        copyCurrentValues();
        // Overwrites the updater preferences with the backed-up copy. copyCurrentValues must run
        // before this line, or it would save the restored values instead of the local ones, and
        // both repair steps below must run after it.
        super.onRestore(data, appVersionCode, newState);
        
        //if the preference does not contain the "blank" values then add value.
        CheckBlank();
        
        //Recover the kept values and reset restored values that must not carry over.
        recheckRestoreValues();
        
     	// Read from the secure settings only for the log line; the value does not affect the
     	// restore.
     	String transport = Settings.Secure.getString(getContentResolver(), "backup_transport");
        Log.d(TAG, "[RESTORE] Backup transport=" + transport);
        
        if (Const.LOG) Log.d(TAG, "onRestore() done");
    }
    
    /**
     * Gives every BACKUP_KEYS entry a value when the restore did not carry it, then makes the two
     * auto-update keys agree with each other.
     */
    private void CheckBlank() {
        if (Const.LOG) Log.d(TAG, "CheckBlank!");
        SharedPreferences pref = getSharedPreferences("com.htc.updater_preferences", MODE_MULTI_PROCESS);
        if (Const.LOG) Log.d(TAG, "Restore key : " + KEY_BACKUPAGENT_VERSION + " = " + pref.getInt(KEY_BACKUPAGENT_VERSION, 0));
        boolean default_value;
        for (int i = 0; i < BACKUP_KEYS.length; i++) {
            if (!pref.contains(BACKUP_KEYS[i])) {
                // The Wi-Fi-only default comes from FOTASettings entry 5, with true as the
                // fallback, instead of from DEFAULT_VALUES.
                if (i == INDEX_WIFI_ONLY) {
                	default_value = FOTASettings.getBoolean(getContentResolver(), 5, true);
                } else if (i == INDEX_AUTO_UPDATE) {
                	default_value = ACCUtil.isDefaultAutoUpdate();
                } else if (i == INDEX_AUTO_UPDATE_APU) {
                	default_value = ACCUtil.isDefaultAutoUpdateApu();
                } else {
                	default_value = DEFAULT_VALUES[i];
                }
                SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", BACKUP_KEYS[i], default_value);
                if (Const.LOG) Log.d(TAG, "Didn't restore key : " + BACKUP_KEYS[i] +", set default value = " +  default_value);
            } else {
                if (Const.LOG) Log.d(TAG, "Restore key : " + BACKUP_KEYS[i] + " = "
                        + pref.getBoolean(BACKUP_KEYS[i], DEFAULT_VALUES[i]));
            }
        }
        boolean hasAutoUpdate = pref.contains("full_activity_auto_update");
        boolean hasAutoUpdateApu = pref.contains("full_activity_auto_update_apu");
        if (Const.LOG) Log.d(TAG, "CheckBlank() hasAutoUpdate = " + hasAutoUpdate + ", hasAutoUpdateApu = " + hasAutoUpdateApu);
        // Nothing is done when both auto-update keys were restored. If only
        // full_activity_auto_update exists, its value is copied to the apu key, so a restored true
        // gives apu true. If full_activity_auto_update is missing, both keys are set from the
        // ACCUtil defaults, which overwrites any restored apu value.
        if ( (hasAutoUpdate && hasAutoUpdateApu) == false ) {
        	// Sync auto update value
	        if (hasAutoUpdate && !hasAutoUpdateApu) {
	        	boolean autoUpdate = pref.getBoolean("full_activity_auto_update", ACCUtil.isDefaultAutoUpdateApu());
	        	SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", "full_activity_auto_update_apu", autoUpdate);
	            if (Const.LOG) Log.d(TAG, "CheckBlank() autoUpdate = " + autoUpdate);
	        }
	        // Set default auto update value.
	        if ((!hasAutoUpdate && !hasAutoUpdateApu) || (!hasAutoUpdate && hasAutoUpdateApu)) {
	        	SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", "full_activity_auto_update", ACCUtil.isDefaultAutoUpdate());
	        	SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", "full_activity_auto_update_apu", ACCUtil.isDefaultAutoUpdateApu());
	        }
        }
    }
    
    /**
     * Saves local values that must survive the restore into the side file: the four download-state
     * booleans, read with false as fallback, and whichStorage as a string, read with sdStorage as
     * fallback. Keys that are absent locally are not written, and recheckRestoreValues later
     * treats their absence as "had no local value". periodic_checkin, roaming_enable and
     * full_activity_recheck_all_updates match neither branch and are not copied.
     */
    private void copyCurrentValues() {
        if (Const.LOG) Log.d(TAG, "copyCurrentValues()!");
        SharedPreferences pref_bak = getSharedPreferences(UPDATER_BACKUP_PREFERENCE, MODE_MULTI_PROCESS);
        SharedPreferences pref = getSharedPreferences("com.htc.updater_preferences", MODE_MULTI_PROCESS);
        
        for (int i = 0; i < PREF_RECHECK_KEYS.length; i++) { 
            if (pref.contains(PREF_RECHECK_KEYS[i])) {
                if (!(PREF_RECHECK_KEYS[i].equals("is_start_download")
                		|| PREF_RECHECK_KEYS[i].equals("isBeforeFirstTimeFail")
                		|| PREF_RECHECK_KEYS[i].equals("isCotaFromOobe")
                		|| PREF_RECHECK_KEYS[i].equals("is_only_prism"))) { 
                    if (PREF_RECHECK_KEYS[i].equals("whichStorage")) {
                    	pref_bak.edit().putString(PREF_RECHECK_KEYS[i], pref.getString(PREF_RECHECK_KEYS[i], "sdStorage")).apply();
                        if (Const.LOG) Log.d(TAG, "Copy key:"+ PREF_RECHECK_KEYS[i] + " , value = "+ pref.getString(PREF_RECHECK_KEYS[i], "sdStorage"));                    
                    }
                } else {
                	pref_bak.edit().putBoolean(PREF_RECHECK_KEYS[i], pref.getBoolean(PREF_RECHECK_KEYS[i], false)).apply();
                    if (Const.LOG) Log.d(TAG, "Copy key:" + PREF_RECHECK_KEYS[i] + " , value = "+ pref.getBoolean(PREF_RECHECK_KEYS[i], false));
                }
            }
        }
    }
    
    /**
     * Runs after the helper and CheckBlank. For each key the side file holds, the saved local
     * value replaces the restored one; for example, a local is_start_download of true and a
     * restored false ends as true.
     */
    private void recheckRestoreValues() {
        if (Const.LOG) Log.d(TAG, "CheckRestore()!");
        SharedPreferences pref_bak = getSharedPreferences(UPDATER_BACKUP_PREFERENCE, MODE_MULTI_PROCESS);
        SharedPreferences pref = getSharedPreferences("com.htc.updater_preferences", MODE_MULTI_PROCESS);
        
        for (int i = 0; i < PREF_RECHECK_KEYS.length; i++) { 
            if (pref_bak.contains(PREF_RECHECK_KEYS[i])) { 
                if (Const.LOG) Log.v(TAG, "SharedPreference contain key : " + PREF_RECHECK_KEYS[i] );
                if (!(PREF_RECHECK_KEYS[i].equals("is_start_download")
                		|| PREF_RECHECK_KEYS[i].equals("isBeforeFirstTimeFail")
                		|| PREF_RECHECK_KEYS[i].equals("isCotaFromOobe")
                		|| PREF_RECHECK_KEYS[i].equals("is_only_prism"))) { 
                    if (PREF_RECHECK_KEYS[i].equals("whichStorage")) {
                    	pref.edit().putString(PREF_RECHECK_KEYS[i], pref_bak.getString(PREF_RECHECK_KEYS[i], "sdStorage")).apply();
                        if (Const.LOG) Log.d(TAG, "Recover the previous key : " + PREF_RECHECK_KEYS[i]+ ", value = " + pref_bak.getString(PREF_RECHECK_KEYS[i], "sdStorage"));
                    }                   		
                } else {
                	pref.edit().putBoolean(PREF_RECHECK_KEYS[i], pref_bak.getBoolean(PREF_RECHECK_KEYS[i], false)).apply();
                    if (Const.LOG) Log.d(TAG, "Recover the previous key : " + PREF_RECHECK_KEYS[i] + ", value = " + pref_bak.getBoolean(PREF_RECHECK_KEYS[i], false)); 
                }
            } else {
            	if (Const.LOG) Log.v(TAG, "SharedPreference didn't contain key : " + PREF_RECHECK_KEYS[i] );             	
                // Remove restored keys which had no local value before the restore.
                if (PREF_RECHECK_KEYS[i].equals("is_start_download") 
                        || PREF_RECHECK_KEYS[i].equals("isBeforeFirstTimeFail")
                        || PREF_RECHECK_KEYS[i].equals("isCotaFromOobe")
                		|| PREF_RECHECK_KEYS[i].equals("is_only_prism")
                        || PREF_RECHECK_KEYS[i].equals("whichStorage")) {
                	// Removing the key here also keeps the reset step below from seeing it,
                	// because apply changes the in-memory contents at once.
                	pref.edit().remove(PREF_RECHECK_KEYS[i]).apply();
                    if (Const.LOG) Log.d(TAG, "Remove the unnecessary key : " + PREF_RECHECK_KEYS[i]);
                }
                // Reset the restored values to their defaults.
                if (pref.contains(PREF_RECHECK_KEYS[i])) {
                    // setValue stays false for keys without a branch, so only the three named keys
                    // are rewritten: periodic_checkin to true and the other two to false.
                    boolean setValue = false;
                    boolean restoreValue = false;
                    if (PREF_RECHECK_KEYS[i].equals("periodic_checkin")) {
                        setValue = true;
                        restoreValue = true;
                    } else if (PREF_RECHECK_KEYS[i].equals("roaming_enable")) {
            			// On generic-testing builds the restored roaming_enable value is kept;
            			// continue skips the rewrite for this key only.
            			if(UpdaterCustomizeCheck.isGenericTesting()) {
            				continue;
            			}
                        setValue = true;
                        restoreValue = false;
                    } else if (PREF_RECHECK_KEYS[i].equals("full_activity_recheck_all_updates")) {
                        setValue = true;
                        restoreValue = false;
                    }
                    if (setValue) {
                        SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences", PREF_RECHECK_KEYS[i], restoreValue);
                        if (Const.LOG) Log.d(TAG, "Modify the restored key : " + PREF_RECHECK_KEYS[i] + ", set value = " + restoreValue);
                    }
                }
            }
        }
        // Empties the side file so that values saved for this restore cannot be recovered by a
        // later one.
        pref_bak.edit().clear().apply();
    }    
}
