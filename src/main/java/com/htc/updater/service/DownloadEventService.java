/*
 * Handles download-manager events for three update kinds (FOTA, APU, COTA) on the IntentService
 * worker thread. Each intent carries an "update_type" extra and a download URI as its data.
 * onHandleIntent first waits on DownloadThread.mWaitObject until the download row has been saved,
 * then dispatches to one handler. Each handler reads that row and branches on its status: an
 * in-progress status or a notification click shows progress, a failure is reported and cleaned up,
 * and a success goes to verification or install. The FOTA path also uses the static mUpdateIntent,
 * rebuilt by loadUpdateInfo on each FOTA event, to check that the finished URL is the expected
 * one.
 */
package com.htc.updater.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Downloads;
import android.util.Log;

import com.htc.updater.db.COTASettings;
import com.htc.updater.download.DownloadThread;
import com.htc.updater.ui.AcuProgressActivity;
import com.htc.updater.util.Const;
import com.htc.updater.util.CotaVerifier;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterTokenController;
import com.htc.updater.util.UpdaterUtil;

public class DownloadEventService extends IntentService {
	private final static String TAG = "UpdaterAPK | " + DownloadEventService.class.getSimpleName();
	/**
	 * Shared by all instances and threads because it is static; rewritten by each FOTA event and
	 * null when loadUpdateInfo finds no usable row or the caller is not the device owner.
	 */
	private static Intent mUpdateIntent = null;
	
	public final static String	INTENT_COTA_DL_PROGRESS = "com.htc.cota.SHOW_DOWNLOAD_PROGRESS";
	public final static String	INTENT_COTA_DL_FAILED = "com.htc.cota.DOWNLOAD_FAIL";
	public final static String INTENT_COTA_SUCCESS = "com.htc.cota.COTA_UPDATE_SUCCESS";
	public final static String INTENT_COTA_FAIL = "com.htc.cota.COTA_UPDATE_FAIL";
	public final static String DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
	public final static String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";

	public final static String FAIL_CODE_DOWNLOAD = "11"; // 0x0b desc : download fail
	public final static String FAIL_CODE_DOWNLOAD_UNZIP = "12"; // 0x0c, desc : extracting the downloaded files failed


	public DownloadEventService(String name) {
		super(name);
		// With redelivery on, the system delivers the intent again if the process dies before
		// onHandleIntent returns, so an unhandled download event is not lost.
		setIntentRedelivery(true);
	}
	public DownloadEventService() {
		super("DownloadEventService");
		setIntentRedelivery(true);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(Const.LOG) Log.v(TAG, "onHandleIntent()...");
		
		// The extra must be a serialized Const.UpdateType; if it is missing, or the cast yields
		// null, the event is dropped before any waiting or querying.
		final Const.UpdateType updateType = ((Const.UpdateType) intent.getSerializableExtra("update_type"));
		if(updateType == null) {
			if(Const.LOG) Log.d(TAG, "Invaild update type.");
			return;
		} else {
			if(Const.LOG) Log.v(TAG, "DownloadEvent() : "+updateType.toString());
		}
		
		// Blocks only while isAlreadySaveDB is Boolean false; null skips the wait, which covers
		// the click case. The while loop re-checks after each wake-up, and an exception such as an
		// interrupt breaks out so the handler still runs.
		synchronized (DownloadThread.mWaitObject) {
			while(DownloadThread.isAlreadySaveDB != null && !DownloadThread.isAlreadySaveDB) {
	    		try {
	    			Log.e(TAG, "wait save download db task finish.");
					DownloadThread.mWaitObject.wait();
				} catch (Exception e) {
					Log.e(TAG, "wait save download db task finish error", e);
					break;
				}
			}
		}
		
		if(Const.LOG) Log.d(TAG, "got the notify from DownloadThread, the db is ready. or is click case.");
		
		switch (updateType) {
			case FOTA:
				HandleFotaDownloadEvent(intent);
				break;
			case APU:
				HandleApuDownloadEvent(intent);
				break;
			case COTA:
				HandleCotaDownloadEvent(intent);
				break;
			default:
				if (Const.LOG)
					Log.d(TAG, "Invaild update type : " + updateType.toString());
		}
	}
	@Override
	public void onDestroy() {
		if(Const.LOG)Log.d(TAG,"onDestroy()");
        super.onDestroy();
	}
	
