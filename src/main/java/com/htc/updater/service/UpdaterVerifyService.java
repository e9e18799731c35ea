/*
 * Verifies a downloaded FOTA package and reports the outcome through broadcasts, in two phases
 * that both run through this service. A plain intent carrying the package path in "update" goes to
 * verifyFotaPackage. That method checks the package with UpdateVerifier under a partial wake lock
 * and, on success, forwards all extras plus file name, size and modify time to the checkin
 * provider's CopyPreloadService. An intent with isFromCopyPreloadService set goes to finishVerify
 * instead, where isSuccess decides between sending FOTA_VERIFY_COMPLETE and FOTA_READY or cleaning
 * up and opening an alert. A static jobRunning flag guarded by lockObj keeps a second verification
 * from starting while one runs.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.htc.updater.db.FOTASettings;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdateVerifier;
import com.htc.updater.util.UpdaterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdaterVerifyService extends IntentService {
    private static final String TAG = "UpdaterAPK | " + UpdaterVerifyService.class.getSimpleName();

    private static final String UPDATE_SCRIPT_ENTRY = "META-INF/com/google/android/updater-script";
    private static final String VAR_IS_PRELOAD_SUCCESS = "isSuccess";
    private static final String VAR_IS_FROM_PRELOAD = "isFromCopyPreloadService";
    private final String VAR_COPY_PRELOAD_OTA_NAME = "ota_file_name";
    private final String VAR_COPY_PRELOAD_OTA_SIZE = "ota_file_size";
    private final String VAR_COPY_PRELOAD_OTA_TIME = "ota_modify_time";
    private static final String VERIFY_COMPLETE_ACTION = "com.htc.checkin.FOTA_VERIFY_COMPLETE";
    
    /**
     * lockObj and jobRunning are static, so the guard covers every instance of this service in the
     * process, not only the current one.
     */
    private static final Object lockObj = new Object();
    private static boolean jobRunning = false;
    /**
     * Created fresh for each verification and released in the finally of verifyFotaPackage.
     */
    PowerManager.WakeLock mWakelock;

    public UpdaterVerifyService() {
        super("UpdaterVerifyService");
        setIntentRedelivery(true);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, for debugging purposes.
     */
    public UpdaterVerifyService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Const.LOG) Log.d(TAG, "UpdaterVerifyService: onHandleIntent(()");

        // A missing extra counts as false, so an intent without it always goes to verification.
        if(!intent.getBooleanExtra(VAR_IS_FROM_PRELOAD, false))
        {
            verifyFotaPackage(intent, this);
        }
        else
        {
            finishVerify(intent, this);
        }
    }

    private void verifyFotaPackage(final Intent intent, final Context context)
    {
        if (Const.LOG) Log.d(TAG, "verifyFotaPackage() start");
        // When the caller gave no force_update, the value is filled from FOTASettings so it
        // travels in the extras to the preload and ready steps.
        if (!intent.hasExtra("force_update"))
        {//check force update or not
            final ContentResolver cr = context.getContentResolver();
            intent.putExtra("force_update", FOTASettings.getString(cr, 12));                          
        }
        // A missing "update" extra makes this File constructor throw NullPointerException, before
        // the lock or the wake lock is taken.
        File update_file = new File(intent.getStringExtra("update"));
        if (Const.LOG) Log.d(TAG, "onHandleIntent() : The update file = " +update_file);

        //If ths verification is running in progress, ignore all the new verification intents.
        synchronized (lockObj) {
            if (jobRunning) 
            {
                if (Const.LOG) Log.d(TAG, "Warning! Verification is running in progress.");
                // The rejected intent is dropped, not queued, and no broadcast is sent for it.
                return;
            }
            jobRunning = true;
        }
        //keep the CPU awake while verifying
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        PowerManager powermgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakelock = powermgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FOTA_VERIFY_0");
        if(!mWakelock.isHeld()){
            mWakelock.acquire();
        }

        try {
            // When enable_verify is false, the check and the preload copy are skipped and
            // finishVerify gets isSuccess forced to true, so it goes straight to the success
            // broadcasts.
            if (intent.getBooleanExtra("enable_verify", true)) {
                SharedPreferencesUtil.setFotaPkgVerifying(context, true);
                // verifyPackage reports failure by throwing; the exception goes to the catch
                // below, and its toString becomes the error_code extra.
                UpdateVerifier.verifyPackage(update_file, context);
                intent.putExtra(VAR_COPY_PRELOAD_OTA_NAME, update_file.getName());
                intent.putExtra(VAR_COPY_PRELOAD_OTA_SIZE, getFileLength(update_file));
                intent.putExtra(VAR_COPY_PRELOAD_OTA_TIME, getFileModifyTime(update_file));
                // On this path the verifying preference stays true; finishVerify clears it when it
                // handles the success result.
                startPreloadService(intent);
            } else {
                if (Const.LOG) Log.d(TAG, "Skip verify, just send pester intent");
                intent.putExtra(VAR_IS_PRELOAD_SUCCESS, true);
                finishVerify(intent, context);
            }
        } 
        catch (Exception e)
        {
            String error_code = e.toString();
            Log.e(TAG, "Verification for " + (Const.LOG ? update_file : ""  )
                       + " failed: ", e);
            
            /* Will clear the status after shut down device, so clean status and do nothing */
            if (UpdaterUtil.getDeviceShutdowning(context)) {
                if (Const.LOG) Log.d(TAG, "Device shutdown case, clean up status and do nothing.");
                SharedPreferencesUtil.setFotaPkgVerifying(context, false);
                return;
            }
            
            // Failure cleanup runs in this order: delete the package, ask for the preload copies
            // to be removed, clear the verifying preference, and drop all FOTA download tasks.
            update_file.delete();

            //Ask to remove the preload copy files
            Intent preloadIntent = new Intent("com.htc.intent.action.REMOVE_PRELOAD_COPY_FILES");
            context.sendBroadcast(preloadIntent, "com.htc.permission.APP_PLATFORM");

            SharedPreferencesUtil.setFotaPkgVerifying(context, false);
            
            // remove download task when update pkg verify failed
            StartDownloadService.removeAllDownloads(context, Const.UpdateType.FOTA);
            
            //Send verify complete intent, failure case
            Intent verifyComplete = new Intent(VERIFY_COMPLETE_ACTION);
            Bundle data = new Bundle();
            long timestamp = 0;
            try {
                // getTimeInMillis is milliseconds since the epoch whatever the zone; if this
                // throws, the broadcast carries 0.
                timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT+0")).getTimeInMillis();
                if (Const.LOG) Log.d(TAG, "onHandleIntent(): Verify error occurred. timestamp = " + timestamp);
            }
            catch(Exception et) {
                Log.e(TAG, "timestamp exception ", et);
            }
            // "0" marks failure here, while finishVerify sends "1" for success.
            data.putString("status", "0");
            data.putLong("time_stamp", timestamp);
            data.putString("error_code", error_code);
            verifyComplete.putExtras(data);
            context.sendBroadcast(verifyComplete, "com.htc.permission.APP_PLATFORM");
            Log.d(TAG,"Send verify complete intent, failure case, verifyComplete = " + verifyComplete.getExtras());

            //Send verification failure event to Checkin (FOTA_EVENT)
            int errorno = 7;
            // getMessage may be null, in which case the event's "error" extra is null, while
            // error_code above still holds the exception's class name.
            String errormessage = e.getMessage();
            String eventtrigger = "manual";
            if (Const.LOG) Log.d(TAG, "Broadcast Checkin Event ("+errorno+", "+errormessage+", trigger by "+eventtrigger+")");
            Intent ev = new Intent("com.htc.checkin.FOTA_EVENT");
            ev.putExtra("errno", errorno).putExtra("error", errormessage).putExtra("trigger", eventtrigger);
            context.sendBroadcast(ev, "com.htc.permission.APP_PLATFORM");
            Log.d(TAG,"Send verify complete intent, failure case, evIntent = " + ev.getExtras());
        } 
        finally {
            // The finally also runs on the shutdown return above, so the wake lock and jobRunning
            // are released on every path out of the try.
            if(mWakelock.isHeld()){
                mWakelock.release();
            }  
            synchronized(lockObj)
            {
                jobRunning = false;
            }
        }   
    }

    /**
     * Builds an explicit intent for CopyPreloadService in the checkinprovider package that carries
     * every extra of the verified intent except update_type. It sets isFromOmadm to false and
     * attaches the OTA preload feature URI as data. Removing update_type also changes the caller's
     * intent.
     */
    private void startPreloadService(Intent intent)
    {
        if (Const.LOG) Log.d(TAG, "startPreloadService() start");
        
        Intent copy_preload_service = new Intent();
        intent.removeExtra("update_type");
        copy_preload_service.putExtras(intent);
        copy_preload_service.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.CopyPreloadService");
        copy_preload_service.setPackage("com.htc.checkinprovider");
        copy_preload_service.putExtra("isFromOmadm", false);
        Uri otauri = Uri.parse("content://com.htc.updater.file/getOTAPreloadFeature"); //request to get OTA preload feature
        copy_preload_service.setData(otauri);
        startService(copy_preload_service);
    }

    /**
     * Handles the second phase, choosing by isSuccess, which defaults to false. On success it
     * clears the verifying preference and broadcasts FOTA_VERIFY_COMPLETE with status "1", then
     * FOTA_READY. Otherwise it cancels the update notification, removes the package and FOTA
     * downloads, and opens the FOTA_ALERT activity.
     */
    private void finishVerify(Intent intent, Context context)
    {
        if (Const.LOG) Log.d(TAG, "finishVerify()");
        if (intent.getBooleanExtra(VAR_IS_PRELOAD_SUCCESS, false)) {
            if (Const.LOG) Log.d(TAG, "Preload complete, send ready intent.");
            // The same "update" path as in the first phase, read back from the forwarded extras.
            File update_file = new File(intent.getStringExtra("update"));

            SharedPreferencesUtil.setFotaPkgVerifying(context, false);
            
            //Send verify complete intent, successful case
            Bundle data = new Bundle();
            long timestamp = 0;
            try {
                timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT+0")).getTimeInMillis();
                if (Const.LOG) Log.d(TAG, "onHandleIntent(): Verify timestamp = " + timestamp);
            }
            catch(Exception e) {
                if (Const.LOG) Log.e(TAG, "timestamp exception ", e);
            }
            data.putString("status", "1");
            data.putLong("time_stamp", timestamp);
            Intent verifyComplete = new Intent(VERIFY_COMPLETE_ACTION);
            verifyComplete.putExtras(data);
            context.sendBroadcast(verifyComplete, "com.htc.permission.APP_PLATFORM");
            if (Const.LOG) Log.d(TAG,"Send verify complete intent, successful case");

            //send a broadcast intent to notify that the update is ready.
            Intent readyIntent = new Intent("com.htc.checkin.FOTA_READY");
            // cleanUserdata is only added when true, so receivers see no key at all for a package
            // that keeps user data.
            boolean cleanUserdata = hasClearUserdataInfo(update_file);
            if (cleanUserdata) {
                readyIntent.putExtra("cleanUserdata",true);
            }
            // -1 is sent when the incoming intent has no _ID.
            readyIntent.putExtra("_ID", intent.getIntExtra("_ID", -1));
            readyIntent.putExtra("updateFile", update_file.toString());
            readyIntent.putExtra("updateLength", update_file.length());
            // elapsedRealtime counts milliseconds since boot, so the value is not affected by
            // wall-clock changes.
            readyIntent.putExtra("firstPrompt", SystemClock.elapsedRealtime());
            // Copying the incoming extras last means any key of the same name, such as a forwarded
            // _ID, overwrites the value set above.
            readyIntent.putExtras(intent);
            context.sendBroadcast(readyIntent, "com.htc.permission.APP_PLATFORM");
            if (Const.LOG) Log.d(TAG, "Verify OK. Ready to install");
            
        } else {
            NotificationUtil.cancelUpdateNotification(context);
            UpdaterUtil.removeUpdatePackage(context, true);

            // remove download task when update pkg verify failed
            StartDownloadService.removeAllDownloads(context, Const.UpdateType.FOTA);
            
            Bundle downloadExtras = UpdaterUtil.prepareDownloadExtras(context);
            Intent sendintent = new Intent("com.htc.updater.FOTA_ALERT");
            sendintent.putExtras(downloadExtras);
            sendintent.putExtra("alert_type", 58);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than from an Activity.
            sendintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendintent);
        }
    }

    /**
     * Opens the package as a zip, reads its updater-script line by line, and returns true at the
     * first line that formats userdata. For example, format("ext4", "EMMC", "/dev/block/userdata",
     * "0", "/data"); matches. A missing script entry, a read error or no matching line gives
     * false.
     */
    private boolean hasClearUserdataInfo(File zipfile) {
        ZipFile zip = null;

        try {
            zip = new ZipFile(zipfile);
            if (zip != null) {
                try {
                    if (Const.LOG) Log.d(TAG, "hasClearUserdataInfo(): start to read script file = " + zipfile);
                    ZipEntry scriptEntry = zip.getEntry(UPDATE_SCRIPT_ENTRY);
                    if (scriptEntry != null) {
                        BufferedReader scriptReader
                            = new BufferedReader(new InputStreamReader(zip.getInputStream(scriptEntry)));
                        for (String line = scriptReader.readLine(); line != null; line = scriptReader.readLine()) {
                            // String.matches must cover the whole line, so the line has to start
                            // with format( and end with ); with nothing after it.
                            if (line.matches("^format\\(.*userdata\".*\\);")) {
                                if (Const.LOG) Log.d(TAG, "Image upgrade will clean userdata.");
                                return true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error reading zip file. ",ex);
                } finally {
                    zip.close();
                    // Setting zip to null after a successful close keeps the outer finally from
                    // closing it a second time.
                    zip = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading zip file. ", e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 when the file is missing or is a directory, so the preload step receives 0 rather
     * than an error.
     */
    private long getFileLength(File fotaFile) {
        long fileSize = 0;
        try {
            if (fotaFile.exists() && !fotaFile.isDirectory()) {
                fileSize = fotaFile.length();
            }
        }catch(Exception e) {
            Log.e(TAG, "Fail to check the FOTA package length: "+e);
        }
        if (Const.LOG) Log.d(TAG, "getFileLength() : The file size = "+ fileSize);
        return fileSize;
    }

    /**
     * Returns 0 when the file is missing or is a directory, matching getFileLength above.
     */
    private long getFileModifyTime(File fotaFile) {
        long fileTime = 0;
        try {
            if (fotaFile.exists() && !fotaFile.isDirectory()) {
                fileTime = fotaFile.lastModified();
            }
        }catch(Exception e) {
            Log.e(TAG, "Fail to check the FOTA package : "+e);
        }
        if (Const.LOG) Log.d(TAG, "getFileModifyTime() : The last modified time = "+ fileTime);
        return fileTime;
    }

}
