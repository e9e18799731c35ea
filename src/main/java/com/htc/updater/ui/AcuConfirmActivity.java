package com.htc.updater.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.util.Const;
import com.htc.updater.util.IconDownloader;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcuConfirmActivity extends Activity {
	private static final String TAG = "UpdaterAPK | " + AcuConfirmActivity.class.getSimpleName();

	private static final int mDefaultAppIcon = android.R.drawable.sym_def_app_icon;

	private ItemsAdapter mItemsAdapter = null;
	private HtcListView mAcuListView = null;
	private Intent mIntent = null;
	
	//For checkbox control
	private final int CHECKBOX_ALL_SELECTED     = 0;
	private final int CHECKBOX_ALL_UNSELECTED   = 1;
	private final int CHECKBOX_SOME_SELECTED    = 2;

	//For option menu control
	private final int OPTIONMENU_SELECT_ALL     = 0;
	private final int OPTIONMENU_DESELECT_ALL   = 1;
	private final int OPTIONMENU_SETTINGS = 2;
	
	//For the Dialog ID.
	private final int DIALOG_ID_CANCEL = 0;
	private final int DIALOG_ID_NOCHOICE = 1;
	private final int DIALOG_ID_BIGGER_THAN_THRESHOLD = 2;
	private final int DIALOG_ID_DATAFEE = 3;

    private Intent mNotifyAcuDownloadIntent = null;


	private boolean mTapButton = false;




	private float mHtcFontscale = 0F;

	//Action bar & Status bar
	private ActionBarExt mActionBarExt = null;
	private LayerDrawable mWindowBkg = null;
	//Status bar color drawable, taken from the window background directly.
	private Drawable mStatusBarColorDrawable = null;
	//Action bar color drawable, taken from the window background directly.
	private Drawable mActionBarColorDrawable = null;
	//Theme textures for the status bar and the action bar.
	private Drawable mStatusBarTTDrawable = null;
	private Drawable mActionBarTTDrawable = null;
	//for theme change handling
	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

	//for ACU trigger type
	private boolean mIsAutoUpdate = false;

	//Intent actions and extra keys.
	public static final String ACTION_APP_RUNUPDATE = "com.htc.checkin.APP_RUNUPDATE";
	public static final String ACTION_APP_RUNCANCEL = "com.htc.checkin.APP_RUNCANCEL";
	public static final String ACU_VAR_AUTO_UPDATE = "autoUpdate";
	public static final String ACU_VAR_ANY = "any";
	public static final String ACU_VAR_WIFI = "wifi";
	public static final String CHECKED_APP_LIST = "checkedAppList";
	public static final String NOTIFICATION_TITLE = "notifyTitle";
	public static final String DOWNLOAD_RESTRICTION = "downloadRestriction";

	private BroadcastReceiver mTapStatusBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Scrolls the list to the top on a status bar tap; the tap is ignored while
				// finishing. Any exception, such as a null action, is logged instead of thrown.
				if (intent.getAction().equals("com.htc.intent.action.STATUS_BAR_TAP_EVENT")) {

					if(!isFinishing()){
						if (Const.LOG) Log.d(TAG, "Tapped status bar, go to app update listview position 0");
						if (mAcuListView != null) {
							mAcuListView.setSelection(0);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "receive status bar error!", e);
			}
		}
	};


	/**
	 * checkItems, ApkDetailList and OriginPosition are all indexed in display order (required
	 * first), not in the order of the intent's apkDetailList.
	 */
	private class AcuListInfo {
		public ArrayList<String> ApkDetailList;
		public ArrayList<Integer> OriginPosition;
		public int requiredCount;
		public boolean checkItems[];
		public int selectState;

		/**
		 * Every item starts checked. Required items are never offered for unchecking.
		 */
		public AcuListInfo(int size) {
			ApkDetailList = new ArrayList<String>();
			OriginPosition = new ArrayList<Integer>();
			requiredCount = 0;
			checkItems = new boolean[size];
			for (int i = 0; i < size; i++) {
				checkItems[i] = true;
			}
		}
	}

	private AcuListInfo mAcuListInfo;

	/**
	 * Called when the activity is first created. In the auto update case the download is started at once
	 * and the activity finishes; otherwise the app list layout is set up.
	 * 
	 * @param icicle
	 *          If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently
	 *          supplied in onSaveInstanceState(Bundle). Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (Const.LOG) Log.d(TAG, "onCreate()");

		//Apply htc fontscale per user's configuration. 
		//It has to be called before setContentView() to guarantee to apply fontscale
		//to the layout xml when the layout is being loaded.
		UpdaterUtil.applyHtcFontscale(this);
		//Remember the font scale value for onResume().
		mHtcFontscale = getResources().getConfiguration().fontScale;

		//register MyThemeChangeObserver to detect theme change
		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
		
		//Apply Common theme for showing status bar correctly
		HtcCommonUtil.initTheme(this, 0);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// These are copies, so extras added later (restriction, checked items, filtered Detail) do
		// not change the activity's own intent.
		mIntent = new Intent(getIntent());
        mNotifyAcuDownloadIntent = new Intent(getIntent());

		// Auto update needs both the stored preference and the intent extra. In that case every
		// listed app is downloaded without showing the list.
		if(SharedPreferencesUtil.getApuAutoUpdate(this)&&getIntent().getBooleanExtra(ACU_VAR_AUTO_UPDATE, false))
		{
			mIsAutoUpdate = true;
			mIntent = setDownloadRestriction(mIntent);

			//set up the feedback UI variable
			SharedPreferencesUtil.setTotalInstallAppNumber(this, mIntent.getStringArrayListExtra("apkDetailList").size());
			Boolean needReboot = false;
			ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
			for (int i = 0; i < oriApkDetailList.size(); i++) {
				// Field 9 is the reboot flag. Any entry with "true" (case-insensitive) marks the
				// whole batch as needing a reboot. Entries with fewer fields are logged and
				// skipped.
				String[] ss = oriApkDetailList.get(i).split("@~");
				try {
					if (Boolean.parseBoolean(ss[9])) {
						needReboot = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "Fail to parse reboot value : " + e);
				}
			}
			SharedPreferencesUtil.setACUNeedReboot(this, needReboot);

			//start download
			acuStartDownload();
			// finish() only schedules the finish and execution continues, so initLayout() below
			// still runs in the auto update case.
			finish();

			//ask the APU detail UI to finish as well
			Intent finishIntent = new Intent("com.htc.updater.FINISH_APU_DETAIL_UI");
			// Closes the APU detail screen too. Only receivers with the APP_PLATFORM permission
			// get the broadcast.
			sendBroadcast(finishIntent, "com.htc.permission.APP_PLATFORM");
		}
		initLayout();
	}
	
	/**
	 * Initialize the Action Bar for the drop down box.
	 */
	private void initActionBar(){
		if(Const.LOG) Log.d(TAG, "initActionBar()");

		//HtcOverlapLayout's default is no Status Bar inset.
		HtcOverlapLayout overlapContainer = (HtcOverlapLayout)findViewById(R.id.overlap);
		overlapContainer.setInsetStatusBar(true);
		
		//ActionBarExt is imported from HtcLib. 
		mActionBarExt = new ActionBarExt(this, getActionBar());

		//To make sure layer drawable is as same as it was before.
		Window win = getWindow();
		mWindowBkg = UpdaterUtil.initStatusBarColorByLayerDrawable(this, win);
		
		// Both colour drawables are layer 0 of the window background, so the status bar and the
		// action bar share one colour layer.
		mStatusBarColorDrawable = mWindowBkg.getDrawable(0);
		mActionBarColorDrawable = mWindowBkg.getDrawable(0);
		
		mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 0);
		mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 2);
		
		// Called again from onConfigurationChanged() with the new orientation.
		UpdaterUtil.switchStatusBarBkg(getResources().getConfiguration().orientation, getResources(), mWindowBkg, mActionBarExt, 
				mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);
		
		if(Const.LOG) Log.v(TAG, "onCreate()... mActionBarTTDrawable = " + mStatusBarTTDrawable + ", mActionBarTTDrawable = " + mActionBarTTDrawable);

		// Get the custom container in ActionBarExt, and add the customized drop down widget to it
		ActionBarContainer container = mActionBarExt.getCustomContainer();
		ActionBarDropDown dropDown = new ActionBarDropDown(this);
		container.addCenterView(dropDown);
		dropDown.setPrimaryText(R.string.title_app_update);
		
	}

	private void initLayout()
	{
		if(Const.LOG) Log.d(TAG, "initLayout()");
		setContentView(R.layout.common_acu_download_activity_layout);
		
		//Important: need to initialize action bar for drop down box.
		initActionBar();
		
		final HtcFooter footer = (HtcFooter) findViewById(R.id.footer);
		footer.ReverseLandScapeSequence(true);

		// Prepare the acu list info for the list adapter.
		prepareAcuListInfo();
		// prepareAcuListInfo() must run before the adapter is created, because the adapter reads
		// the required count in its constructor.
		mAcuListView = ((HtcListView) findViewById(R.id.apu_item_listview));
		mItemsAdapter = new ItemsAdapter();
		mAcuListView.setAdapter(mItemsAdapter);
		mAcuListView.setOnItemClickListener(new AcuItemClickListener());
		HtcFooterButton btnInstall = (HtcFooterButton) findViewById(R.id.btn_install);
		HtcFooterButton btnCancel = (HtcFooterButton) findViewById(R.id.btn_cancel);

		btnCancel.setText(UpdaterUtil.getNegativeButtonText(this, getIntent(), false));

		// Set the Button Listeners
		btnInstall.setOnClickListener(new footerBtnOnClickListener());
		btnCancel.setOnClickListener(new footerBtnOnClickListener());

		setInstallBtn();


		// Remove the CANCEL for Update Now page when in Verizon project
		if (UpdaterCustomizeCheck.isVZWProject()) {
			btnCancel.setVisibility(View.GONE);
			if (Const.LOG) Log.d(TAG, "remove cancel button for App Update");
		}

	}




	@Override
	public void onStart()
	{
		super.onStart();
		if (Const.LOG) Log.d(TAG, "onStart()");

		// Reloads both working copies from the current intent on every start, dropping extras
		// added to the previous mIntent.
		mIntent = new Intent(getIntent());
		onNewIntent(mIntent);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (Const.LOG) Log.d(TAG, "onResume()");

		//Need to check if applying or releasing Htc font scale has been performed 
		//in the Settings when the user backs to this activity.
		boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
		
		//Need to recreate activity to show icons correctly when theme has been changed in Settings. 
		boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
		if(Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
		// A font scale change or a theme change since onCreate() recreates the activity.
		if(checkResult || isThemeChanged){
			// reset the flag to be false to get ready for next theme change.
			mMyThemeChangeObserver.setThemeChanged(false);
			UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
		}

		setInstallBtn();
		updateSelectStat();
		
		//Cancel the App Update notification unless only Prism apps are in the list
		if(!SharedPreferencesUtil.getIsOnlyPrism(this))
		{
			NotificationUtil.cancelAcuNotification(this, false);;
		}


		ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");
		//If only one app in detail, then enter detail page
		if (oriApkDetailList.size() == 1)
		{
			String tempString[] = oriApkDetailList.get(0).split("@~");
			startDetailActivity(tempString);

			//Finish this activity
			finish();
		}
		// Registered on every resume and unregistered in onPause(). Only senders holding the
		// APP_PLATFORM permission are accepted.
		registerReceiver(mTapStatusBarReceiver, new IntentFilter("com.htc.intent.action.STATUS_BAR_TAP_EVENT"), "com.htc.permission.APP_PLATFORM", null);

	}

	@Override
	protected void onDestroy() {
		if (Const.LOG) Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Matches the two registrations in onCreate().
		HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
		mItemsAdapter.imageLoader.stopThread();

		mWindowBkg = null;
		mStatusBarColorDrawable = null;
		mActionBarColorDrawable = null;
		mStatusBarTTDrawable = null;
		mActionBarTTDrawable = null;
		
		mMyThemeChangeObserver = null;
	}

	/**
	 * Opens the detail page for one "@~" entry. Fields up to index 15 are read, so an entry needs
	 * at least 16 fields.
	 */
	private void startDetailActivity(String[] tempString) {
		if (Const.LOG) Log.d(TAG, "startDetailActivity()");
		Intent it = new Intent();
		//
		//If in Prism mode, startup the Prism Detail activity.
		//
		if(SharedPreferencesUtil.getIsOnlyPrism(this))
		{
			it.setClass(this, AcuPrismDetailActivity.class);
		}
		else
		{
			it.setClass(this, AcuDetailActivity.class);
		}
		it.putExtra("apkName", tempString[0]);
		it.putExtra("apkIconDownloadPath", tempString[6]);
		it.putExtra("apkWhatsnew", tempString[5]);
		it.putExtra("apkDescription", tempString[4]);


		// Field 7 replaces the icon path put above unless it starts with http. A non-http field 7
		// is the preloaded apk case, as in getView().
		if (tempString[7].startsWith("http"))
		{
			it.putExtra("apkIconDownloadPath", tempString[6]);
		}
		else
		{
			it.putExtra("apkIconDownloadPath", tempString[7]);
		}

		int apkSize = Integer.parseInt(tempString[2]);
		it.putExtra("apkSize", apkSize);

		String apkSizeString;

		// 1048576 bytes is 1 MiB. Below that the size is shown in whole KB, truncated: 900,000
		// bytes shows as 878 KB.
		if (apkSize >= 1048576) {
			apkSizeString = UpdaterUtil.byteToMBString(apkSize) + getString(R.string.megabyte);
		} else {
			apkSizeString = Integer.toString(apkSize / 1024) + getString(R.string.kilobyte);
		}

		// get the shorten version string
		String shortenVersion = getShortenVersion(tempString[3]);

		//Show app size and version
		it.putExtra("apkSizeVersion", apkSizeString + " v" + shortenVersion);

		// Field 8 equal to "0" marks a required app; any other value is optional.
		if (tempString[8].equals("0")) {
			it.putExtra("isOptional", false);
		} else {
			it.putExtra("isOptional", true);
		}

		ArrayList<String> previewImageUrl = new ArrayList<String>();

		previewImageUrl.add(tempString[11]);
		previewImageUrl.add(tempString[12]);
		previewImageUrl.add(tempString[13]);
		previewImageUrl.add(tempString[14]);
		previewImageUrl.add(tempString[15]);

		it.putExtra("apkPreviewUrl", previewImageUrl);

		// Added last, so any extra with the same key in mIntent replaces the values set above.
		it.putExtras(mIntent);

		startActivity(it);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (Const.LOG) Log.d(TAG, "onNewIntent()");

		setIntent(intent);
		mIntent = new Intent(intent);
        mNotifyAcuDownloadIntent = new Intent(intent);
		// A null check array, as left by a restore from a bundle without the key, triggers a
		// rebuild that also checks every item again.
		if(mAcuListInfo.checkItems == null)
		{
			prepareAcuListInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Const.LOG) Log.d(TAG, "onPause()");

		// unregisterReceiver() throws for a receiver that is not registered; that is caught and
		// logged.
		try{
			if (mTapStatusBarReceiver != null) {
				unregisterReceiver(mTapStatusBarReceiver);
			}
		} catch(Exception e) {
			Log.e(TAG, "onStop() : can't unregisterReceiver");
		}

		// mIntent is not read once a button was tapped, since PositiveThread may be writing to it.
		ArrayList<String> oriApkDetailList = mTapButton ? null : mIntent.getStringArrayListExtra("apkDetailList");
		// Leaving a multi-app list without tapping a footer or dialog button reposts the app
		// update notification, addressed explicitly to UpdaterReceiver.
		if (!mTapButton && oriApkDetailList.size() > 1)
		{
			if(!mTapButton)
			{
				//setup the intent data
				mNotifyAcuDownloadIntent.setAction("com.htc.checkin.APP_UPDATE");
				ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
				mNotifyAcuDownloadIntent.setComponent(comp);

				//send notification to notify user that there are apps waiting to be installed
				NotificationUtil.notifyAcuDownload(this, mNotifyAcuDownloadIntent, false);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTIONMENU_SELECT_ALL, 0, R.string.va_select_all);
		menu.add(0, OPTIONMENU_DESELECT_ALL, 0, R.string.va_deselect_all);
		menu.add(0, OPTIONMENU_SETTINGS, 0, R.string.btn_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {

		if (Const.LOG) Log.d(TAG, "mAcuListInfo.selectState = " + mAcuListInfo.selectState);

		switch (mAcuListInfo.selectState) {
		case CHECKBOX_ALL_SELECTED:
			menu.findItem(OPTIONMENU_SELECT_ALL).setEnabled(false);
			menu.findItem(OPTIONMENU_DESELECT_ALL).setEnabled(true);
			break;

		case CHECKBOX_ALL_UNSELECTED:
			// All-required lists also land here. For them the items are hidden below instead of
			// toggled.
			if(mAcuListInfo.requiredCount != mAcuListInfo.ApkDetailList.size())
			{
				menu.findItem(OPTIONMENU_SELECT_ALL).setEnabled(true);
				menu.findItem(OPTIONMENU_DESELECT_ALL).setEnabled(false);
			}
			break;

		case CHECKBOX_SOME_SELECTED:
			menu.findItem(OPTIONMENU_SELECT_ALL).setEnabled(true);
			menu.findItem(OPTIONMENU_DESELECT_ALL).setEnabled(true);
			break;

		default:
			break;
		}

		if (mAcuListInfo.requiredCount == mAcuListInfo.ApkDetailList.size()) {
			menu.findItem(OPTIONMENU_SELECT_ALL).setVisible(false);
			menu.findItem(OPTIONMENU_DESELECT_ALL).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Const.LOG) Log.d(TAG, "onOptionsItemSelected() : item=" + item.getItemId());

		if (item.getItemId() == OPTIONMENU_SETTINGS) {
			startNetworkActivity();
		} else {
			// Any item other than settings and select-all deselects all optional items.
			boolean checkedState;
			if (item.getItemId() == OPTIONMENU_SELECT_ALL) {
				checkedState = true;
			} else {
				checkedState = false;
			}
			setAllCheckboxChecked(checkedState);
			mItemsAdapter.notifyDataSetChanged();
			// setAllCheckboxChecked() also updates the install button and the select state.
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Start the other settings activity.
	 */
	private void startNetworkActivity() {
		if (Const.LOG) Log.d(TAG, "startNetworkActivity()");
		Intent networkIntent = new Intent();
		networkIntent.setClass(this, OtherSettingsActivity.class);
		startActivity(networkIntent);
	}

	/**
	 * Set the checked state of all optional items.
	 * 
	 * @param isChecked
	 *          The checked state to apply to all optional items.
	 */
	private void setAllCheckboxChecked(boolean isChecked) {

		for (int i = 0; i < mAcuListInfo.ApkDetailList.size(); i++) {
			// The first requiredCount entries are required and keep their checked state.
			if (i >= mAcuListInfo.requiredCount) {
				mAcuListInfo.checkItems[i] = isChecked;
			}
		}

		setInstallBtn();
		updateSelectStat();
	}

	class ItemsAdapter extends BaseAdapter {

		public IconDownloader imageLoader = null;
		private final int SEPARATE_STATUS_REQUIRED_ONLY = 0;
		private final int SEPARATE_STATUS_OPTIONAL_ONLY = 1;
		private final int SEPARATE_STATUS_BOTH = 2;
		private int separatorState;

		public ItemsAdapter() {
			imageLoader = new IconDownloader(AcuConfirmActivity.this);

			// The group layout is computed once, here. A later prepareAcuListInfo() with a
			// different required/optional split is not reflected until a new adapter is created.
			// An empty list counts as required-only, because 0 == 0.
			if (mAcuListInfo.requiredCount == mAcuListInfo.ApkDetailList.size()) {
				separatorState = SEPARATE_STATUS_REQUIRED_ONLY;
			} else if (mAcuListInfo.requiredCount == 0) {
				separatorState = SEPARATE_STATUS_OPTIONAL_ONLY;

			} else {
				separatorState = SEPARATE_STATUS_BOTH;
			}
		}

		/**
		 * One separator row is added for a single group and two when both groups exist. An empty
		 * list still reports one row.
		 */
		public int getCount() {
			int listCount = mAcuListInfo.ApkDetailList.size();
			if ((separatorState == SEPARATE_STATUS_REQUIRED_ONLY) || (separatorState == SEPARATE_STATUS_OPTIONAL_ONLY))
				listCount += 1;
			else
				listCount += 2;
			return listCount;
		}

		public String getItem(int position) {
			// Separator rows return an empty string, which the click listener ignores. This test
			// must match isEnabled() and getView().
			if (position == 0 || ((mAcuListInfo.requiredCount != 0) && (position == (mAcuListInfo.requiredCount + 1)))) {
				return "";
			}
			return mAcuListInfo.ApkDetailList.get(getOriginPosition(position));
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps a list position to an index into ApkDetailList and checkItems. Position 0 is always
		 * a separator, and with both groups a second separator sits at requiredCount + 1. Example:
		 * 2 required and 3 optional give 7 rows; positions 1-2 map to 0-1, position 3 is the
		 * separator, and positions 4-6 map to 2-4.
		 */
		public int getOriginPosition(int pos) {
			// position 0 is a separator. so it takes position here
			int originPos = pos - 1;
			if (separatorState == SEPARATE_STATUS_BOTH) {
				// Optional part
				if (pos > mAcuListInfo.requiredCount + 1)
					originPos -= 1; // another separator
			}
			return originPos;
		}

		@Override
		public boolean isEnabled(int position) {
			if (Const.LOG) Log.d(TAG, "isEnabled()");

			boolean returnValue = true;
			if (position == 0 || (mAcuListInfo.requiredCount != 0 && position == (mAcuListInfo.requiredCount + 1))) {
				returnValue = false;
			}

			return returnValue;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (Const.LOG) Log.d(TAG, "getView(), position: " + Integer.toString(position));

			String tempString[] = getItem(position).split("@~");
			final View layout = getLayoutInflater().inflate(
					R.layout.common_acu_download_activity_unit_layout, null);

			final HtcListItemSeparator aSeparator = (HtcListItemSeparator) layout.findViewById(R.id.acu_list_separator);
			final HtcListItem aAcuListItem = (HtcListItem) layout.findViewById(R.id.acu_list_item);
			aAcuListItem.setLastComponentAlign(true);

			if (position == 0 || ((mAcuListInfo.requiredCount != 0) && (position == (mAcuListInfo.requiredCount + 1)))) {

				if (Const.LOG) Log.d(TAG, "getView(), setup separator");
				// Position 0 shows the required header when there are required apps, and the
				// optional header for an optional-only list.
				if (position == 0 && mAcuListInfo.requiredCount > 0) {
					//set the header and footer text
					aSeparator.setText(0, R.string.acu_separator_required);
				} else if (((position == (mAcuListInfo.requiredCount + 1)) && position != getCount()) || (position == 0 && separatorState == SEPARATE_STATUS_OPTIONAL_ONLY)) {
					//set the header and footer text
					aSeparator.setText(0, R.string.acu_separator_optional);
				} else {
					return null;
				}
				aAcuListItem.setVisibility(View.GONE);

			} else {

				aSeparator.setVisibility(View.GONE);
				HtcListItemColorIcon titleImage = (HtcListItemColorIcon) layout.findViewById(R.id.acu_unit_icon);

				String iconDownloadPath = tempString[6];

				// An icon path of "empty" falls back to field 7. A non-http value there is read as
				// a local apk, and an http value gets the default icon.
				if (iconDownloadPath.equals("empty")) {

					if (!tempString[7].startsWith("http")) {
						if(Const.LOG) Log.d(TAG, "It's preload app case, read icon from apk");
						titleImage.setTag(tempString[7]);
						imageLoader.ShowIcon(tempString[7], titleImage);
					} else {
						titleImage.setColorIconImageResource(mDefaultAppIcon);
					}
				} else {
					titleImage.setTag(iconDownloadPath);
					imageLoader.ShowIcon(iconDownloadPath, titleImage);
				}

				//The titleText is the APK detail text
				HtcListItem2LineText titleText = (HtcListItem2LineText) layout.findViewById(R.id.acu_unit_text);
				int apkSize = Integer.parseInt(tempString[2]);
				String apkSizeString;

				// Same size formatting as in startDetailActivity().
				if (apkSize >= 1048576) {
					apkSizeString = UpdaterUtil.byteToMBString(apkSize) + getString(R.string.megabyte);
				} else {
					apkSizeString = Integer.toString(apkSize / 1024) + getString(R.string.kilobyte);
				}

				titleText.setPrimaryText(tempString[0]);
				String shortenVersion = getShortenVersion(tempString[3]);
				titleText.setSecondaryText(apkSizeString + " v" + shortenVersion);


				// The checkbox.
				HtcCheckBox aCheckBox = (HtcCheckBox) layout.findViewById(R.id.acu_unit_checkbox);
				// The checkBox should not have any focus effect.
				aCheckBox.setFocusable(false);
				aCheckBox.setClickable(true);
				// Required rows occupy positions 1..requiredCount and get no checkbox, so their
				// checkItems stay true.
				if (position > mAcuListInfo.requiredCount) {
					aCheckBox.setVisibility(View.VISIBLE);
					// The tag holds the list position; the click handler converts it through
					// getOriginPosition() at click time.
					aCheckBox.setTag(Integer.valueOf(position));
					if (Const.LOG) Log.d(TAG, "getView:pos[" + position + "]Set to " +
					mAcuListInfo.checkItems[getOriginPosition(position)]);
					aCheckBox.setChecked(mAcuListInfo.checkItems[getOriginPosition(position)]);

					aCheckBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = getOriginPosition((Integer) v.getTag());
							if (Const.LOG) Log.d(TAG, "CheckBox Click, Item:" + pos);
							mAcuListInfo.checkItems[pos] = !mAcuListInfo.checkItems[pos];
							setInstallBtn();
							updateSelectStat();
						}
					});
				} else {
					aCheckBox.setVisibility(View.GONE);
				}
			}

			return layout;
		}
	}


	/**
	 * To prepare the list data for the adapter. For the APK Detail string, there is no internal order, so need to set the show order, which is required first, 
	 * then optional apks, and set the related ArrayList for list item setting and store the original order to make sure after the checkbox operation, the item state can be set back.
	 * Also use this chance to count the required num, and store it for the ListView item set.
	 * For the check item, for the default state, set them to be true, which means no optional item unselected. 
	 */
	private void prepareAcuListInfo(){
		// A missing apkDetailList leaves mAcuListInfo as it was, which is null on the first call.
		ArrayList<String> oriApkDetailList = mIntent.getStringArrayListExtra("apkDetailList");

		if(oriApkDetailList != null){
			mAcuListInfo = new AcuListInfo(oriApkDetailList.size());
			
			// Because it's the required column, so no need to check the current check status.
			for (int i = 0; i < oriApkDetailList.size(); i++) {
				String tempString[] = oriApkDetailList.get(i).split("@~");

				// Required apps go first, then the optional ones in the loop below, each group in
				// original order. OriginPosition records each item's original index for
				// convertCheckedItems().
				if (tempString[8].equals("0")) {
					mAcuListInfo.requiredCount++;
					mAcuListInfo.ApkDetailList.add(oriApkDetailList.get(i));
					mAcuListInfo.OriginPosition.add(i);
				}
			}

			for (int i = 0; i < oriApkDetailList.size(); i++) {
				String tempString[] = oriApkDetailList.get(i).split("@~");
				if (!tempString[8].equals("0")) {
					mAcuListInfo.ApkDetailList.add(oriApkDetailList.get(i));
					mAcuListInfo.OriginPosition.add(i);
				}
			}
		}
	}


	/**
	 * Prepare the ordered check item information before passing them to the Download service.
	 * 
	 * @return The reordered list to its original order for download service to retrieve the item name.
	 */
	private boolean[] convertCheckedItems() {
		// Returns the check flags in the original apkDetailList order. doParseAcuDetail() and
		// insertAcuBlackListData() read CHECKED_APP_LIST in that order, not in display order.
		boolean sortedItems[] = new boolean[mAcuListInfo.ApkDetailList.size()];
		for (int i = 0; i < sortedItems.length; i++) {
			// Undoes the required-first ordering: display index i goes back to original index
			// OriginPosition[i]. With original flags [optional, required, optional],
			// OriginPosition is [1, 0, 2], so checkItems [a, b, c] becomes [b, a, c].
			sortedItems[mAcuListInfo.OriginPosition.get(i)] = mAcuListInfo.checkItems[i];
		}
		return sortedItems;
	}

	/*
	 * For Dialog ID work, still use onCreateDialog, instead of use DialogFragment.
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (Const.LOG) Log.d(TAG, "onCreateDialog " + id);

		HtcAlertDialog Dialog;
		if (id == DIALOG_ID_CANCEL) {
			boolean isOptional = FOTADetail.isOptional(getContentResolver());
			Dialog = new HtcAlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.msg_update_canceled))
			.setTitle(R.string.title_update_canceled)
			.setPositiveButton(R.string.btn_ok, mCancelDialogClickListener)
			.create();
			// For a non-optional update, the same dialog reads as download later instead of
			// cancelled.
			if (!isOptional) {
				Dialog.setTitle(R.string.download_later);
				Dialog.setMessage(getResources().getString(R.string.msg_download_later));
			}

			Dialog.setCanceledOnTouchOutside(false);
		} else if (id == DIALOG_ID_NOCHOICE) {
			Dialog = new HtcAlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.msg_acu_update_nochoice))
			.setTitle(R.string.title_acu_update_nochoice)
			.setPositiveButton(R.string.btn_ok, mCancelDialogClickListener)
			.create();
			Dialog.setCanceledOnTouchOutside(false);
		} else if (id == DIALOG_ID_BIGGER_THAN_THRESHOLD)
		{
			//Generate the can't over the threshold dialog for the data threshold
			Dialog = new HtcAlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.acu_mpcs_download_wifionly))
			.setTitle(R.string.acu_application_update)
			.setPositiveButton(R.string.btn_ok, mBigThanThresholdDialogClickListener)
			.create();
			Dialog.setCanceledOnTouchOutside(false);
		} else if (id == DIALOG_ID_DATAFEE) {
			Dialog = new HtcAlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.msg_data_warning))
			.setTitle(R.string.nn_data_fee_warning)
			.setPositiveButton(R.string.btn_yes, mDataFeeWarningDialogClickListener)
			.setNegativeButton(R.string.btn_no, mDataFeeWarningDialogClickListener)
			.create();
			Dialog.setCanceledOnTouchOutside(false);
		} else {
			Dialog = null;
		}
		return Dialog;

	}

	//Shorten the version name to its first, second and fourth parts.
	private String getShortenVersion(String originalVersion) {
		String shortenVersion = originalVersion;
		if (Const.LOG) Log.d(TAG, "getShortenVersion() : The original version name = "
				+ originalVersion);

		try {
			String[] tempString = originalVersion.split("\\.");
			shortenVersion = tempString[0] + "." + tempString[1] + "." + tempString[3];
		} catch (Exception e) {
			//original format is not matched
			shortenVersion = originalVersion;
			if (Const.LOG) Log.d(TAG, "getShortenVersion() : error occurred! return original version name = "
					+ shortenVersion);

			return shortenVersion;
		}

		if (Const.LOG) Log.d(TAG, "getShortenVersion() : The shorten version name = " + shortenVersion);
		return shortenVersion;
	}

	private int getCheckedNumber() {
		int checkedItems = 0;
		// Required items are counted too, since they stay checked.
		for (int i = 0; i < mAcuListInfo.checkItems.length; i++) if (mAcuListInfo.checkItems[i]) {
			checkedItems++;
		}
		return checkedItems;
	}

	/**
	 * Set the install button here, either enable or disable, and need to attach the check number to the button.
	 */
	private void setInstallBtn() {
		if (Const.LOG) Log.d(TAG, "setInstallBtn()");

		int installCount = getCheckedNumber();
		HtcFooterButton button = (HtcFooterButton) findViewById(R.id.btn_install);
		// With nothing checked the button is disabled. Otherwise the count is appended in
		// parentheses, e.g. " (3)".
		if (installCount == 0) {
			button.setEnabled(false);
			button.setText(R.string.btn_install);
		} else { 
			button.setEnabled(true);
			button.setText(getResources().getString(R.string.btn_install) + " (" + installCount + ")");
		}
	}

	/**
	 * The job for this function is to set the select state variable, which is for the menu display. The menu may differ depend on select/unselect in list change.
	 */
	private void updateSelectStat() {
		int installCount = getCheckedNumber();

		if (Const.LOG) Log.d(TAG, "updateSelectStat : installCount=" + installCount
				+ ", checkItems.length=" + mAcuListInfo.checkItems.length
				+ ", requiredCount=" + mAcuListInfo.requiredCount);

		// This case is tested first, so a list of only required apps (installCount ==
		// requiredCount == length) is reported as ALL_UNSELECTED. onPrepareOptionsMenu() then
		// hides both select items. Since required items stay checked, installCount does not drop
		// below requiredCount.
		if (installCount == mAcuListInfo.requiredCount) {
			mAcuListInfo.selectState = CHECKBOX_ALL_UNSELECTED;
		} else if (installCount == mAcuListInfo.checkItems.length) {
			mAcuListInfo.selectState = CHECKBOX_ALL_SELECTED;
		} else {
			mAcuListInfo.selectState = CHECKBOX_SOME_SELECTED;
		}
	}

	class AcuItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			if (Const.LOG) Log.d(TAG, "onListItemClick : " + position);

			if(mItemsAdapter != null){
				if (Const.LOG) Log.d(TAG, mItemsAdapter.getItem(position));
			}
			String itemString = null;
			if(mItemsAdapter != null){
				itemString = mItemsAdapter.getItem(position);
				// Separator rows return an empty item and are ignored.
				if(TextUtils.isEmpty(itemString)) {
					return;
				}
			}

			if(itemString != null){
				String tempString[] = itemString.split("@~");
				startDetailActivity(tempString);
			}
		}
	}

	/**
	 * Set the mIntent download restriction, which is based on the wifi only setting.
	 */
	private Intent setDownloadRestriction(Intent intent) {

		boolean wifiOnly = SharedPreferencesUtil.getWifiOnly(this);

		if (Const.LOG) Log.d(TAG, "setDownloadRestriction() wifiOnly =" + wifiOnly);

		//Set the download restriction per the wifi only setting
		if (wifiOnly == false) {
			intent.putExtra(DOWNLOAD_RESTRICTION, ACU_VAR_ANY);
		} else {
			intent.putExtra(DOWNLOAD_RESTRICTION, ACU_VAR_WIFI);
		}

		// The flag is also written to FOTASettings every time a restriction is set.
		FOTASettings.putBoolean(getContentResolver(), 27, wifiOnly);
		return intent;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the check flags are saved. The order and the required count are rebuilt from the
		// intent in onCreate().
		savedInstanceState.putBooleanArray("mCheckedItems", mAcuListInfo.checkItems);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart() and before onResume(), which recomputes the button and the select
		// state from the restored flags.
		mAcuListInfo.checkItems = savedInstanceState.getBooleanArray("mCheckedItems");
	}

	/*
	 * When user choose to cancel the AlertDialog
	 */
	private void cancelAcuConfirm() {
		// Cancel black-lists every apk URL of an optional update, then broadcasts APP_RUNCANCEL to
		// APP_PLATFORM permission holders.
		insertAcuBlackListData(false);

		//
		//Set the download task status setting to false
		//
		FOTASettings.putBoolean(getContentResolver(), 18, false);
		
		//
		//Clear the pop up notification, no matter there are background downloading or not.
		//
		NotificationUtil.cancelAcuNotification(this, true);

		Intent cancelIntent = new Intent(ACTION_APP_RUNCANCEL);
		if (Const.LOG) Log.d(TAG, "cancelAcuConfirm() sendBroadcast Intent = " + cancelIntent);
		sendBroadcast(cancelIntent, "com.htc.permission.APP_PLATFORM");
	}

	/*
	 * Before sending the data to the download service, need to finish the update setting activity. After finish the activity, then send the downloading intent to the 
	 * download service.
	 */
	private void acuStartDownload() {
		// finish the updater settings before starting the download
		UpdaterUtil.finishUpdaterSettings(this);

		//
		//Keep only the checked apps in the detail and record the unchecked ones in the black list.
		//
		if(!mIsAutoUpdate)
		{
			// Relies on CHECKED_APP_LIST already being in mIntent; PositiveThread puts it there
			// first. On a JSON error mIntent keeps its unfiltered Detail, and the black list is
			// still written.
			try {
				mIntent = doParseAcuDetail(mIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}  
			insertAcuBlackListData(true);
		}
		
		// Auto update skips the filtering and the black list, so every app in the detail is
		// downloaded.
		String downloadRestriction = mIntent.getStringExtra(AcuConfirmActivity.DOWNLOAD_RESTRICTION);
		Intent downloadIntent = new Intent(this, StartDownloadService.class);
		// All extras of mIntent, including the filtered Detail and DOWNLOAD_RESTRICTION, are
		// forwarded. The service is addressed by explicit class and package.
		downloadIntent.putExtras(mIntent);
		downloadIntent.putExtra("update_type", Const.UpdateType.APU);

		if (Const.LOG) Log.d(TAG, "acuStartDownload() sendBroadcast Intent = " + downloadIntent);
		downloadIntent.setPackage("com.htc.updater");
		startService(downloadIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Const.LOG) Log.d(TAG, "onStop(): mNotifyAcuDownloadIntent" + mNotifyAcuDownloadIntent);
	}




	/**
	 * Keep only the checked apps in the "apk" array of the detail string, and remember if any of them needs a reboot.
	 * 
	 * @param intent
	 *          The intent holding the apk detail list, the checked items and the detail string.
	 * @return The intent with the filtered detail string.
	 */

	private Intent doParseAcuDetail(Intent intent) throws JSONException{

		ArrayList<String> apkDetailList = intent.getStringArrayListExtra("apkDetailList");
		boolean[] mCheckedItems = intent.getBooleanArrayExtra(CHECKED_APP_LIST);

		JSONObject jsonResponse = new JSONObject(intent.getStringExtra("Detail"));
		JSONArray jsonArray = jsonResponse.getJSONArray("apk");
		JSONArray jsonArray2 = new JSONArray();

		// mCheckedItems comes from convertCheckedItems(), so it is indexed in the same original
		// order as apkDetailList. Items are matched to JSON entries by app name (field 0), and
		// every JSON entry with that name is kept.
		for (int i = 0 ; i < apkDetailList.size() ; i++) {
			if(mCheckedItems[i]){
				String itemName = apkDetailList.get(i).split("@~")[0];
				if (Const.LOG) Log.d(TAG, "doParseAcuDetail : Item[" + i +"] : "+ itemName);
				int matchedFrom = jsonArray2.length();

				for (int j = 0; j < jsonArray.length(); j++) {
					if (jsonArray.getJSONObject(j).getString("appName").equals(itemName))
						jsonArray2.put(jsonArray.getJSONObject(j));
				}

				//check if the app need to reboot system
				if(jsonArray2.length() > matchedFrom && !SharedPreferencesUtil.isACUNeedReboot(this)){
					// Reads the last entry in the filtered array. Once the reboot flag is set,
					// later items are not examined. A missing rebootDevice key leaves "empty",
					// which counts as no reboot.
					JSONObject jsonObject = jsonArray2.getJSONObject(jsonArray2.length()-1);
					String needReboot="empty";
					try {
						needReboot = jsonObject.getString("rebootDevice");
					} catch (Exception e) {
						Log.e(TAG, "jsonObject get string error! "+e);
					}
					if(needReboot.equals("true"))
					{
						if (Const.LOG) Log.d(TAG, "The rebootDevice is true, Apk = " +  jsonObject.getString("appName") + " needs to reboot device later!");
						SharedPreferencesUtil.setACUNeedReboot(this, true);
					}
				}
			}
		}

		//Replace the original array with the parsed result
		jsonResponse.remove("apk");
		// Only the apk array is replaced, so every other key of the detail JSON reaches the
		// download service unchanged.
		jsonResponse.put("apk", jsonArray2);
		intent.putExtra("Detail", jsonResponse.toString());

		if (Const.LOG) Log.d(TAG, "doParseAcuDetail Detail: " + jsonResponse.toString());
		return intent;
	}

	/**
	 * Insert the ACU apks into black list table, if applied.
	 */
	private void insertAcuBlackListData(boolean isInstall) {
		if (Const.LOG) Log.d(TAG, "for ACU case, insert the black list data!");

		//If the app is unselected, then it should be in the black list table.
		if (!FOTADetail.isOptional(getContentResolver())) {
			if (Const.LOG) Log.d(TAG, "All of the apks are not optional, it will not insert to the black list table.");
		} else {
			ContentResolver cr = getContentResolver();
			ArrayList<String> apkUrl = FOTADetail.getAllApkUrl(cr, !isInstall);

			int checkedIndex = 0;
			// With isInstall false the array stays all false, so every optional apk URL goes into
			// the black list; this is the cancel path. With isInstall true, the checked flags of all
			// apps (required ones are checked) follow the order of the detail table.
			boolean mCheckedItems[] = new boolean[apkUrl.size()];
			if(isInstall)
			{
				mCheckedItems = mIntent.getBooleanArrayExtra(CHECKED_APP_LIST);
			}
			for (String tempString : apkUrl) {
				if (!mCheckedItems[checkedIndex++]) {
					FOTABlackList.insertBlackListData(cr, tempString);
				}
			}
		}
	}

	private void individualRunCancel() {
		mTapButton = true;
		cancelAcuConfirm();
		SharedPreferencesUtil.setTriggerFromIndividualFlag(this, false, "");
		if (Const.LOG) Log.d(TAG, "Individual case, don't show the AlertActivity. But intent to caller app.");

	}
	
	/**
	 * Get user key event; 
	 * on the back key, cancel the update if it was triggered from an individual app.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(Const.LOG) Log.i(TAG, "onKeyDown(), get Key = "+keyCode);
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(Const.LOG) Log.i(TAG, "onKeyDown():KEYCODE_BACK, send cancel intent if it's individual case.");		
			// Only the individual-app case cancels here; super still handles the back key.
			if(SharedPreferencesUtil.getTriggerFromIndividualFlag(this))
			{
				individualRunCancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(Const.LOG) Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		
		//Apply the HTC font scale again for the new configuration.
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
		HtcWrapConfiguration.applyHtcFontscale(this);

		//Update the common resources for the new configuration.
		HtcCommonUtil.updateCommonResConfiguration(this);
		
		//Update the Statusbar/Actionbar background for the new configuration.
		UpdaterUtil.switchStatusBarBkg(newConfig.orientation, getResources(), mWindowBkg, mActionBarExt, 
				mStatusBarColorDrawable, mActionBarColorDrawable, 
				mStatusBarTTDrawable, mActionBarTTDrawable);
	}

	private boolean isBiggerThenThreshold(int threshold) {
		// A negative threshold disables the check. Sizes are summed over checked items only;
		// ApkDetailList and checkItems share the display order.
		if(threshold < 0) return false;
		boolean isBigger = false;
		long totalSize = 0;
		
		for(int i=0; i<mAcuListInfo.ApkDetailList.size(); i++) {
			if(mAcuListInfo.checkItems[i]){
				// Field 2 is the size in bytes. The threshold is in MiB: 50 becomes 52,428,800
				// bytes, computed in long so it cannot overflow int. A total equal to the
				// threshold already counts as bigger.
				totalSize+=Integer.parseInt(mAcuListInfo.ApkDetailList.get(i).split("@~")[2]);
			}
		}
		
		// Total Size > Threshold?
		if(totalSize>=((long)threshold * 1024L * 1024L)){
			isBigger = true;
			if(Const.LOG) Log.d(TAG, "Total apk size is bigger than the data connection threshold, prompt dialog");
		}
		return isBigger;
	}

	private DialogInterface.OnClickListener mCancelDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts. mTapButton keeps onPause() from reposting the
			// notification.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mTapButton = true;
				cancelAcuConfirm();
				finish();
			}
		}
	};

	private DialogInterface.OnClickListener mBigThanThresholdDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mTapButton = true;
				// Turning wifi-only on before the thread starts makes setDownloadRestriction() put
				// "wifi" as the restriction.
				SharedPreferencesUtil.setWifiOnly(AcuConfirmActivity.this, true);
				PositiveThread positiveThread = new PositiveThread(getIntent());
				positiveThread.start();

				//Show the download progress toast for user to make sure the messaging.
				Toast.makeText(AcuConfirmActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();

				finish();

			}
		}
	};

	private DialogInterface.OnClickListener mDataFeeWarningDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mTapButton = true;

				PositiveThread positiveThread = new PositiveThread(getIntent());
				positiveThread.start();
				//Show the download progress toast for user to make sure the messaging.
				Toast.makeText(AcuConfirmActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();

				finish();

			}
		}
	};

	/**
	 * Runs the intranet check and starts the download off the UI thread. The activity is already
	 * finishing by then; the thread reads mIntent and mAcuListInfo.
	 */
	class PositiveThread extends Thread {
		Intent mGetIntent = null;
		public PositiveThread(Intent intent) {
			mGetIntent = intent;
		}

		public void run() {
			if (Const.LOG) Log.d(TAG, "positiveThread()!");

			try {
				//
				//Check if the intent is from notify
				boolean isFromNotify =mGetIntent.getBooleanExtra("from_notify", false);


				// The intranet check is skipped when the checkin status is 1 or the screen was
				// opened from the notification. The first detail entry inside the intranet while
				// the device is outside it aborts the download and clears the notification.
				if (UpdaterUtil.getAcuCheckinStatus() != 1 && !isFromNotify) {
					ArrayList<String> local_list = mIntent.getStringArrayListExtra("apkDetailList");
					for (String tempString : local_list) {
						if (Const.LOG) Log.d(TAG, "Acu check intranet error, the download path = " + tempString);
						if (UpdaterNetworkCheck.isDownloadPathInsideIntranet(tempString, false) && UpdaterNetworkCheck.isOutIntranetError(AcuConfirmActivity.this)) {
							UpdaterNetworkCheck.displayOutIntranetErrorMessage(AcuConfirmActivity.this);
							NotificationUtil.cancelAcuNotification(AcuConfirmActivity.this, false);
							return;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "PositiveThread run() errir! "+e);
			}
			// Order matters here: the checked flags and the restriction must be in mIntent before
			// acuStartDownload() reads them.
			mIntent.putExtra(CHECKED_APP_LIST, convertCheckedItems());
			mIntent = setDownloadRestriction(mIntent);
			acuStartDownload();
		}
	};


	/**
	 * Handles the footer buttons: install starts the download of the checked apps (after a warning dialog if needed),
	 * cancel rejects the app update.
	 */
	private class footerBtnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btn_install) {
				// Both dialogs apply only when wifi-only is off, and the size threshold dialog
				// takes precedence over the data fee warning. Otherwise the download starts at
				// once. Every path that starts a download or cancels sets mTapButton first, so
				// onPause() does not repost the notification.
				if (Const.LOG) Log.d(TAG, " Btn Install clicked");

				//Store the total number of apps to install.
				SharedPreferencesUtil.setTotalInstallAppNumber(AcuConfirmActivity.this, getCheckedNumber());

				// if WifiOnly is off and the total size is too big or data fee warning applies, show a dialog
				if (isBiggerThenThreshold(UpdaterCustomizeCheck.getCapacityThreshold()) && (!SharedPreferencesUtil.getWifiOnly(AcuConfirmActivity.this))) {
					showDialog(DIALOG_ID_BIGGER_THAN_THRESHOLD);
				}  else if (UpdaterCustomizeCheck.isPackageShowDataFeeWarning(AcuConfirmActivity.this) && (!SharedPreferencesUtil.getWifiOnly(AcuConfirmActivity.this))) {
					showDialog(DIALOG_ID_DATAFEE);
				} else {
					mTapButton = true;
					PositiveThread positiveThread = new PositiveThread(getIntent());
					positiveThread.start();

					//Show the download progress toast for user to make sure the messaging.
					Toast.makeText(AcuConfirmActivity.this, R.string.toast_download_progress, Toast.LENGTH_LONG).show();

					finish();
				}
			} else if (v.getId() == R.id.btn_cancel) {
				if (Const.LOG) Log.i(TAG, "App update download is rejected by user!");
				
				// A cancel triggered from an individual app skips the dialog and finishes at once.
				if(SharedPreferencesUtil.getTriggerFromIndividualFlag(AcuConfirmActivity.this))
				{
					individualRunCancel();
					finish();
				}
				else
				{
					// To cancel the downloading.
					showDialog(DIALOG_ID_CANCEL);
				}
			}

		}

	}

}
