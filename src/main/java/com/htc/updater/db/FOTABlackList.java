/*
 * Tracks in the provider's blacklist table how many times each file URL was cancelled.
 * insertBlackListData reads the current count through getFileCancelCount, then either raises it by
 * one or inserts a first row with count 1. Every method is synchronized on the class, so no other
 * method of this class runs between that read and write.
 */
package com.htc.updater.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.htc.updater.util.Const;

public class FOTABlackList{
    private static final String TAG = "UpdaterAPK | " + FOTABlackList.class.getSimpleName();	
	
	private static String[] mProjection = new String[] { "blackFileUrl", "cancelCount" };
	
	// Look in database to check if the blacklist table is empty.
	public static synchronized boolean isNull (ContentResolver resolver) {
		
		Cursor mCursor = null;
		if(Const.LOG) Log.d(TAG, "isNull()");
		
		try	{			
		    // Any exception, including one from a null cursor, is reported as an empty table by
		    // returning true.
		    mCursor = resolver.query(UpdaterProvider.BLACKLIST_URI, mProjection, null, null, null);
			
			if(mCursor.getCount() == 0){
				return true;
			}else{
				return false;
			}
			
		}catch(Exception e){
			Log.e(TAG, "FOTABlackList can not query data of detail table.", e);
			return true;
			
		}finally{
			if (mCursor != null) mCursor.close();
		}
		
	}
	
	// Insert data to local databases.
	
	public static synchronized void insertBlackListData(ContentResolver resolver, String file) {
		
		ContentValues args = new ContentValues();
		
		try{
			 
			if(Const.LOG) Log.d(TAG, "the file is = " + file);
			
			int cancelCount = getFileCancelCount(resolver, file);
			
			// A stored count of 2 becomes 3 through an update keyed on the URL; a count of 0,
			// which also covers a missing row or a failed read, inserts a new row with count 1.
			if(cancelCount != 0){
				if(Const.LOG) Log.d(TAG, "update the cancel count of the original file.");
				args.put("cancelCount", cancelCount+1);
				String[] str = {file};
				resolver.update(UpdaterProvider.BLACKLIST_URI, args, "blackFileUrl=?",str);
			}else{
				if(Const.LOG) Log.d(TAG, "insert a data to the blacklist table.");
				args.put("blackFileUrl", file);
				args.put("cancelCount", 1);                
				resolver.insert(UpdaterProvider.BLACKLIST_URI, args);
			}
			
		}catch(Exception e){
			Log.e(TAG, "ERROR! FOTABlackList insertFileData error : ", e);
		}
		
	}
	
	public static synchronized void removeAllData(ContentResolver resolver, Context mContext) {		 
		
		if(Const.LOG) Log.d(TAG, "removeAllData()");
		 
		try{
		    // A null selection deletes every row; only SQLException is caught, so other runtime
		    // exceptions reach the caller.
		    resolver.delete(UpdaterProvider.BLACKLIST_URI, null, null);
		}catch(SQLException e){
			Log.e(TAG, "ERROR! FOTABlackList removeAllData error :", e);
		}
		
	}
	
	public static synchronized int getFileCancelCount(ContentResolver resolver, String file) {
		Cursor mCursor = null;
		int cancelCount = 0;
		try {
			
		    mCursor = resolver.query(UpdaterProvider.BLACKLIST_URI, 
		    		new String[] { "cancelCount" }, 
		    		"blackFileUrl=?", 
		    		new String[] { file }, 
		    		null);
		    
			// Only the first matching row is read and its text parsed as an int; no row or any
			// failure leaves the count at 0.
			if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				cancelCount = Integer.parseInt(mCursor.getString(0));
			}
			
		} catch (Exception e) {
			Log.e(TAG, "ERROR! FOTABlackList can not get the cancel count:", e);
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		if(Const.LOG) Log.d(TAG, "getFileCancelCount() apk = " + file + " ,cancel count = " + cancelCount);
		return cancelCount;
	}

}