	/**
	 * Token errors update the retry counters and then either give up or retry check-in. Other
	 * statuses lead to a progress broadcast, a failure report, or verification of the downloaded
	 * file.
	 */
	private void HandleFotaDownloadEvent(Intent intent) {
		final Uri uri = intent.getData();
		final ContentResolver cr = this.getContentResolver();
		
		if(Const.LOG)Log.d(TAG, "HandleFotaDownloadEvent(\"\")");
		Cursor cursor = null;
		try {
			// Query the download provider to get the download information
			cursor = cr.query(uri, UpdaterApuUtil.QUERY_PROJECTION, null, null, null);
			// No matching row, for example after the download was removed, ends the FOTA handling
			// silently apart from the log.
			if (cursor == null || !cursor.moveToFirst()) {
				Log.e(TAG, "Can't find download: "+(Const.LOG ? uri : ""));
				return;
			}
			// columns follow UpdaterApuUtil.QUERY_PROJECTION
			final int _ID = cursor.getInt(0);
			String URL = cursor.getString(1);
			final int status = cursor.getInt(2);
			final String mUpdate = cursor.getString(3);
			
			SystemClock.elapsedRealtime();
			
			// Reloaded here so the URL comparison below uses the current contents of the wrapper
			// message table.
			mUpdateIntent = loadUpdateInfo(this);
			
			boolean isNeedToken = UpdaterTokenController.isNeedToken(this);
			
			if(Const.LOG)Log.d(TAG, "DownloadCompletedBroadcastReceiver() : the status =  "+ status);
			// token case
			if(UpdaterTokenController.isTokenExpiredOccurred(status) || UpdaterTokenController.isTokenInvalidOccurred(status))
			{
				try
				{	
					// The download id is stored first so the retry triggered below can refer to
					// this download.
					UpdaterTokenController.setDownloadId(this, _ID);
					if(UpdaterTokenController.isTokenExpiredOccurred(status)) {
						UpdaterTokenController.setTokenExpired(this);
						// Each expired or invalid occurrence adds one to its own counter, and the
						// check below compares the counters with their limits.
						UpdaterTokenController.addTokenExpiredRetryTimes(this);
					}else if(UpdaterTokenController.isTokenInvalidOccurred(status)) {
						UpdaterTokenController.setTokenInvalid(this);
						UpdaterTokenController.addTokenInvalidRetryTimes(this);
					}
					UpdaterUtil.sendExtraMessage(this, "Download fail", "-2", status);
					
					// When either counter is over its limit, the download is deleted and the alert
					// with type 56 is shown. Otherwise a retry intent is broadcast. Both cases
					// return, so the checks below are skipped.
					if(UpdaterTokenController.isExpiredOverRetryTimes(this) || UpdaterTokenController.isInvalidOverRetryTimes(this)) {
						// retries exhausted: delete the download and alert the user
						try
						{
							cr.delete(uri, null, null);
						}catch(Exception e)
						{
							Log.e(TAG, "Wrong update finished can't be deleted. ", e);
						}
						
						Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
						alertIntent.putExtra("alert_type", 56);
						alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(alertIntent);
						
						return;
					}else {
						if(Const.LOG)Log.d(TAG, " try to do check in again.");
						sendBroadcast(UpdaterTokenController.getRetryIntent(this), "com.htc.permission.APP_PLATFORM");
						return;
					}
				}catch (Exception e)
				{
					
					// A failure inside token handling is logged only, and execution continues to
					// the file-name and status checks below.
					Log.e(TAG, "Can't find token download, url = "+"");
				}
			}
			
			String topScreenTokenkey = UpdaterTokenController.getDownloadFileName(this);
			String hintScreenTokenKey = cursor.getString(5);
			
			// Only in token mode: the stored file name must equal the row's hint name, otherwise
			// the download is deleted and handling stops.
			if(isNeedToken && !topScreenTokenkey.equals(hintScreenTokenKey)) { // In security token mode, a mismatched file name means a wrong download: delete it.
				if(Const.LOG)Log.d(TAG, "In Secruity token case download error : downloadFileName = "+
						topScreenTokenkey+" and hintFileName = "+hintScreenTokenKey);
				try {
					cr.delete(uri, null, null);
				}catch(Exception e) {
					Log.e(TAG, "Wrong update finished can't be deleted. ", e);
				}
				return;
			}

			// A click on the download notification shows progress whatever the status. For
			// example, a status of 404 is completed but not successful, so on a click it is logged
			// as a failure and the progress broadcast is still sent.
			if(UpdaterUtil.isStatusInformationalForFOTA(status) || intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
				if(Downloads.Impl.isStatusCompleted(status) && !Downloads.Impl.isStatusSuccess(status))
					Log.e(TAG, "Download failed (code " + status + "): ");
				// Display the progress
				Intent progressIntent = new Intent("com.htc.updater.FOTA_DOWNLOAD_PROGRESS");
				progressIntent.putExtra("uri", uri.toString());
				progressIntent.putExtra("_ID", _ID);
				progressIntent.putExtra("URL", URL);
				progressIntent.putExtra("Status", status);
				progressIntent.putExtra("Update", mUpdate);
				sendBroadcast(progressIntent, "com.htc.permission.APP_PLATFORM");
			} else if(!Downloads.Impl.isStatusSuccess(status)) {
				Log.e(TAG, "Download failed (code " + status + "): ");
				UpdaterUtil.sendExtraMessage(this, "Download fail", "-1", status);
			} else if(mUpdateIntent == null) {
				Log.w(TAG, "Unknown update finished: "+"");
			} else if(isNeedToken || URL.equals(mUpdateIntent.getData().toString())) {// In none-token case, the URL in cotaDB and intent should be same. if not, delete it.
				if(mUpdate != null) {
					Log.i(TAG, "Verifying update after download: "+"");
					// The download id travels with the update intent, because startFotaVerify
					// copies all of its extras.
					mUpdateIntent.putExtra("_ID", _ID);
					startFotaVerify(this, mUpdateIntent, mUpdate);
					
					UpdaterUtil.sendExtraMessage(this, "Download Success", "", -1);
				} else {
					Log.e(TAG, "No file for download: "+"");
				}
			} else {
				Log.e(TAG, "Wrong update finished: "+"");
				cr.delete(uri, null, null);
			}
		} catch(Exception e) {
			Log.e(TAG, "Error when query download provider. error: ", e);
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Reads the same download-row columns as the FOTA path but does no token or URL checks; a
	 * success goes straight to installation.
	 */
	private void HandleApuDownloadEvent(Intent intent) {
		final Uri uri = intent.getData();
		final ContentResolver cr = this.getContentResolver();
		
		Log.i(TAG, "HandleApuDownloadEvent(\""+(Const.LOG ? uri : "")+"\")");
		Cursor cursor = null;
		try {
			// Query the download provider to get the download information
			cursor = cr.query(uri, UpdaterApuUtil.QUERY_PROJECTION, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				Log.e(TAG, "Can't find download: "+(Const.LOG ? uri : ""));
				return;
			}
			// columns follow UpdaterApuUtil.QUERY_PROJECTION
			final int _ID = cursor.getInt(0);
			String URL = cursor.getString(1);
			final int status = cursor.getInt(2);
			final String mUpdate = cursor.getString(3);
			
			SystemClock.elapsedRealtime();
			
			// Launched as an activity, so FLAG_ACTIVITY_NEW_TASK is required when starting from a
			// Service context; the last saved APU progress is passed along.
			if(UpdaterUtil.isStatusInformationalForFOTA(status) || intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
				if(Downloads.Impl.isStatusCompleted(status) && !Downloads.Impl.isStatusSuccess(status)) 
					Log.e(TAG, "Download failed (code " + status + "): "+(Const.LOG ? URL : ""));
				
				if(Const.LOG) Log.d(TAG, "APK Download information (code " + status + "): ");
				
				// Display the progress
				Intent progressIntent = new Intent(this, AcuProgressActivity.class);
				progressIntent.putExtra("uri", uri.toString());
				progressIntent.putExtra("_ID", _ID);
				progressIntent.putExtra("URL", URL);
				progressIntent.putExtra("Status", status);
				progressIntent.putExtra("Update", mUpdate);
				progressIntent.putExtra("Progress", SharedPreferencesUtil.getApuUpdateProgress(this));
				progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(progressIntent);
			} else if(!Downloads.Impl.isStatusSuccess(status)) {
				Log.e(TAG, "APK Download failed (code " + status + "): " + "[]" +
							    ". Remove the record in Download Manager DB");
				// Cleanup order: stop the APU downloads, delete the partial file, record the
				// timestamp, notify the UI, and finally clear all app records.
				final Const.UpdateType thisUpdateType = Const.UpdateType.APU;
				// stop current downloads
            	StartDownloadService.removeAllDownloads(this, thisUpdateType);
            	// delete the downloaded file
            	UpdaterApuUtil.deleteDownloadedFile(mUpdate);
            	// save the timestamp for the failure record
            	UpdaterApuUtil.saveSmallestTimestampOfUninstallAPK(this);
				// inform the UI
				Intent failIntent = new Intent("com.htc.checkin.APPUPDATE_FAIL");
				failIntent.putExtra("popDirectly", true);
				failIntent.putExtra("ErrCode", 11);
				failIntent.putExtra("ErrType", "download");
				failIntent.putExtra("ErrMessage", "Download failed. ErrCode:" + status + ". URL:[" + URL + "]");
				// ErrCode is read back from the intent, so 11 becomes the string "11". That string
				// and the message are passed to collectAPInstallStatus, and the result is attached
				// as "apkinfo".
				failIntent.putExtra("apkinfo", UpdaterApuUtil.collectAPInstallStatus(String.valueOf(failIntent.getIntExtra("ErrCode",-1)),
						           		   									  failIntent.getStringExtra("ErrMessage"),
						           		   									  this
						           		   									  ).toString());
				
				// The package name is added only when the update was triggered for one individual
				// package.
				if(SharedPreferencesUtil.getTriggerFromIndividualFlag(this)) {
					failIntent.putExtra("package_name", SharedPreferencesUtil.getIndividualPackageName(this));
				}
				sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");
				// remove all app records
            	UpdaterApuUtil.removeAllAppRecord(this);
				return;
			}else if(mUpdate == null) {
				Log.e(TAG, "No file for download: "+(Const.LOG ? URL : ""));
			} else {
				// run() is called directly instead of start(), so the install runs on this worker
				// thread and finishes before onHandleIntent returns.
				Thread t = new UpdaterApuUtil.InstallThread(this, URL, mUpdate);
				t.run();
			}
		} catch(Exception e) {
			Log.e(TAG, "Error when query APK download provider. error: "+e);
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
		
	/**
	 * Every COTA failure is reported with an INTENT_COTA_FAIL broadcast. That broadcast carries
	 * errorCode "11" for download problems or "12" when verifying the files fails, plus cotaId and
	 * forceGet read from COTASettings.
	 */
	private void HandleCotaDownloadEvent(Intent intent) {
		if(Const.LOG)Log.d(TAG, "Get COTA download complete intent!");

		final Uri uri = intent.getData();
		final ContentResolver cr = this.getContentResolver();

		if(Const.LOG)Log.d(TAG, "HandleCotaDownloadEvent(\"\")");
		Cursor cursor = null;
		try {
			// Query the download provider to get the download information
			cursor = cr.query(uri, UpdaterApuUtil.QUERY_PROJECTION, null, null, null);
			// Unlike the FOTA and APU paths, a missing row is reported: cotaId falls back to -1
			// and forceGet to false when those settings are absent.
			if (cursor == null || !cursor.moveToFirst()) {
				Log.e(TAG, "Can't find download: "+(Const.LOG ? uri : ""));

				Intent failIntent = new Intent(INTENT_COTA_FAIL); 
				failIntent.putExtra("status",DOWNLOAD_FAILED);
				failIntent.putExtra("errorCode",FAIL_CODE_DOWNLOAD);
				failIntent.putExtra("errorString","Can't find download: "+(Const.LOG ? uri : ""));
				failIntent.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
				failIntent.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
				sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");
				if(Const.LOG) Log.d(TAG, "Send intent: ["+INTENT_COTA_FAIL+"]");

				return;
			}
			// columns follow UpdaterApuUtil.QUERY_PROJECTION
			final int _ID = cursor.getInt(0);
			String URL = cursor.getString(1);
			final int status = cursor.getInt(2);
			final String mUpdate = cursor.getString(3);

			if(UpdaterUtil.isStatusInformationalForFOTA(status) || intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
				// A failed but completed status sends the failure broadcast and then still sends
				// the progress broadcast below.
				if(Downloads.Impl.isStatusCompleted(status) && !Downloads.Impl.isStatusSuccess(status)) {
					Log.e(TAG, "Download failed (code " + status + "): ");	
					
					Intent failIntent = new Intent(INTENT_COTA_FAIL);
					failIntent.putExtra("status",DOWNLOAD_FAILED);
					failIntent.putExtra("errorCode",FAIL_CODE_DOWNLOAD);
					failIntent.putExtra("errorString","Download failed (code " + status + "): ");
					failIntent.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
					failIntent.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
					sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");
					if(Const.LOG) Log.d(TAG, "Send intent: ["+INTENT_COTA_FAIL+"]");
				}

				if(Const.LOG) Log.d(TAG, "COTA package Download information (code " + status + "): ");

				// Display the progress
				Intent progressIntent = new Intent(INTENT_COTA_DL_PROGRESS);
				progressIntent.putExtra("uri", uri.toString());
				progressIntent.putExtra("_ID", _ID);
				progressIntent.putExtra("URL", URL);
				progressIntent.putExtra("Status", status);
				progressIntent.putExtra("Update", mUpdate);
				sendBroadcast(progressIntent, "com.htc.permission.APP_PLATFORM");
			} else if(!Downloads.Impl.isStatusSuccess(status)) {
				if(Const.LOG) Log.d(TAG, "Download failed (code " + status + "): ");
				
				// Downloads are removed before the two failure broadcasts. The first broadcast
				// carries the raw status as ErrCode, the second the fixed code "11".
				StartDownloadService.removeAllDownloads(this, Const.UpdateType.COTA);
				
				Intent failIntent = new Intent(INTENT_COTA_DL_FAILED);				
				failIntent.putExtra("ErrCode", status);
				failIntent.putExtra("ErrMsg", "Download cota package failed. ErrCode:" + status + ". URL:[" + URL + "]");
				sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");

				failIntent = new Intent(INTENT_COTA_FAIL);
				failIntent.putExtra("status",DOWNLOAD_FAILED);
				failIntent.putExtra("errorCode",FAIL_CODE_DOWNLOAD);
				failIntent.putExtra("errorString", "Download cota package failed. ErrCode:" + status + ". URL:[" + URL + "]");
				failIntent.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
				failIntent.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
				sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");
				if(Const.LOG) Log.d(TAG, "Send intent: ["+INTENT_COTA_FAIL+"]");
			} else {
				if(Const.LOG) Log.d(TAG, "Download successfully. Start to verify cw files.");
				
				// Only a download whose status is a success reaches this point; mUpdate is the
				// local path of the package to check.
				boolean res_verify = CotaVerifier.verifyCWFiles(mUpdate);
				if(res_verify){
					// When the flag set for OOBE is on, the main COTA UI is finished with 0
					// instead of showing the install dialog.
					if(SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
						// from OOBE, should not have UI
						UpdaterUtil.finishCotaMainUI(this, 0);
					} else {
						UpdaterUtil.displayCotaInstallDialog(this, mUpdate);
					}

				} else {
					
					// On failed verification, the COTA notification is cancelled, alert type 44 is
					// shown, a failure is broadcast with code "12", and then the COTA downloads
					// are removed.
					Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
					NotificationUtil.cancelCotaNotification(this);
                    alertIntent.putExtra("alert_type", 44);
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alertIntent);
                    
                    Log.i(TAG, "verify COTA files FAILED!");
					
					Intent failIntent = new Intent(INTENT_COTA_FAIL);
					failIntent.putExtra("status",DOWNLOAD_FAILED);
					failIntent.putExtra("errorCode",FAIL_CODE_DOWNLOAD_UNZIP);
					failIntent.putExtra("errorString","Extract COTA files FAILED!");
					failIntent.putExtra("cotaId", COTASettings.getInt(cr, 9, -1));
					failIntent.putExtra("forceGet", COTASettings.getBoolean(cr, 10, false));
					sendBroadcast(failIntent, "com.htc.permission.APP_PLATFORM");
					if(Const.LOG) Log.d(TAG, "Send intent: ["+INTENT_COTA_FAIL+"]");
					
					StartDownloadService.removeAllDownloads(this, Const.UpdateType.COTA);
				}

			}
		} catch(Exception e) {
			Log.e(TAG, "Error when query download provider. error: ", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds a FOTA_UPDATE intent whose data is the stored link, from the first row of the wrapper
	 * message table. It returns null for a caller that is not the device owner, a null cursor, an
	 * empty table, or a null link, version or feature.
	 */
	protected static Intent loadUpdateInfo(Context context) {
		if (!UpdaterUtil.isDeviceOwner(context)) {
			if (Const.LOG) Log.d(TAG, "loadUpdateInfo() - this is not device owner. skip the service task.");
			return null;
		}
		
		Intent intent = null;
		final ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Const.WRAPPER_MESSAGE_CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			try
			{
				// retrieve the cursor to get available info from this properties
				try {
					// Only the first row is used.
					if (cursor.moveToNext()) {
						// A missing column gives index -1, and getString(-1) throws. The inner
						// catch then logs the error and the method returns null.
						int colLink		= cursor.getColumnIndex("link");
						int colVersion	= cursor.getColumnIndex("version");
						int colFeature	= cursor.getColumnIndex("feature");
						int colSize	= cursor.getColumnIndex("size");
						String mLink		= cursor.getString(colLink);
						String mVersion		= cursor.getString(colVersion);
						String mFeature		= cursor.getString(colFeature);
						String mSize		= cursor.getString(colSize);
						
						// check whether the beneficial information is available, if not, leave. 
						if(mLink == null || mVersion == null || mFeature == null) {
							Log.e(TAG, "There is no message from server and either in database.");
							return null;
						}
						
						if(Const.LOG) Log.v(TAG, "There is no message from server. Let's try local database. " +
								"/Link: "+mLink+" /Version: "+mVersion+" /Feature: "+mFeature);
						intent = new Intent("com.htc.checkin.FOTA_UPDATE", Uri.parse(mLink));
						intent.putExtra("name", "com.htc.checkin.HTC_CHECKIN");
						// Empty strings are treated as absent and add no prompt extra.
						if(!mVersion.equals("")) { 
							intent.putExtra("promptVersion", mVersion);
						}
						if(!mFeature.equals("")) {
							intent.putExtra("promptFeature", mFeature);
						}
						// promptSize is added under the same non-empty feature condition as
						// promptFeature, so mSize itself is never checked.
						if(!mFeature.equals("")) {
							intent.putExtra("promptSize", mSize);
						}
					}
				} catch(Exception e) {
					Log.e(TAG, "Fail to get messages from local database.");
				}
			}
			finally {
				if(cursor != null)
					cursor.close();
			}
		}
		return intent;
	}
	
	/**
	 * The verify intent keeps the update intent's data URI and copies all its extras, including
	 * _ID set by the caller. It adds the file path as "update", and it is pinned to
	 * UpdaterVerifyService within the package.
	 */
	protected static void startFotaVerify(Context context, Intent intent, String mUpdate) {
		Intent verifyIntent = new Intent("com.htc.updater.VERIFY", intent.getData());
		verifyIntent.setClass(context, UpdaterVerifyService.class);
		verifyIntent.putExtras(intent);
		verifyIntent.putExtra("update", mUpdate);
		verifyIntent.setPackage("com.htc.updater");
		context.startService(verifyIntent);
	}
}
