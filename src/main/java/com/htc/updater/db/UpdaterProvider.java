/*
 * Stores updater data in the SQLite file fota.db and exposes it through a ContentProvider whose
 * URIs map to tables by a shared UriMatcher. The tables are settings, detail, blacklist,
 * cotasettings, appupdate and newpackagename, plus a virtual chinaskucheck URI that query answers
 * without touching the database. Each of query, insert, update and delete turns the URI into a
 * match code and switches on it to pick a table. The nested DatabaseHelper builds the schema,
 * seeds settings and cotasettings from FOTASettings and COTASettings defaults, and on upgrade
 * keeps settings rows while rebuilding most other tables. mOpenHelper is set only in onCreate,
 * which the framework runs before any other callback.
 */
package com.htc.updater.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterCustomizeCheck;

import java.util.HashMap;

/**
 * Every data method reaches the database through mOpenHelper; SQLiteOpenHelper opens or creates
 * fota.db lazily on the first getReadableDatabase or getWritableDatabase call, so onCreate itself
 * does no disk work.
 */
public class UpdaterProvider extends ContentProvider {
    private static final String TAG = "UpdaterAPK | " + UpdaterProvider.class.getSimpleName();

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with newV equal to this value,
     * and onUpgrade switches on newV, so 12 takes its default branch.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Rows of the settings table are plain name/value string pairs; _ID comes from BaseColumns as
     * "_id".
     */
    public static class SettingColumns implements BaseColumns {
        public static final String NAME = "_name";
        public static final String VALUE = "_value";
    }

    /**
     * These strings are the literal SQL column names used in createDetailTable, so changing one
     * changes the schema that callers' ContentValues keys must match.
     */
    public static class DetailColumns implements BaseColumns {
        public static final String APK_NAME = "appName";
        public static final String APK_STATUS = "ApStatus";
        public static final String APK_SIZE = "appSize";
        public static final String APK_VERSION = "versionName";
        public static final String APK_DESC = "description2";
        public static final String APK_WHATS_NEW = "whatsNew";
        public static final String APK_ICON_DOWNLOAD_PATH = "icon";
        public static final String APK_PREVIEW_DOWNLOAD_PATH1 = "preview1";
        public static final String APK_PREVIEW_DOWNLOAD_PATH2 = "preview2";
        public static final String APK_PREVIEW_DOWNLOAD_PATH3 = "preview3";
        public static final String APK_PREVIEW_DOWNLOAD_PATH4 = "preview4";
        public static final String APK_PREVIEW_DOWNLOAD_PATH5 = "preview5";
        public static final String APK_NEED_REBOOT = "rebootDevice";
        public static final String APK_SOURCE = "source";
        public static final String APK_OPTIONAL_COUNT = "optionalCount";
        public static final String APK_UNINSTALLABLE  = "ableToUninstall";
    }
    /**
     * Column names of the blacklist table; both are stored as TEXT, including the count.
     */
    public static class BlackListColumns implements BaseColumns {
        public static final String BLACK_URL = "blackFileUrl";
        public static final String CANCEL_COUNT = "cancelCount";
    }
    /**
     * Same column names as SettingColumns, but used against the separate cotasettings table.
     */
    public static class CotaSettingsColumns implements BaseColumns {
        public static final String NAME = "_name";

