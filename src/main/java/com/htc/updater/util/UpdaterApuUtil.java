/*
 * Installs downloaded app-update packages whose records are kept in the appupdate table of
 * UpdaterProvider. InstallThread looks up the records for one downloaded source and checks that
 * each APK opens as a zip and that the data partition has room. It then either broadcasts a
 * failure and clears the batch, or hands the list to installMultipleAPK. installMultipleAPK
 * installs one APK at a time, and MultipleApkInstallObserver calls it again after each success.
 * When the list runs out, the record is marked finished and the next unfinished record is queued,
 * or the whole batch is reported done. The static mLock and mNewPackageName are shared between the
 * installing thread and the observer callback. Every path that calls removeAllAppRecord reads the
 * status JSON and timestamps from the table first.
 */
package com.htc.updater.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.updater.db.UpdaterProvider;
import com.htc.updater.service.ApuFinishService;
import com.htc.updater.service.StartDownloadService;
import com.htc.wrap.android.content.pm.HtcWrapPackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and nested types. All shared state lives in static fields, so every
 * caller in the process sees the same lock and the same pending new-package name.
 */
public class UpdaterApuUtil {

    /**
     * run() executes on whichever thread calls it (DownloadEventService calls run(), not start()),
     * and that thread can block for up to 90 s inside installMultipleAPK.
     */
    public static class InstallThread extends Thread
    {
        Context mContext = null;
        String mApkUrl = null;
        String mApkPath = null;

        
        /**
         * strApkUrl is the download source and serves as the key into the source column of
         * appupdate. strApkFile is the local file: a single APK, or a zip of APKs when the record
         * carries multipleApksInfo.
         */
        public InstallThread(Context context, String strApkUrl, String strApkFile)
        {
            mContext = context;
            mApkUrl = strApkUrl;
            mApkPath = strApkFile;
        }

        public void run()
        {
            if(Const.LOG) Log.d(TAG, "InstallThread start! mApkUrl:" + "" + "mApkPath:" + (Const.LOG ? mApkPath : ""));
         
            // getInstallInfo returns null when no record matches or an extracted APK can't be
            // matched. It returns an empty list when a multiple-APK archive unpacks to a count
            // other than the declared one. Both cases set bFileCorrupt and leave nTotalApkSize at
            // 0.
            ArrayList<InstallInfo> aryInstallInfo = getInstallInfo(mApkUrl, mApkPath, mContext);

            long nTotalApkSize = 0;
            boolean bFileCorrupt = false;
            if(aryInstallInfo!=null && aryInstallInfo.size()>0)
            {
                for (InstallInfo info:aryInstallInfo)
                {
                    // The OR keeps the flag set once any APK fails to open, so one bad APK among
                    // three marks the whole batch corrupt. Sizes are still summed for every entry,
                    // and the log line repeats for each entry after the first bad one.
                    bFileCorrupt = bFileCorrupt || checkFileCorrupt(info.apkPath);
                    if(bFileCorrupt && Const.LOG) Log.d(TAG, "Apk file is corrupted!! Apk:" + (Const.LOG ? info.apkPath : ""));
                    if(Const.LOG) Log.d(TAG, "Apk:" + (Const.LOG ? info.apkPath : "") + ", Size:" + info.apkSize);
                    nTotalApkSize += info.apkSize;
                }
            }
            else
            {
                bFileCorrupt = true;
            }               
            long nFreeUserDataSize = checkPartitionFreeSize(PRITITION_DATA);
            // Example: 40,000,000 bytes of APKs need 60,000,000 bytes usable on the data
            // partition. With a null or empty list the requirement is 0, which never exceeds the
            // non-negative free size, so control falls through to the corrupt branch.
            long nDesireFreeSize = (long) (nTotalApkSize*CACHE_SIZE_SCALE);
            if(Const.LOG) Log.d(TAG, "FreeCacheSize:[" + nFreeUserDataSize + "]bytes. Needed Data partition Size:[" + nDesireFreeSize + "]bytes");
            
            // Free space is tested before corruption, so when both conditions hold the broadcast
            // carries ErrCode 30 rather than 20.
            if(nDesireFreeSize>nFreeUserDataSize)
            {
                // do not have enough free user data size to install APK
                Log.i(TAG, "No enough free user data space for installation. Cancel the procedure. Available user data:" + nFreeUserDataSize);                                        
                // Must run before removeAllAppRecord below, because it reads the unfinished
                // records from the same table.
                saveSmallestTimestampOfUninstallAPK(mContext);
                Intent broadcastIntent = new Intent("com.htc.checkin.APPUPDATE_FAIL");
                broadcastIntent.putExtra("popDirectly", true );
                broadcastIntent.putExtra("ErrCode", 30);
                broadcastIntent.putExtra("ErrType", FAIL_TYPE_FILE);                                        
                broadcastIntent.putExtra("ErrMessage", "(In ApkDownloadCompletedReceiver) ApkSize:" + nTotalApkSize + ". Free Data partition:" + nFreeUserDataSize);
                // ErrCode is read back from the intent, so the failed entry's errorCode is the
                // string form of the int just stored. collectAPInstallStatus also reads the table,
                // so this extra has to be built before the records are removed.
                broadcastIntent.putExtra("apkinfo", UpdaterApuUtil.collectAPInstallStatus((String.valueOf(broadcastIntent.getIntExtra("ErrCode", -1))), broadcastIntent.getStringExtra("ErrMessage"), mContext).toString());
                if(SharedPreferencesUtil.getTriggerFromIndividualFlag(mContext))
                {
                    broadcastIntent.putExtra("package_name", SharedPreferencesUtil.getIndividualPackageName(mContext));
                }
                // sendBroadcast with a permission string delivers only to receivers that hold that
                // permission. The package_name extra, added above, appears only when the update
                // was triggered for a single package.
                mContext.sendBroadcast(broadcastIntent, "com.htc.permission.APP_PLATFORM");                                            
                StartDownloadService.removeAllDownloads(mContext, Const.UpdateType.APU);
                // Only the low-space branch deletes the downloaded file; the corrupt branch leaves
                // it on disk and clears only downloads and records.
                deleteDownloadedFile(mApkPath);
                removeAllAppRecord(mContext);
            }
            else if(bFileCorrupt)
            {
                // file is corrupted
                if(Const.LOG) Log.d(TAG, "Apk file is corrupted!! Apk:" + (Const.LOG ? mApkPath : ""));                        
                saveSmallestTimestampOfUninstallAPK(mContext);
                Intent broadcastIntent = new Intent("com.htc.checkin.APPUPDATE_FAIL");
                broadcastIntent.putExtra("popDirectly", true );
                broadcastIntent.putExtra("ErrCode", 20);
                broadcastIntent.putExtra("ErrType", FAIL_TYPE_INSTALL);                                        
                broadcastIntent.putExtra("ErrMessage", "Apk file is corrupted. apk:" + mApkPath);
                broadcastIntent.putExtra("apkinfo", UpdaterApuUtil.collectAPInstallStatus((String.valueOf(broadcastIntent.getIntExtra("ErrCode", -1))), broadcastIntent.getStringExtra("ErrMessage"), mContext).toString());
                if(SharedPreferencesUtil.getTriggerFromIndividualFlag(mContext))
                {
                    broadcastIntent.putExtra("package_name", SharedPreferencesUtil.getIndividualPackageName(mContext));
                }                                        
                mContext.sendBroadcast(broadcastIntent, "com.htc.permission.APP_PLATFORM");
                StartDownloadService.removeAllDownloads(mContext, Const.UpdateType.APU);
                removeAllAppRecord(mContext);                    
            }                    
            else
            {                        
                if(Const.LOG) Log.d(TAG, "Check file corrupt status Pass:" + (Const.LOG ? mApkPath : ""));                               
                // Start to install APK
                if(Const.LOG) Log.d(TAG, "Start to install APK ! File:["  + mApkPath + "]");
                
                // Tells the progress UI to show, carrying the stored progress value and the
                // source, before any package manager call is made.
                Intent broadcastIntent = new Intent("com.htc.checkin.APP_NOTIFY");
                broadcastIntent.putExtra("NotifyType", "show");
                broadcastIntent.putExtra("Progress", SharedPreferencesUtil.getApuUpdateProgress(mContext));
                broadcastIntent.putExtra("URL", mApkUrl);                
                mContext.sendBroadcast(broadcastIntent, "com.htc.permission.APP_PLATFORM");

                // This thread's id matches the check inside installMultipleAPK, so this first call
                // waits on mLock after starting an install. Calls made from the observer pass 0
                // and never wait.
                installMultipleAPK(mApkUrl, aryInstallInfo, mContext, android.os.Process.myTid());
            }                    
        }//end run
    }//end InstallThread 


