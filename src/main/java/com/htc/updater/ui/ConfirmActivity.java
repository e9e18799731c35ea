/*
 * Shows the alert that asks the user to confirm downloading an update package, with an optional
 * single wifi-only checkbox row, and passes the choice on through broadcasts, notifications and
 * alarms. onCreate may leave at once for an alert, or start a download without waiting for the
 * user, before it builds the dialog. onStart then decides whether the checkbox row shows and calls
 * onNewIntent to fill the header text and buttons. Tapping download runs PositiveThread, which
 * broadcasts a download check; declining sets a reminder or opens an alert. onStop posts a
 * notification and schedules an alarm when no download was started.
 */
package com.htc.updater.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

public class ConfirmActivity extends HtcAlertActivity implements DialogInterface.OnClickListener,
		HtcAlertController.AlertParams.OnPrepareListViewListener {

	private static final String TAG = "UpdaterAPK | " + ConfirmActivity.class.getSimpleName();
	private static final int[] ONLY_WIFI_CHECKBOX = {R.string.full_title_wifi_only};
	private static final int[] NO_MORE_NETWORK_BUTTONS = {};
	private boolean mIsPackageWifiOnly = false;	//package wifi only
	private ListView mListView = null;
	private ItemsAdapter mItemsAdapter = null;
	public static final String CANCEL_CONFIRM_ACTION = "com.htc.updater.FOTA_CANCEL_CONFIRM";
	/**
	 * Drives ItemsAdapter.getCount (1 or 0); recomputed by hasDownloadOption in every onStart.
	 */
	private boolean mHasDownloadOption = true;
	/**
	 * Set when a non-optional update is declined; makes the next onStop skip its alarm once, then
	 * resets.
	 */
	private boolean mShowReminder = false;
	/**
	 * Set by the download button; stops onStop from posting a second notification, since
	 * PositiveThread already calls notifyDownload.
	 */
	private boolean mTapDownload = false;
	/**
	 * Checkbox state, toggled by the list row and sent as the WIFI_ONLY extra with the download
	 * check.
	 */
	private boolean mWifiOnlyChecked;
	/**
	 * Copy of the latest intent; notifyDownload and onStop overwrite its action and component
	 * before handing it on.
	 */
	private Intent mIntent;
	private ActionBarExt mActionBarExt = null;
	private LayerDrawable mWindowBkg = null;
	private Drawable mColorDrawable;
	private Drawable mStatusBarTTDrawable;
	private Drawable mActionBarTTDrawable;
	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
	private int mThemeId = 0;
	/**
	 * Font scale captured in onCreate and compared in onResume to detect a change.
	 */
	private float mHtcFontscale = 0.0f;

	//--------------------------------------------------------------------------------
	public static final String BACKUP_URI = "backup_uri_string";
	public static final String BACKUP_ACTION = "backup_action_string";
	/**
	 * Extra key for the text sent with the download-check broadcast.
	 */
	public static final String MESSAGE = "message";

	/**
	 * Extra key for the wifi-only choice in both the download-check broadcast and the
	 * optional-decline alert.
	 */
	public static final String WIFI_ONLY = "wifiOnly";

	/**
	 * Intent flag that enables the two automatic download paths in onCreate.
	 */
	public static final String FROM_BACKGROUND = "from_background";

	/**
	 * Indexed by list position; the adapter has at most one row, so only index 0 is read.
	 */
	public static final int[] CHECKBOX_TITLE = {
		R.string.full_title_wifi_only_50
	};

	public static final int[] CHECKBOX_SUMMARY = {
		R.string.full_summary_wifi_only_50
	};

	/**
	 * The row shows only when customization allows mobile data and either the package is not
	 * wifi-only or neither wifi nor IPT is on. When it shows, the checkbox starts from the saved
	 * preference; when it is hidden, wifi-only is forced to true, so a hidden row always means a
	 * wifi-only download.
	 */
	private boolean hasDownloadOption(){
		boolean hasDownloadOption = !UpdaterCustomizeCheck.isNotAllow3G(this) &&
				(!mIsPackageWifiOnly || !UpdaterNetworkCheck.isWifiOn(this) && !UpdaterNetworkCheck.isIPTOn(this));
		boolean wifiOn = false;

		if (hasDownloadOption) {
			wifiOn = SharedPreferencesUtil.getWifiOnly(this);
		} else {
			wifiOn = true;
		}
		mWifiOnlyChecked = wifiOn;
		return hasDownloadOption;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Const.LOG) Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
		// Reapplies the font scale and the shared library resources so the dialog follows the new
		// configuration.
		HtcWrapConfiguration.applyHtcFontscale(this);
		com.htc.lib1.cc.util.HtcCommonUtil.updateCommonResConfiguration(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (Const.LOG) Log.d(TAG, "onCreate()");

		UpdaterUtil.applyHtcFontscale(this);
		mHtcFontscale = this.getResources().getConfiguration().fontScale;

		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this, 0);

		// Read once per instance; hasDownloadOption and onNewIntent both rely on it.
		mIsPackageWifiOnly = UpdaterNetworkCheck.isPackageDownloadWifiOnly(this);

		// check whether package is wifi only download
		if (mIsPackageWifiOnly &&
				!UpdaterNetworkCheck.isWifiOn(this) && !UpdaterNetworkCheck.isIPTOn(this)) {
			if (Const.LOG) Log.d(TAG, "The FOTA package specify download wifi only, and no WIFI and IPT!");
			// Forwards all original extras with alert_type 46; the return skips building the
			// dialog.
			Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
			alertIntent.putExtras(this.getIntent());
			alertIntent.putExtra("alert_type", 46);
			startActivity(alertIntent);
			finish();
			return;
		}

		// TMOUS US: Auto download after force update
		if( UpdaterCustomizeCheck.isTMOUS() &&
				getIntent().getBooleanExtra(FROM_BACKGROUND,false) &&
				UpdaterUtil.isForceUpdateIntent(getIntent())){

			// mIntent must be set before PositiveThread runs, because the thread reads BACKUP_URI
			// from it and notifyDownload retargets it. Wifi-only is false here, so mobile data may
			// be used.
			mIntent = new Intent(getIntent());
			mWifiOnlyChecked = false;

			PositiveThread positiveThread = new PositiveThread(getIntent());
			positiveThread.start();

			finish();

		}
		// Direct download support
		else if( SharedPreferencesUtil.getAutoUpdate(this) &&
				getIntent().getBooleanExtra(FROM_BACKGROUND, false) ){

			mIntent = new Intent(getIntent());
			// Wifi-only becomes true if any restriction applies. For example, a package that is
			// not wifi-only but has a saved wifi-only preference still yields true.
			mWifiOnlyChecked = (UpdaterCustomizeCheck.isNotAllow3G( this ) ||
					mIsPackageWifiOnly ||
					SharedPreferencesUtil.getWifiOnly(this) ||
					UpdaterCustomizeCheck.isSFRSku());

			PositiveThread positiveThread = new PositiveThread(getIntent());
			positiveThread.start();

			finish();

		}

		if (UpdaterCustomizeCheck.isO2DE_O2UK()) {
			Log.d(TAG, "Since this is O2DE and O2UK case, it will update wi-fi only value.");
			// Written before the dialog is built, so hasDownloadOption in onStart loads true for
			// the checkbox.
			SharedPreferencesUtil.setWifiOnly(this, true);
		}

		// Both buttons report to onClick, and onPrepareListView adds the info header while
		// setupAlert builds the list.
		HtcAlertController.AlertParams params = mAlertParams;
		params.mTitle = this.getText(R.string.title_download_prompt);
		params.mPositiveButtonText = this.getText(R.string.btn_download);
		params.mPositiveButtonListener = this;
		params.mNegativeButtonText = UpdaterUtil.getNegativeButtonText(this, getIntent(), true);
		params.mNegativeButtonListener = this;
		params.mOnPrepareListViewListener = this;

		mItemsAdapter = new ItemsAdapter();
		params.mAdapter = mItemsAdapter;

		setupAlert();
		// The list view exists only after setupAlert, so the click listener can't be attached
		// earlier.
		mListView = mAlert.getListView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				if (Const.LOG) Log.d(TAG, "onItemClick()");
				// The only row toggles the flag and saves it; notifyDataSetChanged redraws the
				// checkbox because getView reads mWifiOnlyChecked.
				mWifiOnlyChecked = !mWifiOnlyChecked;
				SharedPreferencesUtil.setWifiOnly(ConfirmActivity.this, mWifiOnlyChecked);
				mItemsAdapter.notifyDataSetChanged();
			}
		});
		mListView.setSelectionAfterHeaderView();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Const.LOG) Log.d(TAG, "onStart()");
		// Recomputed on every start, so wifi or IPT changes while stopped update the row;
		// onNewIntent then refreshes text and buttons from the current intent.
		mHasDownloadOption = hasDownloadOption();
		mItemsAdapter.notifyDataSetChanged();
		onNewIntent(this.getIntent());
		if (isFinishing()) {
			return;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
		boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
		if (Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);

		// Clears the theme flag before posting the recreate so the same change isn't acted on
		// twice.
		if(checkResult || isThemeChanged){
			mMyThemeChangeObserver.setThemeChanged(false);
			UpdaterUtil.postRecreateRunnable(this,isThemeChanged);
		}
		// While the dialog is in front, the start-download preference is reset and the pending
		// update notification is removed.
		SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences",
				"is_start_download", false);
		NotificationUtil.cancelUpdateNotification(this);

		if (Const.LOG) Log.d(TAG, "onResume()");

	}


	@Override
	protected void onPause(){
		super.onPause();
		if (Const.LOG) Log.d(TAG, "onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Const.LOG) Log.d(TAG, "onStop(), is Tap download = " + mTapDownload);
		// Runs only when no download has started. It reposts the notification unless download was
		// tapped, and schedules an alarm aimed at UpdaterReceiver unless a reminder was just set.
		if (!SharedPreferencesUtil.getIsStartDownload(this)) {
			if (!mTapDownload) {
				notifyDownload();
			}
			if (Const.LOG) Log.d(TAG, "mShowReminder = " + mShowReminder);
			if (!mShowReminder) {
				mIntent.setAction("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
				ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
				mIntent.setComponent(comp);
				UpdaterUtil.setNotifyAlarm(this, mIntent, 0);
			} else {
				mShowReminder = false;
			}
			SharedPreferencesUtil.setPrefValue(this, "com.htc.updater_preferences",
					"is_start_download", false);
		}
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (Const.LOG) Log.d(TAG, "onDestroy()");
		// Matches the two registrations made in onCreate.
		HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

		mWindowBkg = null;
		mColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		mMyThemeChangeObserver = null;
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if (Const.LOG) Log.d(TAG, "onNewIntent()");
		// setIntent makes later getIntent calls in onClick and onStart see this intent.
		setIntent(intent);
		mIntent = new Intent(intent);
		String download_infos = UpdaterUtil.changeNewLineString(intent.getStringExtra("promptVersion"));
		// Appends the wifi-only warning unless the full_activity_network_wifi_only preference is
		// true. For example, "v2.0" becomes "v2.0", a newline, then the warning text.
		if (mIsPackageWifiOnly || UpdaterCustomizeCheck.isNotAllow3G(this)) {
			boolean check_status = getSharedPreferences("com.htc.updater_preferences",
				Context.MODE_PRIVATE).getBoolean("full_activity_network_wifi_only",
						false);
			if (!check_status) {
				if (Const.LOG) Log.d(TAG, "add wifi only warning message, package wifi only = " + mIsPackageWifiOnly);
				download_infos = download_infos + "\n" + getString(R.string.warn_wifi_download_only);
			}
		}

		// roaming_info and download_info live in the header inflated by onPrepareListView, so this
		// needs the alert to be set up first.
		if (UpdaterUtil.isRoamingEnable(this))
			((TextView) findViewById(R.id.roaming_info)).setVisibility(View.VISIBLE);
		else
			((TextView) findViewById(R.id.roaming_info)).setVisibility(View.GONE);

		if (Const.LOG) Log.d(TAG, download_infos);
		((TextView) findViewById(R.id.download_info)).setText(download_infos);
		boolean forceUpdate = UpdaterUtil.isForceUpdateIntent(intent);

		Button buttonPositive = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button buttonNegative = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);

		// Button labels and behaviour depend on whether the intent marks a forced update.
		UpdaterUtil.setupButtons(forceUpdate,getWindow(),buttonPositive,buttonNegative,this,getIntent());
	}

	@Override
	public void onPrepareListView(ListView listView) {
		if (Const.LOG) Log.d(TAG, "onPrepareListView()");
		final LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.specific_download_prompt_view, listView, false);
		// The header is added as not selectable, so clicks on it never reach the item listener.
		listView.addHeaderView(ll, null, false);
	}

	@Override
	public void onClick(DialogInterface dialog,int which){
		if (Const.LOG) Log.d(TAG, "onClick() " + which);
		if(which == DialogInterface.BUTTON_POSITIVE){

			if (Const.LOG) Log.d(TAG, "Tap OK button.");

			// Work moves to PositiveThread; the flag keeps onStop from notifying again.
			mTapDownload = true;
			PositiveThread positiveThread = new PositiveThread(getIntent());
			positiveThread.start();
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE){
			if (Const.LOG) Log.d(TAG, "FOTA update download is rejected by user!");
			boolean isOptional = false;
			// Only the exact string "true" counts as optional; a missing extra leads to the
			// reminder path.
			if (mIntent.getStringExtra("optional") != null)
				isOptional = mIntent.getStringExtra("optional").equals("true");
			if (!isOptional) {
				// Suppresses the alarm that onStop would otherwise schedule.
				mShowReminder = true;
				UpdaterUtil.setReminder(this, mIntent, true);
			} else {
				Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
				alertIntent.putExtras(this.getIntent());
				// A declined optional update opens alert type 6 and carries the current wifi-only
				// choice.
				alertIntent.putExtra("alert_type", 6);
				alertIntent.putExtra(WIFI_ONLY, mWifiOnlyChecked);
				startActivity(alertIntent);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	private void notifyDownload(){
		// Points mIntent explicitly at UpdaterReceiver with the confirm-download action, then
		// posts the notification built from it.
		if (Const.LOG) Log.d(TAG, "notifyDownload()");
		mIntent.setAction("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
		ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
		mIntent.setComponent(comp);
		NotificationUtil.notifyDownload(this, mIntent, false);
	}

	/**
	 * Supplies zero or one wifi-only row. getItem is always null and each getView inflates a fresh
	 * view, ignoring convertView.
	 */
	class ItemsAdapter extends BaseAdapter{
		private int selectPosition = 0;

		@Override
		public int getCount() {
			return (mHasDownloadOption? 1 : 0);
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (Const.LOG) Log.d(TAG, "getView(), position: " + Integer.toString(position));
			// Inflated without a parent, so layout params come from the list when the view is
			// attached.
			View view = getLayoutInflater().inflate(R.layout.common_download_prompt_option, null);
			if(mHasDownloadOption){
				HtcListItem listItem = (HtcListItem) view.findViewById(R.id.wifi_only_listItem);
				HtcListItem2LineText wifiOnly_text = (HtcListItem2LineText) view.findViewById(R.id.wifi_only_text);
				wifiOnly_text.setSecondaryTextSingleLine(false);
				// For China projects, "Wi-Fi" in both strings is replaced with "WLAN".
				if (UpdaterCustomizeCheck.isChinaProject()) {
					wifiOnly_text.setPrimaryText(getString(CHECKBOX_TITLE[position]).replace("Wi-Fi", "WLAN"));
					wifiOnly_text.setSecondaryText(getString(CHECKBOX_SUMMARY[position]).replace("Wi-Fi", "WLAN"));
				} else {
					wifiOnly_text.setPrimaryText(CHECKBOX_TITLE[position]);
					wifiOnly_text.setSecondaryText(CHECKBOX_SUMMARY[position]);
				}
				HtcCheckBox checkBox = (HtcCheckBox) view.findViewById(R.id.wifi_only_checkbox);
				// A non-focusable, non-clickable checkbox lets the row click reach the list's item
				// listener, which keeps mWifiOnlyChecked and the preference in step.
				checkBox.setFocusable(false);
				checkBox.setClickable(false);
				checkBox.setChecked(mWifiOnlyChecked);
				listItem.setVisibility(View.VISIBLE);
				listItem.setLastComponentAlign(true);
			}else{
				view.findViewById(R.id.wifi_only_listItem).setVisibility(View.GONE);
			}

			return view;
		}
	}

	// Thread for Positive button behavior
	class PositiveThread extends Thread{
		/**
		 * The intent captured when the thread was created; its extras are copied into the
		 * broadcast.
		 */
		Intent mGetIntent;

		public PositiveThread(Intent intent){
			super();
			mGetIntent = intent;
		}

		/**
		 * Posts the notification first, then cancels it and stops if the intranet check fails. If
		 * that check throws, the error is only logged and the broadcast is still sent.
		 */
		@Override
		public void run(){
			notifyDownload();
			// Don't start the download when the path is inside the intranet but the device is outside it.
			try {

				boolean isFromNotify = mGetIntent.getBooleanExtra("from_notify", false);
				// The intranet check is skipped when the checkin status is 1 or the intent came
				// from the notification.
				if (UpdaterUtil.getCheckinStatus() != 1 && !isFromNotify &&
						UpdaterNetworkCheck.isDownloadPathInsideIntranet(mIntent.getStringExtra(BACKUP_URI), true) &&
						UpdaterNetworkCheck.isOutIntranetError(ConfirmActivity.this) ) {
					UpdaterNetworkCheck.displayOutIntranetErrorMessage(ConfirmActivity.this);
					NotificationUtil.cancelUpdateNotification(ConfirmActivity.this);
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "PositiveThread run() error " + e);
			}

			Intent alertIntent = new Intent("com.htc.updater.DOWNLOAD_CHECK");
			alertIntent.putExtras(mGetIntent);
			// mWifiOnlyChecked is read here on the worker thread, at send time.
			alertIntent.putExtra(WIFI_ONLY, mWifiOnlyChecked);
			alertIntent.putExtra("isFromConfirm", true);
			alertIntent.putExtra(MESSAGE, getText(R.string.download_FW));
			// Only receivers holding the com.htc.permission.APP_PLATFORM permission get the
			// download check.
			sendBroadcast(alertIntent, "com.htc.permission.APP_PLATFORM");
		}
	}

}
