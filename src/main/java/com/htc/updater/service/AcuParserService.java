/*
 * Takes a check-in result that carries a JSON detail string and a list of per-app status strings,
 * and turns each eligible app entry into one "@~"-joined record. It then broadcasts those records
 * so the user can confirm the download. onHandleIntent first rebuilds the class-name-to-status map
 * from "className,status" pairs and then calls parserJsonString. That method walks the "apk" array
 * and skips entries filtered by source, entries with no status, check-in-blocked new installs and
 * entries with dlType 1. Unless only the launcher dummy entry is left, it stores the records in
 * the detail table before sending the confirm broadcast. State is kept in instance fields, and
 * onHandleIntent clears the list and the map for each intent.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.R;
import com.htc.updater.UpdaterReceiver;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.SystemPropertyUtils;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcuParserService extends IntentService{
	private static final String TAG = "UpdaterAPK | " + AcuParserService.class.getSimpleName();
	/**
	 * Joins the fields of one detail record; a consumer splits on it and reads fields by the
	 * APK_*_INDEX positions below.
	 */
	public static final String SEPARATOR = "@~";
	/**
	 * Separates class name and raw status in each ApStatus entry, e.g. "com.example.app,new".
	 */
	public static final String CHECKIN_SERVICE_SEPARATOR = ",";
	/**
	 * Raw status tokens are replaced by localized strings when the map is built, so later
	 * comparisons use the localized text, not these tokens.
	 */
	private static final String ACU_VAR_UPDATE              = "update";
	private static final String ACU_VAR_NEW                 = "new";
	private static final String ACU_VAR_NOTALLOWDOWNLOAD    = "notAllowDownloadInRegularCheckin";
	private static final String COTA_ENABLE_PROPERTY         = "ro.config.htc.enableCOTA";
	
	public static final String ACU_VAR_ELEMENT_APK          = "apk";
    public static final String ACU_VAR_SOURCE               = "source";
	public static final String ACU_VAR_APP_NAME             = "appName";
	public static final String ACU_VAR_CLASS_NAME           = "className";
	public static final String ACU_VAR_APP_SIZE             = "appSize";
	public static final String ACU_VAR_VERSION_NAME         = "versionName";
	public static final String ACU_VAR_DESCRIPTION          = "description2";
	public static final String ACU_VAR_VERSION_COE          = "versionCode";
	public static final String ACU_VAR_WHATS_NEW            = "whatsNew";
	public static final String ACU_VAR_ICON                 = "icon";
	public static final String ACU_VAR_SCREENSHOTS          = "screenshots";
	public static final String ACU_VAR_SCREENSHOTS_URL      = "url";
	public static final String ACU_VAR_LIST                 = "apkDetailList";
	public static final String ACU_VAR_NEED_REBOOT          = "rebootDevice";
	public static final String ACU_VAR_OPTIONAL_COUNT       = "optionalCount";
	public static final String ACU_VAR_PRELOAD              = "preload";
	public static final String ACU_VAR_UNINSTALLABLE        = "ableToUninstall";
	public static final String ACU_VAR_APSTATUS             = "ApStatus";
	public static final String ACU_VAR_DETAIL               = "Detail";
	public static final String ACU_VAR_TIMESTAMP            = "timestamp";
	public static final String ACU_DLTYPE                  = "dlType";
	
	public static final String ACU_PREVIEW_DOWNLOAD_PATH1       = "preview1";
	public static final String ACU_PREVIEW_DOWNLOAD_PATH2       = "preview2";
	public static final String ACU_PREVIEW_DOWNLOAD_PATH3       = "preview3";
	public static final String ACU_PREVIEW_DOWNLOAD_PATH4       = "preview4";
	public static final String ACU_PREVIEW_DOWNLOAD_PATH5       = "preview5";		
		
	/**
	 * Field positions after splitting a record: name 0, status 1, size 2, version 3, description
	 * 4, what's new 5, icon 6, source 7, optional count 8, reboot 9, uninstallable 10, previews 11
	 * to 15, in the order parserJsonString appends them.
	 */
	public static final int APK_NAME_INDEX 			        = 0;
	public static final int APK_STATUS_INDEX		        = APK_NAME_INDEX + 1;
	public static final int APK_SIZE_INDEX			        = APK_STATUS_INDEX + 1;
	public static final int APK_VERSION_INDEX 		        = APK_SIZE_INDEX + 1;
	public static final int APK_DESC_INDEX 			        = APK_VERSION_INDEX + 1;
	public static final int APK_WHATS_NEW_INDEX 	        = APK_DESC_INDEX + 1;
	public static final int APK_ICON_DOWNLOAD_PATH_INDEX    = APK_WHATS_NEW_INDEX + 1;
	public static final int APK_SOURCE_INDEX                = APK_ICON_DOWNLOAD_PATH_INDEX + 1;

	public static final int APK_OPTIONAL_COUNT_INDEX        = APK_SOURCE_INDEX + 1;
	public static final int APK_NEED_REBOOT_INDEX           = APK_OPTIONAL_COUNT_INDEX + 1;
	public static final int APK_UNINSTALLABLE_INDEX         = APK_NEED_REBOOT_INDEX + 1;
	public static final int APK_PREVIEW1_INDEX              = APK_UNINSTALLABLE_INDEX + 1;
	public static final int APK_PREVIEW2_INDEX              = APK_PREVIEW1_INDEX + 1;
	public static final int APK_PREVIEW3_INDEX              = APK_PREVIEW2_INDEX + 1;
	public static final int APK_PREVIEW4_INDEX              = APK_PREVIEW3_INDEX + 1;
	public static final int APK_PREVIEW5_INDEX              = APK_PREVIEW4_INDEX + 1;
	public static final int APK_PRELOAD_INDEX               = APK_PREVIEW5_INDEX + 1;
	/**
	 * Preview slots per record; with fewer screenshots the rest are padded with "empty", and with
	 * more than five the padding loop runs zero times and every URL is appended.
	 */
	private final int ACU_TOTOL_PREVIEW_NUMBER              = 5;
	private final String UNINSTALL_EXTENSION                = ".uninstall";
		
	private String mJsonString;	
	/**
	 * Records built in the current run; the list is also sent as the ACU_VAR_LIST extra of the
	 * confirm broadcast.
	 */
	private ArrayList<String> mApkDetailList = new ArrayList<String>();
	/**
	 * Maps class name to localized status; a class name missing here makes its JSON entry be
	 * skipped.
	 */
	private HashMap<String, String> mApStatus = new HashMap<String, String>();
	private Intent mIntent;
	
	/**
	 * Array indices of entries skipped as check-in-blocked installs or dlType 1; onHandleIntent
	 * does not clear it.
	 */
	private ArrayList<Integer> mSkippedlist = new ArrayList<Integer>();

	public AcuParserService() {
		super("AcuParserService");
	}

	public AcuParserService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Const.LOG) {Log.d(TAG, "onHandleIntent()");}
		
		// Kept so parserJsonString can read isFotaExist again and copy every extra into the
		// outgoing broadcasts.
		mIntent = intent;
		boolean isFotaExist = mIntent.getBooleanExtra("isFotaExist",false);
		
		if(isFotaExist){
			UpdaterReceiver.recheckInstall(this, intent);
		}
		
		mApkDetailList.clear();
		mApStatus.clear();
		mJsonString = intent.getStringExtra(ACU_VAR_DETAIL);
		ArrayList<String> tempList = new ArrayList<String>();
		tempList = intent.getStringArrayListExtra(ACU_VAR_APSTATUS);
		String[] tempString;
		try {
		
			// A missing ApStatus extra makes this loop throw, and the catch below leaves the map
			// empty, so every entry is later skipped; a pair without a comma also throws and drops
			// the remaining pairs.
			for(String apStatusString : tempList){
				tempString = apStatusString.split(CHECKIN_SERVICE_SEPARATOR);
				// E.g. "com.example.app,update" maps "com.example.app" to the localized update
				// string; statuses other than new and update are stored unchanged.
				if (tempString[1].equals(ACU_VAR_NEW)) {
					tempString[1] = getString(R.string.acu_status_new);
				}
				else if (tempString[1].equals(ACU_VAR_UPDATE)) {
					tempString[1] = getString(R.string.acu_status_update);
				}			
				mApStatus.put(tempString[0], tempString[1]);	
				if(Const.LOG){Log.d(TAG, "app name = "+tempString[0] +" status = "+tempString[1]);}
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR! onStartCommand() can not split the ApStatus data", e);
		}
		
		// Parsing runs even if splitting failed; in that case every entry lacks a status and no
		// record is built.
		parserJsonString();
	}
	
	/**
	 * Returns null for class names the check-in did not report, which the caller treats as "skip
	 * this entry".
	 */
	private String getApkStatus(String apkClassName) {
		String returnStatus = mApStatus.get(apkClassName);
		if (Const.LOG) {Log.d(TAG, "getApkStatus, apk class name = "+apkClassName+" status = "+returnStatus);}
		return returnStatus;
	}
	
	private void parserJsonString() {
		try {
			if (Const.LOG) {Log.d(TAG, "parserJsonString(), the json string = " + mJsonString);}
			
			// Resets the reboot and prism-only flags so values from an earlier run do not carry
			// over.
			SharedPreferencesUtil.setACUNeedReboot(this, false);
			boolean withPrism = false;
			String tempString_prism = "";
			SharedPreferencesUtil.setIsOnlyPrism(this, false);
			boolean isApuSkipped = false;
			
			// A null or malformed detail string, or a missing "apk" array, throws to the outer
			// catch, and nothing is stored or broadcast.
			JSONObject jsonResponse = new JSONObject(mJsonString);
			JSONArray jsonArray = jsonResponse.getJSONArray(ACU_VAR_ELEMENT_APK);
			for (int i = 0; i < jsonArray.length(); i++) {
				if (Const.LOG) {Log.d(TAG, "The json array is checking now. index = " + i);}
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String apkStatus = "";
				String tempString = "";
				String apkClassName = "";
				String apkName = "";
				String apkIcon = "";
				String whatsNew = "";
				String description = "";
				String apkSource= "";
				String rebootDevice = "";
				String uninstallable = "";
				String optionalCount = "0";
				int dlType = 0;
				
				// source and appName are required: a missing key throws and aborts the whole
				// parse, not just this entry.
				apkSource = jsonObject.getString(ACU_VAR_SOURCE);
				apkName = jsonObject.getString(ACU_VAR_APP_NAME);
				if(!UpdaterUtil.isNeedToProcess(this, apkSource)){
					if (Const.LOG) {Log.d(TAG,"The apk = "+apkName+", it will be ignored!");}
					continue;
				}

				// className is required in the same way as source and appName.
				apkClassName = jsonObject.getString(ACU_VAR_CLASS_NAME);				
				try {
					// the preload flag is only read, its value is not used
					jsonObject.getBoolean(ACU_VAR_PRELOAD);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
				}
				
					// The reboot flag is set before the status check, so it stays set even if this
					// entry is skipped later.
					if (apkClassName.equalsIgnoreCase("com.htc.checkinprovider")) {
							if (Const.LOG) {Log.d(TAG, " apk class name = "+apkClassName + " it needs to restart device.");}
							SharedPreferencesUtil.setACUNeedReboot(this, true);
					}
				
				apkStatus = getApkStatus(apkClassName);
				
				if (apkStatus == null){
					continue;
				}
				
				if (Const.LOG) {Log.d(TAG, "apkStatus="+apkStatus);}
				// Only a new install of a package not yet present can be blocked; a missing
				// notAllowDownload flag falls to the catch, and the entry is kept.
				if (apkStatus.equals(getString(R.string.acu_status_new))) {
					if(!UpdaterApuUtil.isPackageExists (getPackageManager(), apkClassName)){
					try {
						boolean notAllowDownloadByCheckin = jsonObject.getBoolean(ACU_VAR_NOTALLOWDOWNLOAD);
						if(!SharedPreferencesUtil.getTriggerFromIndividualFlag(this) &&
								notAllowDownloadByCheckin){
							if (Const.LOG) {Log.d(TAG, "It's not individual and only for update apk, just skip.");}
							isApuSkipped = true;
							mSkippedlist.add(i);
							continue;
						}
					} catch (Exception e) {
						if(Const.LOG) Log.d(TAG, "Can't get the notAllowDownloadByCheckin value " + e);
					}
					}
				}
				
				
				// dlType 1 marks a Google Play app, which is skipped here
				try {
					// A missing dlType leaves 0, so the entry is kept.
					dlType = jsonObject.getInt(ACU_DLTYPE);
					if (Const.LOG) {Log.d(TAG, "the dlType value is = " +dlType);}
					if(dlType == 1){
						if (Const.LOG) {Log.d(TAG, "It's google play app, ignore it = " +apkClassName);}
						isApuSkipped = true;
						mSkippedlist.add(i);
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get int error! " + e);
				}
				
				// Optional text fields fall back to "empty" so the record keeps its field count
				// and positions.
				try {
					apkIcon = jsonObject.getString(ACU_VAR_ICON);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
					apkIcon = "empty";
				}
				
				
				try {
					whatsNew = jsonObject.getString(ACU_VAR_WHATS_NEW);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
					whatsNew = "empty";
				}
				
				try {
					description = jsonObject.getString(ACU_VAR_DESCRIPTION);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
					description = "empty";
				}
				
				try {
					// appSize and versionName are required: a missing key rethrows, aborts the
					// whole parse and discards records built so far. The trailing separator makes
					// room for the optional count.
					tempString = apkName + SEPARATOR + apkStatus + SEPARATOR 
							+ jsonObject.getString(ACU_VAR_APP_SIZE) + SEPARATOR
							+ jsonObject.getString(ACU_VAR_VERSION_NAME) + SEPARATOR
							+ description + SEPARATOR
							+ whatsNew + SEPARATOR
							+ apkIcon + SEPARATOR
							+ apkSource + SEPARATOR;				
				} catch (Exception e) {
					throw e;
				}		
			
				try {
					// getString throws on a missing key rather than returning null, so the "0"
					// fallback comes from the catch.
					optionalCount = jsonObject.getString(ACU_VAR_OPTIONAL_COUNT);
					if(optionalCount == null){
						optionalCount = "0";
					}
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get optionalCount error!" + e);
					optionalCount = "0";
				}
				
				try {
					tempString = tempString + optionalCount;

				} catch (Exception e) {
					throw e;
				}
				

				try {
					rebootDevice = jsonObject.getString(ACU_VAR_NEED_REBOOT);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
					rebootDevice = "empty";
				}
				
				try {
					uninstallable = jsonObject.getString(ACU_VAR_UNINSTALLABLE);
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get string error! " + e);
					uninstallable = "empty";
				}

				
				try {
					// Adds fields 9 and 10; optionalCount has no trailing separator, hence the
					// leading one here.
					tempString = tempString + SEPARATOR + rebootDevice + SEPARATOR
							+ uninstallable ;
							
				} catch (Exception e) {
					throw e;
				}
				
				// append the preview image urls, padded with "empty" up to the preview count
				try {
					// optJSONArray returns null when the key is missing or not an array. E.g. two
					// screenshots give two URLs plus three "empty" entries, 16 fields in all. A
					// screenshot without a url stops the appending through the catch, leaving
					// fewer fields.
					JSONArray jsonArrayScreenshots = jsonObject.optJSONArray(ACU_VAR_SCREENSHOTS);
					if (jsonArrayScreenshots == null) {
						if (Const.LOG) {Log.d(TAG, "There is no preview image in APU Server.");}
						for(int i2 = 0; i2 < ACU_TOTOL_PREVIEW_NUMBER; i2++){
							tempString = tempString + SEPARATOR + "empty";
						}
					}else{
						for (int i2 = 0; i2 < jsonArrayScreenshots.length(); i2++) {
							JSONObject urljsonObject = jsonArrayScreenshots.getJSONObject(i2);
							tempString = tempString + SEPARATOR + urljsonObject.getString(ACU_VAR_SCREENSHOTS_URL);
							if (Const.LOG) {Log.d(TAG, "The screenshot json array[ " + i2 + " ] = " + urljsonObject.getString(ACU_VAR_SCREENSHOTS_URL));}
						}
						for(int i2 = 0; i2 < (ACU_TOTOL_PREVIEW_NUMBER - jsonArrayScreenshots.length()); i2++){
							tempString = tempString + SEPARATOR + "empty";
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "jsonObject get some error! " + e);
				}
				
				
				if (Const.LOG) {Log.d(TAG, "ParserThread run() this json string[ " + i + " ] = " + tempString);}
				
				// the launcher dummy entry is the prism update and is kept apart from the list
				if(apkClassName.equals("com.htc.launcher.dummy")){
					tempString_prism = tempString;
					withPrism = true;
				}else{
					mApkDetailList.add(tempString);
				}
				
			}
			
			// With no regular records, a prism entry that is not already downloading is sent alone
			// and marked prism-only. Otherwise the method returns without a confirm broadcast. In
			// that case APP_CANCEL is sent only if something was skipped or prism is downloading,
			// and only when neither the COTA property nor FOTA applies.
			if(mApkDetailList.isEmpty()){
				if (Const.LOG) {Log.d(TAG, "All of the Apks are canceled by user before. Don't notice user until user tap Check now button.");}
				
				if(withPrism && !UpdaterUtil.isPrismDownloading(this)){
					SharedPreferencesUtil.setIsOnlyPrism(this, true);
					mApkDetailList.add(tempString_prism);
				}else{
					if(isApuSkipped || (withPrism && UpdaterUtil.isPrismDownloading(this))){
						boolean isFotaExist = mIntent.getBooleanExtra("isFotaExist",false);
						boolean cotaEnabled = SystemPropertyUtils.getBoolean(COTA_ENABLE_PROPERTY, false);
						if (Const.LOG) {Log.d(TAG, "cotaEnabled : "+cotaEnabled);}
						if(!cotaEnabled && !isFotaExist){
							if (Const.LOG) {Log.d(TAG, "All app update skipped, show up to date.");}
							Intent acuCancelintent = new Intent("com.htc.checkin.APP_CANCEL");
							acuCancelintent.putExtras(mIntent);
							sendBroadcast(acuCancelintent, "com.htc.permission.APP_PLATFORM");
						}
					}
					return;
				}
			}
		
			// A prism-only result leaves the detail table untouched. Otherwise the table is
			// replaced as a whole: old rows are removed before the new list is written.
			if(!SharedPreferencesUtil.getIsOnlyPrism(this)){
				// save all of the detail information
				ContentResolver cr = this.getContentResolver();	
				FOTADetail.removeAllApkDetail(cr, this);
				FOTADetail.setAllApkDetail(cr, mApkDetailList);
				if (Const.LOG) {Log.d(TAG, "ParserThread run() save all of the detail information into detail table of fota.db");}
				
				FOTASettings.putBoolean(getContentResolver(), 18, true);
			}
			
			// Only receivers holding the permission get it; putExtras also forwards the original
			// Detail and ApStatus extras.
			Intent acuConfirmintent = new Intent("com.htc.updater.ACU_CONFIRM_DOWNLOAD");
			acuConfirmintent.putStringArrayListExtra(ACU_VAR_LIST, mApkDetailList);
			acuConfirmintent.putExtras(mIntent);
			sendBroadcast(acuConfirmintent, "com.htc.permission.APP_PLATFORM");
		} catch (Exception e) {
			// Any parse failure ends here after logging, and no confirm broadcast is sent.
			Log.e(TAG, "ParserThread catch error!" + e);
		}
	}
}
