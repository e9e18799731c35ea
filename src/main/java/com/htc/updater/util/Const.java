/*
 * Holds the constants the updater shares across files: log switches, size units, content-provider
 * URIs and column names for the check-in and download providers, and keys for update types and
 * settings. All values are fixed when the class initialises; LOGV in particular samples the log
 * level only once, so later changes to that level are not seen.
 */
package com.htc.updater.util;

import android.net.Uri;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.updater.download.DownloadProvider;

/**
 *
 * Cross File Constant Declaring
 *
 */
public class Const {

    /** Debug set : LOG **/
    private static final boolean LOCAL_LOGV =  true;
    private static final boolean LOCAL_LOGVV = true;

	/**
	 * Gates the debug logging in the util classes and follows the platform debug build flag.
	 */
	public static final boolean LOG = HtcBuildFlag.Htc_DEBUG_flag;
	public static final boolean SLOG = false;

    /**
     * With both local switches set to true this evaluates to true; turning off either switch makes
     * it false.
     */
    public static final boolean LOGVV = Const.LOCAL_LOGV
        ? (Const.LOCAL_LOGVV ? true : false)
        : false;

    public static final String LOG_PREFIX = "UpdaterAPK | ";

    public static final boolean LOGV = Log.isLoggable(LOG_PREFIX + "Const", Log.VERBOSE);


	/** Constant: LOGIC **/
    public static final int KB_SPACE = 1024;
    /**
     * 1024 × 1024, i.e. KB_SPACE squared, the number of bytes in a mebibyte.
     */
    public static final int MB_SPACE = 1048576;
    public static final int PRESERVE_PRELOAD_SIZE = 290;
    public static final String HTCAPPS_PERMISSION       = "com.htc.permission.APP_PLATFORM";

	/** Constant: Database **/
	public static final String SETTINGS_TABLE_NAME 		= "settings";
	public static final String WRAPPER_DB_AUTHORITY 	= "android.server.htcCheckin";
	public static final String WRAPPER_MESSAGE_TABLE_NAME 	= "message";

	public static final Uri WRAPPER_MESSAGE_CONTENT_URI = Uri.parse("content://" + WRAPPER_DB_AUTHORITY + "/" + WRAPPER_MESSAGE_TABLE_NAME);
	public static final Uri SETTINGS_CONTENT_URI 		= Uri.parse("content://" + WRAPPER_DB_AUTHORITY + "/" + SETTINGS_TABLE_NAME);

	public static final Uri PRELOAD_PROGRESS_CONTENT_URI = Uri.parse("content://com.htc.checkinprovider.otherap/getPreloadCurrentByte");
	public static final Uri SHUTDOWN_STATUS_CONTENT_URI = Uri.parse("content://com.htc.checkinprovider.otherap/isFOTAShutdownIng");
	/**
	 * Reading DownloadProvider's static field here means that loading Const also initialises
	 * DownloadProvider.
	 */
	public static final Uri ALL_DOWNLOADS_CONTENT_URI = DownloadProvider.DOWNLOADS_URI;

	/** Constant: Database - table column name **/
	public static final String COLUMN_SETTINGS_NAME 	= "_name";
	public static final String COLUMN_SETTINGS_VALUE   	= "_value";

	public static final String WRAPPER_MESSAGE_VERSION 	= "version";
	public static final String WRAPPER_MESSAGE_LINK 		= "link";
	public static final String WRAPPER_MESSAGE_SIZE 		= "size";
	public static final String WRAPPER_MESSAGE_FEATURE 	= "feature";

	/* Download Manager - get progress */
    public static final String[] DOWNLOAD_PROGRESS_PROJECTION = new String[] {
            "_id",
            "status",
            "current_bytes",
            "total_bytes",
            "_data",
            "destination"
        };

    /**
     * Each index is the position of its column in DOWNLOAD_PROGRESS_PROJECTION (status 1,
     * current_bytes 2, total_bytes 3, _data 4, destination 5), so reordering the array means
     * updating these indexes with it; FILE_NAME reads the _data column.
     */
    public final static int DOWNLOAD_PROGRESS_COLUMN_CURRENT_BYTES = 2;
    public final static int DOWNLOAD_PROGRESS_COLUMN_STATUS        = 1;
    public final static int DOWNLOAD_PROGRESS_COLUMN_TOTAL_BYTES   = 3;
    public final static int DOWNLOAD_PROGRESS_COLUMN_DESTINATION   = 5;
    public final static int DOWNLOAD_PROGRESS_COLUMN_FILE_NAME     = 4;

	/** Constant: Folder ICON STORAGE **/
    public static final String VAR_PACKAGE_NAME_UPDATER = "com.htc.updater";
    public static final String ACU_VAR_V = " v";

    public static final String HTCAPPS_DIRECTORY_NAME   = "HTCApps/ApkIcon";

    // Screen layout - APK Infomation
    public static final int GOOGLE_PLAY_LINK = 1;

    // HTC Checkin broadcast intent action
    public static final String WRAPPER_INTENTACTION_CHECKIN = "com.htc.checkin.HTC_CHECKIN";

    // Update Type define
    public enum UpdateType {FOTA, APU, COTA, UNKNOW};
    public static final String VAR_UPDATE_TYPE = "update_type";
    public static final String VAR_SETTINGS_CHECKIN_INTERVAL = "checkin_interval";
    public static final String VAR_SETTINGS_APU_TIMESTAMP = "timestamp";
    public static final String VAR_PACKAGE_NAME_CHECKINPROVIDER = "com.htc.checkinprovider";

    // WI-FI String
    public static final String STRING_WIFI_CHS = "WLAN";
    public static final String STRING_WIFI_WW = "Wi-Fi";
}
