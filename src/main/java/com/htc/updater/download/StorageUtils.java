package com.htc.updater.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

/**
 * Where the download engine puts its files. The destination numbers are the ones the rows carry.
 */
public class StorageUtils {

    /** External storage, the Download folder. ProgressActivity reports a storage error for it. */
    public static final int DESTINATION_EXTERNAL = 0;
    /** The data partition download cache, UpdaterUtil.DATA_PARTITION_DOWNLOAD_LOCATION. */
    public static final int DESTINATION_CACHE_PARTITION = 1;
    /** The /cache partition. */
    public static final int DESTINATION_SYSTEMCACHE_PARTITION = 5;
    /** App updates: app-private storage on the data partition. */
    public static final int DESTINATION_APU = 98;
    /** Customization packages: app-private cwtemp folder. */
    public static final int DESTINATION_COTA = 99;

    private static final String DEFAULT_FILE_NAME = "update.zip";

    /**
     * @param which "sdStorage", "cacheStorage" or "dataStorage", as SharedPreferencesUtil stores it
     */
    public static int getDownloadLocationFromUpdater(String which) {
        if (SharedPreferencesUtil.VAR_SD_STORAGE.equals(which)) {
            return DESTINATION_EXTERNAL;
        } else if (SharedPreferencesUtil.VAR_CACHE_STORAGE.equals(which)) {
            return DESTINATION_SYSTEMCACHE_PARTITION;
        }
        return getDownloadLocation();
    }

    public static int getDownloadLocation() {
        return DESTINATION_CACHE_PARTITION;
    }

    /**
     * The file name a download of this URL (or of this plain name) is saved as.
     */
    public static String getRenameFile(String url) {
        String name = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? DEFAULT_FILE_NAME : name;
    }

    /**
     * The folder for a destination, or null when its storage is not there.
     */
    public static File getDownloadDir(Context context, int destination) {
        switch (destination) {
            case DESTINATION_EXTERNAL:
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return null;
                }
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            case DESTINATION_SYSTEMCACHE_PARTITION:
                return Environment.getDownloadCacheDirectory();
            case DESTINATION_APU:
                return new File(context.getFilesDir(), "download");
            case DESTINATION_COTA:
                return new File(context.getFilesDir().getParentFile(), "cwtemp");
            default:
                return new File(UpdaterUtil.DATA_PARTITION_DOWNLOAD_LOCATION);
        }
    }
}
