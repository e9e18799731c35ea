/*
 * Stores a fixed set of named string settings in the updater content provider and reads them back
 * through a process-wide cache. The int constants are indexes into two arrays: COTA_SETTINGS_TABLE
 * gives each setting's provider name and DEFAULT_SETTINGS gives its default text. Typed getters
 * and putters convert to and from strings and go through the synchronized getString and putString,
 * which create the single NameValueCache on first use.
 */
package com.htc.updater.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.htc.updater.util.Const;

import java.util.HashMap;

public class COTASettings {	
    private static final String TAG = "UpdaterAPK | " + COTASettings.class.getSimpleName();
    /**
     * Each constant must match the position of its name in COTA_SETTINGS_TABLE and of its default
     * in DEFAULT_SETTINGS; an index outside 0 to 10 throws ArrayIndexOutOfBoundsException.
     */
    public static final int COTA_NOTIFY_DOWNLOAD = 0;
	public static final int COTA_HAVE_TRIGGER_INSTALL = 1;
	public static final int COTA_DATA = 2;
	public static final int COTA_ZIP_FILE_SIZE = 3;
	public static final int COTA_UNZIP_FILE_SIZE = 4;
	public static final int COTA_PROMPT_DESCRIPTION = 5;
	public static final int COTA_FORCE_UPDATE = 6;
	public static final int COTA_WIFI_ONLY = 7;
	public static final int COTA_OPTIONAL = 8;
	public static final int COTA_ID = 9;
	public static final int COTA_FORCEGET = 10;
	
	private static final String[] COTA_SETTINGS_TABLE = new String[]{
			"cota_notify_download",
			"cota_have_trigger_install",
		    "cota_data",
		    "cota_zip_file_size",
		    "cota_unzip_file_size",
			"cota_prompt_description",
			"cota_force_opdate",
			"cota_wifi_only",
			"cota_optional",
			"cota_id",
			"cota_forceget"
	};
	
	private static final String[] DEFAULT_SETTINGS = new String[]{
	    Boolean.toString(false),
		Boolean.toString(false),
		"",
		"",
		"",
		"",
		Boolean.toString(false),
		Boolean.toString(false),
		Boolean.toString(false),
		"",
		Boolean.toString(false)
	};

	/**
	 * Builds a fresh map from each setting's provider name to its default text, for example
	 * cota_wifi_only to false, without reading the provider.
	 */
	public static HashMap<String, String> getDefaultSettings (Context context) {
		int columnSize = COTA_SETTINGS_TABLE.length;
		String[] colomnValue = new String[columnSize];
		
		for (int i=0; i<columnSize; i++) {
			colomnValue[i] = DEFAULT_SETTINGS[i];
		}
		
		HashMap<String, String> values = new HashMap<String, String>();  
        for (int i = 0; i < columnSize; i++) {  
            values.put(COTA_SETTINGS_TABLE[i], colomnValue[i]);  
        } 
        
		return values;
	}
	
	/**
	 * Returns def when the stored value is null or not a decimal integer, so "12" gives 12 and
	 * "abc" gives def.
	 */
	public static int getInt(ContentResolver cr, int name, int def) {
		String v = getString(cr, name);
        try {
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
	}

	public static boolean putInt(ContentResolver cr, int name, int value) {
		return putString(cr, name, Integer.toString(value));
	}

	/**
	 * Created lazily by getString or putString; both are synchronized on the class, which also
	 * serializes every access to the cache's unsynchronized map.
	 */
	private static volatile NameValueCache mNameValueCache = null;
	
	public static synchronized String getString(ContentResolver resolver, int name) {
		if (mNameValueCache == null) {
			mNameValueCache = new NameValueCache(UpdaterProvider.COTA_SETTINGS_URI);
		}
		return mNameValueCache.getString(resolver, COTA_SETTINGS_TABLE[name]);
	}

	public static synchronized boolean putString(ContentResolver resolver, int name, String value) {
		if (mNameValueCache == null) {
			mNameValueCache = new NameValueCache(UpdaterProvider.COTA_SETTINGS_URI);
		}
		return mNameValueCache.putString(resolver, COTA_SETTINGS_TABLE[name], value);
	}
	
	/**
	 * Boolean.parseBoolean does not throw; any stored text other than true, ignoring case, yields
	 * false, and only a null value falls back to def.
	 */
	public static boolean getBoolean(ContentResolver cr, int name, boolean def) {
        String v = getString(cr, name);
        try {
            return v != null ? Boolean.parseBoolean(v) : def;
        } catch (NumberFormatException e) {
            Log.e(TAG, "convert " + v + " intto boolean fail!", e);
            return def;
        }
    }
	
	public static boolean putBoolean(ContentResolver cr, int name, boolean value) {
		return putString(cr, name, Boolean.toString(value));
	}

	/**
	 * Maps setting names to values as last read or written, so after a successful read or write,
	 * later reads of that name come from the map.
	 */
	private static class NameValueCache {

		private final Uri mUri;
	    private final HashMap<String, String> mValues = new HashMap<String, String>();

		NameValueCache(Uri uri) {
			mUri = uri;
		}

		boolean putString(ContentResolver cr, String name, String value) {
			try {
				ContentValues values = new ContentValues();
				values.put("_name", name);
				values.put("_value", value);
				// Only an existing row whose _name matches is updated; the cache takes the new
				// value whatever number of rows changed, and true is returned unless an exception
				// is thrown.
				cr.update(mUri, values, "_name=?", new String[]{name});

				mValues.put(name, value);
				
				if(Const.LOG) Log.v(TAG, "putString name = " + name + ", value = " + value);
			} catch (Exception e) {
				Log.e(TAG, "Can't set key " + name, e);
				return false;
			}
			return true;
		}

	    String getString(ContentResolver cr, String name) {
	    	String value = null;
	    	
	        if (!mValues.containsKey(name)) {
	        	Cursor c = null;
	    		try {
	    			c = cr.query(mUri, new String[]{"_value"}, "_name=?", new String[] {name}, null);
	    			if (c != null && c.moveToNext()) {
	    				value = c.getString(0);
	    			} 
	    			// A missing row is cached as null, so later reads return null without querying
	    			// again; a failed query caches nothing and is retried on the next read.
	    			mValues.put(name, value);
	    		} catch (Exception e) {
	    			Log.e(TAG, "Can't get key " + name + " from " + mUri, e);
	    		} finally {
					if (c != null) {
						c.close();
					}
	    		}
	        } else {
	        	value = mValues.get(name);
	        }
	        return value;
	    }	
	}
}
