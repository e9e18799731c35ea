/*
 * Shows a dialog with the live download progress of one app update and lets the user close it or
 * cancel the download. onCreate builds the dialog view and buttons. onResume reads the download id
 * and URL extras, looks up the APK size and name, opens a cursor on that download's row and
 * registers progressObserver, so each change to the row re-runs refreshDownloadProgress. That
 * method sets the bar, the title, the paused or running text and the size line. onPause releases
 * the cursor and onStop unregisters the two receivers that onStart registered, so each visible
 * period opens and releases its own set. An install broadcast hands the extras to
 * AcuInstallProgressActivity, while a failure broadcast or a cancel closes this screen.
 */
package com.htc.updater.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Downloads;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcProgressBar;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

/**
 * This activity displays the download progress of an app update.
 *
 */
public class AcuProgressActivity extends HtcAlertActivity 
    implements DialogInterface.OnClickListener {
    private static final String TAG = "UpdaterAPK | "
            + AcuProgressActivity.class.getSimpleName();

    /**
     * Status column of the last row read by refreshDownloadProgress. It stays -1 until a row has
     * been read, and while it is -1 onClick never hides the task.
     */
    private int mLastStatus = -1;

    /**
     * Row id in DownloadProvider, read from the ACU_VAR_ID extra on every onResume; -1 when the
     * extra is absent.
     */
    private int mDownloadId;
    private HtcProgressBar mProgressBar;
    /**
     * Second bar from the layout; it is hidden in onCreate and nothing in this class shows it
     * again.
     */
    private HtcProgressBar mUndeterminate;
    private TextView mProgressMessage;
    private TextView mDownloadState;
    private Cursor mDownloadProgressCursor = null;
    
    /**
     * Filled in onResume. When true, refreshDownloadProgress shows a paused state whenever neither
     * Wi-Fi nor IPT is on.
     */
    private boolean mWifiDownload = false;
    /**
     * APK size that FOTADetail returns for the URL extra. When above 0 it replaces the cursor
     * total in the size line and caps the current value.
     */
    private int mPromptSize = -1;
    private String mApkName = "";

    /**
     * Broadcast sent by CancelDownload after the download row has been deleted.
     */
    private static final String ACTION_APP_DOWNLOAD_DISCARD = "com.htc.checkin.APP_DOWNLOAD_DISCARD";

    private int mThemeId = 0;
    
    /** M: Locale changed workaround */
    private float mHtcFontscale = 0.0f;
    
    /**
     * Intent extra keys: the download row id, and the URL used both for the FOTADetail lookups and
     * for matching the entity column in setTitleAndState.
     */
    public static final String ACU_VAR_ID = "_ID";
    public static final String ACU_VAR_URL = "URL";
    
    /** M: Theme change workaround */
	private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    /**
     * Registered for slots 0 and 1 in onCreate and unregistered for both in onDestroy; onResume
     * reads and clears its changed flag.
     */
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

	/** M: Hide or show the download task in the download list */
	public static void hideDownloadTask(ContentResolver cr, int nId, boolean hide) {
	    // Writes the row's visibility column: hidden removes the task from the download list,
	    // otherwise it is visible and notifies when completed. A negative id skips the update, and
	    // an exception from the provider is logged rather than thrown.
	    if (Const.LOG) Log.d(TAG, "hideDownloadTask hide=" + hide);
	    if (nId >= 0) {
	        try {
	            // The row URI is the provider URI with the id appended as a path segment, so id 12
	            // addresses DOWNLOADS_URI/12.
	            Uri uri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(nId));
	            ContentValues cv = new ContentValues();
	            if (hide) {
	                cv.put(Downloads.Impl.COLUMN_VISIBILITY, Downloads.Impl.VISIBILITY_HIDDEN);
	            } else {
	                cv.put(Downloads.Impl.COLUMN_VISIBILITY, Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	            }
	            cr.update(uri, cv, null, null);
	        } catch (Exception e) {
	            Log.e(TAG, "hideDownloadTask() failed!", e);
	        }
	        if (Const.LOG) Log.d(TAG, "hideDownloadTask successful");
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Const.LOG) Log.d(TAG, "onCreate()");
		
	    // The font scale is applied before the configuration is read, so the saved value is the
	    // one onResume later compares against.
	    UpdaterUtil.applyHtcFontscale(this);
        
	    /** M: Locale changed workaround */
        mHtcFontscale = getResources().getConfiguration().fontScale;
        
        /** M: Register for theme listener and theme change observer */
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // The same observer is registered for slots 0 and 1; onDestroy must unregister both.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);

        HtcCommonUtil.initTheme(this, 0);
		
		// Placeholder only: the real id is read in onResume from the current intent, which
		// onNewIntent may replace.
		mDownloadId = -1;
		
		// Inflated without a parent because the view is handed to the alert through p.mView and
		// placed there by setupAlert.
		View view = getLayoutInflater().inflate(R.layout.specific_progress, null);
		mProgressBar = (HtcProgressBar) view.findViewById(R.id.download_progress);
        mUndeterminate = (HtcProgressBar) view
                .findViewById(R.id.download_undeterminate);
		mProgressMessage = (TextView) view.findViewById(R.id.progress_message);
		mDownloadState = (TextView) view.findViewById(R.id.download_state);
        
        // Hide the progress bars until progress data is available
		mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
        mUndeterminate.setVisibility(View.GONE);

        // Set progress dialog.
        HtcAlertController.AlertParams p = mAlertParams;
		// First title, built from the Progress extra. setTitleAndState rebuilds it later and falls
		// back to the row's title when the extra is missing.
		String strProgress = getIntent().getStringExtra("Progress");
		p.mTitle = getString(R.string.progress_label_50) + "(" + strProgress + ")";
        p.mPositiveButtonText = getText(R.string.btn_ok);
        p.mPositiveButtonListener = this;

        // When isVZWProject is true there is no negative button, so CancelDownload cannot be
        // reached from this dialog.
        if (!UpdaterCustomizeCheck.isVZWProject()) {
            p.mNegativeButtonText = getText(R.string.btn_cancel);
            p.mNegativeButtonListener = this;
            if (Const.LOG) Log.d(TAG, "not customization case, add the cancel button");
        }

        p.mView = view;
        setupAlert();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (Const.LOG) Log.d(TAG, "onStart()");
		
		// Both receivers require the sender to hold the permission, and onStop unregisters both.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.htc.checkin.APP_NOTIFY");
		registerReceiver(mInstallAppListener, intentFilter,
				"com.htc.permission.APP_PLATFORM", null);
		
		IntentFilter closeAcuFilter = new IntentFilter();
		closeAcuFilter.addAction("com.htc.checkin.APPUPDATE_FAIL");
		registerReceiver(mCloseAcuProgressActivityListener, closeAcuFilter,
				"com.htc.permission.APP_PLATFORM", null);

		if (isFinishing()) {
		}
	}
	
	@Override
	public void onResume() {
	    if (Const.LOG) Log.d(TAG, "onResume()");
		super.onResume();
		
        /** M: Locale changed workaround */
        boolean bHtcFontscaleChanged = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean bIsThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if (Const.LOG) Log.v(TAG, "onResume()" + "... checkResult = " + bHtcFontscaleChanged
                + ", isThemeChanged = " + bIsThemeChanged);

        // Either change posts a recreate. The flag is cleared first so a later onResume of this
        // instance does not post another one.
        if (bHtcFontscaleChanged || bIsThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, bIsThemeChanged);
        }
		
		Intent intent = getIntent();

		// Read on each resume rather than in onCreate, because onNewIntent may have swapped in a
		// new intent with a different id and URL.
		mDownloadId = intent.getIntExtra(ACU_VAR_ID, -1);
		String thisUri = intent.getStringExtra(ACU_VAR_URL);

		ContentResolver cr = getContentResolver();
		// Reads the stored boolean used as mWifiDownload; false when it is not set.
		mWifiDownload = FOTASettings.getBoolean(cr, 27, false);
		
		mPromptSize = FOTADetail.getApkSize(cr, thisUri);
		mApkName = FOTADetail.getApkName(cr, thisUri);
		// The lookup counts as missing only when the size is 0 and the name is empty. For example,
		// size 0 with a name set still shows the dialog.
		if(mPromptSize == 0 && TextUtils.isEmpty(mApkName)) {
			if(Const.LOG) Log.d(TAG, "Can't get the downloaded apk information, just close!");
			finish();
		}

		// The int id widens to the long parameter; -1 makes the query find no row, so
		// setUpProgressBar finishes.
		setUpProgressBar(mDownloadId);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (Const.LOG) Log.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		
		// onResume follows onNewIntent and reads its extras from getIntent(), so storing the new
		// intent here is what makes the new download show.
		setIntent(intent);
		
	}	
	
	@Override
	public void onPause() {
		if (Const.LOG) Log.d(TAG, "onPause()");
		super.onPause();
		
		// The observer is removed before the cursor is closed. Nulling the field makes
		// refreshDownloadProgress return early until onResume opens a fresh cursor.
		if (mDownloadProgressCursor != null) {
            try {
                mDownloadProgressCursor
                        .unregisterContentObserver(progressObserver);
                mDownloadProgressCursor.close();
            } catch (Exception e) {
                Log.e(TAG, "mDownloadProgressCursor can't unregister or close! "
                        + e);
            }
            mDownloadProgressCursor = null;
        }
	}
	
    /**
     * Finishes the activity when no row exists for the id; otherwise it watches the row and draws
     * it once right away.
     */
    private void setUpProgressBar(long nId) {
        
        mDownloadProgressCursor = queryDownloadProgress(nId);
        if(null == mDownloadProgressCursor) {
            Log.d(TAG, "ERROR! Download progress database cursor is null!");
            finish();
        } else {

            // Registering before the first refresh means any later change to the row re-runs
            // refreshDownloadProgress through progressObserver.
            mDownloadProgressCursor.registerContentObserver(progressObserver);
            refreshDownloadProgress();
        }
    }
	
    /**
     * This method is responsible for query database and update download
     * progerss bar data.
     */
    private void refreshDownloadProgress() {
        int nGetStatus;
        int nTotal;
        int nCurrent;

        if (null == mDownloadProgressCursor) {
            Log.d(TAG, "No download record!");
            return;
        }
        // requery reloads the row, so each onChange sees the provider's latest byte counts and
        // status.
        mDownloadProgressCursor.requery();
        if (!mDownloadProgressCursor.moveToFirst()) {
            Log.d(TAG, "No more record for cursor!");
            return;
        }

        // Column positions follow Const.DOWNLOAD_PROGRESS_PROJECTION: index 1 is the status, 2 the
        // bytes so far and 3 the total bytes.
        nGetStatus = mDownloadProgressCursor.getInt(1);
        mLastStatus = nGetStatus; // update record value
        nTotal = mDownloadProgressCursor.getInt(3);
        nCurrent = mDownloadProgressCursor.getInt(2);
        
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(nTotal);
        mProgressBar.setProgress(nCurrent);
        // Secondary progress is set to the total, which fills the secondary track across the whole
        // bar.
        mProgressBar.setSecondaryProgress(nTotal);
        
        // display download status
        if (mWifiDownload && !UpdaterNetworkCheck.isWifiOn(this) && !UpdaterNetworkCheck.isIPTOn(this)) {
            // The branches are checked in order: Wi-Fi-only with neither Wi-Fi nor IPT on; not
            // Wi-Fi-only while roaming; not Wi-Fi-only with no network at all; otherwise running.
            // The first match wins, and each paused branch sets the paused title.
            mAlert.setTitle(getText(R.string.title_progress_paused));
            if (UpdaterCustomizeCheck.isNoIPTFeature()) {
                mDownloadState.setText(R.string.download_state_paused_noIPT);
            } else {
                mDownloadState.setText(R.string.download_state_paused);
            }
        } else if (!mWifiDownload && UpdaterNetworkCheck.isRoaming(this)) {
            // While roaming, the download counts as paused only if Wi-Fi and IPT are both off and
            // roaming data is not enabled; any one of those shows the running state.
            if (!UpdaterNetworkCheck.isWifiOn(this) && !UpdaterNetworkCheck.isIPTOn(this) && !UpdaterUtil.isRoamingEnable(this)) {
                mAlert.setTitle(getText(R.string.title_progress_paused));
                if (UpdaterCustomizeCheck.isNoIPTFeature()) {
                    mDownloadState.setText(R.string.download_state_roaming_paused_noIPT);
                } else {
                    mDownloadState.setText(R.string.download_state_roaming_paused);
                }
            } else {
                setTitleAndState();
            }
        } else if (!mWifiDownload && UpdaterNetworkCheck.isAnyNetworkConnected(this) == false) {
            mAlert.setTitle(getText(R.string.title_progress_paused));
            mDownloadState.setText(R.string.download_state_connection_paused);
		} else {
		    setTitleAndState();
		}
        
        // display size and percent
        String strMessage = "";
        
        // Example: a prompt size of 2,000,000 and a cursor count of 2,100,000 give a total of
        // 2,000,000 and a current of 2,000,000, so the line never goes past 100%.
        if (mPromptSize > 0) {
            nTotal = mPromptSize;
            if (nCurrent > nTotal) {
                nCurrent = nTotal;
            }
        }
        
        // With a total of 0 or less, no percentage is added and the line holds only the sizes.
        if (nTotal > 0) {
            strMessage = UpdaterUtil.getPercentageText(nTotal, nCurrent) + "  ";
        }

        // 1048576 bytes is one MiB. A 2,000,000-byte total is shown in MB and a 500,000-byte total
        // in KB; a total of 0 or less is passed as -1.
        if (nTotal >= 1048576) {
            strMessage += UpdaterUtil.getMBsize(nCurrent, this) + " / "
                    + UpdaterUtil.getMBsize(nTotal <= 0 ? -1 : nTotal, this);
        } else {
            strMessage += UpdaterUtil.getKBsize(nCurrent, this) + " / "
                    + UpdaterUtil.getKBsize(nTotal <= 0 ? -1 : nTotal, this);
        }
        mProgressMessage.setText(strMessage);


    }
 
    /**
     * This method is query download progress per download id.
     *
     * @param nId The id of the download entry to be queried
     * @return A Cursor positioned on the first record, or null if none
     */
    private Cursor queryDownloadProgress(long nId) {
        // Returns a cursor already on its first row, or null. An empty cursor is closed here, so a
        // caller only ever holds an open cursor with a row.
        final String WHERE_CONDITION = null;
        final String SORT_COND = null;

        Uri uri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(nId));
        Cursor c = getContentResolver().query(uri, Const.DOWNLOAD_PROGRESS_PROJECTION, WHERE_CONDITION, null, SORT_COND);
        if (Const.LOG) Log.d(TAG, "managedQuery(\"" + uri + "\") return cursor = " + (c == null ? "null" : c.getCount()+" record(s)"));
        if ( c == null || !c.moveToFirst() ) {
            if (c != null) {
                c.close();
            }
            c = null;
        }

        return c;
    }
    
    /**
     * This observer will handle request of download progress refreshing.
     */
    ContentObserver progressObserver = new ContentObserver(new Handler()) {
        // Returning false keeps changes this observer itself reports from being delivered to
        // onChange.
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The Handler is created while the activity is being constructed on the main thread,
            // so this refresh touches the views on the UI thread.
            refreshDownloadProgress();
        }
    };

    /**
     * This broadcast Receiver is to finish current activity.
     */
    private BroadcastReceiver mCloseAcuProgressActivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (Const.LOG) Log.d(TAG, "mCloseAcuProgressActivityListener.onReceive() intent: " + strAction);
            // Closes the screen without touching the download row or sending any broadcast.
            if (strAction.equals("com.htc.checkin.APPUPDATE_FAIL")) {
            	finish();
            }
        }       
    };

    /**
     * This method is to handle the Alert Dialog click. If click ok, a
     * failed download will be hidden; if click cancel, the download is canceled.
     *
     * @param dialog The interface of a popup dialog window.
     * @param which User click ok or cancel
     */
    public void onClick(DialogInterface dialog, int which) {
        // OK closes the settings screen through UpdaterUtil and leaves the download running. The
        // row is hidden only when the last status is completed but not successful, so a running or
        // successful download stays listed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UpdaterUtil.finishUpdaterSettings(this);
            if(Const.LOG)  Log.i(TAG, "Acu Progress download do nothing!");
            if(mLastStatus != -1 
                    && Downloads.Impl.isStatusCompleted(mLastStatus)
                    && !Downloads.Impl.isStatusSuccess(mLastStatus)) {
                hideDownloadTask(this.getContentResolver(), mDownloadId, true);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
        	if(Const.LOG) Log.i(TAG, "Acu Progress download is canceled by user!");
        	// Cancel deletes the download row, resets the app update status, broadcasts the
        	// discard action and finishes.
        	CancelDownload();        		
        }
    }
    
	private void CancelDownload() {
		
		// Queries the row before deleting it so a missing row is only logged. The cursor is closed
		// in finally even if delete throws.
		Uri uri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(mDownloadId));
        Cursor c1 = getContentResolver().query(uri, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);
        if (Const.LOG) Log.d(TAG, "managedQuery(\"" + uri + "\") return cursor = " + (c1 == null ? "null" : c1.getCount()+" record(s)"));
        try {
            if (c1 != null && c1.moveToFirst()) {
               	if (Const.LOG) Log.d(TAG, "CancelDownload() : " + uri + " OK.");
               	getContentResolver().delete(uri, null, null);
            }
            else {
            	if (Const.LOG) Log.d(TAG, "CancelDownload() : " + uri + " not found.");
            }        	
        } finally {
            if (c1 != null ) {
            	c1.close();
            }
        }

        // Runs whether or not the row was found, so the update status is cleared and the discard
        // broadcast goes out in both cases.
        UpdaterUtil.setAppUpdateStatus(getApplicationContext(), false);
        
        Intent intent = new Intent(ACTION_APP_DOWNLOAD_DISCARD);
        // Only receivers holding this permission receive the discard broadcast.
        sendBroadcast(intent,"com.htc.permission.APP_PLATFORM");
        finish();
	}
	
    /**
     * This broadcast receiver will judge whether current intent is "APP_NOTIFY".
     * Launch install progress activity.
     * 
     */
    private BroadcastReceiver mInstallAppListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            // The install screen opens only for the APP_NOTIFY action with a NotifyType extra
            // equal to "show"; any other type is ignored.
            String strType = intent.getStringExtra("NotifyType");
            if (Const.LOG) Log.d(TAG, "mInstallAppListener.onReceive() intent: " + strAction + " type = " + strType);
            if (strAction != null && strAction.equals("com.htc.checkin.APP_NOTIFY")
                    && strType != null && strType.equals("show")) {

                Intent installIntent = new Intent();
                installIntent.setClass(context, AcuInstallProgressActivity.class);
                // All extras of the broadcast are copied to the install activity, which reads what
                // it needs from them.
                installIntent.putExtras(intent);
                startActivity(installIntent);
                // Finishing after the start keeps this progress dialog from staying beneath the
                // install screen.
                AcuProgressActivity.this.finish();
                
            }
        }
    };
    
    @Override
    public void onStop() {
        if (Const.LOG) Log.d(TAG, "onStop()");
		try {
			// Both receivers are removed in one try, so an exception from either is logged and
			// super.onStop still runs.
			unregisterReceiver(mInstallAppListener);
			unregisterReceiver(mCloseAcuProgressActivityListener);
        } catch (Exception e) {
            Log.e(TAG, "weird! unregisterReceiver fail ", e);
        }
        super.onStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 acts on the first press only. The event is still passed to super,
        // which performs the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(Const.LOG) Log.i(TAG, "onKeyDown(), back to previous Activity and finish UpdaterSettings");
            UpdaterUtil.finishUpdaterSettings(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set the download state to user
     */
    private void setTitleAndState() {
        if (Const.LOG) Log.d(TAG, "setTitleAndState()");
        
        // Without the Progress extra, the progress text is taken from the title of the download
        // row whose entity column equals the URL extra.
        String strProgress = getIntent().getStringExtra("Progress");
        if(strProgress == null) {
            Cursor cusrsor = null;
            try {
                String[] projection = new String[] { Downloads.Impl.COLUMN_TITLE };
                cusrsor = getContentResolver().query(DownloadProvider.DOWNLOADS_URI,
                        projection, "entity" + "=?",
                        new String[] {getIntent().getStringExtra(ACU_VAR_URL) }, null);
                if( cusrsor != null && cusrsor.moveToNext() ) {
                    String currTitle = cusrsor.getString(0);
                    // the progress text is enclosed in the last parentheses of the title
                    strProgress = currTitle.substring(currTitle.lastIndexOf("(")+1, currTitle.length()-1);
                }
            } catch (Exception e) {
                // A title without "(" or too short makes substring throw; the exception is logged
                // and strProgress keeps its earlier value.
                Log.d(TAG, "can't get the correct download title", e);
            } finally {
                if( cusrsor != null ) {
                    cusrsor.close();
                }
            }
        }
        // Shows the label followed by the progress in parentheses, for example label + " (2/3)".
        mAlert.setTitle(getString(R.string.progress_label_50) + " (" + strProgress +")");
        
        // The state text is the application label and the APK name on one line, then the running
        // label on the next.
        String strText = getString(R.string.acu_text_application) + " " + mApkName
                + "\n" + getString(R.string.state_running_50);
        mDownloadState.setText(strText);
        
        if (Const.LOG) Log.d(TAG, "setTitleAndState(): the proress = " + strProgress + " application name = " + mApkName);
    }
    
    /** M: Theme change workaround */
    @Override protected void onDestroy() {
        if (Const.LOG) Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Unregisters both slots that onCreate registered, so the shared observer stops receiving
        // theme changes.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    /** M: Locale changed workaround */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        if (Const.LOG) Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);

        // Reapplies the font scale and the common resources in place after a configuration change.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
    }
}
