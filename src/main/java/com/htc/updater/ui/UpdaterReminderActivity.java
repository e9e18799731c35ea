/*
 * Shows a single-choice dialog that lets the user postpone a download or install prompt by 30
 * minutes or by 1, 2 or 4 hours, with a header naming the deferred action. The isDownload extra,
 * defaulting to true, picks the header text and the action of the intent handed to
 * UpdaterUtil.setNotifyAlarm together with the chosen option index. Any pause finishes the
 * activity; onStop then sets a 30-minute defer unless an item was tapped, so leaving without
 * choosing still reschedules the prompt. A font-scale or theme change triggers a recreate from
 * onResume.
 */
package com.htc.updater.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterUtil;

public class UpdaterReminderActivity extends HtcAlertActivity
		implements HtcAlertController.AlertParams.OnPrepareListViewListener {

	private static final String TAG = "UpdaterAPK | " + UpdaterReminderActivity.class.getSimpleName();

	public static final String VAR_IS_DOWNLOAD = "isDownload";
	public static final String VAR_IS_DISMISS = "isDismiss";

	/**
	 * Option indexes passed to setNotifyAlarm, in the same order as the labels below.
	 */
	public static final int OPTION_DEFER_30MIN = 0;
	public static final int OPTION_DEFER_1HOUR = 1;
	public static final int OPTION_DEFER_2HOUR = 2;
	public static final int OPTION_DEFER_4HOUR = 3;
	private static final int[] OPTIONS_DEFER_PERIOD_ID = { R.string.label_defer_option_30min, R.string.label_defer_option_1hr,
		R.string.label_defer_option_2hr, R.string.label_defer_option_4hr };
	/**
	 * Parallel to the label array by index: 30, 60, 120 and 240 for the four options.
	 */
	public static final int[] OPTIONS_DEFER_PERIOD_HOUR = { 30, 60, 120, 240 };

	private Intent mIntent;
	private boolean mIsDownload;
	/**
	 * Starts at 1 and is used only as the initially checked item.
	 */
	private int mCurrentPosition = 1;
	/**
	 * Set when an item is chosen, so onStop does not add the default 30-minute alarm on top of the
	 * chosen one.
	 */
	private boolean mTapItem = false;

	private int mThemeId = 0;

	private float mHtcFontscale = 0;

	private ActionBarExt mActionBarExt = null;

	private LayerDrawable mWindowBkg = null;
	private Drawable mColorDrawable = null;
	private Drawable mStatusBarTTDrawable = null;
	private Drawable mActionBarTTDrawable = null;

	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;


	/**
	 * Builds the labels in option order, so label index i belongs to option i.
	 */
	private String[] createItems() {
		String[] itemsList = new String[OPTIONS_DEFER_PERIOD_ID.length];
		for (int i = 0; i < OPTIONS_DEFER_PERIOD_ID.length; i++) {
			itemsList[i] = getString(OPTIONS_DEFER_PERIOD_ID[i]);
		}
		return itemsList;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Const.LOG) {
			Log.d(TAG, "onConfigurationChanged()");
		}
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
		HtcWrapConfiguration.applyHtcFontscale(this);
		HtcCommonUtil.updateCommonResConfiguration(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (Const.LOG) {
			Log.d(TAG, "onCreate()");
		}

		UpdaterUtil.applyHtcFontscale(this);
		mHtcFontscale = getResources().getConfiguration().fontScale;

		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		HtcCommonUtil.registerThemeChangeObserver(this,
			0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this,
			1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this,
			0);

		mIntent = new Intent(getIntent());
		// Defaults to true, so an intent without the extra is treated as a deferred download.
		mIsDownload = mIntent.getBooleanExtra(VAR_IS_DOWNLOAD, true);

		HtcAlertController.AlertParams params = mAlertParams;

		params.mTitle = getText(R.string.title_download_prompt);
		params.mIsSingleChoice = true;
		// This hook lets onPrepareListView add the header before the list is shown.
		params.mOnPrepareListViewListener = this;

		params.mItems = createItems();
		params.mCheckedItem = mCurrentPosition;

		setupAlert();

		// The header added in onPrepareListView sits at list position 0, so option rows start at
		// position 1.
		ListView periodListView = mAlert.getListView();
		periodListView.setSelectionAfterHeaderView();
		periodListView.setOnItemClickListener(mPeriodItemClickListener);
	}

	@Override
	public void onPrepareListView(ListView listView) {
		if (Const.LOG) {
			Log.d(TAG, "onPrepareListView()");
		}
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.specific_defer_reminder_view, listView, false);

		if (mIsDownload) {
			((TextView) ll.findViewById(R.id.defer_reminder_info)).setText(R.string.msg_defer_download);
		} else {
			((TextView) ll.findViewById(R.id.defer_reminder_info)).setText(R.string.msg_defer_install);
		}

		// Added as non-selectable (false), so it takes position 0 without being clickable.
		listView.addHeaderView(ll, null, false);
	}

	AdapterView.OnItemClickListener mPeriodItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if (Const.LOG) {
				Log.d(TAG, "onItemClick(), position = " + position);
			}

			// Subtracts 1 for the header: tapping position 1 (30 min) passes option index 0, and
			// position 4 passes 3 (4 hours).
			UpdaterUtil.setNotifyAlarm(UpdaterReminderActivity.this, getNotifyIntent(), position - 1);
			mTapItem = true;

			finish();
		}
	};

	private Intent getNotifyIntent() {
		if (Const.LOG) {
			Log.d(TAG, "setNotifyIntent(): the mIsDownload value = " + mIsDownload);
		}
		// Changes mIntent in place rather than a copy, so the component, action and removed extra
		// persist for later calls.
		final Intent notifyIntent = mIntent;
		final ComponentName cn = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
		notifyIntent.setComponent(cn);

		if (mIsDownload) {
			notifyIntent.setAction("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
		} else {
			notifyIntent.setAction("com.htc.checkin.FOTA_READY");
			// The install reminder drops the position extra that the download path keeps.
			notifyIntent.removeExtra("position");
		}
		return notifyIntent;
	}

	@Override
	protected void onStop() {
		// some cases, need to set alarm when user not select one
		if (Const.LOG) {
			Log.d(TAG, "onStop()");
		}
		// Any stop without a tap, such as back, home or another window, defers by the 30-minute
		// default.
		if (!mTapItem) {
			UpdaterUtil.setNotifyAlarm(this, getNotifyIntent(), OPTION_DEFER_30MIN);
		}
		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Const.LOG) {
			Log.d(TAG, "onNewIntent()");
		}

		// update the intent extras to this instance
		setIntent(intent);
		// Replaces the working intent, so the next alarm carries the new intent's extras and
		// isDownload value.
		mIntent = intent;
		mIsDownload = mIntent.getBooleanExtra(VAR_IS_DOWNLOAD, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Const.LOG) {
			Log.d(TAG, "onPause()");
		}
		// Finishing on every pause means the dialog never comes back from the background; onStop
		// follows and sets the default alarm if nothing was tapped.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Const.LOG) {
			Log.d(TAG, "onResume");
		}

		boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);

		boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
		if (Const.LOG) {
			Log.v(TAG, "onResume()... checkResult = " + checkResult
				+ ", isThemeChanged = " + isThemeChanged);
		}
		// Same check as the progress dialog: clear the theme flag, then post a recreate when
		// either the font scale or the theme changed.
		if (checkResult || isThemeChanged) {
			mMyThemeChangeObserver.setThemeChanged(false);
			UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
		}
	}

	@Override
	protected void onDestroy() {
		if (Const.LOG) {
			Log.d(TAG, "onDestroy");
		}
		super.onDestroy();

		HtcCommonUtil.unregisterThemeChangeObserver(
			0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(
			1, mMyThemeChangeObserver);

		mWindowBkg = null;
		mColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		mMyThemeChangeObserver = null;
	}
}
