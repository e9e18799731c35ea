/*
 * Shows a dialog with a progress bar for one record in DownloadProvider and keeps it current until
 * the download completes. onResume reads the record id from the intent, opens a cursor on that
 * record through setUpProgressBar and registers progressObserver on it. Each change notification
 * starts a RefreshDownloadProgressThread that requeries the cursor while holding mObject and posts
 * an empty message. RefreshDownloadProgressHandler then reads status and byte counts on the main
 * thread and updates the bar, title, state text and size text. mObject guards
 * mDownloadProgressCursor, which both threads and onDestroy touch, and onClick and onKeyDown act
 * on the buttons and keys depending on the OOBE flag.
 */
package com.htc.updater.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Downloads;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcProgressBar;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

/**
 * This is a progress dialog for displaying download progress.
 */
public class CotaProgressActivity extends HtcAlertActivity implements DialogInterface.OnClickListener {

	private static final String TAG = "UpdaterAPK | " + CotaProgressActivity.class.getSimpleName();

	/**
	 * Intent extra key that onResume reads to get the download record id, defaulting to -1 when
	 * absent.
	 */
	public final String COTA_VAR_ID = "_ID";
	public final String COTA_VAR_DATA = "uri";

	/**
	 * Stays -1 until the handler has read a status from the cursor; onClick tests for -1 so it
	 * never classifies a status it never saw.
	 */
	private int mLastStatus = -1;
	private int mDownloadId; // The record id of "Downloads.Impl._ID"
	private HtcProgressBar mProgressBar;
	private HtcProgressBar mUndeterminate;
	private TextView mProgressMessage;
	private TextView mDownloadState;
	/**
	 * Shared between the main thread and the refresh thread, so every open, close, requery and
	 * read happens inside synchronized (mObject).
	 */
	private Cursor mDownloadProgressCursor = null;

	private Object mObject = new Object();

	private static final int THEME_DEFAULT = 0;
	private int mThemeId = THEME_DEFAULT;
	/**
	 * Font scale captured in onCreate and compared in onResume to detect a change that needs the
	 * activity to be recreated.
	 */
	private float mHtcFontscale = 0;

    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

	/**
	 * Wi-Fi-only download setting, reloaded on every onResume; it selects which paused message the
	 * handler shows.
	 */
	private boolean mWifiDownload = false;

	/**
	 * Size read from COTASettings in onResume; 0 closes the dialog there, and a positive value
	 * replaces the cursor's total bytes in the size text.
	 */
	private int mPromptSize = -1;

