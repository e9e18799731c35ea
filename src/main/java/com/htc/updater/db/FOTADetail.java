/*
 * Stores and reads back app update details in the updater provider's detail table. Each app is
 * exchanged as one string of 16 fields joined by "@~" in mProjection order: getAllApkDetail builds
 * these strings, and setAllApkDetail splits them to replace the whole table. Other queries look up
 * a single row by its source column, list source values, or report whether the table is empty or
 * holds rows with optionalCount above 0. Every method is synchronized on the class.
 */
package com.htc.updater.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.htc.updater.util.Const;

import java.io.File;
import java.util.ArrayList;

public class FOTADetail{
    private static final String TAG = "UpdaterAPK | " + FOTADetail.class.getSimpleName();
	
	/**
	 * This column order fixes the field positions in the joined detail strings, so appName is
	 * field 0 and preview5 is field 15.
	 */
	private static String[] mProjection = {
            "appName",
            "ApStatus",
            "appSize",
            "versionName",
            "description2",
            "whatsNew",
            "icon",
            "source",
            "optionalCount",
            "rebootDevice",
            "ableToUninstall",
            "preview1",
            "preview2",
            "preview3",
            "preview4",
            "preview5"};	
	
	public static synchronized boolean isNull(ContentResolver resolver) {
		
		Cursor mCursor = null;
		// Returns true only for a successful query that finds no rows; an exception, including one
		// from a null cursor, gives false, unlike FOTABlackList.isNull.
		boolean needDownload = false;
		
		if(Const.LOG) Log.d(TAG, "isNull()");
		
		try	{
			mCursor = resolver.query(UpdaterProvider.DETAIL_URI, mProjection, null, null, null);
			if(mCursor.getCount() == 0){
				needDownload = true;
			} else{
				needDownload = false;
			}
		} catch(Exception e) {
			needDownload = false;
			Log.e(TAG, "FOTADetail can not query data of detail table.", e);
		} finally {
			if (mCursor != null) mCursor.close();
		}
		
		return needDownload;
	}
	
	//Look the DB if there is optional apk exist or not
	public static synchronized boolean isOptional(ContentResolver resolver) {
		
		boolean needDownload = false;
	    Cursor mCursor = null;
	
		try	{
			// True when at least one row has optionalCount above 0; a query failure gives false.
			mCursor = resolver.query(UpdaterProvider.DETAIL_URI, mProjection, "optionalCount > 0", null, null);
			if(mCursor.getCount() != 0){
				needDownload = true;
			} else{
				needDownload = false;
			}
		} catch(Exception e) {
			needDownload = false;
			Log.e(TAG, "ERROR! FOTADetail can not check optional:", e);
		} finally {
			if (mCursor != null) mCursor.close();
		}
		return needDownload;
	}
	
