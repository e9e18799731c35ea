/*
 * Stores download rows in a single SQLite table and serves them through content URIs: the
 * collection URI, or that URI with a row id appended. insert fills in the starting status, byte
 * counts and time, then starts a DownloadThread for the new row. delete cancels each matching
 * row's thread before removing the rows. query, update and delete share where and whereArgs, which
 * narrow a row URI to its id. Each change notifies observers of the URI it touched, and query
 * registers the returned cursor on its URI so that it sees later changes.
 */
package com.htc.updater.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.updater.util.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's own download table. Inserting a row starts its download; deleting a row stops it.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TAG = Const.LOG_PREFIX + DownloadProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.htc.updater.download";
    public static final Uri DOWNLOADS_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    /**
     * insert writes STATUS_PENDING; DownloadService treats any status below STATUS_SUCCESS as
     * unfinished, and DownloadThread treats any status at or above it as completed.
     */
    static final int STATUS_PENDING = 190;
    static final int STATUS_SUCCESS = 200;

    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "downloads";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uri TEXT, entity TEXT, hint TEXT, _data TEXT,"
                    + "status INTEGER, current_bytes INTEGER, total_bytes INTEGER, lastmod BIGINT,"
                    + "visibility INTEGER, destination INTEGER, title TEXT,"
                    + "allowed_network_types INTEGER, allow_roaming BOOLEAN,"
                    + "notificationextras TEXT, no_integrity BOOLEAN, is_visible_in_downloads_ui BOOLEAN,"
                    + "update_type TEXT, http_header_htc1s TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table and recreates it, so every existing row is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** On a row URI the selection is narrowed to that row. */
    private static String where(Uri uri, String selection) {
        // "downloads" is one path segment and "downloads/7" is two, so any URI with two or more
        // segments is treated as a row URI; the first segment itself is not checked.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the id filter, e.g. "status=200" becomes "_id=? AND (status=200)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        ArrayList<String> args = new ArrayList<String>();
        // The id goes first so that it binds the leading ?; for "downloads/7" with args {"200"}
        // the result is {"7", "200"}. parseId reads the last segment.
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied, and the four fields below overwrite anything it supplied
        // for them.
        ContentValues row = new ContentValues(values);
        row.put("status", STATUS_PENDING);
        row.put("current_bytes", 0);
        row.put("total_bytes", 0);
        row.put("lastmod", System.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
        // SQLiteDatabase.insert returns -1 on failure; then no thread is started and null is
        // returned.
        if (id < 0) {
            return null;
        }
        // The row URI is built from DOWNLOADS_URI whatever URI the caller passed in.
        Uri rowUri = ContentUris.withAppendedId(DOWNLOADS_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        // Started only after the row is written, so the thread's first query finds it.
        DownloadThread.startDownload(getContext(), id);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Stops the rows' transfers and removes the files of those that did not succeed. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        // The matching rows are read before the delete, because their ids and file paths are gone
        // afterwards.
        Cursor cursor = db.query(TABLE, new String[] { "_id", "_data", "status" }, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Cancelling only flags and interrupts the thread, which may still run after the
                // row is removed; its next save then finds no row and stops.
                DownloadThread.cancelDownload(cursor.getLong(0));
                // Files of successful downloads stay in place; only partial or failed files are
                // removed, e.g. a row with status 192 loses its file.
                if (cursor.getString(1) != null && cursor.getInt(2) != STATUS_SUCCESS) {
                    new File(cursor.getString(1)).delete();
                }
            }
        } finally {
            cursor.close();
        }
        int count = db.delete(TABLE, where, args);
        if (Const.LOG) Log.d(TAG, "delete(): " + count + " row(s)");
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