    /**
     * An adapter with no rows: getCount is 0, getItem is null, and getView hands back convertView
     * unchanged. A list bound to it shows nothing.
     */
    public static class DummyAdapter extends BaseAdapter 
    {
        public DummyAdapter(Context context) {
        }

        public int getCount() {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }
    }


    /**
     * Receives the package manager's result for one APK. On success it records a newly installed
     * package name and continues with the same shared list. On failure it reports, clears the
     * batch and wakes the waiting InstallThread.
     */
    private static class MultipleApkInstallObserver extends IPackageInstallObserver.Stub
    {
        /**
         * Set in the constructor, which installMultipleAPK calls just before installPackage. The
         * logged time therefore covers the package manager's work on this one APK.
         */
        long nStart = 0;
        /**
         * This is the same list object installMultipleAPK is draining. The entry being installed
         * has already been removed from the front, so the next call resumes with the following
         * entry.
         */
        ArrayList<InstallInfo> mInstallInfoList;
        String mSource;
        Context mContext;
        public int returnCode;

        public MultipleApkInstallObserver(String source, ArrayList<InstallInfo> installInfoList, Context context) 
        {
            nStart = System.currentTimeMillis();
            mInstallInfoList = installInfoList;
            mSource = source;
            mContext = context;
        }

        public void packageInstalled(String packageName, int returnCode) 
        {
            float fTime = (float)(System.currentTimeMillis()-nStart)/(float)1000;
            Log.i(TAG, "[" + (Const.LOG ? packageName : "") + "] is installed. returnCode:" + (Const.LOG ? returnCode : "") + ". Time consumed: " + fTime);
            // The name comes from the appupdate record for the source, not from the callback. For
            // a multiple-APK record, the failure message names the record's package rather than
            // the sub-APK that failed.
            String strMainPackageName = getPackageNameBySource(mSource, mContext);
            if (returnCode != PackageManager.INSTALL_SUCCEEDED)
            {
                Log.e(TAG, "[" + strMainPackageName + "] installation failed. returnCode:" + (Const.LOG ? returnCode : ""));

                // Runs before removeAllAppRecord so the unfinished records are still there to
                // read. ErrCode 21 is used for a package manager result, 20 for a file that won't
                // open, and 30 for low space.
                saveSmallestTimestampOfUninstallAPK(mContext);
                Intent broadcastIntent = new Intent("com.htc.checkin.APPUPDATE_FAIL");
                broadcastIntent.putExtra("popDirectly", true );
                broadcastIntent.putExtra("ErrCode", 21);
                broadcastIntent.putExtra("ErrType", FAIL_TYPE_INSTALL);                  
                broadcastIntent.putExtra("ErrMessage", "PkgName:" + strMainPackageName + ". returnCode:" + returnCode);
                broadcastIntent.putExtra("apkinfo", UpdaterApuUtil.collectAPInstallStatus((String.valueOf(broadcastIntent.getIntExtra("ErrCode", -1))), broadcastIntent.getStringExtra("ErrMessage"), mContext).toString());
                if(SharedPreferencesUtil.getTriggerFromIndividualFlag(mContext))
                {
                    broadcastIntent.putExtra("package_name", SharedPreferencesUtil.getIndividualPackageName(mContext));
                }
                mContext.sendBroadcast(broadcastIntent, "com.htc.permission.APP_PLATFORM");        
                StartDownloadService.removeAllDownloads(mContext, Const.UpdateType.APU);
                removeLastInstallFiles(mContext);
                removeAllAppRecord(mContext);
                // Wakes InstallThread if it is waiting inside installMultipleAPK. Without this
                // notify it stays blocked until TIMEOUT_INSTALL_WAIT runs out.
                synchronized(mLock) 
                {
                    if(Const.LOG) Log.d(TAG, "unlock the mLock to show the download progress UI.");
                    mLock.notify();
                }
            } 
            else 
            {
            
                // if new install package, then record this package name into the new package name table
                
                if (mNewPackageName != null && !mNewPackageName.isEmpty())
                {
                    if (Const.LOG)
                    {
                        Log.d(TAG, "MUM feature, check this this new install package name = " + mNewPackageName);
                    }

                    // mNewPackageName was set by installMultipleAPK just before installPackage,
                    // only when the package was absent from the device. Being static, it holds the
                    // value from the most recent install call.
                    Cursor cursor = null;
                    boolean isExistInTable = false;

                    try
                    {
                        // The code queries first and inserts only when no row matches. Each new
                        // package name is therefore stored once, even when the same package is
                        // installed again in a later batch.
                        cursor = mContext.getContentResolver().query(
                                UpdaterProvider.NEW_PACKAGENAME_URI,
                                new String[] { "packageName" },
                                "packageName=?",
                                new String[] { mNewPackageName },
                                null);


                        if (cursor != null && cursor.getCount() > 0)
                        {
                            if (Const.LOG)
                            {
                                Log.d(TAG, "MUM feature, this package name = " + mNewPackageName + " already in table.");
                            }
                            isExistInTable = true;
                        }
                    
                        if (!isExistInTable)
                        {
                            if (Const.LOG)
                            {
                                Log.d(TAG, "MUM feature, insert this package name = [ " + mNewPackageName + " ] into table.");
                            }

                            ContentValues values = new ContentValues();
                            values.put("packageName", mNewPackageName);
                            mContext.getContentResolver().insert(UpdaterProvider.NEW_PACKAGENAME_URI,
                                    values);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A query or insert failure is only logged. The chain is not interrupted,
                        // and the next APK is still started below.
                        Log.e(TAG, "ERROR! can't record the new install package name : ", ex);
                    }
                    
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }
                } 
                
            	// Continues with the shortened list and caller id 0, so this call never waits on
            	// mLock. Once no installable entry remains, that call marks the record finished
            	// and picks the next record.
            	UpdaterApuUtil.installMultipleAPK(mSource, mInstallInfoList, mContext, 0);
            }
        }
    }

