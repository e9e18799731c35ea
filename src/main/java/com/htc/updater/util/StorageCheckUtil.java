/*
 * Picks where a downloaded update package is stored. A size parsed from a display string is
 * compared with free space on external storage, then the download cache directory, then the data
 * directory. decideSaveStorage records the first location that fits through
 * SharedPreferencesUtil.setSaveStorageLocation. Each check treats the parsed number as megabytes.
 * The cache and data checks add a 20% margin, and the data check also keeps 10% of the partition's
 * total size free.
 */
package com.htc.updater.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class StorageCheckUtil {
    private static final String TAG = "UpdaterAPK | " +  StorageCheckUtil.class.getSimpleName();

    /**
     * Any run of characters other than digits, '.' and '-' separates tokens, so "12.5 MB" yields
     * the single token "12.5".
     */
    private static final Pattern sPromptSizePattern = Pattern.compile("[^0-9\\.\\-]+");
    /**
     * Factor applied to the package size in the cache and data checks.
     */
    private static final double SAVE_FREE_SPACE_RATIO = 1.2;
    /**
     * Share of the data partition's total size kept free on top of the package.
     */
    private static final double SAFE_TOTAL_SPACE_RATIO = 0.1;

    /**
     * Decide save which storage
     * @return
     */
    public static String decideSaveStorage(Context context, String packageSize) {
        // Stays null, and the stored location is left unchanged, when none of the three locations
        // fits.
        String whichStorage = null;
        // The SD card must be both mounted and large enough. Its space check applies no margin.
        if (isSDCardMounted(context) && isSDCardEnoughSpace(context, packageSize)) {
            if(Const.LOG) Log.d(TAG, "decideSaveStorage(): save to sd card");
            SharedPreferencesUtil
                    .setSaveStorageLocation(context, SharedPreferencesUtil.VAR_SD_STORAGE);
            whichStorage = SharedPreferencesUtil.VAR_SD_STORAGE;
        } else if (isCacheEnough(context, packageSize)) {
            if(Const.LOG) Log.d(TAG, "decideSaveStorage(): save to cache");
            SharedPreferencesUtil
                    .setSaveStorageLocation(context, SharedPreferencesUtil.VAR_CACHE_STORAGE);
            whichStorage = SharedPreferencesUtil.VAR_CACHE_STORAGE;
        } else if (isDataPartitionEnough(context, packageSize)) {
            if(Const.LOG) Log.d(TAG, "decideSaveStorage(): save to data partition");
            SharedPreferencesUtil
                    .setSaveStorageLocation(context, SharedPreferencesUtil.VAR_DATA_STORAGE);
            whichStorage = SharedPreferencesUtil.VAR_DATA_STORAGE;
        }
        return whichStorage;
    }

    /**
     * Is SD Card mounted
     * @return
     */
    public static boolean isSDCardMounted(Context context) {
        String stateSDCard = Environment.getExternalStorageState();
        boolean isMount = stateSDCard.equals(Environment.MEDIA_MOUNTED);
        if(Const.LOG) Log.d(TAG, "isSDCardMounted(): Is SD Card mounted now = " + isMount);
        return isMount;
    }

    /**
     * Is SD Card shared to pc
     * @return
     */
    public static boolean isSDCardShared(Context context) {
        String stateSDCard = Environment.getExternalStorageState();
        boolean isShared = stateSDCard.equals(Environment.MEDIA_SHARED);
        if(Const.LOG) Log.d(TAG, "isSDCardMounted(): Is SD Card shared to pc now = " + isShared);
        return isShared;
    }

    /**
     * Does sd card has enough space
     * @return
     */
    public static boolean isSDCardEnoughSpace(Context context, String packageSize) {
        boolean isSD = true;
        File path = Environment.getExternalStorageDirectory();
        long availableSize = path.getFreeSpace();
        context.getContentResolver();
        float updateSz = getSizeFormPackageSize(packageSize);
        long promptSize = (long) (updateSz * 1024 * 1024);
        // Strict comparison, so free space exactly equal to the package size still passes.
        if (promptSize > availableSize) {
            isSD = false;
        }
        if(Const.LOG) Log.d(TAG, "Does SD Card have enough free space = " + isSD);
        return isSD;
    }

    /**
     * Check whether Cache is enough
     * @param packageSize
     * @return
     */
    public static boolean isCacheEnough(Context context, String packageSize) {
        boolean isCacheEnough = true;
        File path = Environment.getDownloadCacheDirectory();
        long availableSize = path.getFreeSpace();
        float updateSz = getSizeFormPackageSize(packageSize);
        long promptSize = (long) (updateSz * 1024 * 1024);
        // A "100 MB" package gives promptSize 104857600, so at least 125829120 bytes must be free.
        if ((promptSize * SAVE_FREE_SPACE_RATIO) > availableSize) {
            isCacheEnough = false;
        }
        if(Const.LOG) Log.d(TAG, "isCacheEnough(): promptSize = " + promptSize
                + " availableSize = " + availableSize + " cache storage enough = "
                + isCacheEnough);
        return isCacheEnough;
    }

    /**
     * check data partition
     * @param context
     * @return
     */
    public static boolean isDataPartitionEnough(Context context, String packageSize) {
        boolean isDataPartitionEnough = true;
        long availableSize = getAvailableDataPartitionSize();
        float updateSz = getSizeFormPackageSize(packageSize);
        long promptSize = (long) (updateSz * 1024 * 1024);
        File path = Environment.getDataDirectory();
        long totalSize = path.getTotalSpace();
        // With 34359738368 total bytes and a 100 MB package, safeSize is 3435973836 + 125829120,
        // which is 3561802956 bytes of free space required.
        long safeSize = (long) ((totalSize * SAFE_TOTAL_SPACE_RATIO) + (promptSize * SAVE_FREE_SPACE_RATIO));

        if (safeSize > availableSize) {
            isDataPartitionEnough = false;
        }
        if(Const.LOG) Log.d(TAG, "isDataPartitionEnough(): totalSize = " + totalSize
                + " promptSize = " + promptSize + " safeSize = " + safeSize
                + " availableSize = " + availableSize + " data storage enough = "
                + isDataPartitionEnough);
        return isDataPartitionEnough;
    }

    public static float getSizeFormPackageSize(String packageSize) {
        // A null string, or one with no parseable number, yields 0.
        float updateSz = 0.0f;
        if (packageSize != null) {
            Scanner sc = new Scanner(packageSize);
            // The English locale makes '.' the decimal separator whatever the device locale is.
            sc.useLocale(Locale.ENGLISH);
            sc.useDelimiter(sPromptSizePattern);
            // The last parseable token wins, so "Size: 10 MB (v2)" returns 2. Tokens that fail to
            // parse, such as a lone ".", are consumed by next().
            while (sc.hasNext()) {
                if (sc.hasNextFloat()) {
                    updateSz = sc.nextFloat();
                } else {
                    sc.next();
                }
            }
        }
        if (Const.LOG) Log.d(TAG, "getSizeFromPrompt packageSize=" + packageSize
                + " updateSize=" + updateSz);
        return updateSz;
    }

    public static long getAvailableDataPartitionSize() {
        long availableSize = 0;
        File path = Environment.getDataDirectory();
        // Counts the free bytes on the data directory's partition as reported by
        // File.getFreeSpace.
        availableSize = path.getFreeSpace();
        if (Const.LOG) Log.d(TAG, "getAvailableDataPartitionSize() availableSize=" + availableSize);
        return availableSize;
    }
}
