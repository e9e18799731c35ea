// Stand-in for the phone's customization settings provider (authority customization_settings):
// content://customization_settings/SettingTable/<category> answers one row whose column "value" is
// a Parcel-marshalled Bundle holding the Bundle "settings": every key "<category>/<name>" of the
// customization values file (system property phone.customization, the file the
// com.htc.customization stand-in reads), as <name> = value. No file or no key: no row.
package com.htc.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CustomizationSettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String category = uri.getLastPathSegment();
        Properties values = new Properties();
        String path = System.getProperty("phone.customization");
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                values.load(in);
            } catch (IOException e) {
                // no file: no customization
            }
        }
        Bundle settings = new Bundle();
        for (String key : values.stringPropertyNames()) {
            if (key.startsWith(category + "/")) settings.putString(key.substring(category.length() + 1), values.getProperty(key));
        }
        MatrixCursor c = new MatrixCursor(new String[] {"name", "value"});
        if (settings.isEmpty()) return c;
        Bundle bundle = new Bundle();
        bundle.putBundle("settings", settings);
        Parcel p = Parcel.obtain();
        bundle.writeToParcel(p, 0);
        c.addRow(new Object[] {category, p.marshall()});
        p.recycle();
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