	public static synchronized ArrayList<String> getAllApkDetail(ContentResolver resolver){
		String tempString;
		ArrayList<String> allDetail = new ArrayList<String>();
		Cursor mCursor = null;
		
		if(Const.LOG) Log.d(TAG, "getAllApkDetail()");
		
		try{
			mCursor = resolver.query(UpdaterProvider.DETAIL_URI, mProjection, null, null, null);
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				// A null column is concatenated as the text null, so a row with appName A and
				// every other column null gives A followed by fifteen @~null pieces.
				tempString = mCursor.getString(0) + "@~" + mCursor.getString(1) +
		                   "@~" + mCursor.getString(2) + "@~" + mCursor.getString(3) + 
		                   "@~" + mCursor.getString(4) + "@~" + mCursor.getString(5) + 
		                   "@~" + mCursor.getString(6) + "@~" + mCursor.getString(7) + 
		                   "@~" + mCursor.getString(8) + "@~" + mCursor.getString(9) + 
		                   "@~" + mCursor.getString(10) + "@~" + mCursor.getString(11) + 
		                   "@~" + mCursor.getString(12) + "@~" + mCursor.getString(13) + 
		                   "@~" + mCursor.getString(14) + "@~" + mCursor.getString(15);
				if(Const.LOG) Log.d(TAG, "get ApkDetail : " + tempString);
				allDetail.add(tempString);
				mCursor.moveToNext();
			}
			
		}catch(Exception e){
			Log.e(TAG, "FOTADetail can not get all of the apk detail information", e);
			
		}
		finally{
			if (mCursor != null) mCursor.close();
		}
		return allDetail;
	}
	
	public static synchronized void setAllApkDetail(ContentResolver resolver, ArrayList<String> theDetailList){
		ContentValues args = new ContentValues();
	    String[] tempString;
		
		if(Const.LOG) Log.d(TAG, "setAllApkDetail()");
		
		try{
		    // The table is cleared first, so an empty list leaves it empty, and an exception
		    // partway through leaves only the rows inserted before it.
		    resolver.delete(UpdaterProvider.DETAIL_URI, null, null);
			//# setData
			for(String str:theDetailList){
			    // The -1 limit keeps trailing empty fields, so a record ending in "@~" still
			    // yields 16 entries; a record with fewer than 16 fields throws here and stops the
			    // loop.
			    tempString = str.split("@~", -1);
			    // args is reused across records, which works because every record sets all 16 keys
			    // again before its insert.
			    args.put("appName", tempString[0]);
			    args.put("ApStatus", tempString[1]);
			    args.put("appSize", tempString[2]);
			    args.put("versionName", tempString[3]);
			    args.put("description2", tempString[4]);
			    args.put("icon", tempString[6]);
			    args.put("source", tempString[7]);
			    args.put("optionalCount", tempString[8]);
			    // whatsNew is field 5 even though it is put after field 8, matching its place in
			    // mProjection.
			    args.put("whatsNew", tempString[5]);
				args.put("rebootDevice", tempString[9]);
				args.put("ableToUninstall", tempString[10]);
				args.put("preview1", tempString[11]);
				args.put("preview2", tempString[12]);
				args.put("preview3", tempString[13]);
				args.put("preview4", tempString[14]);
				args.put("preview5", tempString[15]);
				resolver.insert(UpdaterProvider.DETAIL_URI, args);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! FOTADetail setAllApkDetail error : ", e);
		}
	}
	
	public static synchronized void removeAllApkDetail(ContentResolver resolver, Context mContext) {		 
		
		if(Const.LOG) Log.d(TAG, "removeAllApkDetail()");
		 
		try{
		    resolver.delete(UpdaterProvider.DETAIL_URI, null, null);
		}catch(SQLException e){
			Log.e(TAG, "ERROR! FOTADetail removeAllApkDetail error :", e);
		}
		
		
		try{
			// Removes the ApkIcon entry under the app's cache directory, whether a file or a
			// directory tree, after the table rows are deleted.
			File fiel = new File(mContext.getCacheDir().toString(), "ApkIcon");
			deleteAll(fiel);
		}
		catch(Exception e){
			Log.e(TAG, "ERROR! FOTADetail can not remove icon files :", e);
		}
		
	}
	
	public static synchronized int getApkSize(ContentResolver resolver, String apkSource){
		
		int apkSize = 0;
		Cursor mCursor = null;
		
		try{
		    mCursor = resolver.query(UpdaterProvider.DETAIL_URI, 
		    		new String[]{ "appSize" },
		    		"source=?", 
		    		new String[]{ apkSource }, 
		    		null);
			// With no matching row, moveToFirst returns false and getString throws, which the
			// catch turns into a size of 0; a non-numeric appSize also gives 0.
			if(mCursor != null){
				mCursor.moveToFirst();
				apkSize = Integer.parseInt(mCursor.getString(0));
			}
		}catch(Exception e){
			Log.e(TAG, "ERROR! FOTADetail can not get apk size:", e);
			
		}finally{
			if (mCursor != null)mCursor.close();
		}
		
		return apkSize;
		
	}
	
	public static synchronized ArrayList<String> getAllApkUrl(ContentResolver resolver, boolean optional){
		String tempString;
		ArrayList<String> allUrl = new ArrayList<String>();
		Cursor mCursor = null;
		
		if(Const.LOG) Log.d(TAG, "getAllApkUrl()");
		
		try{
			// Lists the source of every row, or only of rows with optionalCount above 0 when
			// optional is true; an error returns the values read so far.
			if (optional == false){
				mCursor = resolver.query(UpdaterProvider.DETAIL_URI, 
						new String[]{ "source" }, 
						null, null, null);
			}else{
				mCursor = resolver.query(UpdaterProvider.DETAIL_URI, 
						new String[]{ "source" }, 
						"optionalCount > 0", null , null);
			}
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()) {
				tempString = mCursor.getString(0);
				allUrl.add(tempString);
				mCursor.moveToNext();
			}
			
		}catch(Exception e){
			Log.e(TAG, "FOTADetail can not get all of the apk detail information", e);
		}
		finally{
			if (mCursor != null)mCursor.close();
		}
		return allUrl;
	}
	
	public static synchronized String getApkName(ContentResolver resolver, String apkSource){
		
	    String apkName = "";
		Cursor mCursor = null;
		
		try{
		    mCursor = resolver.query(UpdaterProvider.DETAIL_URI, 
		    		new String[]{ "appName" }, 
		    		"source=?", 
		    		new String[]{ apkSource }, 
		    		null);
			// Returns the first matching appName, or the initial empty string when no row matches
			// or the query fails.
			if(mCursor != null){
				mCursor.moveToFirst();
				apkName = mCursor.getString(0);
			}
		}catch(Exception e){
			Log.e(TAG, "ERROR! FOTADetail can not get apk name:", e);
			
		}finally{
			if (mCursor != null)mCursor.close();
		}
		
		return apkName;
		
	}
	
	/**
	 * Deletes depth first, removing a directory's children before the directory itself, since
	 * File.delete removes only empty directories; a null listFiles result still lets the directory
	 * delete be tried.
	 */
	private static synchronized void deleteAll(File dir) {

		if (dir.exists()) {
			if (dir.isFile()) {
				dir.delete();
			}

			else {
				File[] files = dir.listFiles();
				if (files != null)
					for (int i = 0; i < files.length; i++) {
						deleteAll(files[i]);
					}
				dir.delete();
			}
		}

	}
}