    /**
     * Every log line in the class uses this tag.
     */
    private static final String TAG = "UpdaterAPK | " + UpdaterApuUtil.class.getSimpleName();
    public static final String[] QUERY_PROJECTION = 
    {
        "_id", "entity", 
        "status", 
        "_data", "lastmod",
        "hint",
    };

    /**
     * Install types assigned by getInstallInfo. installMultipleAPK drops entries typed
     * STA_INSTALLED or left null and installs the rest.
     */
    private static final String STA_NEW = "new";
    private static final String STA_UPDATE = "update";
    private static final String STA_INSTALLED = "installed";
    /**
     * ErrType values: the low-space failure uses FAIL_TYPE_FILE, while corrupt files and package
     * manager failures use FAIL_TYPE_INSTALL.
     */
    private static final String FAIL_TYPE_INSTALL = "install";
    private static final String FAIL_TYPE_FILE = "file";
    public static final String FAIL_TYPE_DOWNLOAD = "download"; 

    /**
     * Column order matters: collectAPInstallStatus reads these by index 0 to 4. Inserting or
     * reordering a column shifts what each getString returns.
     */
    private static final String[] Query_APInstallStatus = 
    {
        "apkId",
        "packageName",
        "versionCode",
        "finished",
        "apkOrder",
    };

    /**
     * findNextProperAPK reads indexes 0, 1, 2 and 4, and both timestamp methods read index 3.
     * Reordering this array changes all of them.
     */
    public static final String[] Query_FindNextApk = 
    {
        "apkOrder",
        "source",
        "appSize",
        "timestamp",
        "multipleApksInfo",
    };

    /**
     * getInstallInfo reads these by index 0 to 4 in this order; index 4 may be null for single-APK
     * records.
     */
    private static final String[] Query_SELECT_InstallInfo = 
    {
        "packageName",
        "ableToUninstall",
        "installType",
        "appSize",
        "multipleApksInfo",
    };

    private static final String[] Query_SELECT_PackageName = 
    {
        "packageName",
    };

    /**
     * Both uses in this class bind it to UPDATE_STATUS_NOT_FINISH, so they see only records not
     * yet installed.
     */
    public static final String UPDATE_WHERE_FIND_NEXT_PROPERAPK = "finished=?";
    private static final String QUERY_WHERE_SOURCE = "source=?";
    private static final String UPDATE_WHERE_UPDATE_FINISHED = "packageName=?";

    public final static String APPUPDATE_TIMESTAMP = "appupdate_timestamp";  

    private static final String INTENT_APPUPDATE_SUCCESS = "com.htc.checkin.APPUPDATE_SUCCESS";

    /**
     * Multiplier applied to the summed APK sizes in InstallThread to get the free space the data
     * partition must have.
     */
    public static final float CACHE_SIZE_SCALE = 1.5f; 
    /**
     * Values of the finished column are kept as strings. markTaskAsFinished writes "1", and the
     * unfinished queries select "0".
     */
    public static final String UPDATE_STATUS_FINISH = "1";
    public static final String UPDATE_STATUS_NOT_FINISH = "0";

    ///////////////////////////////
    private static Object mLock = new Object();
    ///////////////////////////////
    private static long TIMEOUT_INSTALL_WAIT;
    /**
     * Written by installMultipleAPK before each install and read by the observer on success. It
     * holds a package name only when that package was not on the device before the install;
     * otherwise it is null.
     */
    private static String mNewPackageName;
    
    /**
     * Partition keys accepted by checkPartitionFreeSize, matched case-insensitively.
     */
    public static final String PRITITION_CACHE = "cache";
    public static final String PRITITION_DATA = "data";       

    static 
    {         
        // 90000 ms is the longest time installMultipleAPK waits on mLock for an observer signal.
        TIMEOUT_INSTALL_WAIT  = 90000 * 1;
    }
    
    ///////////////////////////////
        
