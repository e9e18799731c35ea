/*
 * Read-only file provider that returns file descriptors for two kinds of request. A URI containing
 * the preload marker is served the FOTA download file, whose path is looked up in the downloads
 * provider. Any other URI's own path is served only if it resolves inside one of two shared
 * folders. The remaining ContentProvider operations do nothing and return 0 or null. Errors while
 * resolving or opening are rethrown as FileNotFoundException with the original error as the cause.
 */
package com.htc.updater.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.updater.download.DownloadProvider;
import com.htc.updater.download.StorageUtils;
import com.htc.updater.util.Const;
import com.htc.updater.util.IconDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpdaterFileProvider extends ContentProvider {

    private static final String TAG = "UpdaterAPK | " + UpdaterFileProvider.class.getSimpleName();
    /**
     * Any URI whose string contains this text takes the download-lookup branch in openFile,
     * regardless of the rest of its path.
     */
    public static final String URI_FOR_PRELOAD_FEATURE = "getOTAPreloadFeature";

    public final static String AUTHORITY = "com.htc.updater.file";

    /**
     * The requested mode is ignored and the descriptor is always opened read-only. If the resolved
     * file does not exist, the method returns null instead of throwing.
     */
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {

        if(Const.LOG) Log.d(TAG, "openFile() : uri.getPath() =  " + uri.getPath());

        ParcelFileDescriptor ret = null;
        File file = null;
        String path = null;

        try {
            path = uri.getPath();
            if(uri.toString().contains(URI_FOR_PRELOAD_FEATURE))
            {
                if(Const.LOG) Log.d(TAG, "OpenFile for preload feature");
                String[] projection = new String[] { "_data" };
                String where = "update_type=?";
                String[] selectionArgs = new String[]{Const.UpdateType.FOTA.toString()};
                // Only the first row whose update_type is FOTA is used, and its _data column
                // supplies the file path.
                Cursor cursor = this.getContext().getContentResolver().query(DownloadProvider.DOWNLOADS_URI, projection, where, selectionArgs, null);
                if (null != cursor){
                    try {
                        if (cursor.moveToNext()) {
                            path = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if(Const.LOG) Log.d(TAG, "Path = " + path);
            } else if (!isSharedFile(new File(path))) {
                throw new FileNotFoundException("not a shared file : " + path);
            }
            file = new File(path);
            if(file.exists()) {
                if(Const.LOG) Log.d(TAG, "openFile() : file =  " + file);
                ret = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                Log.e(TAG, "file is not exist : " + file);
            }
        } catch (Exception e) {
            if(Const.LOG) Log.e(TAG, "openFile() : can't open file =  " + file);
            FileNotFoundException fnfe = new FileNotFoundException("can't open file : " + file);
            fnfe.initCause(e);
            throw fnfe;
        }
        return ret;
    }

    /** Only the customization packages (cwtemp) and the app previews (cache/ApkIcon) are shared. */
    private boolean isSharedFile(File file) throws IOException {
        // Canonicalizing resolves ".." segments and symbolic links before the prefix check.
        // getCanonicalPath may throw IOException, which openFile turns into FileNotFoundException.
        String path = file.getCanonicalPath();
        File[] folders = { StorageUtils.getDownloadDir(getContext(), StorageUtils.DESTINATION_COTA),
                new File(getContext().getCacheDir(), IconDownloader.DIRECTORY_NAME) };
        for (File folder : folders) {
            // Adding the separator requires the path to lie strictly inside the folder: with
            // folder "/a/b", the path "/a/b/f" passes, but "/a/bc/f" and "/a/b" itself do not.
            if (path.startsWith(folder.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provider exposes no table: update and delete report zero rows, while insert, query and
     * getType return null.
     */
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    public String getType(final Uri uri) {
        return null;
    }

    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return false;
    }

    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }
}