	/**
	 * This method hide/show the download task to DownloadProvider.
	 * @param resolver The ContentResolver used to access to DownloadProvider by URL.
	 * @param nId The record id in "DownloadProvider._ID".
	 * @param hide  Whether to change the visible value of this download task.
	 * If true is to hide the download task; else false is to show the download task.
	 */
	public static void hideDownloadTask(ContentResolver resolver, int nId, boolean hide) {
		if (Const.LOG) Log.d(TAG, "hideDownloadTask hide=" + hide);
		// A negative id, such as the -1 default, skips the update so no record is touched.
		if (nId >= 0) {
			try {
				Uri downloadUri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(nId));
				ContentValues values = new ContentValues();
				// Hiding writes visibility 2 and showing writes 1 on the record's row under
				// DOWNLOADS_URI/<id>.
				if (hide) {
					values.put("visibility", Integer.valueOf(2));
				} else {
					values.put("visibility", Integer.valueOf(1));
				}
				resolver.update(downloadUri, values, null, null);
				if (Const.LOG) Log.d(TAG, "hideDownloadTask() : " + downloadUri + " OK.");
			} catch (Exception ex) {
				// Failures are only logged, so callers such as onClick carry on regardless.
				Log.e(TAG, "hideDownloadTask() failed!", ex);
			}
		}
}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Const.LOG) Log.d(TAG, "onCreate()");

		// Apply HTC fontscale
		UpdaterUtil.applyHtcFontscale(this);
		// Saved only after applyHtcFontscale so onResume compares against the scale this instance
		// was built with.
		mHtcFontscale = getResources().getConfiguration().fontScale;

		// register a listener for theme change
		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		// Observers for types 0 and 1 are removed in onDestroy with the same instance, so the
		// field must stay set until then.
		HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this, THEME_DEFAULT);

		// Get download ID & progressbar view
		mDownloadId = -1;

		LayoutInflater inflator = getLayoutInflater();
		View progressView = inflator.inflate(R.layout.specific_progress, null);

		mProgressBar = (HtcProgressBar) progressView.findViewById(R.id.download_progress);
		mUndeterminate = (HtcProgressBar) progressView.findViewById(R.id.download_undeterminate);
		mProgressMessage = (TextView) progressView.findViewById(R.id.progress_message);
		mDownloadState = (TextView) progressView.findViewById(R.id.download_state);

		// The determinate bar is shown and the indeterminate one hidden because the handler always
		// sets a max and a progress.
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(false);
		mUndeterminate.setVisibility(View.GONE);

		final HtcAlertController.AlertParams params = mAlertParams;
		params.mTitle = getText(R.string.progress_label);
		// Without the OOBE flag there is only an OK button; with it, the buttons are Settings and
		// Cancel, matching the branches in onClick.
		if (!SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
			params.mPositiveButtonText = getText(R.string.btn_ok);
		} else {
			params.mPositiveButtonText = getText(R.string.btn_settings);
			params.mNegativeButtonText = getText(R.string.btn_cancel);
		}
		params.mNegativeButtonListener = this;
		params.mPositiveButtonListener = this;
		params.mView = progressView;

        // The alert is built from mAlertParams here, so every param must be set before this call;
        // the handler that follows is created on the main thread and so runs its messages there.
        setupAlert();

		// Start read the downloading current setting
		mRefreshDownloadProgressHandler = new RefreshDownloadProgressHandler();
	}

	@Override
	public void onStart() {
        super.onStart();
        if (Const.LOG) Log.d(TAG, "onStart()");

		if (isFinishing()) {
			// Do nothing
		}
	}

	@Override
	public void onResume() {
		if (Const.LOG) Log.d(TAG, "onResume()");
		super.onResume();

		// Check HTC fontscale & theme changed
        boolean b1 = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean b2 = mMyThemeChangeObserver.isThemeChanged();
        if (Const.LOG) Log.v(TAG, "onResume()... checkResult = " + b1 + ", isThemeChanged = " + b2);
        if (b1 || b2) {
        	mMyThemeChangeObserver.setThemeChanged(false);
			UpdaterUtil.postRecreateRunnable(this, b2);
        }

		// Read in every onResume, so an id delivered through onNewIntent takes effect here.
		mDownloadId = getIntent().getIntExtra((COTA_VAR_ID), -1);
		mWifiDownload = FOTASettings.getBoolean(getContentResolver(), 5, false);
		// Key 3 of COTASettings must hold a decimal integer.
		mPromptSize =  Integer.parseInt(COTASettings.getString(getContentResolver(), 3));
		if (0 == mPromptSize) {
			if(Const.LOG) Log.d(TAG,  "Can't get the downloaded package information, just close!");
			finish();
		}

		// The int id is widened to long for the query.
		setUpProgressBar(mDownloadId);
	}

	@Override
    public void onNewIntent(Intent intent) {
        if (Const.LOG) Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
		// Replaces the stored intent so the next onResume reads the new record id instead of the
		// one from launch.
		setIntent(intent);
    }

	@Override
	public void onPause() {
        if (Const.LOG) Log.d(TAG, "onPause()");
        super.onPause();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Const.LOG) Log.d(TAG, "onDestroy()");

		// Destroy the refresh thread
		mRefreshDownloadProgressThread = null;

		// Close progress cursor
		synchronized (mObject) {
			if (mDownloadProgressCursor != null) {
				try {
					// The observer is unregistered before closing so no further change
					// notification starts a refresh for this activity.
					mDownloadProgressCursor.unregisterContentObserver(progressObserver);
					mDownloadProgressCursor.close();
				} catch (Exception ex) {
					Log.e(TAG, "mDownloadProgressCursor can't unregister or close! " + ex);
				}
				mDownloadProgressCursor = null;
			}
		}

		// unregister the listener for theme change
		HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
		mWindowBkg = null;
		mColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		mMyThemeChangeObserver = null;
	}

	@Override
	public void onStop() {
		if (Const.LOG) Log.d(TAG, "onStop()");
		super.onStop();
	}

	private void setUpProgressBar(long downId) {
		synchronized (mObject) {
			// onResume calls this on every resume, so the previous cursor and its observer are
			// released first to avoid stacking observers.
			if (mDownloadProgressCursor != null) {
				mDownloadProgressCursor.unregisterContentObserver(progressObserver);
				mDownloadProgressCursor.close();
			}
			mDownloadProgressCursor = queryDownloadProgress(downId);
			if (null == mDownloadProgressCursor) {
				Log.d(TAG, "ERROR! Download progress database cursor is null!");
				// No matching row, or a null cursor from the query, closes the dialog because
				// there is nothing to show.
				finish();
				return;
			}
		}
		// Registered outside the lock; the first refresh is started straight away so the dialog
		// shows data before any change arrives.
		mDownloadProgressCursor.registerContentObserver(progressObserver);
		// Read the current downloading information for display
		refreshDownloadProgress();
	}

	/**
	 * Post handler to refresh download progress;
	 */
	private void refreshDownloadProgress() {
		if (null == mDownloadProgressCursor) {
			Log.d(TAG, "No download record!");
			return;
		} else {
			// Each call starts a new thread, so several refreshes may overlap; they serialize on
			// mObject.
			mRefreshDownloadProgressThread = new RefreshDownloadProgressThread();
			mRefreshDownloadProgressThread.start();
		}
	}

	// Define the Handler which controls the UI
	private RefreshDownloadProgressHandler mRefreshDownloadProgressHandler;
	private RefreshDownloadProgressThread mRefreshDownloadProgressThread;

	private class RefreshDownloadProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Const.LOG) Log.d(TAG, "mHandler to control UI!");

			int nCur = 0;
			int nTotal = 0;
			int nCurStatus;
			int unknownSize = -1;
			boolean isConnectionFail = false;

			// Values are copied into locals under the lock so the view updates below run without
			// holding it.
			synchronized (mObject) {
				if (mDownloadProgressCursor == null) {
					Log.d(TAG, "In Hander: No download record!");
					return;
				}
				try {
					nCurStatus = mDownloadProgressCursor.getInt(COLUMN_STATUS_INDEX);
					mLastStatus = nCurStatus;
					nTotal = mDownloadProgressCursor.getInt(COLUMN_TOTAL_BYTES_INDEX);
					nCur = mDownloadProgressCursor.getInt(COLUMN_CURRENT_BYTES_INDEX);
				} catch (Exception ex) {
					Log.e(TAG, "RefreshDownloadProgressHandler failed!", ex);
					return;
				}
			}

			// finish() does not return, so the views are still updated from this final message.
			if (Downloads.Impl.isStatusCompleted(mLastStatus)) {
				finish();
			}

			// Max, progress and secondary progress come from the raw cursor bytes; the mPromptSize
			// substitution below only affects the text.
			mProgressBar.setMax(nTotal);
			mProgressBar.setProgress(nCur);
			mProgressBar.setSecondaryProgress(nTotal);

            // With Wi-Fi-only set and neither Wi-Fi nor IPT on, the download is shown as paused
            // whatever other connection exists.
            if (mWifiDownload && !UpdaterNetworkCheck.isWifiOn(CotaProgressActivity.this) && !UpdaterNetworkCheck.isIPTOn(CotaProgressActivity.this)) {
                mAlert.setTitle(getText(R.string.title_progress_paused));
                if (UpdaterCustomizeCheck.isNoIPTFeature()) {
                    mDownloadState.setText(R.string.download_state_paused_noIPT);
                } else {
                    mDownloadState.setText(R.string.msg_cota_wifi_pause);
                }

                isConnectionFail = true;

            } else if (!mWifiDownload && UpdaterNetworkCheck.isRoaming(CotaProgressActivity.this)) {

                if (!UpdaterNetworkCheck.isWifiOn(CotaProgressActivity.this)
                        && !UpdaterNetworkCheck.isIPTOn(CotaProgressActivity.this)) {
                    mAlert.setTitle(getText(R.string.title_progress_paused));
                    if (UpdaterCustomizeCheck.isNoIPTFeature()) {
                        mDownloadState.setText(R.string.download_state_roaming_paused_noIPT);
                    } else {
                        mDownloadState.setText(R.string.download_state_roaming_paused);
                    }

                    isConnectionFail = true;
                } else {
					mAlert.setTitle(getText(R.string.progress_label));
					mDownloadState.setText(R.string.state_running);
				}

			} else if (!mWifiDownload && !UpdaterNetworkCheck.isAnyNetworkConnected(CotaProgressActivity.this)) {
				mAlert.setTitle(getText(R.string.title_progress_paused));
				mDownloadState.setText(R.string.download_state_connection_paused);

				isConnectionFail = true;

			} else {
				mAlert.setTitle(getText(R.string.progress_label));
				mDownloadState.setText(R.string.state_running);
			}

			// If force update, the CANCEL button is shown only while the connection fails
			if (SharedPreferencesUtil.getCotaFromOobeFlag(CotaProgressActivity.this) &&
					UpdaterUtil.IsCotaForceUpdate()) {

				// Only for force updates started from OOBE: Cancel is visible while a connection
				// problem is shown and hidden while running.
				if(isConnectionFail)
				mAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
				else
				mAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			}

			String strMsg = "";

			// Example: mPromptSize 5,000,000 and nCur 6,000,000 gives nTotal 5,000,000 and nCur
			// clamped to 5,000,000, so the text cannot pass the total.
			if( mPromptSize > 0 ) {
				nTotal = mPromptSize;
				if( nCur > nTotal) {
					nCur = nTotal;
				}
		 	}

			// The percentage is left out when the total is 0 or negative, which avoids dividing by
			// a zero total.
			if( nTotal > 0 ) {
				strMsg = UpdaterUtil.getPercentageText(nTotal, nCur)+"  ";
			}

			// Totals of 1,048,576 bytes or more are shown in MB, smaller ones in KB; a
			// non-positive total passes unknownSize (-1) to the formatter.
			if( nTotal >= 1024*1024 ) {
				strMsg += UpdaterUtil.getMBsize(nCur, CotaProgressActivity.this)
					+ " / " + UpdaterUtil.getMBsize(nTotal > 0 ? nTotal : unknownSize, CotaProgressActivity.this);
			} else {
				strMsg += UpdaterUtil.getKBsize(nCur, CotaProgressActivity.this)
					+ " / " + UpdaterUtil.getKBsize(nTotal > 0 ? nTotal : unknownSize, CotaProgressActivity.this);
			}

			mProgressMessage.setText(strMsg);

			super.handleMessage(msg);
		}
	}

	private class RefreshDownloadProgressThread extends Thread {
		@Override
		public void run() {
			try {
				if (Const.LOG) Log.d(TAG, "RefreshDownloadProgressThread start running!");

				// Requery and moveToFirst run under the lock so the handler never reads a cursor
				// that is half refreshed or already closed.
				synchronized (mObject) {
					if (null == mDownloadProgressCursor) {
						Log.d(TAG, "No download record!");
						return;
					}

					// Update the contents of the Cursor on a background thread.
					mDownloadProgressCursor.requery();

					// An empty requery result sends no message, so the views keep their last
					// values.
					if (!mDownloadProgressCursor.moveToFirst()) {
						// No record, not needing to do anything
						Log.d(TAG, "In Thread: No more record for cursor!");
						return;
					}

					Message msg = new Message();
					// The empty message only wakes the handler; all the data comes from the shared
					// cursor.
					mRefreshDownloadProgressHandler.sendMessage(msg);
				}
			} catch (Exception exception) {
				Log.e(TAG, "RefreshDownloadProgressThread run() error!" + exception);
			}
		}
	}

	/**
	 * The Handler is created together with the activity object, so onChange is delivered on that
	 * thread and only starts the background refresh.
	 */
	ContentObserver progressObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(final boolean selfChange) {
			refreshDownloadProgress();
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false ignores notifications caused by this observer itself.
			return false;
		}
	};

	private void CancelDownload() {
		Uri downloadUri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(mDownloadId));
		// The row is looked up before the delete so that a missing record is only logged.
		Cursor cursor = getContentResolver().query(downloadUri, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);
		if (Const.LOG) Log.d(TAG, "managedQuery(\"" + downloadUri + "\") return cursor = " + ((cursor == null) ? "null" : (cursor.getCount() + " record(s)")));
		try {
			if (cursor != null && cursor.moveToFirst()) {
				if (Const.LOG) Log.d(TAG, "CancelDownload() : " + downloadUri + " OK.");
				getContentResolver().delete(downloadUri, null, null);
			} else {
				if (Const.LOG) Log.d(TAG, "CancelDownload() : " + downloadUri + " not found.");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Both flags are reset even when no record was found, so the updater state counts as no
		// longer downloading.
		UpdaterUtil.setFOTAStatus(this, false);
		SharedPreferencesUtil.setBeforeFirstTimeFail(this, false);
	}

	// Column indexes in Const.DOWNLOAD_PROGRESS_PROJECTION
	private static final int COLUMN_STATUS_INDEX = 1;
	private static final int COLUMN_CURRENT_BYTES_INDEX = 2;
	private static final int COLUMN_TOTAL_BYTES_INDEX = 3;

	private Cursor queryDownloadProgress(long downId) {
		Uri downloadUri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(downId));
		Cursor cursor = getContentResolver().query(downloadUri, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);
		if (Const.LOG) Log.d(TAG, "managedQuery(\"" + downloadUri + "\") return cursor = " + ((cursor == null) ? "null" : (cursor.getCount() + " record(s)")));
		// Returns null for a failed query or an empty result, closing the empty cursor; otherwise
		// the cursor is already on its first row.
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (Const.LOG) Log.d(TAG, "onClick(), which = " + which);

		if (DialogInterface.BUTTON_POSITIVE == which) {
			// From OOBE, the positive button opens system Settings with the activity kept out of
			// recents; the dialog itself stays open.
			if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                if (Const.LOG) Log.d(TAG, "Settings button tapped!!");
                Intent action = new Intent(Settings.ACTION_SETTINGS);
                action.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(action);
			} else {
				// finish the updater APK, go back to Settings
				UpdaterUtil.finishUpdaterSettings(this);

				// please notice:
				// We cannot cancel the download at COTA download state
			if (Const.LOG) Log.i(TAG, "COTA download do nothing!");
				// The task is hidden only if a status was read and it is completed without
				// success; running or successful downloads are left visible.
				if (mLastStatus != -1 && Downloads.Impl.isStatusCompleted(mLastStatus) && !Downloads.Impl.isStatusSuccess(mLastStatus))
					hideDownloadTask(getContentResolver(), mDownloadId, true);
			}
		} else {
			// Cancel deletes the download only in the OOBE flow, where the negative button exists;
			// otherwise it does nothing here.
			if (DialogInterface.BUTTON_NEGATIVE == which && SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
				if (Const.LOG) Log.d(TAG, "COTA download is canceled by user!");
				CancelDownload();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Const.LOG) Log.i(TAG, "onKeyDown(), get Key = " + keyCode);
		boolean handledResult = false;

		// In the OOBE flow every key, Back included, is consumed, so only the dialog buttons can
		// leave this screen.
		if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
			// do nothing
			handledResult = true;
		} else {
			// Only the first Back press, not auto-repeats, finishes the updater settings before
			// the default handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (Const.LOG) Log.i(TAG, "onKeyDown(), back to previous Activity and finish UpdaterSettings");
				UpdaterUtil.finishUpdaterSettings(this);
			}
			handledResult = super.onKeyDown(keyCode, event);
		}

		return handledResult;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Const.LOG) Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // Reapplies the font scale and refreshes common resources for configuration changes that
        // do not recreate the activity.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
	}
}
