// Stand-in for the check-in app's database provider (authority android.server.htcCheckin): the
// tables "settings" (_name, _value) and "message" (link, version, feature, size) kept in memory.
// A selection of the form "column=?" picks rows; none picks all. A settings row replaces the one
// with the same _name.
package com.htc.checkinprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckinProvider extends ContentProvider {
    /**
     * This stub keeps both tables in static in-memory lists, so rows last only as long as the
     * process and clear() empties them.
     */
    static final List<ContentValues> sSettings = new ArrayList<>();
    static final List<ContentValues> sMessages = new ArrayList<>();

    public static synchronized void clear() {
        sSettings.clear();
        sMessages.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static List<ContentValues> table(Uri uri) {
        switch (uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0)) {
            case "settings": return sSettings;
            case "message": return sMessages;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only a one-column selection ending in =? is understood; that column's string must equal
     * args[0], and absent args match nothing.
     */
    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) return true;
        String column = selection.replace("=?", "").trim();
        return args != null && args.length > 0 && args[0].equals(row.getAsString(column));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // sortOrder is ignored; rows come back in the order they were added.
        List<ContentValues> rows = table(uri);
        String[] columns = projection;
        if (columns == null) {
            Set<String> names = new LinkedHashSet<>();
            names.add(rows == sSettings ? "_name" : "link");
            if (rows == sSettings) names.add("_value");
            else { names.add("version"); names.add("feature"); names.add("size"); }
            columns = names.toArray(new String[0]);
        }
        MatrixCursor c = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (!matches(row, selection, args)) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        if (rows == sSettings) rows.removeIf(r -> matches(r, "_name=?", new String[] {values.getAsString("_name")}));
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = 0;
        for (ContentValues row : table(uri)) {
            if (matches(row, selection, args)) {
                row.putAll(values);
                n++;
            }
        }
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = table(uri);
        int before = rows.size();
        rows.removeIf(r -> matches(r, selection, args));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
