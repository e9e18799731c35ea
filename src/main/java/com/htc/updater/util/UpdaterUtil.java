/*
 * Static helpers for an updater: they read the pending FOTA update from a message provider, find
 * its row in the download provider, check storage, call and user state, format sizes and
 * percentages, and send status broadcasts that require the platform permission. A typical FOTA
 * path calls getUpdateInfo, passes its result to getDownloadInfo, then checks storage and calls
 * verifyExistFOTAPackage or removeUpdatePackage. Two pairs of static check-in flags, each pair
 * behind its own lock, feed getCheckinStatus and getAcuCheckinStatus. Other static fields hold
 * COTA state, an installing flag and a cached status-bar height, all living only as long as the
 * process. The rest styles dialogs and windows: button layout, theme colors, a layered window
 * background whose status-bar layer switchStatusBarBkg swaps, and activity recreation deferred to
 * the next frame.
 */
package com.htc.updater.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Downloads;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcProperty;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.ui.UpdaterReminderActivity;
import com.htc.updater.ui.UpdaterSettings;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdaterUtil {
    /**
     * Extra keys shared by the broadcasts built in sendExtraMessage, sendVerifyFailMessage and
     * sendInstallFailMessage. KEY_TAG2_STATUS holds an int on the verify path but a String on the
     * install path, so a receiver must use the getter that matches the behavior type.
     */
    public static final String KEY_DOWNLOAD_STATUS = "download_status";
    public static final String KEY_BEHAVIOR_TYPE =  "behavior_type";
    public static final String KEY_TAG2_STATUS = "tag2_status";
    public static final String KEY_BEHAVIOR_VALUE = "behavior_value";

    private static final String TAG = "UpdaterAPK | " + UpdaterUtil.class.getSimpleName();
    /**
     * Resolved once when the class loads, so it keeps the external storage directory as it was at
     * that moment.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    public static final String DATA_PARTITION_DOWNLOAD_LOCATION = "/data/data/com.android.providers.downloads/cache/";

    /**
     * Fallback reserves returned by getStorageBoundary when no customized value of 25 MB or more
     * is stored. The large value, 52,428,800 bytes, applies when isLargeStorageSize holds;
     * otherwise the value is 26,214,400 bytes.
     */
    public static final long DEFAULT_LARGE_INSTALL_RESERVED_SPACE = 50 * 1024 * 1024;
    public static final long DEFAULT_INSTALL_RESERVED_SPACE = 25 * 1024 * 1024;
    /**
     * Equals 1,048,576,000 bytes; isLargeStorageSize compares the total size of the data partition
     * with it.
     */
    private static final long THRESHOLD_STORAGE_SPACE = 1000 * 1024 * 1024; // 1GB

    /**
     * Returned unchanged by getBatteryBoundary.
     */
    private static final int DEFAULT_BATTERY_BOUNDARY = 50;
    public static final int BATTERY_LOW_BOUNDARY = 34;

    /**
     * Layer id that initStatusBarColorByLayerDrawable gives to the color layer, so that
     * switchStatusBarBkg can find that layer by id and replace it.
     */
    private static final int STATUS_BAR_BKG_ID = 100;

    /**
     * Result codes of checkStorageStatus. READY is returned only when the storage is mounted, has
     * more usable bytes than the download needs, and the probe file could be created.
     */
    public static final int STORAGE_STATUS_READY = 0;
    public static final int STORAGE_STATUS_UNMOUNT = 1;
    public static final int STORAGE_STATUS_NO_SPACE = 2;
    public static final int STORAGE_STATUS_SHARED = 3;
    public static final int STORAGE_STATUS_READ_ONLY = 4;

    /**
     * isNeedToProcess stops a package once its blacklist cancel count reaches this value, so a
     * single recorded cancel is enough.
     */
    public static final int ALLOW_CANCEL_COUNT = 1;

    /**
     * Values returned by both check-in status getters. CANCEL takes precedence over MANUAL when
     * both flags are set, and PERIOD means no check-in has been started.
     */
    public static final int CHECKIN_STATUS_PERIOD = 0;
    public static final int CHECKIN_STATUS_MANUAL = 1;
    public static final int CHECKIN_STATUS_CANCEL = 2;
    public static final int CHECKIN_STATUS_UNKNOW = -1;

    public static final int VAR_STATUS_NA = -1;

    /**
     * Intent and bundle extra keys. preserveData, downloadViaWifiOnly, isNeedToken and optional
     * are the same literals prepareDownloadExtras writes, so code reading with these constants
     * finds those values.
     */
    public static final String VAR_SHOW_DOWNLOAD = "show_download_dialog";
    public static final String VAR_PACKAGE_NAME = "package_name";
    public static final String VAR_UPDATE_TYPE = "update_type";
    public static final String VAR_PRESERVE_DATA_SIZE = "preserveData";
    public static final String VAR_PACKAGE_DOWNLOAD_VIA_WIFI = "downloadViaWifiOnly";
    public static final String VAR_IS_NEED_TOKEN = "isNeedToken";

    public static final String VAR_IS_OPTIONAL = "optional";
    public static final String VAR_INDIVIDUAL_NOTIFY_TITLE = "cus_notify_title";
    public static final String VAR_INDIVIDUAL_NOTIFY_MESSAGE = "cus_notify_message";
    public static final String VAR_INDI_APPUPDATE = "individual_appupdate";
    /**
     * getNegativeButtonText compares the optional extra with this literal using a case-sensitive
     * equals.
     */
    public static final String STRING_IS_OPTIONAL = "true";

    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_NONE = 0;
    public static final int DOWNLOAD_STATUS_FAILED = 2;
    public static final int DOWNLOAD_STATUS_SUCCESSED = 3;

    /**
     * Behavior types for sendExtraMessage. Only DOWNLOAD_FAIL and DOWNLOAD_SUCCESS make it attach
     * the logExtraMessage array, and only DOWNLOAD_FAIL can carry a status code.
     */
    public static final String BEHAVIOR_DOWNLOAD_SUCCESS = "Download Success";
    public static final String BEHAVIOR_DOWNLOAD_FAIL = "Download fail";
    public static final String BEHAVIOR_VERIFY_FAIL = "VERIFY_fail";
    public static final String BEHAVIOR_INSTALL_FAIL = "INSTALL_FAILURE";
    public static final String BEHAVIOR_INSTALL_CANCEL = "Install cancel";
    public static final String BEHAVIOR_DOWNLOAD_CANCEL = "Download cancel";
    public static final String ACTION_EXTRAMESSAGE_BEHAVIOR = "com.htc.checkin.FOTA_EXTRAMESSAGE_BEHAVIOR";

    private static final String PADDING_NAME = "padding1";
    private static final String PADDING_PACKAGE = "com.htc";
    private static final String PADDING_TYPE = "id";
    private static final String SIM_SETTING = "htc.customizationsetup.simdetected";
    private static final String OOBE_SIM_SIE_URI = "content://customization_settings/SettingTable/CustomAppInstaller_resource";

    /**
     * Delimiter used by getSizeFromPrompt: any run of characters other than digits, dots and minus
     * signs splits tokens, so units and labels are skipped.
     */
    private static final Pattern sPromptSizePattern = Pattern.compile("[^0-9\\.\\-]+");
    private static final Pattern sPackageNamePattern = Pattern.compile("/([^/]+)\\.zip", Pattern.CASE_INSENSITIVE);

    private static final String TEST_END_STRING = "test-keys";

    /**
     * Column order matters here, because getDownloadInfo reads these columns by position 0 to 4.
     */
    private static final String[] QUERY_PROJECTION = {
        "_id", "entity", "status", "_data", "visibility"
    };

    /**
     * Manual FOTA check-in flags. startCheckin, cancelCheckin and stopCheckin write them under
     * mCheckinLock, and getCheckinStatus reads them.
     */
    private static boolean mCheckinStarted = false;
    private static boolean mCheckinCanceled = false;

    //For the backup function
    private static boolean mFotaBackupStarted = false;
    private static Object mCheckinLock = new Object();

    public static String ACTION_CHANGE_SUMMARY = "com.htc.updater.ACU_CHANGE_SUMMARY";
    public static String ACU_VAR_PROCESSING = "isUpdaterProcessing";
    /**
     * COTA state set and read through setCotaForceUpdate, IsCotaForceUpdate, setCotaSourceAction
     * and getCotaSourceAction. A value of -1 means no source action has been set yet. Both values
     * are lost when the process ends.
     */
    private static boolean mIsCotaForceUpdate = false;
    private static int mCotaSourceAction = -1;

    /**
     * A separate flag pair and lock for the app-update check-in, following the same start, cancel
     * and stop rules as the FOTA pair.
     */
    private static boolean mAcuCheckinStarted = false;
    private static boolean mAcuCheckinCanceled = false;
    private static Object mAcuCheckinLock = new Object();
    private static boolean mFOTAInstallingFlag = false;
    /**
     * Cache for getStatusBarHeight; 0 means the height has not been resolved yet.
     */
    private static int sStatusBarHeight = 0;
    private UpdaterUtil() {}

    public static void setFotaBackupStarted(boolean mFotaBackup) {
        mFotaBackupStarted = mFotaBackup;
    }

    public static boolean isFotaBackupStarted(){
        return mFotaBackupStarted;
    }

    /**
     * Marks a manual check-in as running and clears any earlier cancel, so starting again after a
     * cancel reports MANUAL again.
     */
    public static void startCheckin() {
        if (Const.LOG) Log.d(TAG, "startCheckin start=" + mCheckinStarted + " cancel=" + mCheckinCanceled);

        synchronized (mCheckinLock) {
            mCheckinStarted = true;
            mCheckinCanceled = false;
        }
    }

    /**
     * Records a cancel only while a check-in is started. Called before startCheckin or after
     * stopCheckin, it leaves the status at PERIOD.
     */
    public static void cancelCheckin() {
        if (Const.LOG) Log.d(TAG, "cancelCheckin start=" + mCheckinStarted + " cancel=" + mCheckinCanceled);

        synchronized (mCheckinLock) {
            if (mCheckinStarted) {
                mCheckinCanceled = true;
            }
        }
    }

    /**
     * Resets both flags, but only if a check-in was started. Example sequence: startCheckin gives
     * MANUAL, cancelCheckin gives CANCEL, stopCheckin gives PERIOD.
     */
    public static void stopCheckin() {
        if (Const.LOG) Log.d(TAG, "stopCheckin start=" + mCheckinStarted + " cancel=" + mCheckinCanceled);

        synchronized (mCheckinLock) {
            if (mCheckinStarted) {
                mCheckinCanceled = false;
                mCheckinStarted = false;
            }
        }
    }

    /**
     * Checks the cancel flag before the started flag: canceled gives CANCEL, started but not
     * canceled gives MANUAL, and neither gives PERIOD.
     */
    public static int getCheckinStatus() {
        int status = CHECKIN_STATUS_PERIOD;

        if (mCheckinCanceled) {
            status = CHECKIN_STATUS_CANCEL;
        } else if (mCheckinStarted) {
            status = CHECKIN_STATUS_MANUAL;
        }

        if (Const.LOG) {
            Log.d(TAG, "getCheckinStatus status=" + status + " start=" + mCheckinStarted + " cancel=" + mCheckinCanceled);
        }
        return status;
    }

    /**
     * Reads the first row of the wrapper message provider and builds an UpdateInfo from its link,
     * version, feature and optional size columns. Returns null for a non-owner user, for a missing
     * or empty cursor, for a row with a null or empty link, and when the query or a column read
     * throws, because the exception is logged and swallowed.
     */
    public static UpdateInfo getUpdateInfo(Context context) {
    	UpdateInfo update = null;

        // Ignore messages for users other than the device owner
        if (!isDeviceOwner(context)) {
            if (Const.LOG) {
                Log.d(TAG, "getUpdateInfo() - this is not device owner. skip the service task.");
            }
            return update;
        }

        //get available updates from local messages database
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Const.WRAPPER_MESSAGE_CONTENT_URI, null, null, null, null);

        try {
            // Only the first row is read; any further rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                int linkValue = cursor.getColumnIndex("link");
                int versionValue = cursor.getColumnIndex("version");
                int featureValue = cursor.getColumnIndex("feature");
                int sizeValue = cursor.getColumnIndex("size");

                String link = cursor.getString(linkValue);
                String version = cursor.getString(versionValue);
                String feature = cursor.getString(featureValue);

                String size = null;
                // getColumnIndex returns -1 for a missing column. Only size is guarded this way.
                if (sizeValue >= 0) { // size is an optional field
                    size = cursor.getString(sizeValue);
                }

                if (Const.LOG) {
                    Log.d(TAG, "getUpdateInfo() link=" + link
                        + "\nversion=" + version
                        + "\nfeature=" + feature
                        + "\nsize=" + size);
                }

                // An empty link means there is no usable update, so the version, feature and size
                // read above are discarded.
                if (link != null && link.length() > 0) {
                    update = new UpdateInfo(link, version, feature, size);
                }
            } else {
                if (Const.LOG) Log.d(TAG, "getUpdateInfo() no update");
            }
        } catch (Exception e) {
            Log.e(TAG, "getUpdateInfo() Exception to get messages from local database. " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return update;
    }

    /**
     * Finds the download provider rows whose entity equals the update's link and wraps each row's
     * columns, in QUERY_PROJECTION order, into a DownloadInfo. When several rows match, each loop
     * pass overwrites the result, so the last row returned wins. A null updateInfo, no matching
     * row, or a query error all give null.
     */
    public static DownloadInfo getDownloadInfo(Context context, UpdateInfo updateInfo) {
        DownloadInfo downloadInfo = null;

        //check FOTA download db
        if (updateInfo != null) {
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = null;

            String updateUrl = updateInfo.link;
            try {
                cursor = cr.query(DownloadProvider.DOWNLOADS_URI, QUERY_PROJECTION, "entity=?", new String[] { updateUrl }, null);
                while (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    int status = cursor.getInt(2);
                    String path = cursor.getString(3);
                    int visibility = cursor.getInt(4);
                    downloadInfo = new DownloadInfo(id, status, name, path, visibility);
                    if (Const.LOG) Log.d(TAG, "getDownloadInfo() id=" + id + " status=" + status + " path=" + path);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when query download provider. error: " , e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return downloadInfo;
    }

    /**
     * Returns one STORAGE_STATUS code for external storage. Only a mounted volume is measured, and
     * its usable bytes must strictly exceed downloadSize: 100 MiB free against a 100 MiB download
     * gives NO_SPACE. With enough space, a probe file is created in the app's external files
     * directory and then deleted; an exception while creating it reports READ_ONLY. Shared storage
     * maps to SHARED, read-only storage to READ_ONLY, and every other state to UNMOUNT.
     */
    public static int checkStorageStatus(long downloadSize, Context context) {
    	int storageError = STORAGE_STATUS_READY;

        //check storage status
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            //check size
            File path = Environment.getExternalStorageDirectory();
            long byteAvailable = path.getUsableSpace();
    	    if (Const.LOG) Log.d(TAG, "checkStorageStatus availableSize=" + byteAvailable + " downloadSize=" + downloadSize);
            if (byteAvailable <= downloadSize) {
                storageError = STORAGE_STATUS_NO_SPACE;
            } else {
                //check if it is read-only sd card
                File testSDFile = null;
                File testFile = null;
                try {
                    testSDFile = context.getExternalFilesDir(null);// /storage/sdcard0/Android/data/<APP_package_name>/files/...
                    testFile = new File(testSDFile.getAbsolutePath()+ File.separator +"This_Is_The_Fota_Test_File_And_Removed_Soon.txt");
                    // createNewFile returning false, as when the probe file already exists, is not
                    // treated as an error; only a thrown exception changes the status.
                    testFile.createNewFile();
                } catch (Exception e) {
                    Log.e(TAG, "can't create the test sd file!" + e);
                    storageError = STORAGE_STATUS_READ_ONLY;
                }
                // Cleanup runs after the status is decided, so a failed delete is only logged and
                // does not change the result.
                try {
                    if (testFile.exists()) {
                        testFile.delete();
                    }
                } catch(Exception e) {
                    Log.e(TAG, "checkStorageStatus() error!" + e);
                }
            }
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            storageError = STORAGE_STATUS_SHARED;
        } else if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            storageError = STORAGE_STATUS_READ_ONLY;
        } else {
            storageError = STORAGE_STATUS_UNMOUNT;
        }

        return storageError;
    }

    /**
     * Sets the visibility column to 2 on the download rows of the current update, then broadcasts
     * the cancel-confirm action. The broadcast is sent even if the provider update throws. Nothing
     * happens when getUpdateInfo returns null, for example for a non-owner user.
     */
    public static void hideDownloadTask(Context context) {
        UpdateInfo ui = UpdaterUtil.getUpdateInfo(context);
        if (ui != null && ui.link != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("visibility", 2);

                context.getContentResolver().update(DownloadProvider.DOWNLOADS_URI, values, "entity=?", new String[] {ui.link});
            } catch (Exception e) {
                Log.e(TAG, "hideDownloadTask exception " + e);
            }

            Intent cancelConfirmIntent = new Intent("com.htc.updater.FOTA_CANCEL_CONFIRM");
            context.sendBroadcast(cancelConfirmIntent, "com.htc.permission.APP_PLATFORM");
            if (Const.LOG) Log.d(TAG, "hideDownloadTask successful");
        }
    }

    /**
     * Always returns the fixed value of 50.
     */
    public static int getBatteryBoundary(Context context) {
        //Default is 50%. It is not customizable
        int threshold = DEFAULT_BATTERY_BOUNDARY;

        return threshold;
    }

    /**
     * Reads the reserve size stored at FOTASettings index 21, default 0, and converts it to bytes
     * when it is 25 or more; for example, 100 gives 104,857,600. Smaller values, including the
     * default 0, fall back to the large or normal default, depending on isLargeStorageSize.
     */
    public static long getStorageBoundary(Context context) {

        // get the THESHOLD from content provider. Customization value is MB.
        long threshold = FOTASettings.getInt(context.getContentResolver(), 21, 0);
        if (Const.LOG) Log.d(TAG, "This threshold is = " + threshold + " MB");

        // if persist, always use the provided the threshold from content providr
        if (threshold >= 25L) {
            long thresholdByte = threshold * 1024L * 1024L; // translate MB to Byte
            return thresholdByte;
        }

        //if no provider value, return the default 50MB for large storage, otherwise 25MB
        if (isLargeStorageSize()) {
            if (Const.LOG) Log.d(TAG, "getStorageBoundary=" + UpdaterUtil.DEFAULT_LARGE_INSTALL_RESERVED_SPACE);
            return UpdaterUtil.DEFAULT_LARGE_INSTALL_RESERVED_SPACE;
        }

        if (Const.LOG) Log.d(TAG, "getStorageBoundary=" + UpdaterUtil.DEFAULT_INSTALL_RESERVED_SPACE);
        return UpdaterUtil.DEFAULT_INSTALL_RESERVED_SPACE;
    }

    //A data partition of 1GB or more counts as large storage
    public static boolean isLargeStorageSize() {

    	File path = Environment.getDataDirectory();
    	StatFs stat = new StatFs(path.getPath());
    	long blockSize = stat.getBlockSize();
    	long totalBlocks = stat.getBlockCount();

    	// This is the total size of the partition, not its free space. For example, 262,144 blocks
    	// of 4,096 bytes make 1,073,741,824 bytes, which reaches the 1,048,576,000 threshold, so
    	// the partition counts as large.
    	long dataPartitionSize = totalBlocks * blockSize;
    	if(dataPartitionSize >= THRESHOLD_STORAGE_SPACE) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Splits the prompt on everything except digits, dots and minus signs and keeps the last token
     * that parses as a float. For "Size: 512.5 MB" the only token is 512.5. Tokens that do not
     * parse, such as a lone dot, are skipped. A null prompt, or one with no number in it, returns
     * 0.
     */
    public static float getSizeFromPrompt(String promptSize) {
        float updateSize = 0;
        if (promptSize != null) {
            Scanner scanner = new Scanner(promptSize);
            //Prevent the exception for different locale
            scanner.useLocale(Locale.ENGLISH);
            scanner.useDelimiter(sPromptSizePattern);
            while (scanner.hasNext()) {

                if (scanner.hasNextFloat()) {
                    updateSize = scanner.nextFloat();
                } else {
                    scanner.next();
                }
            }
        }
        if (Const.LOG) Log.d(TAG, "getSizeFromPrompt promptSize=" + promptSize +" updateSize="+ updateSize);
        return updateSize;
    }

    /**
     * Any state other than idle, including ringing, counts as being in a call.
     */
    public static boolean isInPhoneCall(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Reads the customization row named application_ plus moduleName, whose value column holds a
     * marshalled Parcel, and rebuilds it into a Bundle. Returns null when the provider has no row
     * or when any step throws.
     */
    @SuppressWarnings("resource")
    public static Bundle loadCustomizeData(Context context, String moduleName) {
        Uri uri = Uri.parse("content://customization_settings/SettingTable/application_" + moduleName);
        Bundle customizationBundle = null;
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow("value");
                byte[] data = cursor.getBlob(columnIndex);
                if (Const.LOG) {
                    Log.d(TAG, moduleName + " columnIndex=" + columnIndex + " data length=" + data.length);
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // The read position must be rewound to 0 after unmarshall, or readFromParcel would
                // start at the wrong place.
                parcel.setDataPosition(0);
                customizationBundle = new Bundle();
                customizationBundle.readFromParcel(parcel);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadCustomizeData fail", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customizationBundle;
    }

    /**
     * Goes through every download row whose update_type is FOTA and deletes the file at its _data
     * path. Without forceRemove, only downloads that finished without success lose their files, so
     * in-progress and successfully completed packages are kept. Only files are deleted and the
     * provider rows stay. A failure on one file is logged and the loop moves on to the next row.
     */
    public static void removeUpdatePackage(Context context, boolean forceRemove) {
        if (Const.LOG) Log.d(TAG, "removeUpdatePackage forceRemove=" + forceRemove);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DownloadProvider.DOWNLOADS_URI, new String[]{"_data", "status"}, "update_type=?", new String[]{Const.UpdateType.FOTA.toString()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    int status = cursor.getInt(1);
                    if (Const.LOG) Log.d(TAG, "Get FOTA package = " + path + ", download status = " + status);
                    if (forceRemove || (Downloads.Impl.isStatusCompleted(status) && !Downloads.Impl.isStatusSuccess(status))) {
                        try {
                            if (!TextUtils.isEmpty(path)) {
                                if (Const.LOG) Log.d(TAG, "Try to delete package: " + path);
                                File f = new File(path);
                                if (f.exists()) {
                                    if (Const.LOG) Log.d(TAG, "FOTA package is existed, start to delete it.");
                                    f.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Fail to delete FOTA package :  " + e);
                        }
                    }else{
                        if (Const.LOG) Log.d(TAG, "not to remove valid package");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cursor get fota path error! " + e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * mbSize holds thousandths of a MiB. A negative input leaves it at 0 and gives "0.0". When the
     * hundredths digit is 0, only one decimal is shown: 1,572,864 bytes gives mbSize 1500, which
     * rounds to 150, giving "1.5".
     */
    public static String byteToMBString(int nBytes) {
        double mbSize = 0;
        if (nBytes < 0) {
        } else {
            mbSize = nBytes / 1024.00 / 1024.00 * 1000;
        }
        // n1 is the whole MiB, n2 the first decimal and n3 the second, all taken from mbSize
        // rounded to hundredths. For example, 1239.8 gives round(123.98) = 124, so n1 = 1, n2 = 2
        // and n3 = 4, and the result is "1.24".
        int n1 = ((int) Math.round(mbSize / 10)) / 100;
        int n2 = ((int) Math.round(mbSize / 10)) % 100 /10;
        int n3 = ((int) Math.round(mbSize / 10)) % 10;
        String strMbSize = (n3 > 0) ? String.valueOf(n1) + "." + String.valueOf(n2) + String.valueOf(n3) : String.valueOf(n1) + "." + String.valueOf(n2);
        if (Const.LOG) Log.d(TAG, "byteToMBString() = " + strMbSize + " -> total: " + nBytes);

        return strMbSize;
    }

    /**
     * Sizes of 1,048,576 bytes or more use the MiB string; smaller sizes use whole KiB truncated
     * toward zero. So 1,500 bytes gives "1" plus kiloByte, and anything under 1,024 bytes gives
     * "0".
     */
    public static String getApkSizeString(Context context, int size, String kiloByte, String megaByte) {
        String apkSizeString = "";
        if (size >= 1024 * 1024) {
            apkSizeString = byteToMBString(size) + megaByte;
        } else {
            apkSizeString = Integer.toString(size / 1024) + kiloByte;
        }
        return apkSizeString;
    }

    /**
     * Only receivers that hold the platform permission receive this finish broadcast.
     */
    public static void finishUpdaterSettings(Context context) {
        if (Const.LOG) Log.d(TAG, "finishUpdaterSettings()");

        Intent finishIntent = new Intent("com.htc.updater.FINISH_MAIN_UI");
        context.sendBroadcast(finishIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a missing extra or
     * any other text gives false.
     */
    public static boolean isForceUpdateIntent(Intent intent) {
        boolean bFroceUpdate = false;
        String forceUpdateString = intent.getStringExtra("force_update");
            if(forceUpdateString != null) {
            try {
                bFroceUpdate = Boolean.parseBoolean(forceUpdateString);
            } catch (Exception e) {
                Log.e(TAG, "force_update format exception " + forceUpdateString, e);
            }
        }
        if (Const.LOG) Log.d(TAG, "This is a force update case = " + bFroceUpdate);
        return bFroceUpdate;
    }

    /**
     * Copies the stored FOTA settings into a Bundle under fixed key names. wifiOnly and
     * downloadViaWifiOnly come from two different setting indexes. Boolean settings default to
     * false and preserveData defaults to 0 when unset.
     */
    public static Bundle prepareDownloadExtras(Context context) {
        ContentResolver cr = context.getContentResolver();
            Bundle bundle = new Bundle();
            bundle.putString("name", "com.htc.checkin.HTC_CHECKIN");
            bundle.putString("backup_action_string", "com.htc.checkin.FOTA_UPDATE");
            bundle.putString("backup_uri_string", FOTASettings.getString(cr, 13));
            bundle.putBoolean("download_sdcard", FOTASettings.getBoolean(cr, 11, false));
            bundle.putString("promptVersion", FOTASettings.getString(cr, 8));
            bundle.putString("promptFeature", FOTASettings.getString(cr, 9));
            bundle.putString("promptSize", FOTASettings.getString(cr, 10));
            bundle.putString("force_update", FOTASettings.getString(cr, 12));
            bundle.putBoolean("wifiOnly", FOTASettings.getBoolean(cr, 5, false));
            bundle.putString("optional", FOTASettings.getString(cr, 20));
            bundle.putInt("preserveData", FOTASettings.getInt(cr, 21, 0));
            bundle.putBoolean("downloadViaWifiOnly", FOTASettings.getBoolean(cr, 22, false));
            bundle.putBoolean("isNeedToken", FOTASettings.getBoolean(cr, 25, false));
        return bundle;
    }

    /**
     * get percent string
     */
    public static String getPercentageText(final long totalSize, final long downloadedSize) {
        // A total of zero or less returns an empty string, which also avoids dividing by zero.
        if(totalSize <= 0) {
            return "";
        }

        // Integer division truncates the result: 52,428,800 of 209,715,200 bytes gives 25%, and
        // 99.9 percent shows as 99%.
        final long currentPercentage = (downloadedSize * 100) / totalSize;
        return currentPercentage + "%";
    }

    /**
     * Starts StartDownloadService, restricted to this app's package, with the update's prompt
     * fields, its link and the stored force_update value, so the service can verify a package that
     * already exists. checkFile is added only when the package is not a cache file, so di is read
     * only in that case and may be null otherwise.
     */
    public static void verifyExistFOTAPackage(Context context, UpdateInfo ui, DownloadInfo di, boolean isCacheFile) {
        ContentResolver cr = context.getContentResolver();
        Intent verifyIntent = new Intent(context, StartDownloadService.class);
        verifyIntent.putExtra("name", "com.htc.checkin.HTC_CHECKIN");
        verifyIntent.putExtra("promptVersion", ui.version);
        verifyIntent.putExtra("promptFeature", ui.feature);
        verifyIntent.putExtra("promptSize", ui.size);
        verifyIntent.putExtra("message", context.getText(R.string.download_FW));
        verifyIntent.putExtra("force_update", FOTASettings.getString(cr, 12));
        if (!isCacheFile) {
            verifyIntent.putExtra("checkFile", di.downloadPath);
        }
        verifyIntent.putExtra("backup_uri_string", ui.link);
        verifyIntent.setPackage(context.getPackageName());
        verifyIntent.putExtra("update_type", Const.UpdateType.FOTA);
        if (Const.LOG) Log.d(TAG, "Verify FOTA package since it is exist! " + verifyIntent.getExtras() + ", package = " + context.getPackageName());
        context.startService(verifyIntent);
    }

    /**
     * Picks the weight given to both spacers around a lone positive button. The default is 0.7.
     * 320x240 gets 0.51 in portrait or 0.94 in landscape, 1280x800 gets 1.015, 480x320 gets 0.59
     * or 0.52, and 800x480 gets 0.54 or 0.525. Each size matches in either pixel order.
     */
    public static float getWeight(DisplayMetrics dm, Configuration conf) {
        float weight = 0.7f;

        if ((dm.widthPixels == 320 && dm.heightPixels == 240) || (dm.widthPixels == 240 && dm.heightPixels == 320)) {
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                weight = 0.51f;
            } else {
                weight = 0.94f;
            }
        }

        // None of the branches in this chain matches 320x240, so the weight chosen for that size
        // in the block above is kept.
        if ((dm.widthPixels == 1280 && dm.heightPixels == 800) || (dm.widthPixels == 800 && dm.heightPixels == 1280))  {
            weight = 1.015f;
        } else if ((dm.widthPixels == 480 && dm.heightPixels == 320) || (dm.widthPixels == 320 && dm.heightPixels == 480)) {
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                weight = 0.59f;
            } else {
                weight = 0.52f;
            }
        } else if ((dm.widthPixels == 800 && dm.heightPixels == 480) || (dm.widthPixels == 480 && dm.heightPixels == 800)) {
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                weight = 0.54f;
            } else {
                weight = 0.525f;
            }
        }
        return weight;
    }

    /**
     * Stores the processing flag at FOTASettings index 17 and broadcasts it with
     * ACTION_CHANGE_SUMMARY.
     */
    public static void setAppUpdateStatus(Context context, boolean isUpdaterProcessing) {
        FOTASettings.putBoolean(context.getContentResolver(), 17, isUpdaterProcessing);
        Intent changeIntent = new Intent(ACTION_CHANGE_SUMMARY);
        changeIntent.putExtra(ACU_VAR_PROCESSING, isUpdaterProcessing);
        context.sendBroadcast(changeIntent, "com.htc.permission.APP_PLATFORM");
        if (Const.LOG) Log.d(TAG, "setAppUpdateStatus(), isUpdaterProcessing = " + isUpdaterProcessing);
    }

    /**
     * Broadcasts the same summary change without storing it. A false argument is raised to true
     * when the current update has a download row whose status is not yet completed, so an
     * unfinished FOTA download still reports processing. A true argument is sent unchanged.
     */
    public static void setFOTAStatus(Context context, boolean isUpdaterProcessing) {
        if (!isUpdaterProcessing) {
            UpdateInfo ui = getUpdateInfo(context);
            if (ui != null) {
                DownloadInfo di = getDownloadInfo(context, ui);
                if (ui != null && ui.link != null && di != null) {
                if (!Downloads.Impl.isStatusCompleted(di.downloadStatus)) {
                        isUpdaterProcessing = true;
                    }
                }
            }
        }

        Intent changeIntent = new Intent(ACTION_CHANGE_SUMMARY);
        changeIntent.putExtra(ACU_VAR_PROCESSING, isUpdaterProcessing);
        context.sendBroadcast(changeIntent, "com.htc.permission.APP_PLATFORM");
        if (Const.LOG) Log.d(TAG, "setFOTAStatus(), isUpdaterProcessing = " + isUpdaterProcessing);
    }

    /**
     * The string, with "Wi-Fi" shown as "WLAN" on China builds.
     */
    public static String getStringWithWiFiWords(Context context, int resId) {
        String text = context.getString(resId);
        if (UpdaterCustomizeCheck.isChinaProject()) {
            text = text.replace(Const.STRING_WIFI_WW, Const.STRING_WIFI_CHS);
        }
        return text;
    }

    /**
     * For FOTA, the choice comes from the intent's optional string extra, which must equal "true"
     * exactly; otherwise it comes from FOTADetail. Optional updates get the cancel label and all
     * others get the later label.
     */
    public static CharSequence getNegativeButtonText(Context context, Intent it, boolean isFOTA) {
        CharSequence returnText;
        boolean isOptional = false;
        if (isFOTA) {
            if(it.getStringExtra("optional") != null) {
                isOptional = it.getStringExtra("optional").equals(STRING_IS_OPTIONAL);
            }
        }else{
            ContentResolver cr = context.getContentResolver();
            isOptional = FOTADetail.isOptional(cr);
        }

        if (isOptional) {
            returnText = context.getText(R.string.btn_cancel);
        } else {
            returnText = context.getText(R.string.btn_later);
        }

        return returnText;
    }

    /**
     * Looks up the cancel count for the URL cut after .zip, the same key SetupBlacklistThread
     * writes, so links that differ only after .zip share one entry. A count of ALLOW_CANCEL_COUNT
     * or more returns false. A null or empty URL is looked up unchanged.
     */
    public static boolean isNeedToProcess(final Context context, String fileURL) {
        /*
         * Return false: if the URI from message is in the black list, so don't go into Download Progress Bar Process
         * Return true: if the URI is not in the black list, then go into Download Progress Bar Process
         */
        boolean isNeedToProcess = true;
        String zipFileStr = "";
        if(!TextUtils.isEmpty(fileURL)) {
            zipFileStr = cutUrlToZip(fileURL);
        } else {
            zipFileStr = fileURL;
        }

        ContentResolver cr = context.getContentResolver();

        int cancelCount = FOTABlackList.getFileCancelCount(cr, zipFileStr);
        if (cancelCount >= ALLOW_CANCEL_COUNT) {
            isNeedToProcess = false;
        } else {
            isNeedToProcess = true;
        }
        return isNeedToProcess;
    }

    /**
     * Records one cancel for the URL, cut after .zip in the same way isNeedToProcess looks it up.
     * The provider write runs on this thread, so the caller is not blocked when it is started.
     */
    public static class SetupBlacklistThread extends Thread {
        Context originContext ;
        String fileURL = "";
        public SetupBlacklistThread(Context context, String fileURL) {
            this.originContext = context;
            this.fileURL = fileURL ;
        }
        @Override
        public void run() {
            if (Const.LOG) Log.d(TAG, "SetupBlacklistThread() start");
            ContentResolver cr = originContext.getContentResolver();
            FOTABlackList.insertBlackListData(cr, UpdaterUtil.cutUrlToZip(this.fileURL));
        }
    }

    /**
     * Reads checkin_interval, in seconds, from the settings provider and returns whole hours.
     * Missing, unparsable or sub-3,600 values become 3,600, so the minimum result is 1. Truncation
     * means 5,400 seconds gives 1, and 86,400 gives 24.
     */
    public static int getProvisioningInterval(Context context) {
        long checkinInterval = -1;

        try {
            // Get Customization value
            Cursor c = context.getContentResolver().query(
                    Const.SETTINGS_CONTENT_URI,
                    new String[] {"_value"},
                    "_name=?",
                    new String[] {"checkin_interval"}, null);
            try {
                if (c != null && c.moveToNext()) {
                    checkinInterval = Long.parseLong(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e) {
            if (Const.LOG) Log.d(TAG, "getProvisioningInterval() error" + e);
        }

        // If checkin interval < 1 hour, treat checkin interval as 1 hour
        if (checkinInterval == -1 || checkinInterval < 60 * 60) {
            checkinInterval = 60 * 60;
        }

        if (Const.LOG) Log.d(TAG, "getProvisioningInterval(), the check in interval = " + checkinInterval);
        int checkinInterval_Hour = (int)(checkinInterval / 3600);
        return checkinInterval_Hour;
    }

    /**
     * getUsableSpace counts only the bytes this app can use, which can be fewer than the free
     * bytes.
     */
    public static long getAvailableDataPartitionSize() {
        //check size
        File path = Environment.getDataDirectory();
        long byteAvailable = path.getUsableSpace();
        if (Const.LOG) Log.d(TAG, "getAvailableDataPartitionSize() availableSize=" + byteAvailable);
        return byteAvailable;
    }

    /**
     * Removes everything after the first ".zip", so "a/pkg.zip?sig=1" becomes "a/pkg.zip". The
     * match is case-sensitive. A null, empty or zip-less URL is returned unchanged.
     */
    public static String cutUrlToZip(String url) {
        String tempUrl = url;
        try {
            if(!TextUtils.isEmpty(url) && url.indexOf(".zip") >= 0) {
                    url = url.substring(0, url.indexOf(".zip") + ".zip".length());
            } else {
                url = tempUrl;
            }
        } catch (Exception e) {
            url = tempUrl;
            Log.e(TAG, "Error when parsing the URL string: " + url, e);
        }
        if (Const.LOG) Log.d(TAG, "The parsed URL = "+url);

        return url;
    }

    public static void setCotaForceUpdate(boolean isCotaForceUpdate) {
        if (Const.LOG) Log.d(TAG, "setCotaForceUpdate(): cota update = " + isCotaForceUpdate);
        mIsCotaForceUpdate = isCotaForceUpdate;
    }

    public static boolean IsCotaForceUpdate() {
        if (Const.LOG) Log.d(TAG, "IsCotaForceUpdate(): cota update = " + mIsCotaForceUpdate);
        return mIsCotaForceUpdate;
    }

    public static void setCotaSourceAction(int action) {
        if (Const.LOG) Log.d(TAG, "setCotaSourceAction(): cota source action = " + action);
        mCotaSourceAction = action;
    }

    public static int getCotaSourceAction() {
        if (Const.LOG) Log.d(TAG, "getCotaSourceAction(): cota source action = " + mCotaSourceAction);
        return mCotaSourceAction;
    }

    /**
     * The confirm_result value travels in the broadcast extras, and only receivers holding the
     * platform permission get it.
     */
    public static void finishCotaMainUI(Context context, int confirm_result) {
        if (Const.LOG) Log.d(TAG, "finishCotaMainUI(): result = " + confirm_result);
        Intent finishIntent = new Intent("com.htc.updater.FINISH_COTA_MAIN_UI");
        finishIntent.putExtra("confirm_result", confirm_result);
        context.sendBroadcast(finishIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Reads the COTA force-update flag, optional flag and data string from COTASettings. An
     * optional package that was already canceled once returns with neither a notification nor an
     * alert. Otherwise the alert type is 57 for a forced update and 42 for any other. The
     * notification is posted before the activity starts, and FLAG_ACTIVITY_NEW_TASK is added so
     * that a context that is not an activity can start it.
     */
    public static void displayCotaInstallDialog(Context context, String update_path) {
        boolean forceUpdate = COTASettings.getBoolean(context.getContentResolver(), 6, false);
        boolean optional = COTASettings.getBoolean(context.getContentResolver(), 8, false);
        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");

        String data = COTASettings.getString(context.getContentResolver(), 2);

        //If OPTIONAL and blacklist then do nothing
        if(optional && !isNeedToProcess(context, data))
        {
            if(Const.LOG) Log.d(TAG, "This file is canced by user before, don't notice user until user tap Check Now button");
            return;
        }

        // optional is stored as a boolean extra, the form that isOptionalCotaPackage reads.
        alertIntent.putExtra("optional", optional);
        alertIntent.putExtra("Data", data);
        alertIntent.putExtra("data_path", update_path);
        if (forceUpdate) {
            alertIntent.putExtra("alert_type", 57);
        } else {
            alertIntent.putExtra("alert_type", 42);
        }

        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationUtil.notifyCotaInstall(context, alertIntent, true);
        context.startActivity(alertIntent);
    }

    // helper function: return if setup wizard status.
    public static boolean isSetupFinished(Context context) {
        // Setup counts as finished only when the setup wizard's post-setup component is explicitly
        // disabled. The enabled and default states count as unfinished, while any error during the
        // lookup counts as finished.
        boolean bSetupFinished = true;

        try {
            ComponentName mainComponent = new ComponentName("com.htc.android.htcsetupwizard", "com.htc.android.htcsetupwizard.PostSetup");
            bSetupFinished = (context.getPackageManager().getComponentEnabledSetting(mainComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ? true : false;
            if (Const.LOG) Log.d(TAG, "Setup wizard has run:" + bSetupFinished);
        } catch (Exception e) {
            Log.d(TAG, "Error in get OOBE status:"+e.toString());
            bSetupFinished = true;
        }

        return bSetupFinished;
    }

    /**
     * Turns a "||"-separated feature list into a first line followed by lines that start with "-
     * ". "A||B||||C" becomes "A\n- B\n- C": empty parts after the first are dropped, while the
     * first part is kept even when empty. Text without "||" is returned as it is, and null or
     * empty input gives "".
     */
    public static String changeNewLineString(String stringContent) {
        String newLineString = "";
        if (!TextUtils.isEmpty(stringContent)) {
            String[] features = TextUtils.split(stringContent.toString(), "\\|\\|");
            //To avoid the general builds which are no "||" syntax change.
            if (features.length == 1) {
                newLineString = stringContent;
            } else {
                boolean isFirstString = true;
                for(String f : features) {
                    if (isFirstString) {
                        newLineString = f;
                    }else if (!isFirstString && !TextUtils.isEmpty(f)) {
                            newLineString += "\n- " + f;
                    }
                    isFirstString = false;
                }
            }
        }
        if (Const.LOG) Log.d(TAG, "changNewLine()" + newLineString);
        return newLineString;
    }

    public static void setButtonPadding(Context context, Window window, boolean padding1VisibilityValue) {
        // The window must contain a view with this id; otherwise findViewById returns null and the
        // setVisibility call fails.
        View padding1 = window.findViewById(R.id.padding1);
        if (padding1VisibilityValue) {
            padding1.setVisibility(View.VISIBLE);
        } else {
            padding1.setVisibility(View.GONE);
        }
    }

    /**
     * Roaming is enabled only when UpdaterCustomizeCheck reports generic testing and
     * roaming_enable is true in the app's preferences.
     */
    public static boolean isRoamingEnable(Context context) {
        //Roaming is only enabled on testing devices with the preference set.
        boolean isRoamingEnbale = false;
        if (UpdaterCustomizeCheck.isGenericTesting()) {
            SharedPreferences sp = context.getSharedPreferences("com.htc.updater_preferences", Context.MODE_PRIVATE);
            if (sp != null) {
                if (sp.getBoolean("roaming_enable", false)) {
                    isRoamingEnbale = true;
                }
            }
        }
        if (Const.LOG) Log.d(TAG, "isRoamingEnable = "+ isRoamingEnbale);

        return isRoamingEnbale;
    }

    /**
     * For a forced update, the negative button and padding1 are hidden and both spacers are shown
     * with the same getWeight value, which centers the positive button. Otherwise the negative
     * button takes its label from getNegativeButtonText in FOTA mode, padding1 is shown and both
     * spacers are removed. The positive button is always made visible.
     */
    public static void setupButtons(boolean isForceUpdate, Window window, Button btPositive, Button btNegative, Context context, Intent it) {
        btPositive.setVisibility(View.VISIBLE);
        if (isForceUpdate) {
            btNegative.setVisibility(View.GONE);
            setButtonPadding(context, window, false);
        }else {
            btNegative.setText(getNegativeButtonText(context, it, true));
            setButtonPadding(context, window, true);
        }

        if (isForceUpdate) {
            float weight = getWeight(context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
            LinearLayout.LayoutParams paramsL;
            LinearLayout.LayoutParams paramsR;
            View viewLeft = window.findViewById(R.id.leftSpacer);
            paramsL = (LinearLayout.LayoutParams) viewLeft.getLayoutParams();
            paramsL.weight = weight;
            viewLeft.setLayoutParams(paramsL);
            viewLeft.setVisibility(View.VISIBLE);
            View viewRight = window.findViewById(R.id.rightSpacer);
            paramsR = (LinearLayout.LayoutParams) viewRight.getLayoutParams();
            paramsR.weight = weight;
            viewRight.setLayoutParams(paramsR);
            viewRight.setVisibility(View.VISIBLE);
        }else{
            window.findViewById(R.id.leftSpacer).setVisibility(View.GONE);
            window.findViewById(R.id.rightSpacer).setVisibility(View.GONE);
        }
    }

    /**
     * A negative size gives the unknown string; any other size gives the GiB string followed by
     * the gigabyte unit.
     */
    public static String getGBsize(int nBytes, Context context) {
        return nBytes < 0 ? context.getText(R.string.unknown).toString() : byteToGBString(nBytes) + context.getText(R.string.gigabyte);
    }

    /**
     * Rounds the same way as byteToMBString, but divides by GiB. 1,610,612,736 bytes gives gbSize
     * 1500, which rounds to 150 and prints "1.5". Since the input is an int, the largest possible
     * result is "2.0".
     */
    public static String byteToGBString(int nBytes) {
        double gbSize = 0;
        if(nBytes < 0) {
        }
        else {
            gbSize = nBytes / 1024.00 / 1024.00 / 1024.00 * 1000;
        }
        int n1 = ((int)Math.round(gbSize / 10)) / 100;
        int n2 = ((int)Math.round(gbSize / 10)) % 100 / 10;
        int n3 = ((int)Math.round(gbSize / 10)) % 10;
        String strGbSize = (n3 > 0) ? String.valueOf(n1) + "." + String.valueOf(n2)
                + String.valueOf(n3) : String.valueOf(n1) + "." + String.valueOf(n2) ;
        if (Const.LOG) Log.d(TAG, "byteToGBString() = " + strGbSize + " -> total: " + nBytes);
        return strGbSize;
    }

    public static String getMBsize(int nBytes, Context context) {
        return nBytes < 0 ? context.getText(R.string.unknown).toString() : byteToMBString(nBytes) + context.getText(R.string.megabyte);
    }

    /**
     * Whole KiB, truncated, so 1,023 bytes gives "0" followed by the unit.
     */
    public static String getKBsize(int nBytes, Context context) {
        return nBytes < 0 ? context.getText(R.string.unknown).toString() : Integer.toString(nBytes / 1024) + context.getText(R.string.kilobyte);
    }

    /**
     * True only when the top activity of the most recent task is UpdaterSettings. Any failure,
     * such as an empty task list, is logged and gives false.
     */
    public static boolean isMainUiForeground(Context context) {
        boolean isForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                ActivityManager.RunningTaskInfo ti = am.getRunningTasks(1).get(0);
                ComponentName componentInfo = ti.topActivity;
                String foreground_class_name = componentInfo.getClassName();
                if (Const.LOG) Log.d(TAG, "The foreground class name = " + foreground_class_name);
                if (foreground_class_name.equals(UpdaterSettings.class.getName())) {
                    isForeground = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "onDismiss mCheckinDialogDismissListener error", e);
            }
        }
        return isForeground;
    }

    /**
     * Broadcasts a behavior record with type, value and a millisecond timestamp. A status code is
     * added only for DOWNLOAD_FAIL with a code other than -1. For download success or failure, a
     * seven-element array is passed to UpdaterTokenController.SetLogExtraMessage and then
     * attached. behaviorType must not be null, because equals is called on it.
     */
    public static void sendExtraMessage(Context context, String behaviorType, String value, int downloadStatusCode) {
        if (Const.LOG) Log.d(TAG, "sendExtraMessage(): send extra message behavior type = " + behaviorType + "  value = " + value + ", status = "+ downloadStatusCode);
        long currentTime_millisecond = System.currentTimeMillis();
        if (Const.LOG) Log.d(TAG, "sendExtraMessage(): send extra message behavior timestamp = " + currentTime_millisecond);
        Intent behaviorIntent = new Intent(ACTION_EXTRAMESSAGE_BEHAVIOR);
        behaviorIntent.putExtra(KEY_BEHAVIOR_TYPE, behaviorType);
        behaviorIntent.putExtra(KEY_BEHAVIOR_VALUE, value);
        if(behaviorType.equals(BEHAVIOR_DOWNLOAD_FAIL) && downloadStatusCode != -1) {
            behaviorIntent.putExtra(KEY_DOWNLOAD_STATUS, downloadStatusCode);
            if (Const.LOG) Log.d(TAG, "sendExtraMessage():Download fail with status code : "+ downloadStatusCode );
        }
        behaviorIntent.putExtra("time_stamp", currentTime_millisecond);

        if (behaviorType.equals(BEHAVIOR_DOWNLOAD_FAIL) || behaviorType.equals(BEHAVIOR_DOWNLOAD_SUCCESS)) {
            String[] logExtraMessage = new String[7];
            UpdaterTokenController.SetLogExtraMessage(context, logExtraMessage);
            behaviorIntent.putExtra("logExtraMessage", logExtraMessage);
        }

        context.sendBroadcast(behaviorIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Loads the icon of an APK file that is not installed: pointing sourceDir and publicSourceDir
     * at the archive lets loadIcon find its resources. Returns null when the archive cannot be
     * parsed, and falls back to the application logo when loading the icon throws.
     */
    public static Drawable getPreloadAppIcon(Context context, String appPath) {
        Drawable appIcon = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(appPath, PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            ApplicationInfo ai = pi.applicationInfo;
            ai.sourceDir = appPath;
            ai.publicSourceDir = appPath;
            try {
                appIcon = ai.loadIcon(pm);
                if (Const.LOG) Log.d(TAG, "get icon from resource id = " + ai.icon);
            } catch (Exception e) {
                appIcon = pm.getApplicationLogo(ai);
                Log.e(TAG, "Can not get drawable from application info", e);
            }
        }
        return appIcon;
    }

    /**
     * Uses the same start rule as startCheckin, applied to the app-update flags under
     * mAcuCheckinLock.
     */
    public static void startAcuCheckin() {
        if (Const.LOG) Log.d(TAG, "startAcuCheckin start=" + mAcuCheckinStarted + " cancel=" + mAcuCheckinCanceled);

        synchronized (mAcuCheckinLock) {
            mAcuCheckinStarted = true;
            mAcuCheckinCanceled = false;
        }
    }

    /**
     * A cancel is recorded only while the app-update check-in is started.
     */
    public static void cancelAcuCheckin() {
        if (Const.LOG) Log.d(TAG, "cancelAcuCheckin start=" + mAcuCheckinStarted + " cancel=" + mAcuCheckinCanceled);

        synchronized (mAcuCheckinLock) {
            if (mAcuCheckinStarted) {
                mAcuCheckinCanceled = true;
            }
        }
    }

    /**
     * Clears both app-update flags if a check-in was started, which returns the status to PERIOD.
     */
    public static void stopAcuCheckin() {
        if (Const.LOG) Log.d(TAG, "stopAcuCheckin start=" + mAcuCheckinStarted + " cancel=" + mAcuCheckinCanceled);

        synchronized (mAcuCheckinLock) {
            if (mAcuCheckinStarted) {
                mAcuCheckinCanceled = false;
                mAcuCheckinStarted = false;
            }
        }
    }

    /**
     * Uses the same precedence as getCheckinStatus: CANCEL first, then MANUAL, then PERIOD.
     */
    public static int getAcuCheckinStatus() {
        int status = CHECKIN_STATUS_PERIOD;

        if (mAcuCheckinCanceled) {
            status = CHECKIN_STATUS_CANCEL;
        } else if (mAcuCheckinStarted) {
            status = CHECKIN_STATUS_MANUAL;
        }

        if (Const.LOG) {
            Log.d(TAG, "getAcuCheckinStatus status=" + status + " start=" + mAcuCheckinStarted + " cancel=" + mAcuCheckinCanceled);
        }
        return status;
    }

    /**
     * Opens UpdaterReminderActivity with every extra of the given intent plus isDownload. No
     * FLAG_ACTIVITY_NEW_TASK is added, so the context must be able to start an activity without
     * it, as an Activity can.
     */
    public static void setReminder(Context context, Intent intent, boolean isDownload) {
        if (Const.LOG) Log.d(TAG, "setReminder() isDownload =" + isDownload);
        Intent deferIntent = new Intent();
        deferIntent.setClass(context, UpdaterReminderActivity.class);
        deferIntent.putExtras(intent);
        deferIntent.putExtra("isDownload", isDownload);
        context.startActivity(deferIntent);
    }

    /**
     * use alarm mechanism to trigger the schedule task.
     */
    public static void setNotifyAlarm(Context context, Intent alarmIntent, int option) {
        if (Const.LOG) Log.d(TAG, "setNotifyAlarm(), the option = " + option + ", and the next alarm will be in " + UpdaterReminderActivity.OPTIONS_DEFER_PERIOD_HOUR[option] + "minutes.");
        // The array entry is multiplied by 60,000, so it is taken as minutes: an entry of 30 puts
        // the alarm 1,800,000 ms from now. option must be a valid index, because this lookup
        // happens outside the try block.
        long nextNotificationTime = System.currentTimeMillis() + 60*1000*(long)UpdaterReminderActivity.OPTIONS_DEFER_PERIOD_HOUR[option];
        try {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            // Any alarm already set for an equal intent is canceled before the new one is set. RTC
            // alarms do not wake the device, so delivery can wait until the device wakes.
            am.cancel(sender);
            am.set(AlarmManager.RTC, nextNotificationTime, sender);
        } catch (Exception e) {
            Log.e(TAG, "AlarmManager setting error :" + e);
        }
    }

    /**
     * Matches on request code 0 and an intent equal to the one given to setNotifyAlarm; extras do
     * not take part in intent equality.
     */
    public static void cancelNotifyAlarm(Context context, Intent alarmIntent) {
        if (Const.LOG) Log.d(TAG, "cancelNotifyAlarm() alarmIntent =" + alarmIntent);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            if (am != null) am.cancel(sender);
        } catch (Exception e) {
            Log.e(TAG, "Alarm cancel error :" + e);
        }
    }

    /**
     * True for exactly the three status codes listed, and false for every other status.
     */
    public static boolean isDownloadStorageError(int status) {
        switch (status) {
            case 492:
            case 198:
            case 199:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a separator with background style 0 and the string resource placed in text slot 0.
     */
    public static HtcListItemSeparator createHtcListItemSeparatorWithLeftText(Context context, int textId) {
        HtcListItemSeparator separator = new HtcListItemSeparator(context);
        separator.setBackgroundStyle(0);
        separator.setText(0, textId);

        return separator;
    }

    /**
     * Starts the restart alert activity with alert type 54 and posts an ongoing notification that
     * opens the same alert. The notification id is the chosen drawable id, so FOTA and non-FOTA
     * restart notices use different ids. Canceling the notification needs that same id and the
     * owner user, because it is posted for the owner whatever the calling user.
     */
    public static void popRestartDialog(Context context, Boolean fotaFlag) {
        if (Const.LOG) Log.d(TAG,"Updater will prepare to ask user restart thd device!");
        int iconId = 0;
        if (fotaFlag) {
            iconId = R.drawable.tips_panel_shadow;
        } else {
            iconId = R.drawable.tips_arrow_shadow;
        }

        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
        alertIntent.putExtra("alert_type", 54);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alertIntent);

        CharSequence contentTitle = context.getText(R.string.title_restart);
        CharSequence contentText = context.getText(R.string.msg_notification_restart);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.stat_notify_fota;
        notification.when = System.currentTimeMillis();
        notification.tickerText = contentTitle;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT; // can not be swiped away
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for an equal
        // intent, so the notification always gets a fresh one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        nm.notifyAsUser(null, iconId, notification, UserHandle.OWNER);
    }

    /**
     * Queries the isDownloading key under the downloadStatus_preferences path and parses the value
     * column. The result is true only when that value is "true" in any letter case; a missing
     * provider, row or column, or any exception, gives false.
     */
    public static boolean isPrismDownloading(Context context) {
        Cursor c = null;
        Uri uri;
        ContentResolver resolver = context.getContentResolver();
        boolean isPrismDownloading = false;
        Uri base_uri = Uri.parse("content://com.htc.launcher.fakescreen.provider.DownloadStatusProvider");
        uri = Uri.withAppendedPath(base_uri, "downloadStatus_preferences");
        uri = Uri.withAppendedPath(uri, "key");
        uri = Uri.withAppendedPath(uri, "isDownloading");
        try {
            c = resolver.query(uri, null, null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                int keyIndex = c.getColumnIndex("key");
                if (keyIndex >= 0) {
                    c.getString(c.getColumnIndex("key"));
                }
                int valueIndex = c.getColumnIndex("value");
                if (valueIndex >= 0) {
                    isPrismDownloading = Boolean.parseBoolean(c.getString(c.getColumnIndex("value")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get Prism isDownloading value failed: " + e);
        } finally {
            if (Const.LOG) Log.d(TAG, "Get the isPrismDownloading value = " + isPrismDownloading);
            if (c != null) {
                c.close();
            }
        }
        return isPrismDownloading;
    }

    /**
     * One download provider row as built by getDownloadInfo. Its fields are public and mutable,
     * and downloadPath comes from the _data column.
     */
    public static class DownloadInfo {
        public DownloadInfo(int id, int status, String name, String path, int visibility) {
            downloadId = id;
            downloadStatus = status;
            downloadName = name;
            downloadPath = path;
            downloadVisibility = visibility;
        }
        public int downloadId;
        public int downloadStatus;
        public String downloadName;
        public String downloadPath;
        public int downloadVisibility;
    }

    /**
     * Fields from the update message, as built by getUpdateInfo. link is never null or empty when
     * built there, while version, feature and size may be null, and size is always null when its
     * column is absent.
     */
    public static class UpdateInfo {
        public UpdateInfo(String l, String v, String f, String s) {
            link = l;
            version = v;
            feature = f;
            size = s;
        }
        public String link;
        public String version;
        public String feature;
        public String size;
    }

    public static int getCommonResourceHtcListItemHeight(Context context) {
        // The property is cast to Integer, so it must exist and hold an integer value.
        return (Integer)HtcProperty.getProperty(context, "HtcListItemHeight");
    }

    /**
     * Reads the color at index 0 of the styleable, defaulting to 0, fully transparent. The
     * TypedArray is recycled on every path, including errors.
     */
    public static int getThemeColor(Context context) {
        int color = 0;
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(R.styleable.htc60AvtionBarStylable);
            color = ta.getColor(0, 0x00000000);
        } catch (Exception e) {
            //Only for protecting the exception. It shall not.
            if (Const.LOG) Log.e(TAG, "retrieveCommonStyleMultiplyColor failed:", e);
            if (Const.LOG) Log.v(TAG, "retrieveCommonStyleMultiplyColor color = " + Integer.toHexString(color));
        } finally {
            if (ta != null) {
                ta.recycle();          
            }
        }

        return color;
    }

    //Makes the status bar translucent over the themed window background.
    public static void initStatusBarColor(Context mContext, Window mWindow) {
    // With a translucent status bar, the window background, filled with the theme color, shows
    // behind the bar.
    mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    mWindow.setBackgroundDrawable(new ColorDrawable(getThemeColor(mContext)));    
}

    /**
     * Uses the same lookup as getThemeColor: the color at index 0, or 0 when it is missing or the
     * lookup fails.
     */
    public static int retrieveCommonStyleMultiplyColor(Context context, int defValue) {
        int color = 0;
        TypedArray ta = null;
        try
        {
            ta = context.obtainStyledAttributes(R.styleable.htc60AvtionBarStylable);
            color = ta.getColor(0, 0x00000000);
        }
        catch (Exception ex) {
            //Only for protecting the exception. It shall not.
            if(Const.LOG) Log.e(TAG, "retrieveCommonStyleMultiplyColor failed:", ex);
        }
        finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        if(Const.LOG) Log.v(TAG, "retrieveCommonStyleMultiplyColor color = " + Integer.toHexString(color));
        return color;
    }

    /**
     * Any failure to apply the font scale is swallowed, so the caller carries on with the current
     * scale.
     */
    public static void applyHtcFontscale(Context context) {
        try {
            HtcWrapConfiguration.applyHtcFontscale(context);
        } catch (Exception e) {
            if (Const.LOG) {
                Log.e(TAG, "applyHtcFontscale method failed:", e);
            }
        }
    }

    // Check Optional request is CUSTOMIZATION or DEFAULT VALUE
    public static boolean isOptionalCotaPackage(Intent intent) {
        // Returns false when the extra is absent.
        return intent.getBooleanExtra("optional", false);
    }

    /**
     * Description:
     *      Get the status bar height from android internal resource.
     */
     public static int getStatusBarHeight(Resources res) {

         // Resolved once and cached in a static field, so later calls return the cached value even
         // when given different Resources. If the lookup throws, 75 pixels is stored instead and
         // the lookup is not tried again.
         if (sStatusBarHeight <= 0) {
             try {
                 int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                 sStatusBarHeight = res.getDimensionPixelSize(resourceId);
             }
             catch (Exception e) {
                 if(Const.LOG) Log.e(TAG, "getStatusBarHeight()... get status bar height failed: ", e);                
                 //Fallback status bar height in pixels.
                 sStatusBarHeight = 75;
             }
         }
         if(Const.LOG) Log.v(TAG, "getStatusBarHeight()... mStatusBarHeight = " + sStatusBarHeight);

         return sStatusBarHeight;
     }


    public static int getCommonThemeColor(Context mContext) {
        // Delegates to the common theme helper with category 8.
        return HtcCommonUtil.getCommonThemeColor(mContext, 8);
    }

    /** 
     * Description:
     *      Initialize the window status bar color with multi-layer drawable.
     *      The color of window status bar will follow the HTC common theme color set.
     */
    public static LayerDrawable initStatusBarColorByLayerDrawable(Context mContext, Window mWindow) {

        // Layer 0 is the theme color under the whole window, and layer 1 is the app background,
        // inset from the top by the status-bar height, so the color shows only in the status-bar
        // strip. Layer 0 gets STATUS_BAR_BKG_ID, so the returned drawable is the one to pass to
        // switchStatusBarBkg.
        if(Const.LOG) Log.v(TAG, "initStatusBarColorByLayerDrawable()...");

        //Get HTC common theme color set
        int categoryColor = getCommonThemeColor(mContext);
        Log.v("devtag", "categoryColor = "+Integer.toHexString(categoryColor));
        ColorDrawable colorDrawable = new ColorDrawable(categoryColor);
        Drawable[] layers = new Drawable[] {
                colorDrawable,
                mContext.getResources().getDrawable(R.drawable.common_app_bkg)
        };

        //Create the new layer drawable for window background
        LayerDrawable windowBkg = new LayerDrawable(layers);
        windowBkg.setLayerInset(1/*index*/, 0, getStatusBarHeight(mContext.getResources()), 0, 0);
        windowBkg.setId(0/*index*/, STATUS_BAR_BKG_ID);

        //Set window background as the new layer drawable
        mWindow.setBackgroundDrawable(windowBkg);

        //Set window transparent status bar
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        return windowBkg;
    }

    /** 
     * Description:
     *      Set the drawables to specific window, action bar, and status bars.
     */
    public static void switchStatusBarBkg(int orientation, Resources resources, 
            LayerDrawable windowBkg, ActionBarExt actionBarExt,
            Drawable statusbarColorDrawable, Drawable actionbarColorDrawable,
            Drawable statusbarTTDrawable, Drawable actionbarTTDrawable) {

        // Picks each bar's drawable the same way: the TT drawable unless the orientation is
        // landscape, otherwise the color drawable, otherwise nothing. The status-bar TT bitmap is
        // given top gravity even when no action bar exists. With a null actionBarExt nothing is
        // replaced, not even the status-bar layer. windowBkg must come from
        // initStatusBarColorByLayerDrawable so that the layer id exists.
        if(Const.LOG) Log.v(TAG, "switchStatusBarBkg()... orientation = " + orientation + ", windowBkg = " + windowBkg + ", actionBarExt = " + actionBarExt + ", statusbarColorDrawable = " + statusbarColorDrawable
                          + ", actionbarColorDrawable = " + actionbarColorDrawable
                          + ", statusbarTTDrawable = " + statusbarTTDrawable
                          + ", actionbarTTDrawable = " + actionbarTTDrawable);

        //Initialize Gravity of background drawables
        if (statusbarTTDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable)statusbarTTDrawable).setGravity(Gravity.TOP);
        }

        //Process action bar and status bar backgrounds
        if(actionBarExt == null) {
            if(Const.LOG) Log.v(TAG, "switchStatusBarBkg, actionBarExt is null");
        }
        else {//The action bar exists, replace all backgrounds

            //Set status bar background
            Drawable statusBarDrawable = null;
            Drawable actionBarDrawable = null;
            if (statusbarTTDrawable != null && Configuration.ORIENTATION_LANDSCAPE != orientation) {
                statusBarDrawable = statusbarTTDrawable;
            }
            if (statusBarDrawable == null && statusbarColorDrawable != null) {
                statusBarDrawable = statusbarColorDrawable;
            }
            if (statusBarDrawable != null) {
                windowBkg.setDrawableByLayerId(STATUS_BAR_BKG_ID, statusBarDrawable);
            }

            //Set action bar background
            if (actionbarTTDrawable != null && Configuration.ORIENTATION_LANDSCAPE != orientation) {
                actionBarDrawable = actionbarTTDrawable;
            }
            if (actionBarDrawable == null && actionbarColorDrawable != null) {
                actionBarDrawable = actionbarColorDrawable;
            }
            if (actionBarDrawable != null) {
                actionBarExt.setBackgroundDrawable(actionBarDrawable);
            }
        }
    }

    /**
     * Posts the recreation to the decor view's next animation frame, so it runs after the current
     * callback returns rather than inside it.
     */
    public static void postRecreateRunnable(Activity activity, boolean isThemeChanged) {

        if(Const.LOG) Log.v(TAG, "postRecreateRunnable()...");

        activity.getWindow().getDecorView().postOnAnimation(new RecreateRunnable(activity, isThemeChanged));
    }

    /**
     * When asked, sends the theme-change notification of type 4 first, then recreates the
     * activity.
     */
    private static class RecreateRunnable implements Runnable {

        private Activity mActivity = null;
        private boolean mIsThemeChanged = false;

        public RecreateRunnable(Activity activity, boolean isThemeChanged) {
            mActivity = activity;
            mIsThemeChanged = isThemeChanged;
        }

        @Override
        public void run() {
            if(mIsThemeChanged) {//Send theme change broadcast
                HtcCommonUtil.notifyChange(mActivity, 4);
            }

            mActivity.recreate();

            if(Const.LOG) Log.v(TAG, "RecreateRunnable.run()...");
        }
    }

    /**
     * Sets its flag for theme change types 0 and 1 and ignores all other types. The flag stays set
     * until setThemeChanged(false) is called, so the owner must read and reset it.
     */
    public static class MyThemeChangeObserver implements HtcCommonUtil.ThemeChangeObserver {

        private boolean mIsThemeChanged = false;

        @Override
        public void onThemeChange(int type) {

            if (1 == type
                 || 0 == type) {

                mIsThemeChanged = true;
            }
        }

        public void setThemeChanged(boolean isThemeChanged) {
            mIsThemeChanged = isThemeChanged;
        }

        public boolean isThemeChanged() {
            return mIsThemeChanged;
        }
    }

    /**
     * Verify failures carry the status as an int under KEY_TAG2_STATUS and have no behavior value.
     */
    public static void sendVerifyFailMessage(Context context, int verifyPackageFailMessageStatus) {
        long currentTime_millisecond = System.currentTimeMillis();
        if (Const.LOG) Log.d(TAG, "sendVerifyFailMessage(): send extra message status = " + verifyPackageFailMessageStatus + "timestamp = " + currentTime_millisecond);
        Intent behaviorIntent = new Intent(ACTION_EXTRAMESSAGE_BEHAVIOR);
        behaviorIntent.putExtra(KEY_BEHAVIOR_TYPE, BEHAVIOR_VERIFY_FAIL);
        behaviorIntent.putExtra(KEY_TAG2_STATUS, verifyPackageFailMessageStatus);
        behaviorIntent.putExtra("time_stamp", currentTime_millisecond);
        context.sendBroadcast(behaviorIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Install failures carry KEY_TAG2_STATUS as a String, unlike sendVerifyFailMessage.
     */
    public static void sendInstallFailMessage(Context context, String behaviorValue, String tag2Status) {
        long currentTime_millisecond = System.currentTimeMillis();
        if (Const.LOG) Log.d(TAG, "sendInstallFailMessage(): send extra message value = " + behaviorValue + "  tag2Status = "+ tag2Status + "timestamp = " + currentTime_millisecond);
        Intent behaviorIntent = new Intent(ACTION_EXTRAMESSAGE_BEHAVIOR);
        behaviorIntent.putExtra(KEY_BEHAVIOR_TYPE, BEHAVIOR_INSTALL_FAIL);
        behaviorIntent.putExtra(KEY_BEHAVIOR_VALUE, behaviorValue);
        behaviorIntent.putExtra(KEY_TAG2_STATUS, tag2Status);
        behaviorIntent.putExtra("time_stamp", currentTime_millisecond);
        context.sendBroadcast(behaviorIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * For every other code, the result is whatever Downloads.Impl.isStatusInformational returns.
     */
    public static boolean isStatusInformationalForFOTA(int downloadStatus) {
        boolean isInformational = false;
        // Status 198 is never treated as informational for FOTA
        if (downloadStatus != 198) {
            isInformational = Downloads.Impl.isStatusInformational(downloadStatus);
        }
        if (Const.LOG) Log.d(TAG, "isStatusInformationalForFOTA(): isStatusInformational for FOTA  = " + isInformational);
        return isInformational;
    }

    /**
     * The owner is the user whose serial number is 0. A missing UserManager or an exception leaves
     * the result false, which makes getUpdateInfo return null without querying.
     */
    public static boolean isDeviceOwner(Context context) {
        boolean isOwner = false;
        try {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                UserHandle userHandle = android.os.Process.myUserHandle();
                if (um.getSerialNumberForUser(userHandle) == 0L) {
                    isOwner = true;
                }else{
                    isOwner = false;
                }
            }
            if (Const.LOG) Log.d(TAG, "the isOwner value = " + isOwner);
        } catch (Exception e) {
            Log.e(TAG, "can not check the user owner", e);
        }
        return isOwner;
    }

    /**
     * Sums the uncompressed sizes of preload entries in a package zip, using two passes over the
     * entries. The first pass looks for any file under data/preload/; if one exists, that prefix
     * is summed, otherwise files under preload/ are summed. Matching uses contains, so the prefix
     * can appear anywhere in the name. For example, data/preload/a.apk of 10 and
     * data/preload/b.apk of 20 give 30. Directories are skipped, and a zip that cannot be opened
     * gives 0.
     */
    public static long obtainPreloadSizeFromPackage(File delete_file) {
        Log.d(TAG, "getDataPreloadSize() - file = " + delete_file.getAbsolutePath());
        boolean isNewPreload = true;
        String romPreload = "data/preload/";
        long totalDataPreloadSize = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(delete_file.getAbsolutePath());
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String entryName = entry.getName();
                if(entryName.contains("data/preload/") && !entry.isDirectory()) {
                    isNewPreload = false;
                    break;
                }
            }
            if (isNewPreload) {
                romPreload = "preload/";
                if (Const.LOG) Log.d(TAG, "this rom is new preload case = " + romPreload);
            } else {
                romPreload = "data/preload/";
                if (Const.LOG) Log.d(TAG, "this rom is old preload case = " + romPreload);
            }
            // entries() is called again because the first enumeration may have stopped early at
            // its break.
            e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String entryName = entry.getName();
            // The new preload layout places data/preload/... under preload/...
                if (entryName.contains(romPreload) && !entry.isDirectory()) {
                    long entrySize = entry.getSize();
                    totalDataPreloadSize += entrySize;
                    if (Const.LOG) Log.d(TAG, "getDataPreloadSize() entry name = " + entryName + " , "
                                    + "entry size = " + entrySize + " , "
                                    + "total size = " + totalDataPreloadSize);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "can't get the rom /data/preload folder size.", e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    Log.e(TAG, "can't close the zip file.", e);
                }
            }
        }
        Log.d(TAG, "return the data/preload size = " + totalDataPreloadSize);
        return totalDataPreloadSize;
    }

    /**
     * A static flag that lives for the process and is set only through setFOTAInstallFlag.
     */
    public static boolean getFOTAInstallingFlag() {
        if (Const.LOG) Log.d(TAG, "getFOTAInstallingFlag() mFOTAInstallingFlag = " + mFOTAInstallingFlag);
        return mFOTAInstallingFlag;
    }

    public static void setFOTAInstallFlag(boolean isFOTAInstalling) {
        if (Const.LOG) Log.d(TAG, "setFOTAInstallingFlag() mFOTAInstallingFlag = " + isFOTAInstalling);
        mFOTAInstallingFlag = isFOTAInstalling;
    }

    /**
     * Reads the first column of the first row from the shutdown-status provider. Only "true" in
     * any letter case gives true; an empty provider, an empty value or an error gives false.
     */
    public static boolean getDeviceShutdowning(Context context) {
        Cursor cursor = null;
        boolean isDeviceShutdowning = false;
        try {
            cursor = context.getContentResolver().query(
                    Const.SHUTDOWN_STATUS_CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                String strDeviceShutdowning = cursor.getString(0);
                if (!TextUtils.isEmpty(strDeviceShutdowning)) {
                    isDeviceShutdowning = strDeviceShutdowning.equalsIgnoreCase("true")? true:false;
                }
                if (Const.LOG) Log.d(TAG, "obtain the shutdowning statue = " + isDeviceShutdowning);
            }
        } catch (Exception e) {
            if (Const.LOG) Log.e(TAG, "onChange()... query update CheckinProvider db fail: ", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return isDeviceShutdowning;
    }
}
