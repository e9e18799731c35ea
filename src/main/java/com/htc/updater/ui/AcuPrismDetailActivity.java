/*
 * Shows one pending app update, built entirely from the launching intent's extras, and lets the
 * user install or decline it. onCreate copies the extras into fields and builds a list made only
 * of header views, with footer buttons below. Install may first pass a size-threshold or data-fee
 * dialog; prismPositiveThread then checks intranet paths, stores the download restriction and
 * broadcasts the run-update action. Cancel or back records apk URLs in the black list and
 * broadcasts a cancel action. Previews are fetched one at a time on a single-worker pool into a
 * disk cache and drawn through mPrismUiHandler once the last one finishes.
 */
package com.htc.updater.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AcuPrismDetailActivity extends Activity {
	private static final String TAG = "UpdaterAPK | " + AcuPrismDetailActivity.class.getSimpleName();
	/**
	 * Keys of the launching intent's extras that this activity reads. apkName,
	 * apkIconDownloadPath, apkSizeVersion, apkWhatsnew and apkDescription are read as strings,
	 * apkSize as an int byte count and apkPreviewUrl as a string list.
	 */
	public static final String PRISM_VAR_APK_NAME = "apkName";
	public static final String PRISM_VAR_APK_ICON_DOWNLOAD_PATH = "apkIconDownloadPath";
	public static final String PRISM_VAR_APK_SIZE = "apkSize";
	/**
	 * Not a key but a sentinel value. A what's-new or description string equal to it hides that
	 * section, and a preview URL equal to it is skipped and counted as a failed download.
	 */
	public static final String PRISM_VAR_EMPTY = "empty";
	public static final String PRISM_VAR_APK_SIZE_VERSION = "apkSizeVersion";
	public static final String PRISM_VAR_APK_WHATSNEW = "apkWhatsnew";
	public static final String PRISM_VAR_APK_DESCRIPTION = "apkDescription";
    public static final String PRISM_VAR_APK_PREVIEW_URL = "apkPreviewUrl";
    
    public static final String PRISM_VAR_IS_OPTIONAL = "isOptional";
	/**
	 * Folder under the app cache directory. Icons are looked up directly inside it, while previews
	 * go into a per-app subfolder made by makeCacheDir.
	 */
	public static final String DIRECTORY_NAME = "ApkIcon";
	/**
	 * Extra holding the package list sent with both the run-update and the run-cancel broadcasts.
	 */
	private static final String EXTRA_NOTIFY_DOWNLOAD = "notify_download";
	/**
	 * Broadcast actions. Every send in this class passes the same platform permission string, so
	 * only receivers holding that permission get them.
	 */
	public static final String ACTION_I_APP_RUNUPDATE = "com.htc.checkin.I_APP_RUNUPDATE";
	public static final String ACTION_NOTIFI_PRISM = "com.htc.updater.NOTIFY_PRISM";
	public static final String ACTION_CANCEL_NOTIFY_PRISM = "com.htc.updater.CANCEL_NOTIFY_PRISM";

	/**
	 * Shown in the icon header until GetItemThumbnailTask delivers a bitmap, and kept if it
	 * delivers none.
	 */
	private final int mDefaultAppIcon = android.R.drawable.sym_def_app_icon;
	/**
	 * what codes of the messages handled by mPrismUiHandler.
	 */
	private final int DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW = 0;
	private final int DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW = 1;
	private final int DRAW_PREVIEW_IMAGE = 2;

	private final int mPrismThreadPoolCoreSize = 1;
	private final int mPrismThredPoolMaxSize = 1;
	private final long mPrismThreadPoolTime = 10;

	/**
	 * Per-app preview cache folder, null until the first GetPreviewTask calls makeCacheDir.
	 * saveToCache and the image click listener build their paths from it.
	 */
	private File mPrismPreviewCacheDir;
	private String mPrismApkWhatsnewString;
	private String mPrismApkDescriptionString;
	private String mPrismApkSizeVersion;
	
	/**
	 * Preview URLs in display order; index i feeds image slot i in displayPreviewImage.
	 * getPrismPreviewUrl replaces the whole list from the intent.
	 */
	private ArrayList<String> mPrismPreviewImageUrl = new ArrayList<String>();
    /**
     * URLs whose GetPreviewTask has not finished yet. Each task removes its own URL whatever the
     * outcome, and the task that leaves the list empty posts DRAW_PREVIEW_IMAGE. onResume also
     * uses emptiness to decide whether previews may be reloaded.
     */
    private ArrayList<String> mPrismPreviewDownloadFinish;
    /**
     * Per-slot result, parallel to mPrismPreviewImageUrl. It is set through indexOf of the task's
     * URL and read by displayPreviewImage.
     */
    private boolean[] mPrismPreviewImageDownloadSuccess;
	/**
	 * Bitmaps decoded at the small list size, keyed by URL. A failed download can store null under
	 * its key.
	 */
	private HashMap<String, Bitmap> mPrismPreviewImageCache = new HashMap<String, Bitmap>();

	private HtcListView mPrismListView = null;
	private LayoutInflater mPrismLayoutInflater;
	private HtcListItem2LineText mPrismApkInfoText;
	private prismDetailInfoAdapter mPrismDetailInfoAdapter;
	
	private HtcListItemColorIcon mPrismIconImageView;

	private HtcListItemSeparator mPrismPreviewSeparator;
	private HtcListItemSeparator mPrismWhatsnewSeparator;
	private HtcListItemSeparator mPrismDescriptionSeparator;

	private ExtendableTextView mPrismWhatsnewText;
	private TextView mPrismWhatsnewUnderText;
	
	private ExtendableTextView mPrismDescriptionText;
	private TextView mPrismDescriptionUnderText;

	/**
	 * Orientation at creation. onConfigurationChanged compares against it, so the text views are
	 * re-measured only when the orientation really changes.
	 */
	private int mPrismOrientation;
	/**
	 * Preview section view. It stays null when every preview URL is the sentinel, and that makes
	 * onResume skip the reload.
	 */
	private View mPrismPerviewView;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_ID_BIGGER_THAN_THRESHOLD = 2;
	private final int DIALOG_ID_DATAFEE = 3;
	/**
	 * Set just before a download thread starts. onStop sends the notify broadcast only while it is
	 * false.
	 */
	private boolean mIsPrismDownload = false;
	/**
	 * Intent the screen works from. onNewIntent replaces it, and prismPositiveThread reassigns it
	 * after adding the restriction extra.
	 */
	private Intent mPrismIntent;
	private boolean mHasCreate = false;
    /**
     * Single-worker pool shared by onCreate and onResume, so preview tasks run one after another
     * in queue order.
     */
    private ThreadPoolExecutor mPreviewImageThreadPool = null;
    /**
     * Decode targets. The small pair comes from dimension resources and sizes images for the list.
     * The full pair is the display size in portrait order and bounds the image written to the
     * cache.
     */
    private int mSmallScreenshotWidth = 0;
    private int mSmallScreenshotHeight = 0;
    private int mScreenshotWidth = 0;
    private int mScreenshotHeight = 0;
 
    /**
     * Theme id and font scale captured in onCreate, so onResume can compare them with the current
     * values.
     */
    private int mThemeId = 0;
    private float mHtcFontscale = 0;

    // handle the positive button
	private android.content.DialogInterface.OnClickListener mPrismDataFeeWarningDialogClickListener = new DialogInterface.OnClickListener() {
		// Attached to both the Yes and No buttons of the data-fee dialog. Only BUTTON_POSITIVE
		// starts a download; any other button just lets the dialog close.
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mIsPrismDownload = true;
				// The activity intent is passed for its from_notify flag; the thread reads
				// apkDetailList and the restriction from mPrismIntent.
				prismPositiveThread positiveThread = new prismPositiveThread(getIntent());

				positiveThread.start();
				Toast.makeText(AcuPrismDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();
				// The thread keeps running after finish and still uses this activity as its
				// Context for settings, broadcasts and messages.
				finish();
			}
		}
	};

	private android.content.DialogInterface.OnClickListener mPrismBigThanThresholdDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Wi-Fi only is stored before the thread starts, because
				// setPrismDownloadRestriction reads it there and so writes "wifi" into the
				// download extra.
				mIsPrismDownload = true;
				SharedPreferencesUtil.setWifiOnly(AcuPrismDetailActivity.this,
						true);

				Toast.makeText(AcuPrismDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();

				prismPositiveThread positiveThread = new prismPositiveThread(mPrismIntent);
				positiveThread.start();

				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Const.LOG)
			Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);


		// The font scale is applied before the scale and theme are read and before setContentView,
		// so the inflated views use them.
		UpdaterUtil.applyHtcFontscale(this);

		mHtcFontscale = getResources().getConfiguration().fontScale;
		mThemeId = HtcCommonUtil.getHtcThemeId(this, 0);
		setTheme(mThemeId);
		if (Const.LOG)
			Log.v(TAG, "onCreate()... mHtcFontscale = "+mHtcFontscale+", mThemeId = "+mThemeId);

		mPrismIntent = getIntent();
		mPrismOrientation = getResources().getConfiguration().orientation;

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.common_acu_detail_layout);

		setPrismActivityBackground();
		initPrismActionBar();
		initPrismFooter();
		// fillupPrismDetailInfo has to run before initPrismListView, which reads the strings and
		// preview URLs it stores.
		fillupPrismDetailInfo();
		initPrismListView();

		// Marks the first onResume that follows, so it does not queue the previews a second time.
		mHasCreate = true;
		if (Const.LOG)
			Log.d(TAG, "onCreate() finish.");
	}
	
	public void onResume() {
		super.onResume();
		if (Const.LOG)
			Log.d(TAG, "onResume()");

		boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
		int themeId = HtcCommonUtil.getHtcThemeId(this, 0);
		
		if (!checkResult && themeId != mThemeId) {
			
		}
		if (Const.LOG)
			Log.v(TAG, "onResume()... checkResult = "+checkResult+", mThemeId = "+mThemeId+", themeId = "+themeId);

		// Sent on every resume. It is the counterpart of ACTION_NOTIFI_PRISM, which onStop sends
		// when no download was started.
		Intent notifyCancelIntent = new Intent(ACTION_CANCEL_NOTIFY_PRISM);
		if(Const.LOG)
	    	Log.d(TAG, "It's Prism onResume case, send broadcase =" + notifyCancelIntent);
		sendBroadcast(notifyCancelIntent, "com.htc.permission.APP_PLATFORM");
		
		try {
		    // mHasCreate is true only on the resume that directly follows onCreate, where
		    // addPrismPreviewImage has already queued the downloads. On a later resume, once the
		    // previous batch has emptied the pending list, the preview area goes back to its
		    // progress state and every preview is queued again. The tracking lists are rebuilt
		    // from the current intent first, and an existing pool is reused.
		    if(!mHasCreate && mPrismPerviewView!=null && mPrismPreviewDownloadFinish.isEmpty()){
		        ((LinearLayout)mPrismPerviewView.findViewById(R.id.download_preview_progress_layout)).setVisibility(View.VISIBLE);
		        ((HorizontalScrollView)mPrismPerviewView.findViewById(R.id.download_preview_horizontal_layout)).setVisibility(View.GONE);
		        
		        getPrismPreviewUrl();
		        if(mPreviewImageThreadPool == null)
	                mPreviewImageThreadPool = new ThreadPoolExecutor(1, 1, 10,
	                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		        // Lets the single worker thread end after 10 seconds idle instead of staying alive
		        // while the screen is open.
		        mPreviewImageThreadPool.allowCoreThreadTimeOut(true);
		        
		        for (int i = 0; i < mPrismPreviewImageUrl.size(); i++) {
	                GetPreviewTask getPreviewTask = new GetPreviewTask(mPrismPreviewImageUrl.get(i));
	                mPreviewImageThreadPool.execute(getPreviewTask);
	            }
		    }
		    // Cleared on every resume, so only the first resume after onCreate is skipped.
		    // Exceptions while rebuilding are only logged.
		    mHasCreate = false;
		} catch (Exception e) {
		    Log.e(TAG, "onResume() handle screenshot error"+e);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Const.LOG)
			Log.d(TAG, "onNewIntent()");
		// Both the activity intent and mPrismIntent are replaced, since the install paths use
		// both. Views already built are not refreshed here; only the previews are reloaded from
		// the new intent in the next onResume, once no earlier preview download is pending.
		setIntent(intent);
		mPrismIntent = intent;
		
	}

	private void initPrismFooter() {
		if (Const.LOG)
			Log.d(TAG, "initFooter()");
		final HtcFooter detailFooter = (HtcFooter) findViewById(R.id.detail_footer);
		detailFooter.ReverseLandScapeSequence(true);
		new ActionBarExt(this, getActionBar());
		
		detailFooter.setVisibility(View.VISIBLE);
		
		final HtcFooterButton btnCancel = (HtcFooterButton) findViewById(R.id.btn_detail_cancel);
		final HtcFooterButton btnInstall = (HtcFooterButton) findViewById(R.id.btn_detail_install);
		
		// The cancel label comes from UpdaterUtil and depends on the intent; the install label is
		// fixed.
		btnCancel.setText(UpdaterUtil.getNegativeButtonText(this, mPrismIntent, false));
		btnInstall.setText(R.string.btn_install);

		// Each button gets its own instance of the same listener class, which dispatches on the
		// view id.
		btnCancel.setOnClickListener(new prismFooterBtnOnClickListener());
		btnInstall.setOnClickListener(new prismFooterBtnOnClickListener());
		
		// With this customization only the install button remains. Declining is then done through
		// the back key, which also runs prismRunCancel.
		if (UpdaterCustomizeCheck.isVZWProject()) {
			btnCancel.setVisibility(View.GONE);
			if (Const.LOG) {
				Log.d(TAG, "remove cancel button for App Update");
			}
		}
	}

	private boolean isBiggerThenThreshold(int threshold) {
		// A negative threshold turns the check off and returns false.
		boolean result = false;
		if (threshold < 0)
			return result;

		// apkSize is in bytes. A missing extra reads as 0, which only meets a threshold of 0.
		int total_apk_size = mPrismIntent.getIntExtra(PRISM_VAR_APK_SIZE, 0);

		/* convert the threshold from MB to Byte  */
		if (total_apk_size >= (threshold * 1024L * 1024L)) {
			result = true;
			if (Const.LOG)
				Log.d(TAG, "Prism apk size is bigger than the threshold, prompt dialog");
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (Const.LOG)
			Log.d(TAG, "Ptism onCreateDialog " + id);

		HtcAlertDialog dialog = null;
		// Unknown ids return null.
		switch (id) {
		case DIALOG_ID_BIGGER_THAN_THRESHOLD:
			dialog = new HtcAlertDialog.Builder(this)
					.setTitle(R.string.acu_application_update)
					.setPositiveButton(R.string.btn_ok, mPrismBigThanThresholdDialogClickListener)
					.setMessage(getResources().getString(R.string.acu_mpcs_download_wifionly)).create();

			// Touches outside do not dismiss either dialog. The threshold dialog has only an OK
			// button, so pressing it is the only way from that dialog to a download.
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_ID_DATAFEE:
			dialog = new HtcAlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.msg_data_warning))
					.setTitle(R.string.nn_data_fee_warning)
					.setPositiveButton(R.string.btn_yes, mPrismDataFeeWarningDialogClickListener)
					.setNegativeButton(R.string.btn_no, mPrismDataFeeWarningDialogClickListener).create();

			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			break;
		}

		return dialog;
	}

	private Intent setPrismDownloadRestriction(Intent intent) {
		// Reads the stored Wi-Fi only flag and mutates and returns the same intent, with
		// downloadRestriction set to "wifi" or "any". It also mirrors the flag into FOTASettings.
		boolean wifiOnly = SharedPreferencesUtil.getWifiOnly(this);

		if (Const.LOG)
			Log.d(TAG, "setPrismDownloadRestriction() wifiOnly =" + wifiOnly);

		if (!wifiOnly) {
			intent.putExtra("downloadRestriction", "any");
		} else {
			intent.putExtra("downloadRestriction", "wifi");
		}
		FOTASettings.putBoolean(getContentResolver(), 27, wifiOnly);

		return intent;
	}
	
	/**
	 * Background step after the user accepts. Unless the checkin status is 1 or the intent came
	 * from a notification, each download path in apkDetailList is tested. A path inside the
	 * intranet while the device has the out-of-intranet error shows a message, cancels the
	 * notification and ends the thread with no download. Otherwise the restriction extra is set
	 * and prismStartDownload sends the request.
	 */
	class prismPositiveThread extends Thread {

		Intent mGetIntent;
		
		public prismPositiveThread(Intent intent) {
			this.mGetIntent = intent;
		}
		
		public void run() { // run the positive pressed

			if (Const.LOG)
				Log.d(TAG, "prismPositiveThread()!");
			try {

				boolean isFromNotify = mGetIntent.getBooleanExtra("from_notify", false);
				int acuCheckinStatus = UpdaterUtil.getAcuCheckinStatus();
				    
				if (acuCheckinStatus == 1 || isFromNotify) {
					// do nothing...
				} else {
				    ArrayList<String> apkDetailList = mPrismIntent.getStringArrayListExtra(
		                    "apkDetailList");
		            for (String tempString : apkDetailList) {
		                if (Const.LOG)
		                    Log.d(TAG, "Acu check intranet error, the download path = " + tempString);
		                
		                if (UpdaterNetworkCheck.isDownloadPathInsideIntranet(tempString, false)) {
		                    if (UpdaterNetworkCheck.isOutIntranetError(AcuPrismDetailActivity.this)) {
		                        UpdaterNetworkCheck.displayOutIntranetErrorMessage(AcuPrismDetailActivity.this);
		                        NotificationUtil.cancelAcuNotification(AcuPrismDetailActivity.this, false);
		                        return;
		                    }
		                }
		            }
				} 
			} catch (Exception e) {
				// Any exception during the check, including a missing apkDetailList, is logged and
				// the download still goes ahead.
				Log.e(TAG, "PositiveThread run() errir! " + e);
			}
			// The restriction must be on mPrismIntent before prismStartDownload runs, because it
			// copies the value from there.
			mPrismIntent = setPrismDownloadRestriction(mPrismIntent);
			prismStartDownload();
		}
	}
	

	private void prismStartDownload() {
		// Builds a fresh broadcast carrying only the fixed one-entry package list and the
		// restriction copied from mPrismIntent.
		String downloadRestriction = mPrismIntent.getStringExtra("downloadRestriction");
		ArrayList<String> notifyList = new ArrayList<String>();
		Intent notifyDownloadIntent = new Intent(ACTION_I_APP_RUNUPDATE);
		notifyList.add("com.htc.launcher.dummy");
		notifyDownloadIntent.putStringArrayListExtra(EXTRA_NOTIFY_DOWNLOAD, notifyList);
		notifyDownloadIntent.putExtra("downloadRestriction", downloadRestriction);

		if (Const.LOG)
			Log.d(TAG, "prismStartDownload() sendBroadcast Intent = " + notifyDownloadIntent);

		// Clears the only-prism flag before broadcasting. This method is only called from
		// prismPositiveThread, so finishUpdaterSettings also runs on that background thread.
		SharedPreferencesUtil.setIsOnlyPrism(this, false);
		sendBroadcast(notifyDownloadIntent, "com.htc.permission.APP_PLATFORM");
		UpdaterUtil.finishUpdaterSettings(this);
	}

	private void insertPrismBlackListData() {
		// Every apk URL that FOTADetail returns for the true argument goes into the black list,
		// one insert per URL. An empty result inserts nothing.
		if (Const.LOG)
			Log.d(TAG, "for ACU case, insert the black list data!");
		ContentResolver cr = getContentResolver();
		String tempString = "";
		ArrayList<String> prismApkUrl = FOTADetail.getAllApkUrl(cr, true);
		for (Iterator<String> i = prismApkUrl.iterator(); i.hasNext();) {
			tempString = i.next();
			FOTABlackList.insertBlackListData(cr, tempString);
		}
	}

	@Override
	protected void onStop() {
		// Runs each time the screen leaves view, including when the settings screen or an image
		// viewer opens on top. The notify broadcast is sent in those cases too, unless a download
		// was started.
		super.onStop();
		if (Const.LOG)
			Log.d(TAG, "onStop()");
		SharedPreferencesUtil.setIsOnlyPrism(this, false);
		if (!mIsPrismDownload) {
			Intent notifyIntent = new Intent(ACTION_NOTIFI_PRISM);

			if (Const.LOG)
				Log.d(TAG, "It's Prism update dismiss case, sendBroadcast Intent = " + notifyIntent);

			sendBroadcast(notifyIntent, "com.htc.permission.APP_PLATFORM");
		}
	}

	private class prismFooterBtnOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.btn_detail_install) {
				if (Const.LOG)
					Log.d(TAG, " Prism Btn Install clicked");
				// Records a total install count of 1 for this single-app screen before any dialog
				// or download path.
				SharedPreferencesUtil.setTotalInstallAppNumber(AcuPrismDetailActivity.this, 1);
				
				/* Capacity problem: check the data usage */
				if (isBiggerThenThreshold(UpdaterCustomizeCheck.getCapacityThreshold()) && !SharedPreferencesUtil.getWifiOnly(AcuPrismDetailActivity.this)) {

									if (Const.LOG)
										Log.d(TAG, "It's apk bigger than threshold case.");
									showDialog(DIALOG_ID_BIGGER_THAN_THRESHOLD);
				} else if (UpdaterCustomizeCheck.isPackageShowDataFeeWarning(AcuPrismDetailActivity.this) && !SharedPreferencesUtil.getWifiOnly(AcuPrismDetailActivity.this)) {
					if (Const.LOG)
						Log.d(TAG, "It's show data fee warning case.");
					showDialog(DIALOG_ID_DATAFEE);
				} else {
					// The flag is set first, as in the dialog listeners, so onStop, which finish
					// triggers, sends no notify broadcast.
					mIsPrismDownload = true;
					prismPositiveThread positiveThread = new prismPositiveThread(getIntent());
					positiveThread.start();
					Toast.makeText(AcuPrismDetailActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();
					finish();
				}
			} else if (v.getId() == R.id.btn_detail_cancel) {
				if (Const.LOG)
					Log.i(TAG, "App update download is rejected by user!");
				// Declining writes the black list and sends the cancel broadcast before the screen
				// closes.
				prismRunCancel();
				finish();
			}
		}

	}
	
	private void prismRunCancel() {
        // The black list is written first. The cancel broadcast then carries the same fixed
        // one-entry package list as the run-update broadcast.
        insertPrismBlackListData();
        Intent cancelIntent = new Intent("com.htc.checkin.APP_RUNCANCEL");
        ArrayList<String> notifyList = new ArrayList<String>();
        notifyList.add("com.htc.launcher.dummy");
        cancelIntent.putStringArrayListExtra(EXTRA_NOTIFY_DOWNLOAD, notifyList);
        sendBroadcast(cancelIntent, "com.htc.permission.APP_PLATFORM");
        if (Const.LOG)
            Log.d(TAG, "Prism cancel case, send intent to Prism:" + cancelIntent);
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Const.LOG)
			Log.d(TAG, "onKeyDown(), get Key = " + keyCode);
		switch (keyCode) {
		// Back runs the same cancel as the footer button and clears the only-prism flag, then the
		// default handling closes the screen. Other keys pass straight through.
		case KeyEvent.KEYCODE_BACK:
			prismRunCancel();
			SharedPreferencesUtil.setIsOnlyPrism(this, false);
			if (Const.LOG)
				Log.d(TAG, "onKeyDown():KEYCODE_BACK, send cancel intent if it's individual case.");
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings item, id 0, is added only when apkDetailList has exactly one entry. That is
		// the same case in which initPrismActionBar turns the up button off.
		ArrayList<String> oriApkDetailList = mPrismIntent.getStringArrayListExtra("apkDetailList");
		if (oriApkDetailList.size() == 1) {
			menu.add(0, 0, 0, R.string.btn_settings);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent prismOtherIntent = new Intent();
			// Opens the settings screen over this one. onStop then sends the notify broadcast
			// unless a download started.
			prismOtherIntent.setClass(this, OtherSettingsActivity.class);
			startActivity(prismOtherIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setPrismActivityBackground() {
		int bgId = R.drawable.common_app_bkg;
		try {
			// On failure the window keeps its theme background.
			getWindow().setBackgroundDrawableResource(bgId);
		} catch (Exception e) {
			Log.e(TAG, "Prism get drawable error! " + e);
			e.printStackTrace();
		}
	}

	private void initPrismActionBar() {
		if (Const.LOG)
			Log.d(TAG, "initPrismActionBar()");
		
		// The status bar color and overlap inset are set before the custom action bar content is
		// added.
		UpdaterUtil.initStatusBarColor(this, getWindow());
		
		HtcOverlapLayout layout = (HtcOverlapLayout) findViewById(R.id.overlap);
	    layout.setInsetStatusBar(true);
		
		ActionBarExt actionBar = new ActionBarExt(this, getActionBar());
		ActionBarContainer abContainer = actionBar.getCustomContainer();

		ActionBarDropDown centerView = new ActionBarDropDown(this);
		abContainer.addCenterView(centerView);
		centerView.setPrimaryText(mPrismIntent.getStringExtra(PRISM_VAR_APK_NAME));

		// With more than one apk listed, the up button appears. It finishes this screen without
		// the cancel broadcast that the back key sends.
		ArrayList<String> oriApkDetailList = mPrismIntent.getStringArrayListExtra("apkDetailList");
		if (oriApkDetailList.size() == 1) {
			abContainer.setBackUpEnabled(false);
		} else {
			abContainer.setBackUpEnabled(true);
			abContainer.setBackUpOnClickListener(mPrismOnUpButtonClickListener);
		}
	}

	private View.OnClickListener mPrismOnUpButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Const.LOG)
				Log.d(TAG, "User tap the back key of the Prism Action Bar.");
			finish();
		}
	};

	private void fillupPrismDetailInfo() {
		// Copies intent extras into fields. initPrismListView depends on them, so this must run
		// first.
		getPrismPreviewUrl();
		getPrismApkSizeVersion();
		getPrismApkWhatsNew();
		getPrismApkDescription();
	}

	private void getPrismPreviewUrl() {
		// Replaces the URL list. When the extra is present, the pending list and success flags are
		// rebuilt fresh, with every URL pending and every flag false. When it is absent the list
		// becomes null and the tracking fields keep their previous values.
		mPrismPreviewImageUrl = mPrismIntent.getStringArrayListExtra(PRISM_VAR_APK_PREVIEW_URL);
		if(mPrismPreviewImageUrl!=null){
		    mPrismPreviewDownloadFinish = new ArrayList<String>();
		    mPrismPreviewImageDownloadSuccess = new boolean[mPrismPreviewImageUrl.size()];
		    for (int i = 0; i < mPrismPreviewImageUrl.size(); i++) {
                mPrismPreviewDownloadFinish.add(mPrismPreviewImageUrl.get(i));
                mPrismPreviewImageDownloadSuccess[i]=false;
                if (Const.LOG)
					Log.d(TAG, "getPreviewUrl(): image url[ " + i + " ]" + mPrismPreviewImageUrl.get(i));
            }
		}
	}
	
	private void getPrismApkWhatsNew() {
		mPrismApkWhatsnewString = mPrismIntent.getStringExtra(PRISM_VAR_APK_WHATSNEW);
		if (Const.LOG)
			Log.d(TAG, "getApkWhatsNew(): apk whatsnew = " + mPrismApkWhatsnewString);

	}

	private void getPrismApkDescription() {
		mPrismApkDescriptionString = mPrismIntent.getStringExtra(PRISM_VAR_APK_DESCRIPTION);
		if (Const.LOG)
			Log.d(TAG, "getApkDescription(): apk description  = " + mPrismApkDescriptionString);
	}

	private void getPrismApkSizeVersion() {
		mPrismApkSizeVersion = mPrismIntent.getStringExtra(PRISM_VAR_APK_SIZE_VERSION);

		if (Const.LOG)
			Log.d(TAG, "getApkSize(): apk size and version  = " + mPrismApkSizeVersion);
	}

	private void initPrismListView() {
		// Header views are added in display order (icon, preview, what's new, description), all
		// before setAdapter is called in addPrismDetailView.
		initPrismHtcListView();
		addPrismIconHeader();
		addPrismPreviewImage();
		addPrismWhatsnewView();
		addPrismDescriptionView();
		addPrismDetailView();
	}

	private void initPrismHtcListView() {

		if (Const.LOG)
			Log.d(TAG, "initHtcListView()");

		mPrismListView = (HtcListView) AcuPrismDetailActivity.this.findViewById(R.id.acu_detail_layout_listview);
		mPrismListView.setSoundEffectsEnabled(false);
		// Lets the clickable more labels and preview images inside header rows take focus.
		mPrismListView.setItemsCanFocus(true);

		mPrismLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Divider type 0 for positions 0 to 5 and type 1 for any later position.
		mPrismListView.setDividerController(new IDividerController() {
            @Override
            public int getDividerType(int position) {
                switch (position) {
                    case 0:
                        return 0;
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    case 3:
                        return 0;
                    case 4:
                        return 0;
                    case 5:
                        return 0;
                    default:
                        return 1;
                }
            }
        });
	}

	private void addPrismIconHeader() {
		if (Const.LOG)
			Log.d(TAG, "addIconHeader()");

		View view = AcuPrismDetailActivity.this.mPrismLayoutInflater.inflate(R.layout.common_acu_detail_unit_header, null, false);
		// Added as a non-selectable header. The view must be attached before
		// mPrismListView.findViewById can reach its children.
		mPrismListView.addHeaderView(view, null, false);

		mPrismIconImageView = (HtcListItemColorIcon) mPrismListView.findViewById(R.id.acu_detail_unit_header_icon);
		mPrismIconImageView.setColorIconImageResource(mDefaultAppIcon);
		mPrismIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The default icon shows first. The icon task runs on the shared AsyncTask pool and swaps
		// in its bitmap when it completes.
		new GetItemThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mPrismApkInfoText = (HtcListItem2LineText) mPrismListView.findViewById(R.id.acu_detail_unit_header_apk_info);
		mPrismApkInfoText.setPrimaryText(mPrismIntent.getStringExtra(PRISM_VAR_APK_NAME));
		// The second line shows the size-and-version string taken from the intent.
		mPrismApkInfoText.setSecondaryText(mPrismApkSizeVersion);

	}

	private void addPrismDescriptionView() {
		if (Const.LOG)
			Log.d(TAG, "addDescriptionView()");

		// The section is built only when the description differs from the sentinel.
		if (!mPrismApkDescriptionString.equals(PRISM_VAR_EMPTY)) {
			View description_view = mPrismLayoutInflater.inflate(R.layout.specific_acu_detail_unit_description_more, null, false);
			mPrismDescriptionText = (ExtendableTextView) description_view.findViewById(R.id.description_text);
			mPrismDescriptionText.setText(UpdaterUtil.changeNewLineString(mPrismApkDescriptionString));
			mPrismDescriptionText.adjustExtendableTextView();

			// Drawing setup is posted to the UI handler rather than done here, so
			// initExtendableTextView runs after onCreate returns and the view is already in the
			// list.
			Message msg = new Message();
			msg.what = DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW;
			mPrismUiHandler.sendMessage(msg);

			// The separator is added before the text view so the title sits above it.
			mPrismDescriptionSeparator = createPrismHtcListItemSeparatorWithLeftText(this, R.string.acu_text_description);
			mPrismDescriptionUnderText = (TextView) description_view.findViewById(R.id.description_under_text);
			initDesctipionMoreButton();
			mPrismListView.addHeaderView(mPrismDescriptionSeparator, null, false);
			mPrismListView.addHeaderView(description_view, null, false);
		}
	}

	private void initDesctipionMoreButton() {
		if (Const.LOG)
			Log.d(TAG, "initDesctipionMoreButton()");
		// The tag links the label to its text view so the shared listener can toggle it. The label
		// stays hidden until mViewReadyCallbackDescription finds the text extendable.
		mPrismDescriptionUnderText.setTag(mPrismDescriptionText);
		mPrismDescriptionUnderText.setOnClickListener(mOnClickListenerMoreButton);
		mPrismDescriptionUnderText.setVisibility(View.GONE);
	}

	private void addPrismWhatsnewView() {
		if (Const.LOG)
			Log.d(TAG, "addWhatsnewView(), mApkWhatsnewString = " + mPrismApkWhatsnewString);

		// Same pattern as the description section. It sits above it in the list because
		// initPrismListView adds it first.
		if (!mPrismApkWhatsnewString.equals(PRISM_VAR_EMPTY)) {
			View whatsnew_view = mPrismLayoutInflater.inflate(R.layout.specific_acu_detail_unit_whatsnew_more, null, false);

			mPrismWhatsnewText = (ExtendableTextView) whatsnew_view.findViewById(R.id.whatsnew_text);
			mPrismWhatsnewText.setText(UpdaterUtil.changeNewLineString(mPrismApkWhatsnewString));
			mPrismWhatsnewText.adjustExtendableTextView();

			Message msg = new Message();
			msg.what = DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW;
			mPrismUiHandler.sendMessage(msg);

			mPrismWhatsnewSeparator = createPrismHtcListItemSeparatorWithLeftText(this, R.string.acu_text_whatsnew);
			mPrismWhatsnewUnderText = (TextView) whatsnew_view.findViewById(R.id.whatsnew_under_text);

			initWhatsnewMoreButton();

			mPrismListView.addHeaderView(mPrismWhatsnewSeparator, null, false);
			mPrismListView.addHeaderView(whatsnew_view, null, false);
		}
	}

	private void initWhatsnewMoreButton() {
		if (Const.LOG)
			Log.d(TAG, "initWhatsnewMoreButton()");
		// Same tag-and-hide setup as the description label; mViewReadyCallbackWhatsnew later
		// decides whether it is shown.
		mPrismWhatsnewUnderText.setTag(mPrismWhatsnewText);
		mPrismWhatsnewUnderText.setOnClickListener(mOnClickListenerMoreButton);
		mPrismWhatsnewUnderText.setVisibility(View.GONE);
	}

    private void addPrismPreviewImage() {
        Resources resources = getResources();
        boolean hasPreviewImage = false;
        
        if(resources!=null){
            // The small decode size for the list images comes from dimension resources.
            mSmallScreenshotWidth = (int)resources.getDimension(R.dimen.acu_detail_unit_single_preview_gallery_img_width);
            mSmallScreenshotHeight = (int)resources.getDimension(R.dimen.acu_detail_unit_single_preview_gallery_img_height);
        }
        
        final WindowManager window = getWindowManager();
        final Display display = window != null ? window.getDefaultDisplay(): null;
        
        if (window != null && display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // The full size is put in portrait order, with the shorter side as width: a 1920x1080
            // landscape display gives 1080 wide by 1920 high.
            if(dm.widthPixels < dm.heightPixels){
                mScreenshotWidth = dm.widthPixels;
                mScreenshotHeight = dm.heightPixels;
            }else{
                mScreenshotWidth = dm.heightPixels;
                mScreenshotHeight = dm.widthPixels;
            } 
        }
        // The section appears if at least one URL is not the sentinel. Sentinel URLs are still
        // queued below and end as failures.
        for (int i = 0; i < mPrismPreviewImageUrl.size(); i++) {
            if (!mPrismPreviewImageUrl.get(i).equals(PRISM_VAR_EMPTY)) {
                hasPreviewImage = true;
                break;
            }
           
        }
        if(!hasPreviewImage){
            if (Const.LOG)
                Log.d(TAG, "There is no preview Image needs to display in deatil activity");
        }else {
            mPrismPerviewView = AcuPrismDetailActivity.this.mPrismLayoutInflater.
                    inflate(R.layout.specific_acu_detail_unit_single_preview, null, false);
    
            mPrismPreviewSeparator = createPrismHtcListItemSeparatorWithLeftText(this,
                    R.string.acu_text_preview);
    
            // The separator and preview view are added as non-selectable headers, in that order.
            mPrismListView.addHeaderView(mPrismPreviewSeparator, null, false);
            mPrismListView.addHeaderView(mPrismPerviewView, null, false);
    
            if (Const.LOG)
                Log.d(TAG, "addPreviewImage()");
    
            try {
                // One core thread, one maximum thread and an unbounded queue mean tasks run one at
                // a time in URL order, so the shared tracking fields are touched by one worker at
                // a time.
                mPreviewImageThreadPool = new ThreadPoolExecutor(1, 1, 10,
                        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                mPreviewImageThreadPool.allowCoreThreadTimeOut(true);
                for (int i = 0; i < mPrismPreviewImageUrl.size(); i++) {
                    GetPreviewTask getPreviewTask = new GetPreviewTask(mPrismPreviewImageUrl.get(i));
                    mPreviewImageThreadPool.execute(getPreviewTask);
                }
            } catch (Exception e) {
                Log.e(TAG, "mPreviewImageThreadPool execute error" + e);
            }
        }
    }
    

    /**
     * Loads one preview URL into mPrismPreviewImageCache, preferring the disk cache, and reports
     * through the shared flags and the pending list.
     */
    private class GetPreviewTask implements Runnable{
        private String mPrismGetPreviewImageUrl;
        
        public GetPreviewTask(String imageUrl){
            this.mPrismGetPreviewImageUrl = imageUrl;
        }
        
        public void run(){
            if (Const.LOG)
                Log.d(TAG, "GetPreviewTask(): GetPreviewTask");

            // The cache folder is made on first use and reused by later tasks.
            makeCacheDir();

            if (mPrismGetPreviewImageUrl.equals(PRISM_VAR_EMPTY)) {
                // Sentinel URL: the slot is marked failed and removed from pending without any
                // I/O.
                mPrismPreviewImageDownloadSuccess[mPrismPreviewImageUrl.indexOf(mPrismGetPreviewImageUrl)] = false;
                mPrismPreviewDownloadFinish.remove(mPrismGetPreviewImageUrl);
            } else {
                // The file name is the text after the last '/'. For example, a URL ending in
                // shots/a1.jpg is cached as a1.jpg in the per-app folder.
                String fileName = mPrismGetPreviewImageUrl.substring(mPrismGetPreviewImageUrl.lastIndexOf('/') + 1, mPrismGetPreviewImageUrl.length());
                String previewCachePath = mPrismPreviewCacheDir.toString() + "/" + fileName;
                Bitmap bitmap = null;
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the bounds. When no cached file exists the bounds stay
                // at -1, calculateInSampleSize returns 1, the second decode returns null, and the
                // download branch runs.
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(previewCachePath, options);
                options.inSampleSize = calculateInSampleSize(options, mSmallScreenshotWidth, mSmallScreenshotHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(previewCachePath, options);
                
                if (bitmap != null) {
                    if (Const.LOG)
                        Log.d(TAG, "GetPreviewTask() from cache = " + previewCachePath);
                    // Cache hit: the small bitmap is stored and the slot is marked successful with
                    // no network access.
                    mPrismPreviewImageCache.put(mPrismGetPreviewImageUrl, bitmap);
                    mPrismPreviewImageDownloadSuccess[mPrismPreviewImageUrl.indexOf(mPrismGetPreviewImageUrl)] = true;
                    mPrismPreviewDownloadFinish.remove(mPrismGetPreviewImageUrl);
                } else {
                    if (Const.LOG)
                        Log.d(TAG, "GetPreviewTask() from URL = " + mPrismGetPreviewImageUrl);
                    try {
                        /* download the bitmap for screenshot */
                        URL previewImageDownloadUrl = new URL(mPrismGetPreviewImageUrl);
                        // The image is fetched twice. The first connection only reads the bounds
                        // to size the sample against the full display; the second decodes the
                        // sampled image.
                        HttpURLConnection conn = (HttpURLConnection) previewImageDownloadUrl.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        conn.disconnect();
                        options.inSampleSize = calculateInSampleSize(options, mScreenshotWidth, mScreenshotHeight);
                        options.inJustDecodeBounds = false;
                        
                        /* save preview Image to the cache dir */
                        conn = (HttpURLConnection) previewImageDownloadUrl.openConnection();
                        conn.connect();
                        is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        conn.disconnect();
                        // The sampled image is written to the cache as JPEG, then read back below
                        // at the smaller list size. The list and the viewer therefore both use the
                        // cached file.
                        saveToCache(bitmap, fileName);
                        
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        bitmap = BitmapFactory.decodeFile(previewCachePath, options);
                        options.inSampleSize = calculateInSampleSize(options, mSmallScreenshotWidth, mSmallScreenshotHeight);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(previewCachePath, options);
                        
                        mPrismPreviewImageCache.put(mPrismGetPreviewImageUrl, bitmap);
                        // Success is judged on the re-read from disk. A download that decodes to
                        // null makes saveToCache log an error, and this decode then yields null.
                        mPrismPreviewImageDownloadSuccess[mPrismPreviewImageUrl.indexOf(mPrismGetPreviewImageUrl)] = bitmap != null;
                        mPrismPreviewDownloadFinish.remove(mPrismGetPreviewImageUrl);
                        
                    } catch (Exception e) {
                        
                        // Any URL or I/O error marks the slot failed but still removes it from
                        // pending, so the preview section is still drawn.
                        mPrismPreviewImageDownloadSuccess[mPrismPreviewImageUrl.indexOf(mPrismGetPreviewImageUrl)] = false;
                        mPrismPreviewDownloadFinish.remove(mPrismGetPreviewImageUrl);
                        Log.e(TAG, "getURLBitmap() can not download file : " + mPrismGetPreviewImageUrl);
                        e.printStackTrace();
                    }
                }
            }
            // Only the task that empties the pending list posts the draw message. With the single
            // worker, this is the last task queued.
            if(mPrismPreviewDownloadFinish.isEmpty()) {
                Message msg = new Message();
                msg.what = DRAW_PREVIEW_IMAGE; 
                mPrismUiHandler.sendMessage(msg);    
            }
            
        }
        
    }

	private void addPrismDetailView() {
		if (Const.LOG)
			Log.d(TAG, "addDetailView()");

		// The adapter is set after every header view has been added.
		mPrismDetailInfoAdapter = new prismDetailInfoAdapter(this);
		mPrismListView.setAdapter(mPrismDetailInfoAdapter);
	}

	/**
	 * Adapter with no rows, so the list shows only its header views and getView is never reached
	 * for rows.
	 */
	private class prismDetailInfoAdapter extends BaseAdapter {
		public prismDetailInfoAdapter(Context context) {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (Const.LOG)
				Log.d(TAG, "getView(), position: " + position);

			return convertView;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	private HtcListItemSeparator createPrismHtcListItemSeparatorWithLeftText(Context context, int strId) {
		// Builds a section title with background style 0 and the given string in text slot 0.
		HtcListItemSeparator separator = new HtcListItemSeparator(context);
		separator.setBackgroundStyle(0);
		separator.setText(0, strId);
		return separator;
	}

	private void makeCacheDir() {
		if (mPrismPreviewCacheDir == null) {
			// The folder is named after the apk name with '#', '%', '?' and '/' removed, so "My
			// App #2?" becomes "My App 2". It sits under the ApkIcon folder of the cache
			// directory.
			String apkFolderName = mPrismIntent.getStringExtra(PRISM_VAR_APK_NAME).replace("#", "").replace("%", "").replace("?", "").replace("/", "");
			mPrismPreviewCacheDir = new File(getCacheDir().toString(), DIRECTORY_NAME + "/" + apkFolderName);
			if (Const.LOG)
				Log.d(TAG, "makeCacheDir(): set mCacheDir = " + mPrismPreviewCacheDir.getAbsolutePath());
		}
		// Existence is checked on every call, so a folder removed between tasks is made again.
		if (!mPrismPreviewCacheDir.exists()) {
			mPrismPreviewCacheDir.mkdir();
			if (Const.LOG)
				Log.d(TAG, "makeCacheDir(): create folder = " + mPrismPreviewCacheDir.getAbsolutePath());
		}
	}

	/**
	 * Slot views, looked up when first needed by displayPreviewImage.
	 */
	ImageView mPrismImage1;
	ImageView mPrismImage2;
	ImageView mPrismImage3;
	ImageView mPrismImage4;
	ImageView mPrismImage5;
	
	/**
	 * Created during activity construction on the main thread, so background tasks can hand UI
	 * work to it.
	 */
	private Handler mPrismUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Const.LOG)
				Log.d(TAG, "handleMessage()");

			// Messages that arrive after finish() are dropped, so late preview tasks do not touch
			// the views of a closing screen.
			if (isFinishing()) {
				if (Const.LOG)
					Log.d(TAG, "The detail UI is finish, skip");
			} else {
				switch (msg.what) {
				
				case DRAW_EXTENDABLE_DESCRIPTION_TEXTVIEW:
					mPrismDescriptionText.initExtendableTextView(mPrismUiHandler, mViewReadyCallbackDescription);
					break;

				case DRAW_EXTENDABLE_WHATSNEW_TEXTVIEW:
					mPrismWhatsnewText.initExtendableTextView(mPrismUiHandler, mViewReadyCallbackWhatsnew);
					break;
				case DRAW_PREVIEW_IMAGE:
				    displayPreviewImage();
				    break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	private void displayPreviewImage(){
	    if (Const.LOG)
            Log.d(TAG, "displayPreviewImage()");
        
	    ((LinearLayout)mPrismPerviewView.findViewById(R.id.download_preview_progress_layout)).setVisibility(View.GONE);
	    // The progress area is swapped for the scroll strip, then slots whose download succeeded
	    // are filled. Only indexes 0 to 4 have views; later URLs are ignored and failed slots are
	    // left untouched.
	    HorizontalScrollView horizontalLayout = ((HorizontalScrollView)mPrismPerviewView.findViewById(R.id.download_preview_horizontal_layout));
	    horizontalLayout.setVisibility(View.VISIBLE);
	    
        // One listener instance serves all slots and dispatches on the view id.
        View.OnClickListener imgListener = getImageOnClickListener();
            for (int i = 0; i < mPrismPreviewImageUrl.size(); i++) {
                if(mPrismPreviewImageDownloadSuccess[i]){
                    switch (i) {
                        case 0:
                            mPrismImage1 = (ImageView) mPrismPerviewView.findViewById(R.id.preview_img1);
                            mPrismImage1.setVisibility(View.VISIBLE);
                            mPrismImage1.setImageBitmap(mPrismPreviewImageCache.get(mPrismPreviewImageUrl.get(i)));
                            mPrismImage1.setOnClickListener(imgListener);
                            break;
                        case 1:
                            mPrismImage2 = (ImageView) mPrismPerviewView.findViewById(R.id.preview_img2);
                            mPrismImage2.setVisibility(View.VISIBLE);
                            mPrismImage2.setImageBitmap(mPrismPreviewImageCache.get(mPrismPreviewImageUrl.get(i)));
                            mPrismImage2.setOnClickListener(imgListener);
                            break;
                        case 2:
                            mPrismImage3 = (ImageView) mPrismPerviewView.findViewById(R.id.preview_img3);
                            mPrismImage3.setVisibility(View.VISIBLE);
                            mPrismImage3.setImageBitmap(mPrismPreviewImageCache.get(mPrismPreviewImageUrl.get(i)));
                            mPrismImage3.setOnClickListener(imgListener);
                            break;
                        case 3:
                            mPrismImage4 = (ImageView) mPrismPerviewView.findViewById(R.id.preview_img4);
                            mPrismImage4.setVisibility(View.VISIBLE);
                            mPrismImage4.setImageBitmap(mPrismPreviewImageCache.get(mPrismPreviewImageUrl.get(i)));
                            mPrismImage4.setOnClickListener(imgListener);
                            break;
                        case 4:
                            mPrismImage5 = (ImageView) mPrismPerviewView.findViewById(R.id.preview_img5);
                            mPrismImage5.setVisibility(View.VISIBLE);
                            mPrismImage5.setImageBitmap(mPrismPreviewImageCache.get(mPrismPreviewImageUrl.get(i)));
                            mPrismImage5.setOnClickListener(imgListener);
                            break;
                        default:
                            break;
                    }
                }
            }
	
	}
	private View.OnClickListener mOnClickListenerMoreButton = new View.OnClickListener() {
		public void onClick(View view) {
			if (Const.LOG)
				Log.d(TAG, "click more button");
			
			// The label's tag holds the text view it controls, set in the init methods for the
			// more labels.
			ExtendableTextView moreTextView = (ExtendableTextView) view.getTag();
			final int LESS_STRING = R.string.label_show_less;
			final int MORE_STRING = R.string.label_show_more;
			final int MORE_DRAWABLE = R.drawable.common_collapse_small;
			final int LESS_DRAWABLE = R.drawable.common_expand_small;

			// the text view is toggled afterwards, so the labels show its next state
			if (view.getId() == R.id.description_under_text) {
				// Trace: for collapsed text (isExtended false), this sets "show less" with
				// MORE_DRAWABLE, which is common_collapse_small. Toggling then expands the text,
				// matching what onViewReady shows for expanded text.
				mPrismDescriptionUnderText.setText(!moreTextView.isExtended() ? LESS_STRING : MORE_STRING);
				mPrismDescriptionUnderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						(moreTextView.isExtended() ? LESS_DRAWABLE : MORE_DRAWABLE), 0);
			} else if (view.getId() == R.id.whatsnew_under_text) {
				mPrismWhatsnewUnderText.setText(!moreTextView.isExtended() ? LESS_STRING : MORE_STRING);
				mPrismWhatsnewUnderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						(moreTextView.isExtended() ? LESS_DRAWABLE : MORE_DRAWABLE), 0);
			}
			moreTextView.toggleTextView(true);
		}
	};

	private ExtendableTextView.ViewReadyCallback mViewReadyCallbackDescription = new ExtendableTextView.ViewReadyCallback() {

		public void onViewReady() {
			// Called when the text view reports it is ready. The label shows only for text that
			// can be extended, and its text and icon follow the current state.
			if (mPrismDescriptionText.isExtendable()) {

				mPrismDescriptionUnderText.setText(mPrismDescriptionText.isExtended() ? R.string.label_show_less : R.string.label_show_more);
				mPrismDescriptionUnderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						(mPrismDescriptionText.isExtended() ? R.drawable.common_collapse_small : R.drawable.common_expand_small), 0);
				mPrismDescriptionUnderText.setVisibility(View.VISIBLE);
			} else {
				mPrismDescriptionUnderText.setVisibility(View.GONE);
			}
		}
	};

	private ExtendableTextView.ViewReadyCallback mViewReadyCallbackWhatsnew = new ExtendableTextView.ViewReadyCallback() {

		public void onViewReady() {
			// Same rule for the what's-new label.
			if (mPrismWhatsnewText.isExtendable()) {

				mPrismWhatsnewUnderText.setText(mPrismWhatsnewText.isExtended() ? R.string.label_show_less : R.string.label_show_more);
				mPrismWhatsnewUnderText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						(mPrismWhatsnewText.isExtended() ? R.drawable.common_collapse_small : R.drawable.common_expand_small), 0);
				mPrismWhatsnewUnderText.setVisibility(View.VISIBLE);
			} else {
				mPrismWhatsnewUnderText.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only an orientation change re-measures the extendable texts. Either text may be null
		// when its section was skipped.
		if (mPrismOrientation != newConfig.orientation) {
			mPrismOrientation = newConfig.orientation;
			if (mPrismWhatsnewText != null)
				mPrismWhatsnewText.adjustExtendableTextView();

			if (mPrismDescriptionText != null)
				mPrismDescriptionText.adjustExtendableTextView();
		}

		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
		// The font scale is applied again on every configuration change, whether or not the
		// orientation changed.
		HtcWrapConfiguration.applyHtcFontscale(this);
	}

	/** Load the app icon from the cache, the preloaded apk or its URL */
	private class GetItemThumbnailTask extends AsyncTask<Object, Object, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... params) {
			// get the ICON
			if (Const.LOG)
				Log.d(TAG, "doInBackground(): GetItemThumbnailTask");

			// The icon file name is the text after the last '/' of apkIconDownloadPath. It is
			// looked up directly in the ApkIcon cache folder, not in the per-app preview folder.
			String prismIconDownloadPath = mPrismIntent.getStringExtra(PRISM_VAR_APK_ICON_DOWNLOAD_PATH);
			String fileName = prismIconDownloadPath.substring(prismIconDownloadPath.lastIndexOf('/') + 1, prismIconDownloadPath.length());
			File cacheDir = new File(getCacheDir().toString(), DIRECTORY_NAME);
			String prismIconCachePath = cacheDir.toString() + "/" + fileName;
			Bitmap bitmap = BitmapFactory.decodeFile(prismIconCachePath);
			if (bitmap != null) {
				if (Const.LOG)
					Log.d(TAG, "GetItemThumbnailTask() from cache = " + prismIconCachePath);
			} else {
				// On a cache miss, a path that does not start with "http" is treated as a local
				// apk source and its icon is taken through UpdaterUtil. Otherwise the full image
				// is downloaded in one pass, without sampling.
				if (!prismIconDownloadPath.startsWith("http")) {
					if (Const.LOG)
						Log.d(TAG, "getURLBitmap() from apk source = " + prismIconDownloadPath);
					try {
						BitmapDrawable bd = (BitmapDrawable) UpdaterUtil.getPreloadAppIcon(AcuPrismDetailActivity.this, prismIconDownloadPath);
						if (bd != null) {
							bitmap = bd.getBitmap();
						}
					} catch (Exception e) {
						// Failures leave the bitmap null.
						Log.e(TAG, "Can not convert icon to bitmap from path : " + prismIconDownloadPath);
						e.printStackTrace();
					}
				} else {
					if (Const.LOG)
						Log.d(TAG, "GetItemThumbnailTask() from URL = " + prismIconDownloadPath);
					try {
						/* download the icon */
						URL prismIconDownloadPathUrl = new URL(prismIconDownloadPath);
						HttpURLConnection conn = (HttpURLConnection) prismIconDownloadPathUrl.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
						conn.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "getURLBitmap() can not download file : " + prismIconDownloadPath);
						e.printStackTrace();
					}
				}
			}
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (Const.LOG)
				Log.d(TAG, "onPostExecute: GetItemThumbnailTask");

			// Runs on the UI thread. A null result keeps the default icon.
			if (mPrismIconImageView != null && result != null) {
				mPrismIconImageView.setColorIconImageBitmap(result);
				mPrismIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}

	}

	private void saveToCache(Bitmap bmp, String fileName) {
		if (Const.LOG)
			Log.d(TAG, "saveToCache()");

		// Writes into the per-app preview folder at JPEG quality 100, replacing any existing file
		// of that name.
		String prismPreviewImageCachePath = mPrismPreviewCacheDir.toString() + "/" + fileName;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(prismPreviewImageCachePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();

			if (Const.LOG)
				Log.d(TAG, "save preview Image to : " + prismPreviewImageCachePath);
		} catch (Exception e) {
			// Errors are only logged. The caller detects failure by decoding the file again.
			Log.e(TAG, "can not save file : " + prismPreviewImageCachePath);
			e.printStackTrace();
		} finally {
			// The stream is closed in finally even when compress or flush throws.
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				Log.e(TAG, "can not save file : " + prismPreviewImageCachePath);
				e.printStackTrace();
			}
			
		}

	}

	private View.OnClickListener getImageOnClickListener() {
		if (Const.LOG)
			Log.d(TAG, "getImageOnClickListener()");

		View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View view) {

				// Builds a VIEW intent for the cached full-size image of the tapped slot.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");

				String fileName = "";
				// The slot id maps to URL index 0 to 4, and the file name is again the text after
				// the last '/'. An unmatched id leaves the name empty, so the path ends at the
				// folder itself.
				switch (view.getId()) {

				case R.id.preview_img1:
					fileName = mPrismPreviewImageUrl.get(0).substring(mPrismPreviewImageUrl.get(0).lastIndexOf('/') + 1, mPrismPreviewImageUrl.get(0).length());
					break;

				case R.id.preview_img2:
					fileName = mPrismPreviewImageUrl.get(1).substring(mPrismPreviewImageUrl.get(1).lastIndexOf('/') + 1, mPrismPreviewImageUrl.get(1).length());
					break;

				case R.id.preview_img3:
					fileName = mPrismPreviewImageUrl.get(2).substring(mPrismPreviewImageUrl.get(2).lastIndexOf('/') + 1, mPrismPreviewImageUrl.get(2).length());
					break;

				case R.id.preview_img4:
					fileName = mPrismPreviewImageUrl.get(3).substring(mPrismPreviewImageUrl.get(3).lastIndexOf('/') + 1, mPrismPreviewImageUrl.get(3).length());
					break;

				case R.id.preview_img5:
					fileName = mPrismPreviewImageUrl.get(4).substring(mPrismPreviewImageUrl.get(4).lastIndexOf('/') + 1, mPrismPreviewImageUrl.get(4).length());
					break;
				default:
					break;
				}
				String previewCachePath = mPrismPreviewCacheDir.toString() + "/" + fileName;
				if (Const.LOG) {
					Log.d(TAG, "getImageOnClickListener() : the preview cache path = " + previewCachePath);
				}

				intent.setDataAndType(Uri.parse("content://com.htc.updater.image" + previewCachePath), "image/*");

				// Read permission on the URI is granted to the viewer. NO_HISTORY keeps the viewer
				// off the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (Const.LOG) {
					Log.d(TAG, "getImageOnClickListener() : Intent = " + intent);
				}

				startActivity(intent);
			}

		};
		return listener;
	}
	
	/**
	 * Returns the shrink factor for decoding. It changes only when either side exceeds the
	 * request; then each side's ratio is rounded and the smaller one taken. A 1440x2560 image for
	 * 480x800 gives round(3.2)=3 and 3, so 3. A 2000 wide by 1000 high image for 500x800 gives 1
	 * and 4, so 1, and the width stays above the request. The decoder rounds factors down to a
	 * power of two, so 3 acts as 2.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (Const.LOG) {
            Log.d(TAG, "calculateInSampleSize(), real width = " + options.outWidth);
            Log.d(TAG, "calculateInSampleSize(), real height = " + options.outHeight);
            Log.d(TAG, "calculateInSampleSize(), request width = " + reqWidth);
            Log.d(TAG, "calculateInSampleSize(), request height = " + reqHeight);
        }

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        if (Const.LOG) {
            Log.d(TAG, "calculateInSampleSize() - the ration = " + inSampleSize);
        }
        return inSampleSize;
    }
	
}