    /////////////////////////////////////////////////
    // Save all successful and failed APKs into a json object of appupdate status
    /////////////////////////////////////////////////
    public static JSONObject collectAPInstallStatus(String strErrorCode, String strErrorMessage, Context newContext)
    {   

        if(Const.LOG) Log.d(TAG, "Start to collectAPInstallStatus!");
        
        // Builds {"tag1": count of finished rows as a string, "tag2": {"installed": [...],
        // "failed": [...]}}. Each key under tag2 appears only when it has content, so on an empty
        // table tag2 is an empty object and tag1 is "0".
        JSONObject objAPStatus = new JSONObject();        
        JSONObject objFailedJson = null;
        JSONObject objUploadJson= new JSONObject();
        JSONArray objInstalledJsonAry = null;
        String strFailedApkID = null;
        String strFailedPackageName = null;
        String strFailedVersionCode = null;
        // Starts at Integer.MAX_VALUE so the first unfinished row's apkOrder replaces it. Later
        // rows replace it only with a strictly smaller order.
        int nOrder = Integer.MAX_VALUE;
        int nInstallAPKCount = 0;
        
        Cursor cursor = null;

        try
        {
            ContentResolver cr = newContext.getContentResolver();
            cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                            Query_APInstallStatus,
                                            null,
                                            null,
                                            null);


            while(cursor!=null && cursor.moveToNext())
            {
                String strAPKID = cursor.getString(0);
                String strPackageName = cursor.getString(1);
                String strVersionCode = cursor.getString(2);
                String strUpdateStatus = cursor.getString(3);
                String strOrder = cursor.getString(4);
                
                // Example: rows with apkOrder 3 finished, and 5 and 2 unfinished, called with
                // error "21". The order-3 row goes to installed, the order-2 row becomes the
                // single failed entry, and tag1 is "1". When both arguments are null, as on
                // overall success, unfinished rows are skipped.
                if(strUpdateStatus.equals(UPDATE_STATUS_FINISH))
                {
                    if(Const.LOG) Log.d(TAG, "[Test] update succeed!");
                    
                    if(objInstalledJsonAry==null)
                    {
                        objInstalledJsonAry = new JSONArray();
                    }
                    JSONObject objJsonTemp = new JSONObject();
                    objJsonTemp.put("apkId", strAPKID);
                    // The package name is stored under the key className, the same field name the
                    // sub-APK entries of multipleApksInfo use for package names.
                    objJsonTemp.put("className", strPackageName);
                    objJsonTemp.put("versionCode", strVersionCode);

                    objInstalledJsonAry.put(objJsonTemp);     
                    nInstallAPKCount++;
                }
                else if(strErrorCode != null || strErrorMessage != null)
                {
                    if(Const.LOG) Log.d(TAG, "Update not finished!");
                    if(objFailedJson==null)
                    {
                        objFailedJson = new JSONObject();
                    }
                    int nOrderTemp = Integer.parseInt(strOrder);
                    if(nOrderTemp<nOrder)
                    {
                        nOrder = nOrderTemp;
                        strFailedApkID = strAPKID;
                        strFailedPackageName = strPackageName;
                        strFailedVersionCode = strVersionCode;
                    }
                }
                else
                {
                    if(Const.LOG) Log.d(TAG, "In collectAPInstallStatus(). It should be user discard mode.");
                }

            }

            //Generate status json object
            if(objInstalledJsonAry!=null)
            {
                objAPStatus.put("installed", objInstalledJsonAry);
            }
            
            // At most one failed entry is reported: the lowest-ordered unfinished record. It
            // carries the caller's code and message, with empty strings in place of null.
            if(objFailedJson!=null)
            {
                objFailedJson.put("apkId", strFailedApkID);
                objFailedJson.put("className", strFailedPackageName);
                objFailedJson.put("versionCode", strFailedVersionCode);
                objFailedJson.put("errorCode", (strErrorCode==null? "" : strErrorCode));
                objFailedJson.put("errorMsg", (strErrorMessage==null? "" : strErrorMessage));

                JSONArray objFailedJsonAry = new JSONArray();
                objFailedJsonAry.put(objFailedJson);
                
                if(Const.LOG) Log.d(TAG, "Get failed ap:[" + objFailedJsonAry.toString(4) + "]");
                objAPStatus.put("failed", objFailedJsonAry);
            }

            objUploadJson.put("tag1", String.valueOf(nInstallAPKCount));
            objUploadJson.put("tag2", objAPStatus);
            
            if(Const.LOG) Log.d(TAG, "JSON Object in collectAPInstallStatus: [" + objUploadJson.toString(4) + "]");        
        }
        catch (Exception e) 
        {
            // On any error the partly filled object is still returned. Callers always get a
            // non-null JSONObject, though tag1 and tag2 may be missing.
            Log.e(TAG, "Error in collectFailInfoinJsonobject. Error: ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }   
        
        return objUploadJson;
    }

    /////////////////////////////////////
    /////////////////////////////////////
    public static void saveSmallestTimestampOfUninstallAPK(Context newContext)
    {
        Cursor cursor = null;
        ContentResolver cr ;
        // Writes one less than the earliest timestamp among unfinished records. With unfinished
        // timestamps 1500 and 1000, it writes 999. With no unfinished rows, nothing is written.
        String[] aryStatusNotFinished = {UPDATE_STATUS_NOT_FINISH};
        long nTimeStamp = Long.MAX_VALUE;

        if(Const.LOG) Log.d(TAG, "save Smallest Timestamp Of Uninstall APK!");
        
        try
        {
            
            cr = newContext.getContentResolver();

            // A failed query is swallowed here. cursor stays null, the loop is skipped, and the
            // MAX_VALUE check below prevents any write.
            try
            {
                cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                                Query_FindNextApk,
                                                UPDATE_WHERE_FIND_NEXT_PROPERAPK,
                                                aryStatusNotFinished,
                                                null);
            }
            catch(Exception e)
            {
                if(Const.LOG) Log.d(TAG, "SQLiteException occured, Try to query old format of data base: " + e);
            }                            
                                            
            while(cursor!=null && cursor.moveToNext())
            {
                String strTimeStamp = cursor.getString(3);
                if(Const.LOG) Log.d(TAG, "Record from [appupdate] TimeStamp:[" + strTimeStamp + "]");

                // A non-numeric timestamp throws here and lands in the outer catch, so the scan
                // ends and nothing is written.
                long nTimeStampTemp = Long.parseLong(strTimeStamp);

                if(nTimeStampTemp<nTimeStamp)
                {
                    nTimeStamp = nTimeStampTemp;
                }                            
            }

            if(Const.LOG) Log.d(TAG, "Finally, get the minimum timestamp:[" + nTimeStamp + "]");                        

            if(nTimeStamp==Long.MAX_VALUE)
            {
                if(Const.LOG) Log.d(TAG, "Finally, no timestamp selected. Do not save to DB.");
            }
            else
            {
                // The write is skipped when the update was triggered for a single package; see
                // updateTimestampToHTCservices.
                updateTimestampToHTCservices(nTimeStamp-1, newContext);                        
            }                 
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Error in saveSmallestTimestampOfUninstallAPK. Error: ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
                
    }

    /**
     * Scans every record, finished or not, and writes the largest timestamp without adjustment.
     * Because the scan starts from -1, an empty table causes -1 to be written.
     */
    private static void saveBiggestTimestampOfInstallAPK(Context newContext)
    {
        Cursor cursor = null;
        ContentResolver cr;
        long nTimeStamp = -1;

        if(Const.LOG) Log.d(TAG, "Save the maximum Timestamp Of Install APK!");

        try
        {
            cr = newContext.getContentResolver();                
            cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                            Query_FindNextApk,
                                            null,
                                            null,
                                            null);


            while(cursor!=null && cursor.moveToNext())
            {
                String strTimeStamp = cursor.getString(3);
                if(Const.LOG) Log.d(TAG, "Record from [appupdate] TimeStamp:[" + strTimeStamp + "]");

                long nTimeStampTemp = Long.parseLong(strTimeStamp);

                if(nTimeStampTemp>nTimeStamp)
                {
                    nTimeStamp = nTimeStampTemp;
                }                            
            }

            if(Const.LOG) Log.d(TAG, "Finally, get the Maximum timestamp:[" + nTimeStamp + "]");                        
            updateTimestampToHTCservices(nTimeStamp, newContext);  
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Error in saveBiggestTimestampOfInstallAPK. Error: ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////
    // Write cloud update time stamp to HTCservices
    ////////////////////////////////////////////////////////////    
    public static void updateTimestampToHTCservices(long timeStamp, Context newContext)
    {
        if(Const.LOG) Log.d(TAG, "Write time stamp to HTCservices:" + timeStamp);
                            
        // When the update was triggered for a single package, nothing is written. Otherwise the
        // value goes to Const.SETTINGS_CONTENT_URI as a row with _name "timestamp" and _value
        // holding the number as text.
        if(SharedPreferencesUtil.getTriggerFromIndividualFlag(newContext))
        {
            if(Const.LOG) Log.d(TAG, "No need to update timestamp to HTCservices");
        }
        else
        {
            ContentResolver cr = newContext.getContentResolver();
            
            try
            {
                String strTS_value = String.valueOf(timeStamp);
                ContentValues cv2 = new ContentValues();
                cv2.put("_name", "timestamp");
                cv2.put("_value", strTS_value);
                cr.insert(Const.SETTINGS_CONTENT_URI, cv2);
            }
            catch(Exception e)
            {
                Log.e(TAG, "updateTimestampToHTCservices failed. Error:", e) ;
            }
        } 
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static DownloadInfo findNextProperAPK(Context newContext)
    {
        // Picks the unfinished record with the smallest apkOrder and returns its source and
        // expected size. Sizes from appSize are doubled for records with multipleApksInfo.
        Cursor cursor = null;
        int nOrder = Integer.MAX_VALUE;
        String strSource = null;
        long nSize = -1;
        
        if(Const.LOG) Log.d(TAG, "Fine next proper APK by order!");

        try
        {
            ContentResolver cr = newContext.getContentResolver();
            // get the source of app that its apk order is the smallest number.
            // only the records that are not finished yet
            String[] aryStatusNotFinished = {UPDATE_STATUS_NOT_FINISH};
            try
            {
                cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                                Query_FindNextApk,
                                                UPDATE_WHERE_FIND_NEXT_PROPERAPK,
                                                aryStatusNotFinished,
                                                null);
            }
            catch(Exception e)
            {
                if(Const.LOG) Log.d(TAG, "SQLiteException occured, Try to query old format of data base: " + e);
                // Rethrown so the outer catch returns a null source. This differs from
                // saveSmallestTimestampOfUninstallAPK, which swallows the same failure.
                throw e;
            }            
            
            while(cursor!=null && cursor.moveToNext())
            {
                String strOrderTemp = cursor.getString(0);
                String strSourceTemp = cursor.getString(1);
                String strSizeTemp = cursor.getString(2);

                if(Const.LOG) Log.d(TAG, "Record from [appupdate] Order:[" + strOrderTemp + "], Source:[" + "], Size:[" + strSizeTemp + "]");

                int nOrderTemp = Integer.parseInt(strOrderTemp);
                long nSizeTemp = Long.parseLong(strSizeTemp);
                // Example: unfinished rows (order 4, size 10,000,000, multipleApksInfo set) and
                // (order 2, size 3,000,000, none). Order 2 wins with size 3,000,000. Had order 4
                // been lowest, its size would be reported as 20,000,000. Ties keep the first row
                // read.
                if(nOrderTemp<nOrder)
                {
                    nOrder = nOrderTemp;
                    strSource = strSourceTemp;
                    nSize = nSizeTemp;
                    
                    String strMultipleApksInfo = null;
                    try
                    {
                        // Any error reading column 4 is ignored, and the row is then sized as a
                        // single APK.
                        strMultipleApksInfo = cursor.getString(4);
                    }
                    catch(Exception e)
                    {
                        //Do Nothing
                    }

                    if(strMultipleApksInfo!=null && strMultipleApksInfo.length()>0)
                    {
                        //Double the size for multiple-APK
                        nSize = nSizeTemp*2;
                    }
                    else
                    {
                        nSize = nSizeTemp;
                    }
                }                            
            }

            // No unfinished rows were found. The sentinel source NoAppUpdate, with order and size
            // -1, tells installMultipleAPK that the batch is complete.
            if(nOrder==Integer.MAX_VALUE && strSource==null)
            {
                nOrder = -1;
                strSource = "NoAppUpdate";
                nSize = -1;                            
            }
            
            if(Const.LOG) Log.d(TAG, "Finally, we get Order:[" + nOrder + "], Source:[" + "], Size:[" + nSize + "]");                        
        }
        catch(Exception e)
        {                        
            Log.e(TAG, "Error when querying appupdate. Error: " + e);
            // On a query or parse error the source is null, while order and size keep whatever the
            // scan had reached.
            strSource = null;
        }  
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
        
        return new DownloadInfo(strSource, nOrder, nSize);
    }

    /**
     * Installs the first pending APK of installInfoList, removing it and any skipped entries from
     * the front of the list. When no pending entry remains, it finishes the record for source and
     * then either reports success for the whole batch or queues the next record. Only a call whose
     * nCallerTID equals the current thread id waits on mLock after starting an install.
     */
    public static void installMultipleAPK(String source, ArrayList<InstallInfo> installInfoList, Context newContext, int nCallerTID)
    {
        if(Const.LOG) Log.d(TAG, "installMultipleAPK source:" + "" + " installInfoList size:" + installInfoList.size() + ", Caller TID = " + nCallerTID);
        
        InstallInfo installInfo = null;

        //Get one apk from installInfoList
        if(installInfoList!=null)
        {
            // Entries typed installed, or with no type, are dropped without installing. The loop
            // stops at the first new or update entry. Example: [installed, update, new] installs
            // the update entry and leaves [new] for the next call.
            while(installInfoList.size()>0)
            {
                installInfo = installInfoList.remove(0);

                if(Const.LOG) Log.d(TAG, "APK:[" + installInfo.apkPackageName + "],  installType:" + installInfo.apkInstallType);

                if(installInfo.apkInstallType==null || installInfo.apkInstallType.equals(STA_INSTALLED))
                {
                    //Nothing to do here

                }
                else
                {
                    break;
                }

                // Reached only for skipped entries, so installInfo is non-null after the loop only
                // when a pending entry was found.
                installInfo = null;
            }
        }

        if(installInfo!=null)
        {
            try
            {
                /////////////////////////////////////////////////
                //Install one apk

                String strApkPath = installInfo.apkPath;
                // A path ending in .uninstall is installed from the name without that suffix:
                // /x/app.apk.uninstall becomes /x/app.apk. replace removes every occurrence of the
                // text, not only the trailing one.
                if(strApkPath!=null && strApkPath.endsWith(".uninstall"))
                {
                    strApkPath = strApkPath.replace(".uninstall", "").trim();                    
                }
                
                Uri objUri = Uri.fromFile(new File(strApkPath));        
                
                if(Const.LOG)  Log.d(TAG, "the apk uri for package manager is = " + objUri.toString());
                if(Const.LOG) Log.d(TAG, "getEncodedPath:[" + objUri.getEncodedPath() + "]");      
                
                // The observer gets the same list, which no longer holds the entry being
                // installed, so its success callback starts from the following entry.
                MultipleApkInstallObserver objObs = new MultipleApkInstallObserver(source, installInfoList, newContext);                
                int nFlags = 2;  
                
                if(Const.LOG) Log.d(TAG, "Start to install, ableToUninstall: " + installInfo.apkAbleToUninstall);

                // get package name for updating new install package name (Multiple user mode (MUM))                
                PackageManager pm = newContext.getPackageManager();
                // Cleared and then set before installPackage. The observer's callback therefore
                // sees a name from this install only if the package was absent beforehand.
                mNewPackageName = null;

                if (!isPackageExists(pm, installInfo.apkPackageName))
                {
                    mNewPackageName = installInfo.apkPackageName;
                }

                // The installer name passed to HtcWrapPackageManager depends only on whether the APK is
                // marked uninstallable.
                if(installInfo.apkAbleToUninstall)
                {
                    //Install APK
                    HtcWrapPackageManager.installPackage(newContext, objUri, objObs, nFlags, "HTCInstaller");                            
                }
                else
                {
                    HtcWrapPackageManager.installPackage(newContext, objUri, objObs, nFlags, "HTCFotaAppInstaller");   
                }

                // objObs.returnCode is written nowhere in this class.
                if(objObs.returnCode != PackageManager.INSTALL_SUCCEEDED && objObs.returnCode != 0 && Const.LOG)
                {
                    Log.d(TAG, "Install package fail [" + objUri.getLastPathSegment() + "]" + ". Return Code:" + objObs.returnCode);
                }
                
                if(Const.LOG) Log.d(TAG, "Current tid = " + android.os.Process.myTid());

                // Only the InstallThread call passes its own id; observer-driven calls pass 0 and
                // return at once. The wait ends on a notify from a failure, from the batch
                // finishing, or from the next record being queued, or after TIMEOUT_INSTALL_WAIT.
                // A success that only moves on to the next APK of the same record does not notify.
                if (nCallerTID != 0 && nCallerTID == android.os.Process.myTid())
                {
                    //Be blocked here to wait for the install observer.
                    synchronized(mLock) 
                    {
                        try
                        {
                            if(Const.LOG) Log.d(TAG, "mLock wait for package installed observer");
                            mLock.wait(TIMEOUT_INSTALL_WAIT);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Errors from path handling or installPackage are only logged. No failure
                // broadcast is sent, and the records stay in the table.
                Log.e(TAG, "Error in installMultipleAPK()", e);                
            }                   
        }
        else
        {
            
            /////////////////////////////////////////////////////////////
            // finish one apk, do the next apk
            removeLastInstallFiles(newContext);
            ////////////////////////////////////////////////////////////////////////////////////////////////
            boolean bIndividualApu = SharedPreferencesUtil.getTriggerFromIndividualFlag(newContext);
            // Empty unless the update was triggered for a single package. The name is read before
            // any record is removed.
            String strBroadcastApuPackageName = "";
            if(bIndividualApu)
            {
                strBroadcastApuPackageName = SharedPreferencesUtil.getIndividualPackageName(newContext);
            }
            
            String strPackageName = getPackageNameBySource(source, newContext);

            if(Const.LOG) Log.d(TAG, "Prepare to mark a record in table appupdate is finished. packageName:[" + (Const.LOG? strPackageName : "") + "], source:[" + "" + "]");
            // Marking the record finished first matters. The timestamp query and findNextProperAPK
            // both select only unfinished rows, so the record just installed is excluded from
            // both.
            markTaskAsFinished(strPackageName, newContext); 

            // save smallest timestamp
            saveSmallestTimestampOfUninstallAPK(newContext);
            
            DownloadInfo DLInfo = findNextProperAPK(newContext);

            Intent objNotifyIntent = new Intent("com.htc.checkin.APP_NOTIFY");
            /////////////////////////////////////////////////////////////////////////////////////////////////////////                  
            if("NoAppUpdate".equals(DLInfo.getSource()))
            {
                if(Const.LOG) Log.d(TAG, "Done!!  No APK to install!!");
                
                // Runs before removeAllAppRecord, over rows that are now all finished, so the
                // largest timestamp of the batch is written.
                saveBiggestTimestampOfInstallAPK(newContext);
 
                // With a null code and message the failed list is left out, so the success report
                // lists only installed entries.
                JSONObject objAPStatus = collectAPInstallStatus(null, null, newContext);
                Intent objBroadcastIntent = new Intent(INTENT_APPUPDATE_SUCCESS);
                objBroadcastIntent.putExtra("apkinfo", objAPStatus.toString());
                Log.i(TAG, "bIndividualApu " + bIndividualApu + " package_name " + strBroadcastApuPackageName );
                if(bIndividualApu)
                {
                    objBroadcastIntent.putExtra("package_name", strBroadcastApuPackageName);
                }
                
                newContext.sendBroadcast(objBroadcastIntent, "com.htc.permission.APP_PLATFORM");

                if(Const.LOG) Log.d(TAG, "Appupdate completed successfully. Send intent: [" + INTENT_APPUPDATE_SUCCESS + "]");
                                            
                Intent intent = new Intent(newContext, ApuFinishService.class);
                newContext.startService(intent);

                // Records and downloads are cleared only after the success broadcast has been
                // built from them.
                removeAllAppRecord(newContext);
                
                StartDownloadService.removeAllDownloads(newContext, Const.UpdateType.APU); // remove any remaining app update downloads
                
                synchronized(mLock) 
                {
                    if(Const.LOG) Log.d(TAG, "unlock the mLock to show the download progress UI.");
                    mLock.notify();
                }
                
            }
            else
            {
                // Sends a cancel notify with progress 10/10 for the finished record. package_name
                // is added only when the update was triggered for a single package.
                objNotifyIntent.putExtra("NotifyType", "cancel");
                objNotifyIntent.putExtra("Progress", "10/10");
                
                if(bIndividualApu)
                {
                    objNotifyIntent.putExtra("package_name", strBroadcastApuPackageName);
                }
                newContext.sendBroadcast(objNotifyIntent, "com.htc.permission.APP_PLATFORM");
                
                // mLock is notified before the next record is handed to
                // StartDownloadService.insertApuDownloadDB. This releases InstallThread for the
                // record just finished.
                synchronized(mLock) 
                {
                    if(Const.LOG) Log.d(TAG, "unlock the mLock to show the download progress UI.");
                    mLock.notify();
                }
                //Install next APK
                StartDownloadService.insertApuDownloadDB(newContext, DLInfo);
            }
        }
        
    }

    /**
     * Turns the appupdate record for strSource into InstallInfo entries. A single-APK record
     * yields one entry for strPath. A multiple-APK record unzips strPath and yields one entry per
     * extracted APK, sorted by apkIndex.
     */
    private static ArrayList<InstallInfo> getInstallInfo(String strSource, String strPath, Context newContext)
    {    
        ArrayList<InstallInfo> installInfoList = null;

        Cursor cursor = null;
        
        String[] aryURL = {strSource};

        try
        {
            ContentResolver cr = newContext.getContentResolver();
            cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                            Query_SELECT_InstallInfo,
                                            QUERY_WHERE_SOURCE,
                                            aryURL,
                                            null);
                                            
            while(cursor!=null && cursor.moveToNext())
            {
                installInfoList = new ArrayList<InstallInfo>();
                
                InstallInfo installInfo = null;
                boolean bAbleToUninstall = false;
                String packageName = cursor.getString(0);
                String strAbleToUninstall = cursor.getString(1);
                String strInstallType = cursor.getString(2);   
                long apkSize = 0;
                
                String strApkSize = cursor.getString(3);
                String strMultipleApksInfo = null;
                try
                {
                    strMultipleApksInfo = cursor.getString(4);
                }
                catch(Exception e)
                {
                    //Do Nothing
                }

                if(strMultipleApksInfo!=null && strMultipleApksInfo.length()>0)
                {                    
                    // The multipleApksInfo JSON supplies apkCount and one entry per APK, with
                    // index, className, versionCode and ableToUninstall, all used below.
                    apkInfo.MultipleApksInfo objMultipleApksInfo = new apkInfo.MultipleApksInfo(new JSONObject(strMultipleApksInfo));
                    
                    if(Const.LOG) Log.d(TAG, "Multiple apk file. apkCount:" + objMultipleApksInfo.apkCount);

                    // Unpacks the downloaded zip next to itself. The number of extracted files
                    // must equal apkCount exactly; otherwise no entries are added for this record.
                    ArrayList<String> aryNewUnzipFile = unZipFile(strPath);
                    if (aryNewUnzipFile != null)
                    {
                        if (aryNewUnzipFile.size() > 0)
                        {
                            if(aryNewUnzipFile.size()==objMultipleApksInfo.apkCount)
                            {
                                PackageManager pm = newContext.getPackageManager();
                                                                
                                //Check Version code here                                
                                for(String apkPath : aryNewUnzipFile)
                                {      
                                    // Reads the package name from each extracted file. A file that
                                    // can't be parsed makes the whole lookup return null.
                                    PackageInfo apkPackageInfo = pm.getPackageArchiveInfo(apkPath, 0);
                                    if(apkPackageInfo==null)
                                    {
                                        if(Const.LOG) Log.d(TAG, "Can't parse apkPath:" + (Const.LOG ? apkPath : ""));
                                        return null;
                                    }
                                    for(apkInfo.SubApkInfo subAPK : objMultipleApksInfo.apksInfo)
                                    {
                                        //Find out the subAPK info corresponding to this apk
                                        if(apkPackageInfo.packageName.equals(subAPK.className))
                                        {
                                            try
                                            {
                                                //check appVersionCode here                                                
                                                PackageInfo localPackageInfo = pm.getPackageInfo(subAPK.className, 0);

                                                // An offered versionCode strictly greater than the
                                                // installed one means update. Equal or lower means
                                                // installed, and the entry is skipped later; a
                                                // package absent from the device is new. Example:
                                                // offered 12 over installed 12 gives installed.
                                                if(subAPK.versionCode>localPackageInfo.versionCode)
                                                {
                                                    strInstallType = STA_UPDATE;
                                                }
                                                else
                                                {
                                                    strInstallType = STA_INSTALLED;
                                                }
                                            }
                                            catch(PackageManager.NameNotFoundException e)
                                            {
                                                strInstallType = STA_NEW;
                                            }
                                            
                                            File newFile = new File(apkPath);
                                            // Size is the extracted file's length, not the
                                            // record's appSize. For multiple-APK records, the
                                            // per-APK ableToUninstall value overrides the record's
                                            // column.
                                            installInfo = new InstallInfo(subAPK.index, subAPK.ableToUninstall, subAPK.className, apkPath, strInstallType, newFile.length());
                                            break;
                                        }                                            
                                    }                                        
                                    
                                    if(installInfo==null)
                                    {
                                        if(Const.LOG) Log.d(TAG, "Can't fill InstallInfo of apkPath:" + (Const.LOG ? apkPath : ""));
                                        return null;
                                    }
                                    
                                    int i = 0;
                                    // Insertion keeps the list ascending by apkIndex, with equal
                                    // indexes placed after existing ones. Example: files arriving
                                    // with indexes 2, 0, 1 give [2], then [0, 2], then [0, 1, 2].
                                    for(i=0; i<installInfoList.size(); i++)
                                    {
                                        if(installInfo.apkIndex<(installInfoList.get(i)).apkIndex)
                                        {
                                            break;
                                        }
                                    }
                                    installInfoList.add(i, installInfo);
                                    
                                    if(Const.LOG) Log.d(TAG, "Add InstallInfo[" + installInfo.apkPackageName + "][" + installInfo.apkIndex + "][" + installInfo.apkInstallType + "] of apkPath:" + (Const.LOG ? apkPath : "") + " to pos " + i);
                
                                    installInfo = null;
                                }                                    
                            }
                            else
                            {
                                if(Const.LOG) Log.d(TAG, "Unzip file count:" + aryNewUnzipFile.size() + "is not match apkCount");
                            }                                    
                        }                                
                    }                            
                }
                else
                {
                    //Add single apk file to installInfoList
                    if(strAbleToUninstall!=null && strAbleToUninstall.equals("true"))
                    {
                        // Only the exact string true enables this; any other value, including True
                        // or null, leaves the APK not uninstallable.
                        bAbleToUninstall = true;
                    }
                    
                    try
                    {
                        // An unparsable appSize leaves 0, which lowers the free-space requirement
                        // in InstallThread by this APK's share.
                        apkSize = Long.parseLong(strApkSize);    
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "Error in get apkSize:" + apkSize, e);
                    }

                    // A single APK uses the downloaded path itself, index 0, and the install type
                    // stored in the record.
                    installInfo = new InstallInfo(0, bAbleToUninstall, packageName, strPath, strInstallType, apkSize);                    
                    
                    installInfoList.add(installInfo);
                    if(Const.LOG) Log.d(TAG, "Standalone apk file :[" + packageName + "] uninstallable:" + bAbleToUninstall);
                }            
            }                                    
        }
        catch(Exception e)
        {
            // Errors, bad JSON included, are logged, and whatever list was built so far is
            // returned.
            Log.e(TAG, "Error in getInstallInfo()", e); 
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        return installInfoList;
    }


    /**
     * Extracts every file entry of the archive into the archive's own directory and returns the
     * absolute paths written. Directories are created but not listed, so the count checked in
     * getInstallInfo covers files only.
     */
    private static ArrayList<String> unZipFile(String unzipFileName) 
    {
        ArrayList<String> aryNewUnzipFile = new ArrayList<String>();
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;

        if(Const.LOG) Log.d(TAG, "Start to unZipFile path:" + (Const.LOG ? unzipFileName : ""));

        try 
        {                
            File objSourceFile = new File(unzipFileName);
            // A path with no parent directory throws here and yields an empty list.
            String strUnzipFileDir = objSourceFile.getParentFile().getAbsolutePath().trim();

            if(!strUnzipFileDir.endsWith(File.separator))
            {
                strUnzipFileDir += File.separator;
            }
            
            File objUnzipDir = new File(strUnzipFileDir);
            FileInputStream fis = new FileInputStream(objSourceFile);

            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry = null;                
            byte[] data = new byte[2048];
            File objUnzipFile = null;
            File objTempFolder = null;
                    
            while((zipEntry = zis.getNextEntry()) != null) 
            {
                if(zipEntry.isDirectory()) 
                {
                    objTempFolder = new File(strUnzipFileDir + zipEntry.getName());
                    // Entries whose names resolve outside the target directory, for example ../x,
                    // are skipped rather than written.
                    if(isInsideFolder(objUnzipDir, objTempFolder))
                    {
                        objTempFolder.mkdirs();
                    }
                    else
                    {
                        Log.e(TAG, "Skip zip entry outside of unzip folder: " + zipEntry.getName());
                    }
                    continue;
                }

                objUnzipFile = new File(strUnzipFileDir + zipEntry.getName());
                if(!isInsideFolder(objUnzipDir, objUnzipFile))
                {
                    Log.e(TAG, "Skip zip entry outside of unzip folder: " + zipEntry.getName());
                    continue;
                }
                objTempFolder = objUnzipFile.getParentFile();
                
                // Parent folders for nested entry names are created on demand.
                if(objTempFolder!=null && !objTempFolder.exists())
                {
                    objTempFolder.mkdirs();
                }                        
                FileOutputStream fos = new FileOutputStream(objUnzipFile);
                bos = new BufferedOutputStream(fos, 2048);
                int size = 0;

                while((size = zis.read(data, 0, 2048)) != -1) 
                {
                    bos.write(data, 0, size);
                }
                bos.flush();
                bos.close();
                bos = null;

                // setReadable(true, false) grants read permission to every user, not only the
                // owner.
                objUnzipFile.setReadable(true, false);
                aryNewUnzipFile.add(objUnzipFile.getAbsolutePath());
            }
                    
        } 
        catch(Exception e) 
        {
            // A failure partway through returns the paths written so far, which getInstallInfo
            // then compares against apkCount.
            Log.e(TAG, "unZipFile failed" , e);
        }
        finally 
        {
            if (zis != null) 
            {
                try
                {
                    zis.close();
                }
                catch(Exception e)
                {
                }
            }

            if (bos != null) 
            {
                try
                {
                    bos.close();
                }
                catch(Exception e)
                {
                }
            }
        }

        return aryNewUnzipFile;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended so that /d/apu does not match /d/apu2/x: only /d/apu/... passes.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String strBase = folder.getCanonicalPath();
        if(!strBase.endsWith(File.separator))
        {
            strBase += File.separator;
        }
        return file.getCanonicalPath().startsWith(strBase);
    }


    /**
     * If several rows share the source, the last row the cursor returns wins. No match, or an
     * error, gives null.
     */
    public static String getPackageNameBySource(String source, Context newContext)
    {
        Cursor cursor = null;
        String strPackageName = null;
        
        if(Const.LOG) Log.d(TAG, "installMultipleAPK() Source:[" + "" + "]");

        String[] arySource = {source};
        try
        {
            ContentResolver cr = newContext.getContentResolver();
            cursor = cr.query(UpdaterProvider.APPUPDATE_URI,
                                            Query_SELECT_PackageName,
                                            QUERY_WHERE_SOURCE,
                                            arySource,
                                            null);

            while(cursor!=null && cursor.moveToNext())
            {
                strPackageName = cursor.getString(0);    
            }
           
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Error in getPackageNameBySource.", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        if(Const.LOG) Log.d(TAG, "Source:[" + "" + "], packageName:[" + strPackageName + "]");

        return strPackageName;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Mark it as update finished.
    ////////////////////////////////////////////////////////////////////////////////////////////
    private static void markTaskAsFinished(String pkgName, Context newContext)
    {
    	if(Const.LOG) Log.d(TAG, "Mark appupdate task as finished");
    	// Sets finished to 1 on every record with this package name, not only the one for the
    	// current source.
    	if(pkgName==null || pkgName.length()==0)
        {
            if(Const.LOG) Log.d(TAG, "Can't mark a task is finished because the package name is null or empty.");
        }
        else
        {
        	ContentResolver cr;
        	String[] aryPackageName;
        	
        	try
        	{
                cr = newContext.getContentResolver();   
                                        
                ContentValues cvTemp = new ContentValues();
                cvTemp.put("finished", UPDATE_STATUS_FINISH);

                aryPackageName = new String[] {pkgName};                    
                int Result = cr.update(UpdaterProvider.APPUPDATE_URI, cvTemp, UPDATE_WHERE_UPDATE_FINISHED, aryPackageName);
                if(Const.LOG) Log.d(TAG, "Mark a task is finished. Result:" + Result);   
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "markTaskAsFinished failed. Error:", e);
        	}	
        }    	
    }
    
    /**
     * Reports corrupt only when the file can't be opened as a zip, including a missing file.
     * Entries are not read, so damage confined to entry data is not detected here.
     */
    private static boolean checkFileCorrupt(String apkPath)
    {
        ZipFile APKZipFile = null;            
        boolean bFileCorrupt = false;
        
        try
        {
            if(Const.LOG) Log.d(TAG, "Start to check APK corrupt status:" + (Const.LOG ? apkPath : ""));        
            File APKFile = new File(apkPath);
            APKZipFile = new ZipFile(APKFile);
        }
        catch(Exception e)
        {
            if(Const.LOG) Log.d(TAG, "Apk file is corrupted !! reason:" + (Const.LOG ? e.toString() : ""));        
            bFileCorrupt = true;
        }
        finally
        {
            if(APKZipFile!=null)
            {
                try
                {
                    APKZipFile.close();
                }
                catch(Exception e)
                {
                    //Do Nothing                                    
                }                
            }
        }
        
        return bFileCorrupt;
    }


    /**
     * Returns the usable bytes of the data or download-cache directory, chosen by name
     * case-insensitively. An unknown name or an error returns 0, which makes any nonzero
     * requirement in InstallThread fail.
     */
    public static long checkPartitionFreeSize(String partition)
    {
        long freeSize = 0;
        try
        {
            File DataDirPath = null;
            
            if(partition.equalsIgnoreCase(PRITITION_DATA))
            {
                DataDirPath = Environment.getDataDirectory();
            }
            else if(partition.equalsIgnoreCase(PRITITION_CACHE))
            {
                DataDirPath = Environment.getDownloadCacheDirectory();
            }
            else
            {
                if(Const.LOG) Log.d(TAG, "Unknown partition name:[" + partition + "].");
                return freeSize; // 0
            }
            if(Const.LOG) Log.d(TAG, "Partition:[" + partition + "]. Partition Path:[" + DataDirPath.getAbsolutePath() + "]");

            freeSize = DataDirPath.getUsableSpace(); // Byte
            
            if(Const.LOG) Log.d(TAG, "freeSize:" + freeSize + " bytes");
        }
        catch(Exception e)
        {
            if(Const.LOG) Log.d(TAG, "checkPartitionFreeSize(). error:" + e.toString());
            freeSize = 0;
        }
        return freeSize;
    }

    /**
     * Deletes the entries directly inside the app's files/apu directory. Subdirectories are not
     * descended, and a non-empty one is left in place.
     */
    public static void removeLastInstallFiles(Context context)
    {
        if (Const.LOG) Log.d(TAG, "try to delete previous App update file." );
        File files = new File( context.getFilesDir().getPath() + "/apu" );
        if( files.exists() && files.isDirectory() )
        {
            try
            {
                File[] childFiles = files.listFiles();
                for( File file : childFiles )
                {
                    if ( Const.LOG ) Log.d(TAG, "feind apk : " + file.getName() );
                    if ( file.exists() )
                    {
                        file.delete();
                        if (Const.LOG) Log.d(TAG, "delete successful." );
                    }
                }
            }
            catch( Exception ex )
            {
                Log.e(TAG, "Fail to delete the apks in files/apu: " + ex );
            }
        }
    }

    /**
     * A null or empty path is ignored, and the result of delete is not checked.
     */
    public static void deleteDownloadedFile(String strFilePath)
    {
        if(Const.LOG) Log.d(TAG, "deleteDownloadedFile(). File:[" + strFilePath + "]");

        if(strFilePath==null || strFilePath.length()==0)
        {
            if(Const.LOG) Log.d(TAG, "File path is null or empty.");
            return;
        }
        
        try
        {
            File objFile = new File(strFilePath);
            objFile.delete();
        }
        catch(Exception e)
        {
            if(Const.LOG) Log.d(TAG, "Error in deleteDownloadedFile(). Err:" + e.toString());
        }
    }
    
    /**
     * Deletes every row of appupdate, ending the batch. Each failure report calls it, and so does
     * the overall-success path.
     */
    public static void removeAllAppRecord(Context newContext)
    {
        if(Const.LOG) Log.d(TAG, "Remove all AppUpdate record.");
        try
        {                    
            // remove all records of table appupdate
            newContext.getContentResolver().delete(UpdaterProvider.APPUPDATE_URI, null, null);
            
        }
        catch(Exception e)
        {
            Log.e(TAG,  "Could not remove from table appupdate. error: ", e);
        }
    }
    
    /**
     * True when the package manager knows the name; only NameNotFoundException maps to false.
     */
    public static boolean isPackageExists(PackageManager pm, String packageName)
    {
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * apkIndex orders the sub-APKs within a multiple-APK record. apkInstallType is new, update or
     * installed for sub-APKs, and the record's stored type for a single APK.
     */
    public static class InstallInfo
    {
        int apkIndex = 0;
        boolean apkAbleToUninstall = true;
        String apkPackageName = null;
        String apkPath = null;
        String apkInstallType = null;
        long apkSize = 0;

        public InstallInfo(int index, boolean uninstallable, String packageName, String path, String installType, long size)
        {
            apkIndex = index;
            apkAbleToUninstall = uninstallable;
            apkPackageName = packageName;
            apkPath = path;
            apkInstallType = installType;
            apkSize = size;
        }
    }

    /**
     * Result of findNextProperAPK. The source is NoAppUpdate, with order and size -1, when nothing
     * is pending, and null after a query error; the size is doubled for multiple-APK records.
     */
    public static class DownloadInfo
    {
        String source = null;
        int nOrder;
        long nApkSize;

        public DownloadInfo(String pSource, int pOrder, long pSize)
        {
            source = pSource;
            nOrder = pOrder;
            nApkSize = pSize;
        }

        public String getSource()
        {
            return source;
        }

        public int getOrder()
        {
            return nOrder;
        }

        public long getApkSize()
        {
            return nApkSize;
        }
    }
}