        public static final String VALUE = "_value";
    }
    /**
     * Owns schema creation, default seeding and version migration for fota.db; the provider holds
     * a single instance.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so onCreate, onUpgrade and createCotaSettingsTable can ask the settings classes for
         * their defaults.
         */
        Context mContext;
        DatabaseHelper(Context context) {
            // No cursor factory is given, so cursors come from the default SQLiteDatabase
            // implementation.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper constructed version=" +
                DATABASE_VERSION);
        }

        /**
         * Runs only when fota.db does not exist yet; the settings table is created and seeded
         * before the other tables are made.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper onCreate");

            // Nothing in this schema makes _name unique, which is why onUpgrade removes names that
            // already exist from the defaults before inserting.
            String sql = "CREATE TABLE " + SETTING_TABLE + " (" + SettingColumns._ID
                    + " INTEGER PRIMARY KEY," + SettingColumns.NAME + " TEXT," + SettingColumns.VALUE
                    + " TEXT);";

            db.execSQL(sql);

            // Each map entry becomes one row, with the key as _name and the value as _value.
            HashMap<String, String> values = FOTASettings.getDefaultSettings(mContext);
            insertSettings(db, values);

            // create the remaining tables
            createDetailTable(db);
            // These create calls use plain CREATE TABLE, apart from createNewPackageNameTable, so
            // they succeed here only because the database is new.
            createBlackListTable(db);
            createCotaSettingsTable(db);
            createAPUTable(db);
            createNewPackageNameTable(db);
        }

        /**
         * Uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call it without dropping the table
         * first, and any existing package-name rows survive an upgrade.
         */
        private void createNewPackageNameTable(SQLiteDatabase db) {
            String sql;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper create newpackagename table !");

            sql = "CREATE TABLE IF NOT EXISTS " + NEW_PACKAGENAME_TABLE + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                    + NewPackageNameColumns.PACKAGENAME + " TEXT);";
            db.execSQL(sql);
        }

        /**
         * Plain CREATE TABLE throws if detail already exists, so onUpgrade drops detail before
         * calling this.
         */
        private void createDetailTable(SQLiteDatabase db) {
            String sql;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper create detail table !");

            // Every column is TEXT, so sizes, counts and flags are stored and returned as strings.
            sql = "CREATE TABLE " + DETAIL_TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                    + DetailColumns.APK_NAME + " TEXT," + DetailColumns.APK_STATUS + " TEXT,"
                    + DetailColumns.APK_SIZE + " TEXT," + DetailColumns.APK_VERSION + " TEXT,"
                    + DetailColumns.APK_DESC + " TEXT," + DetailColumns.APK_WHATS_NEW + " TEXT,"
                    + DetailColumns.APK_ICON_DOWNLOAD_PATH + " TEXT,"
                    + DetailColumns.APK_SOURCE + " TEXT,"
                    + DetailColumns.APK_OPTIONAL_COUNT + " TEXT,"
                    + DetailColumns.APK_NEED_REBOOT + " TEXT,"
                    + DetailColumns.APK_UNINSTALLABLE + " TEXT,"
                    + DetailColumns.APK_PREVIEW_DOWNLOAD_PATH1 + " TEXT,"
                    + DetailColumns.APK_PREVIEW_DOWNLOAD_PATH2 + " TEXT,"
                    + DetailColumns.APK_PREVIEW_DOWNLOAD_PATH3 + " TEXT,"
                    + DetailColumns.APK_PREVIEW_DOWNLOAD_PATH4 + " TEXT,"
                    + DetailColumns.APK_PREVIEW_DOWNLOAD_PATH5 + " TEXT);";
            db.execSQL(sql);
        }
        /**
         * AUTOINCREMENT makes SQLite never reuse an _id, even after the highest row is deleted.
         */
        private void createAPUTable(SQLiteDatabase db) {
            String sql;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper create APU table !");

            sql = "CREATE TABLE " + AppUpdate_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AppUpdate_order + " TEXT,"
                    + AppUpdate_source + " TEXT,"
                    + AppUpdate_packageName + " TEXT,"
                    + AppUpdate_timestamp + " TEXT,"
                    + AppUpdate_size + " TEXT,"
                    + AppUpdate_apkId + " TEXT,"
                    + AppUpdate_versionCode + " TEXT,"
                    + AppUpdate_finished + " TEXT,"
                    + AppUpdate_installType + " TEXT,"
                    + AppUpdate_ableToUninstall + " TEXT,"
                    + AppUpdate_multipleApksInfo + " TEXT)";
            db.execSQL(sql);
        }

        /**
         * Plain CREATE TABLE again; onUpgrade drops blacklist before calling it.
         */
        private void createBlackListTable(SQLiteDatabase db) {
            String sql;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper create blacklist table !");

            sql = "CREATE TABLE " + BLACKLIST_TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                    + BlackListColumns.BLACK_URL + " TEXT,"
                    + BlackListColumns.CANCEL_COUNT + " TEXT);";

            db.execSQL(sql);
        }

        /**
         * Creates cotasettings and then seeds it, so each call from onCreate or onUpgrade leaves
         * the table holding only the COTASettings defaults.
         */
        private void createCotaSettingsTable(SQLiteDatabase db) {
            String sql;
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper create cota setting table !");

            sql = "CREATE TABLE " + COTA_SETTINGS_TABLE + " (" + CotaSettingsColumns._ID
                    + " INTEGER PRIMARY KEY," + CotaSettingsColumns.NAME + " TEXT,"
                    + CotaSettingsColumns.VALUE + " TEXT);";

            db.execSQL(sql);

            // The defaults come from the stored Context, the same way the settings table is
            // seeded.
            HashMap<String, String> convalues = COTASettings.getDefaultSettings(mContext);
            insertCotaSettings(db, convalues);
        }

        /**
         * Chooses by the target version: a 10 to 11 step rebuilds only cotasettings, while every
         * other pair goes to default. For example, 11 to 12 has newV 12 and goes straight to
         * default, and 9 to 11 enters case 11, skips the if and falls through into default.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            if (Const.LOG)
                Log.d(TAG, "DatabaseHelper onUpgrade from " + oldV + " to " + newV);
            switch (newV) {
                case 11:
                    if (10 == oldV) {
                        try {
                            // Dropped first because createCotaSettingsTable uses plain CREATE
                            // TABLE and would throw on an existing table.
                            String sql = "DROP TABLE IF EXISTS " + COTA_SETTINGS_TABLE;
                            db.execSQL(sql);
                        } catch (SQLException e) {
                            Log.e(TAG, "createCotaSettingsTable() exception! " + e);
                        }
                        createCotaSettingsTable(db);
                        // This break sits inside the if, so case 11 with any oldV other than 10
                        // falls through into default.
                        break;
                    }
                default:
                    // add default settings that the existing table does not have yet
                    HashMap<String, String> settingValues = FOTASettings.getDefaultSettings(mContext);
                    // Every stored row is read so its name can be removed from the defaults map,
                    // leaving only keys the table lacks. For example, defaults {a, b, c} against
                    // stored rows a and b leave only c to insert, and the stored values of a and b
                    // stay unchanged.
                    Cursor cursor = null;

                    try {
                        cursor = db.query(SETTING_TABLE, null, null, null, null, null,
                                null);

                        if (null != cursor) {
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    String name = cursor.getString(cursor
                                            .getColumnIndex(SettingColumns.NAME));

                                    // Removing a name that the defaults do not contain has no
                                    // effect, so extra stored settings are kept.
                                    settingValues.remove(name);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If the query throws, the map still holds every key not removed so far,
                        // and all of those are inserted below.
                        Log.e(TAG, "onUpgrade", e);
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                    // Only settings are merged this way; the settings table itself is never
                    // dropped, so its rows survive the upgrade.
                    insertSettings(db, settingValues);

                    if (Const.LOG) {
                        Log.d(TAG, "Upgrading database to version : " + DATABASE_VERSION
                                    + ", which will destroy all old data");
                    }
                    // Drops detail, blacklist, cotasettings and appupdate so the create calls
                    // below can run; their rows are lost, while settings and newpackagename are
                    // not dropped.
                    try {
                        String sql = "DROP TABLE IF EXISTS " + DETAIL_TABLE;
                        db.execSQL(sql);

                        sql = "DROP TABLE IF EXISTS " + BLACKLIST_TABLE;
                        db.execSQL(sql);

                        sql = "DROP TABLE IF EXISTS " + COTA_SETTINGS_TABLE;
                        db.execSQL(sql);

                        sql = "DROP TABLE IF EXISTS " + AppUpdate_TABLE_NAME;
                        db.execSQL(sql);
                    } catch (SQLException e) {
                        // A failed drop is only logged, and the create calls below still run.
                        Log.e(TAG, "createCotaSettingsTable() exception! " + e);
                    }
                    createDetailTable(db);
                    createBlackListTable(db);
                    // Recreating cotasettings also reseeds it with COTASettings defaults.
                    createCotaSettingsTable(db);
                    createAPUTable(db);
                    // Safe against an existing table because of IF NOT EXISTS, so package names
                    // kept from before stay in place.
                    createNewPackageNameTable(db);
            }
        }

        /**
         * Writes all rows in one transaction so they commit together. SQLiteDatabase.insert
         * reports a failed row by returning -1 rather than throwing, so such a row is skipped and
         * the rest still commit. An SQLException that does escape is logged and not rethrown, and
         * the transaction ends without being marked successful.
         */
        private void insertSettings(SQLiteDatabase db, HashMap<String, String> values) {
            if (Const.LOG)
                Log.d(TAG, "insertSettings");

            db.beginTransaction();
            try {
                for (String key : values.keySet()) {
                    if (Const.LOG)
                        Log.d(TAG, "insert " + key);

                    ContentValues value = new ContentValues();
                    value.put(SettingColumns.NAME, key);
                    value.put(SettingColumns.VALUE, values.get(key));
                    db.insert(SETTING_TABLE, null, value);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "insertSettings", e);
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Same single-transaction pattern as insertSettings, but it writes to cotasettings using
         * CotaSettingsColumns.
         */
        private void insertCotaSettings(SQLiteDatabase db, HashMap<String, String> values) {
            if (Const.LOG)
                Log.d(TAG, "insertCotaSettings()");

            db.beginTransaction();
            try {
                for (String key : values.keySet()) {
                    if (Const.LOG)
                        Log.d(TAG, "insert " + key);

                    ContentValues value = new ContentValues();
                    value.put(CotaSettingsColumns.NAME, key);
                    value.put(CotaSettingsColumns.VALUE, values.get(key));
                    db.insert(COTA_SETTINGS_TABLE, null, value);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "insertCotaSettings()", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Single-column table of package names; its name constant doubles as the URI path segment.
     */
    public static class NewPackageNameColumns implements BaseColumns {
        public static final String PACKAGENAME = "packageName";
    }

    /**
     * Null until onCreate succeeds; query, insert, update and delete all dereference it.
     */
    private SQLiteOpenHelper mOpenHelper;
    private static final String DATABASE_NAME = "fota.db";
    /**
     * Built once in the static block below and shared by every request.
     */
    private static final UriMatcher URL_MATCHER;

    /**
     * Each table has a collection code for "/table" and an item code for "/table/#".
     */
    private static final int SETTINGS = 1;
    private static final int SETTING_ID = 2;
    private static final int DETAIL = 3;
    private static final int DETAIL_ID = 4;
    private static final int BLACKLIST = 5;
    private static final int BLACKLIST_ID = 6;

    /**
     * These table names also serve as the URI path segments registered in the static block.
     */
    public static final String SETTING_TABLE = "settings";
    public static final String DETAIL_TABLE = "detail";
    public static final String BLACKLIST_TABLE = "blacklist";
    public static final String NEW_PACKAGENAME_TABLE = "newpackagename";

    /**
     * Base authority for every URI constant below and for each matcher pattern.
     */
    private static final String AUTHORITY = "com.htc.updater";
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final Uri DETAIL_URI = Uri.parse("content://" + AUTHORITY + "/detail");
    public static final Uri BLACKLIST_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");

    private static final int COTA_SETTINGS = 7;
    private static final int COTA_SETTINGS_ID = 8;
    public static final String COTA_SETTINGS_TABLE = "cotasettings";
    public static final Uri COTA_SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/cotasettings");

    /**
     * Has no backing table: query answers it from a MatrixCursor, and delete and update reject it.
     */
    private static final int CHINA_SKU_CHECK = 9;
    public static final String CHINA_SKU_CHECK_TABLE = "chinaskucheck";
    public static final Uri CHINA_SKU_CHECK_URI = Uri.parse("content://" + AUTHORITY + "/chinaskucheck");

    /**
     * Codes 10 and 11 route the appupdate table's collection and item URIs.
     */
    private static final int APP_UPDATE = 10;
    private static final int APP_UPDATE_ID = 11;
    public static final String AppUpdate_TABLE_NAME = "appupdate";
    public static final Uri APPUPDATE_URI = Uri.parse("content://" + AUTHORITY + "/appupdate");

    /**
     * Codes 12 and 13 continue the sequence for the newpackagename table.
     */
    private static final int NEW_PACKAGENAME = 12;
    private static final int NEW_PACKAGENAME_ID = 13;
    public static final Uri NEW_PACKAGENAME_URI
                      = Uri.parse("content://" + AUTHORITY + "/newpackagename");

    /**
     * Column names of the appupdate table; they are top-level constants rather than a nested
     * columns class, and all are stored as TEXT.
     */
    public static final String AppUpdate_order = "apkOrder";
    public static final String AppUpdate_source = "source";
    public static final String AppUpdate_packageName = "packageName";
    public static final String AppUpdate_timestamp = "timestamp";
    public static final String AppUpdate_size = "appSize";
    public static final String AppUpdate_apkId = "apkId";
    public static final String AppUpdate_versionCode = "versionCode";
    public static final String AppUpdate_finished = "finished";
    public static final String AppUpdate_installType = "installType";
    public static final String AppUpdate_ableToUninstall = "ableToUninstall";
    public static final String AppUpdate_multipleApksInfo = "multipleApksInfo";

    /**
     * In UriMatcher, "#" matches one path segment of digits, and any URI not added here yields
     * NO_MATCH (-1).
     */
    static
    {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URL_MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
        URL_MATCHER.addURI(AUTHORITY, "settings/#", SETTING_ID);

        URL_MATCHER.addURI(AUTHORITY, "detail", DETAIL);
        URL_MATCHER.addURI(AUTHORITY, "detail/#", DETAIL_ID);

        URL_MATCHER.addURI(AUTHORITY, BLACKLIST_TABLE, BLACKLIST);
        URL_MATCHER.addURI(AUTHORITY, BLACKLIST_TABLE + "/#", BLACKLIST_ID);

        URL_MATCHER.addURI(AUTHORITY, COTA_SETTINGS_TABLE, COTA_SETTINGS);
        URL_MATCHER.addURI(AUTHORITY, COTA_SETTINGS_TABLE + "/#", COTA_SETTINGS_ID);

        URL_MATCHER.addURI(AUTHORITY, CHINA_SKU_CHECK_TABLE, CHINA_SKU_CHECK);

        URL_MATCHER.addURI(AUTHORITY, AppUpdate_TABLE_NAME, APP_UPDATE);
        URL_MATCHER.addURI(AUTHORITY, AppUpdate_TABLE_NAME + "/#", APP_UPDATE_ID);

        URL_MATCHER.addURI(AUTHORITY, NEW_PACKAGENAME_TABLE, NEW_PACKAGENAME);
        URL_MATCHER.addURI(AUTHORITY, NEW_PACKAGENAME_TABLE + "/#", NEW_PACKAGENAME_ID);

    }

    /**
     * Accepts only collection URIs; an item URI such as detail/3 throws IllegalArgumentException,
     * so callers must select rows through where. A null where deletes every row of the table.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        String table;
        switch (URL_MATCHER.match(uri)) {
            case SETTINGS:
                table = SETTING_TABLE;
                break;
            case DETAIL:
                table = DETAIL_TABLE;
                break;
            case BLACKLIST:
                table = BLACKLIST_TABLE;
                break;
            case COTA_SETTINGS:
                table = COTA_SETTINGS_TABLE;
                break;
            case APP_UPDATE:
                table = AppUpdate_TABLE_NAME;
                break;
            case NEW_PACKAGENAME:
                table = NEW_PACKAGENAME_TABLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows removed, which is 0 when where matches nothing.
        int rows = db.delete(table, where, selectionArgs);

        if (Const.LOG)
            Log.d(TAG, "delete : " + rows + " rows data");
        return rows;
    }

    /**
     * Returns null for every URI, so no MIME type is reported.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Each table case returns its new row URI on success; a failure or an unhandled code breaks
     * out of the first switch. For example, a failed DETAIL insert whose values include _name
     * reaches the second switch and throws IllegalArgumentException, while the same failure
     * without _name returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri insertedUri = null;
        // With null values nothing is inserted and the method returns null.
        if (null != initialValues) {
            long rowID;

            // a failed table insert falls through to the settings handling below
            switch (URL_MATCHER.match(uri)) {
                case DETAIL:
                    try {
                        // The null-column hack lets an empty ContentValues still insert a row,
                        // with appName set to NULL.
                        rowID = db.insert(DETAIL_TABLE, DetailColumns.APK_NAME, initialValues);
                        // SQLiteDatabase.insert returns -1 on failure, so only a positive row ID
                        // counts as success.
                        if (rowID > 0)
                            return ContentUris.withAppendedId(DETAIL_URI, rowID);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error! UpdaterProvider can not insert :" + uri);
                    }
                    break;
                case BLACKLIST:
                    try {
                        rowID = db.insert(BLACKLIST_TABLE,
                                BlackListColumns.BLACK_URL, initialValues);
                        if (rowID > 0) {
                            return ContentUris.withAppendedId(BLACKLIST_URI, rowID);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error! UpdaterProvider can not insert :" + uri);
                    }
                    break;
                case COTA_SETTINGS:
                    // A cotasettings insert without a _name key is refused by returning null, and
                    // nothing is written.
                    if (!initialValues.containsKey(CotaSettingsColumns.NAME)) {
                        return insertedUri;
                    }

                    try {
                        rowID = db.insert(COTA_SETTINGS_TABLE, CotaSettingsColumns.NAME,
                                initialValues);

                        if (rowID > 0) {
                            return ContentUris.withAppendedId(COTA_SETTINGS_URI, rowID);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error! UpdaterProvider can not insert :" + uri);
                    }

                    break;
                case APP_UPDATE:
                    try {
                        // No null-column hack is given here, so an empty ContentValues cannot
                        // insert a row into appupdate.
                        rowID = db.insert(AppUpdate_TABLE_NAME, null, initialValues);
                        if (rowID > 0) {
                            return ContentUris.withAppendedId(APPUPDATE_URI, rowID);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error! UpdaterProvider can not insert :" + uri);
                    }

                    break;
                case NEW_PACKAGENAME:
                    try {
                        rowID = db.insert(NEW_PACKAGENAME_TABLE,
                                NewPackageNameColumns.PACKAGENAME, initialValues);

                        if (rowID > 0) {
                            return ContentUris.withAppendedId(NEW_PACKAGENAME_URI, rowID);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error! UpdaterProvider can not insert :" + uri);
                    }
                    break;

                default:
                    break;
            }

            // Settings inserts are handled only here, and only when the values carry a _name key;
            // a settings insert without _name returns null.
            if (initialValues.containsKey(SettingColumns.NAME)) {
                switch (URL_MATCHER.match(uri)) {
                    case SETTINGS:
                        rowID = db.insert(SETTING_TABLE, SettingColumns.NAME, initialValues);
                        // Unlike the other tables, a failed settings insert throws SQLException
                        // instead of returning null.
                        if (rowID > 0)
                            insertedUri = ContentUris.withAppendedId(SETTINGS_URI, rowID);
                        else
                            throw new SQLException("Failed to insert row into " + uri);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknow URI " + uri);
                }
            }
        }
        return insertedUri;
    }

    /**
     * Builds only the helper, so a database problem surfaces on the first query or write rather
     * than here; false is returned only if construction throws a RuntimeException.
     */
    @Override
    public boolean onCreate() {
        if (Const.LOG)
            Log.d(TAG, "onCreate");
        try {
            Context context = getContext();
            mOpenHelper = new DatabaseHelper(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "onCreate", e);
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URL_MATCHER.match(uri)) {
            case SETTING_ID:
                qb.setTables(SETTING_TABLE);
                // The "#" pattern guarantees that this segment is all digits before it is joined
                // into the WHERE text.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case SETTINGS:
                qb.setTables(SETTING_TABLE);
                break;
            case DETAIL_ID:
                qb.setTables(DETAIL_TABLE);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case DETAIL:
                qb.setTables(DETAIL_TABLE);
                break;
            case BLACKLIST_ID:
                qb.setTables(BLACKLIST_TABLE);
                // CotaSettingsColumns._ID is the shared BaseColumns "_id", so this is the same
                // filter the other item cases use.
                qb.appendWhere(CotaSettingsColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case BLACKLIST:
                qb.setTables(BLACKLIST_TABLE);
                break;
            case COTA_SETTINGS_ID:
                qb.setTables(COTA_SETTINGS_TABLE);
                // DetailColumns._ID is also "_id", so the filter applies to cotasettings as
                // written.
                qb.appendWhere(DetailColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case COTA_SETTINGS:
                qb.setTables(COTA_SETTINGS_TABLE);
                break;
            case APP_UPDATE:
                qb.setTables(AppUpdate_TABLE_NAME);
                break;
            case APP_UPDATE_ID:
                qb.setTables(AppUpdate_TABLE_NAME);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case NEW_PACKAGENAME:
                qb.setTables(NEW_PACKAGENAME_TABLE);
                break;
            case NEW_PACKAGENAME_ID:
                qb.setTables(NEW_PACKAGENAME_TABLE);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            // Returns one row with a single column, isChinaSku, holding the string "true" or
            // "false" from UpdaterCustomizeCheck; projection, selection and sort order are
            // ignored, and the database is not opened.
            case CHINA_SKU_CHECK:
                String[] colums = {"isChinaSku"};
                MatrixCursor cursor = new MatrixCursor(colums);
                if(UpdaterCustomizeCheck.isChinaProject()) {
                    cursor.addRow(new Object[] { "true" });
                } else {
                    cursor.addRow(new Object[] { "false" });
                }
                return cursor;

            default:
                break;
        }

        // A readable handle is enough here, because the cursor only reads rows.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No GROUP BY or HAVING is applied; projection and sortOrder pass through unchanged.
        c = qb.query(db, projection, selection, selectionArgs, (String) null, (String) null,
                sortOrder);
        return c;
    }

    /**
     * Like delete, update accepts only collection URIs, so item URIs throw and rows must be picked
     * through where; it returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;

        // The database is opened before the URI is matched, so an unknown URI still opens it
        // before the exception is thrown.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URL_MATCHER.match(uri)) {
            case SETTINGS:
                count = db.update(SETTING_TABLE, values, where, whereArgs);
                break;
            case DETAIL:
                count = db.update(DETAIL_TABLE, values, where, whereArgs);
                break;
            case BLACKLIST:
                count = db.update(BLACKLIST_TABLE, values, where, whereArgs);
                break;
            case COTA_SETTINGS:
                count = db.update(COTA_SETTINGS_TABLE, values, where, whereArgs);
                break;
            case APP_UPDATE:
                count = db.update(AppUpdate_TABLE_NAME, values, where, whereArgs);
                break;
            case NEW_PACKAGENAME:
                count = db.update(NEW_PACKAGENAME_TABLE, values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

}
