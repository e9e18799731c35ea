/*
 * Shows a full-screen confirmation screen for a COTA package download, with the status bar
 * disabled and several system keys swallowed. onCreate takes the force-update and Wi-Fi-only flags
 * from a COTA_CONFIRM intent or from COTA settings. It then builds a list with a
 * feature-description header and an optional Wi-Fi-only toggle row, and wires three footer
 * buttons. OK and Cancel start a FOTA_ALERT activity that carries this intent's extras, while
 * Later and the ACTION_FINISH_MAIN_UI broadcast run COTAFinishOOBEThread, which restores the
 * status bar, disables this component and then installs, notifies or returns home. Static fields
 * keep the toggle state, the first-create flag and the status-bar lock across recreated instances
 * in the same process, and each resume checks the downloads table to jump to CotaProgressActivity
 * while a matching download is unfinished.
 */
package com.htc.updater.ui;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Downloads;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

public class CotaConfirmFullActivity extends Activity {
    private static final String TAG = "UpdaterAPK | " + CotaConfirmFullActivity.class.getSimpleName();

    /**
     * When the launching intent carries this action, onCreate reads forceUpdate and showWifiOnly
     * from its extras; any other launch reads COTA settings 6 and 7 instead.
     */
    public static final String ACTION_COTA_MAIN_UI = "com.htc.updater.COTA_CONFIRM";
    /**
     * Broadcast action handled by mCotaFinishReceiver; its confirm_result extra chooses which
     * branch COTAFinishOOBEThread takes.
     */
    public static final String ACTION_FINISH_MAIN_UI = "com.htc.updater.FINISH_COTA_MAIN_UI";

    /**
     * Extra key read by mCotaFinishReceiver. The values below are the cases COTAFinishOOBEThread
     * switches on; CONFIRM_RESULT_UNKNOW, which is also the default when the extra is absent,
     * makes both the receiver and the thread do nothing.
     */
    public static final String VAR_CONFIRM_RESULT = "confirm_result";
    public static final int CONFIRM_RESULT_UNKNOW = -1;
    public static final int CONFIRM_RESULT_INSTALL = 0;
    public static final int CONFIRM_RESULT_LATER = 1;
    public static final int CONFIRM_RESULT_CANCEL = 2;
    public static final int CONFIRM_RESULT_CANCEL_OPTIONAL = 3;

    private ItemsAdapter mItemsAdapter = null;
    private HtcListView mMediaListView = null;
    Intent mIntent;
    /**
     * Assigned in every onCreate before it is read, so the unboxing in initLayout, onStart and
     * setDownloadRestriction sees a value. When true, the toggle row is not offered and OK always
     * marks the download as Wi-Fi only.
     */
    private Boolean showWiFiOnly;
    /**
     * False when Wi-Fi only is imposed. The adapter then has no rows, no click listener or
     * separator is added, and mWifiOnlyChecked can no longer be changed by the user.
     */
    private boolean mHasDownloadOption = true;
    private int mThemeId = 0;
    /**
     * Font scale captured in onCreate after applyHtcFontscale; onResume compares against it to
     * detect a change that needs a recreate.
     */
    private float mHtcFontscale = 0.0f;
    private ActionBarExt mActionBarExt = null;
    /**
     * Layered window background built in initActionBar. It and the four drawables below are passed
     * to switchStatusBarBkg again on each configuration change and are dropped in onDestroy.
     */
    private LayerDrawable mWindowBkg = null;
    private Drawable mStatusBarColorDrawable = null;
    private Drawable mActionBarColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    /**
     * Guards registerReceiver in onStart, which runs on every return to the foreground, so the
     * receiver is registered once per instance.
     */
    private boolean mFinishReceiverRegistered = false;

    private static final int[] OPTIONS_RES_ID = new int[] {
            R.string.label_download_now,
            R.string.label_download_via_wifi, };

    private static final int[] OPTIONS_NOT_ALLOW_3G_ID = new int[] {};

    private static final int OPTION_DOWNLOAD_NOW = 1;
    private static final int OPTION_DOWNLOAD_VIA_WIFI = 2;

    /**
     * Static, so the status bar is disabled only by the first initLayout in the process, not on
     * every recreate.
     */
    private static Boolean isNotificationLocked = false;
    /**
     * Static Wi-Fi-only choice; it survives recreation of the activity, which is why onCreate
     * seeds it only on the first create.
     */
    private static boolean mWifiOnlyChecked = false;
    /**
     * True until the end of the first onCreate in the process. It gates the initial checkbox
     * seeding in onCreate and the before-first-time-fail preference in initLayout, which runs
     * before this flag is cleared.
     */
    private static boolean mIsFirstTimeCreate = true;

    /**
     * The finish work runs on a new COTAFinishOOBEThread rather than inside onReceive; a missing
     * or unknown result is ignored.
     */
    private BroadcastReceiver mCotaFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.LOG)
                Log.d(TAG, "mCotaFinishReceiver onReceive");
            int confirm_result = intent.getIntExtra(VAR_CONFIRM_RESULT, CONFIRM_RESULT_UNKNOW);
            if (confirm_result != CONFIRM_RESULT_UNKNOW){
                COTAFinishOOBEThread mCOTAFinishOOBEThread = new COTAFinishOOBEThread(confirm_result);
                mCOTAFinishOOBEThread.start();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Const.LOG)
            Log.d(TAG, "onCreate()");
        // The font scale must be applied before the configuration is read on the next line, so the
        // stored value matches the one onResume compares with.
        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // One observer is registered under ids 0 and 1; onResume polls it for a change and
        // onDestroy unregisters both ids.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);
        // Window features must be requested before setContentView, which happens later in
        // initLayout; Android throws if the order is reversed.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        mIntent = getIntent();

        getWindow().setBackgroundDrawableResource(R.drawable.common_app_bkg);

        Boolean forceUpdate = false;
        if (mIntent != null && ACTION_COTA_MAIN_UI.equals(mIntent.getAction())) {
            forceUpdate = mIntent.getBooleanExtra("forceUpdate", false);
            showWiFiOnly = mIntent.getBooleanExtra("showWifiOnly", false);
        } else {
            forceUpdate = COTASettings.getBoolean(getContentResolver(), 6, false);
            showWiFiOnly = COTASettings.getBoolean(getContentResolver(), 7, false);
        }

        // An optional package is not also forced: the optional extra on mIntent is set to false
        // and force update is dropped before it is stored process-wide.
        if (forceUpdate && UpdaterUtil.isOptionalCotaPackage(mIntent)) {
            if (Const.LOG)
                Log.d(TAG, "The Optional and ForceUpdate value are true, set to false by request.");
            mIntent.putExtra("optional", false);
            forceUpdate = false;
        }

        // Marks the flow as in progress; COTAFinishOOBEThread clears it on completion and also
        // when any step throws.
        SharedPreferencesUtil.setCotaFromOobeFlag(this, true);

        UpdaterUtil.setCotaForceUpdate(forceUpdate);

        // Wi-Fi only is imposed either by the customization check or by the caller, so the
        // checkbox value is forced on and the option row is not offered.
        if (UpdaterCustomizeCheck.isNotAllow3G(this) || showWiFiOnly) {
            mWifiOnlyChecked = true;
            mHasDownloadOption = false;
        } else {
            mHasDownloadOption = true;
        }

        initLayout();
        if (mItemsAdapter != null) {
            // The initial checkbox state comes from FOTA setting 19 or the O2 customization only
            // on the first create. After a recreate, the user's toggle is kept. With no option
            // row, the value set a few lines above is kept.
            if(mIsFirstTimeCreate && mHasDownloadOption){
                if (FOTASettings.getBoolean(getContentResolver(), 19, false)
                    || UpdaterCustomizeCheck.isO2DE_O2UK()) {
                    mWifiOnlyChecked = true;
                } else {
                    mWifiOnlyChecked = false;
                }
            }
            mItemsAdapter.notifyDataSetChanged();
        }

        if (mIsFirstTimeCreate){
            if (Const.LOG)
                Log.d(TAG, "It's first time CotaConfirmFullActivity onCreate");
            mIsFirstTimeCreate = false;
        }
        if (Const.LOG)
            Log.d(TAG, "onCreate(), Wi-Fi Only Checked = " + mWifiOnlyChecked);
    }

    /**
     * Must run after setContentView, since it looks up the overlap layout and the action bar; it
     * sets the background fields that onConfigurationChanged reuses.
     */
    private void initActionBar() {
        if(Const.LOG) Log.d(TAG, "initActionBar()");
        ((HtcOverlapLayout)findViewById(R.id.overlap)).setInsetStatusBar(true);
        mActionBarExt = new ActionBarExt(this, getActionBar());
        Window window = getWindow();
        mWindowBkg = UpdaterUtil.initStatusBarColorByLayerDrawable(this , window);
        mStatusBarColorDrawable = mWindowBkg.getDrawable(0);
        mActionBarColorDrawable = mWindowBkg.getDrawable(0);
        mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 0);
        mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(this, 2);
        // Picks the status bar and action bar backgrounds for the current orientation;
        // onConfigurationChanged repeats this call with the new orientation.
        UpdaterUtil.switchStatusBarBkg(getResources().getConfiguration().orientation, getResources(), mWindowBkg, mActionBarExt, mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);
        if(Const.LOG) Log.v(TAG, "onCreate()... mActionBarTTDrawable = " + mStatusBarTTDrawable + ", mActionBarTTDrawable = " + mActionBarTTDrawable);
        ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();
        ActionBarDropDown actionBarDropDown = new ActionBarDropDown(this);
        actionBarContainer.addCenterView(actionBarDropDown);
        actionBarDropDown.setPrimaryText(R.string.title_cota_download);
    }

    /**
     * Builds the list as header views followed by the adapter rows: the description is position 0,
     * the separator (added only with the option row) position 1, and the option row position 2.
     */
    private void initLayout() {
        if (Const.LOG)
            Log.d(TAG,
                    "initLayout():showWiFiOnly=" + showWiFiOnly + ", forceUpdate=" + UpdaterUtil.IsCotaForceUpdate()
                            + ", isNotificationLocked=" + isNotificationLocked);

        // Disabling happens once per process; see isNotificationLocked.
        if (!isNotificationLocked) {
            disableStatusBar();
            isNotificationLocked = true;
        }

        setContentView(R.layout.common_cota_download_fullscreen_layout);
        initActionBar();

        mMediaListView = (HtcListView) findViewById(R.id.media_item_listview);

        // header
        View description_view = getLayoutInflater().inflate(R.layout.specific_cota_download_fullscreen_header, null, false);
        // Added as not selectable, so taps on the description are not delivered to
        // MediaItemClickListener.
        mMediaListView.addHeaderView(description_view, null, false);

        // items
        mItemsAdapter = new ItemsAdapter();
        mMediaListView.setAdapter(mItemsAdapter);
        mMediaListView.setHeaderDividersEnabled(false);
        // Single choice mode, the toggle listener and the separator are attached only when the
        // option row exists.
        if (mHasDownloadOption) {
            mMediaListView.setOnItemClickListener(new MediaItemClickListener());
            mMediaListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // seperator
            HtcListItemSeparator mediaSeparator = new HtcListItemSeparator(this);
            mediaSeparator.setBackgroundStyle(0);
            mediaSeparator.setText(0, R.string.acu_download_separator);
            mMediaListView.addHeaderView(mediaSeparator, null, false);
            // Position 1 is the separator header. It gets divider type 0, and every other position
            // gets type 1.
            mMediaListView.setDividerController(new IDividerController() {
                public int getDividerType(int position) {
                    return position == 1 ? 0 : 1;
                }
            });
        }

        // Recorded only on the first create in the process with force update on; onResume reads
        // this preference to hide Later and Cancel.
        if (UpdaterUtil.IsCotaForceUpdate() && mIsFirstTimeCreate) {
            SharedPreferencesUtil.setBeforeFirstTimeFail(CotaConfirmFullActivity.this, true);
        }
        // footer buttons
        HtcFooter footer = (HtcFooter) findViewById(R.id.footer);
        footer.ReverseLandScapeSequence(true);
        HtcFooterButton btnOk = ((HtcFooterButton) findViewById(R.id.btn_ok));
        HtcFooterButton btnLater = ((HtcFooterButton) findViewById(R.id.btn_later));
        HtcFooterButton btnCancel = ((HtcFooterButton) findViewById(R.id.btn_cancel));
        // Optional packages relabel Cancel as No; onResume repeats this check against the current
        // mIntent.
        if (UpdaterUtil.isOptionalCotaPackage(mIntent)) {
            btnCancel.setText(getText(R.string.btn_no));
        }
        // Each button gets its own listener instance, and the listener branches on the clicked
        // view's id.
        btnOk.setOnClickListener(new footerBtnOnClickListener());
        btnLater.setOnClickListener(new footerBtnOnClickListener());
        btnCancel.setOnClickListener(new footerBtnOnClickListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Const.LOG)
            Log.d(TAG, "onStart()");
        // The current intent is replayed through onNewIntent on every start, so the feature text
        // is reloaded from COTA settings each time the screen comes back.
        mIntent = getIntent();
        onNewIntent(mIntent);
        IntentFilter mFinishFilter = new IntentFilter();
        mFinishFilter.addAction(ACTION_FINISH_MAIN_UI);
        if (!mFinishReceiverRegistered) {
            // Only senders holding this permission can deliver the finish broadcast.
            registerReceiver(mCotaFinishReceiver, mFinishFilter, "com.htc.permission.APP_PLATFORM", null);
            mFinishReceiverRegistered = true;
        }

        // Example: showWiFiOnly true, Wi-Fi off, isIPTOn false and mobile data on, so only a
        // mobile connection is up; an alert with type 52 is started. If Wi-Fi is on or mobile data
        // is off, no alert is shown.
        if (showWiFiOnly && !UpdaterNetworkCheck.isWifiOn(this) && !UpdaterNetworkCheck.isIPTOn(this) && UpdaterNetworkCheck.isMobileDataOn(this)) {
            if (Const.LOG)
                Log.d(TAG, "Mobile connection only and showWiFiOnly, prompt alert dialog");
            Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
            alertIntent.putExtra("alert_type", 52);
            startActivity(alertIntent);
        }

        if (isFinishing()) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Const.LOG)
            Log.d(TAG, "onResume()");
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if(Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        // On a font scale or theme change, the observer flag is cleared first so the same change
        // is not seen again, and a recreate is posted.
        if (checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        UpdaterUtil.setCotaSourceAction(-1);

        HtcFooterButton btnCancel = ((HtcFooterButton) findViewById(R.id.btn_cancel));
        HtcFooterButton btnLater = ((HtcFooterButton) findViewById(R.id.btn_later));
        if (UpdaterUtil.isOptionalCotaPackage(mIntent)) {
            btnCancel.setText(getText(R.string.btn_no));
        }

        // Under force update, the before-first-time-fail preference decides. When set, Later and
        // Cancel are hidden and only OK remains; when unset, both are shown. Without force update,
        // their visibility is left as the layout has it.
        if (UpdaterUtil.IsCotaForceUpdate()) {
            if (SharedPreferencesUtil.getBeforeFirstTimeFail(CotaConfirmFullActivity.this)) {
                btnCancel.setVisibility(View.GONE);
                btnLater.setVisibility(View.GONE);
            } else {
                btnLater.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
            }
        }
        // Any COTA notification is cancelled whenever this screen resumes, including one posted by
        // the Later branch.
        NotificationUtil.cancelCotaNotification(CotaConfirmFullActivity.this);
        // Checks the downloads table off the main thread and moves to CotaProgressActivity if the
        // COTA download has not completed.
        CotaShowProgressThread cotaShowProgressThread = new CotaShowProgressThread();
        cotaShowProgressThread.start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Const.LOG)
            Log.d(TAG, "onNewIntent()");
        setIntent(intent);

        mIntent = intent;
        String feature = COTASettings.getString(getContentResolver(),5);
        if(Const.LOG)Log.d(TAG,"the feature string = " + feature);
        String feature_list = "";
        if(!TextUtils.isEmpty(feature) && feature != null){
            // Entries are separated by a literal double bar, escaped for the regex. Example: Fix
            // A||Fix B||||Fix C splits into Fix A, Fix B, an empty entry and Fix C, and renders as
            // Fix A followed by the lines - Fix B and - Fix C. The first entry is used as is, and
            // later empty entries are dropped.
            String features[] = TextUtils.split(feature.toString(), "\\|\\|");
                // A string without the separator is shown unchanged.
                if(features.length == 1){
                    feature_list = feature;
                } else {
                    boolean isFirstString = true;
                    for(String f : features){
                        if(isFirstString){
                            feature_list = f;
                        } else if (!isFirstString && !TextUtils.isEmpty(f)) {
                            feature_list = feature_list + "\n- " + f;
                        }
                        isFirstString = false;
                    }
                }

        }
        ((TextView) findViewById(R.id.cota_download_info)).setText(feature_list);
    }

    @Override
    protected void onDestroy() {
        if (Const.LOG)
            Log.d(TAG, "onDestroy");
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered, for example if the
            // activity is destroyed before onStart; the exception is only logged.
            unregisterReceiver(mCotaFinishReceiver);
        } catch (Exception e) {
            Log.e(TAG, "can't unregis receiver! " + e);
        }
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        // Drops the drawables and the observer so the destroyed instance no longer holds them.
        mWindowBkg = null;
        mStatusBarColorDrawable = null;
        mActionBarColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    /**
     * Any selectable row toggles the Wi-Fi-only choice without checking position, since there is
     * at most one option row; the refresh redraws the checkbox from the static field.
     */
    class MediaItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mWifiOnlyChecked = !mWifiOnlyChecked;
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Supplies at most one row, the Wi-Fi-only option, and only when mHasDownloadOption is set.
     * Rows have no backing object, so getItem returns null and ids are just positions.
     */
    class ItemsAdapter extends BaseAdapter {
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            int count = 0;
            if (mHasDownloadOption) {
                count += 1;
            }
            return count;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (Const.LOG)
                Log.d(TAG, "getView(), position: " + Integer.toString(position));
            // A fresh view is inflated on every call and convertView is not reused, so each
            // notifyDataSetChanged rebuilds the row from mWifiOnlyChecked.
            View view = getLayoutInflater().inflate(R.layout.common_download_prompt_option, null);
            if (mHasDownloadOption) {
                HtcListItem listItem = (HtcListItem) view.findViewById(R.id.wifi_only_listItem);
                HtcListItem2LineText wifiOnly_text = (HtcListItem2LineText) view.findViewById(R.id.wifi_only_text);
                wifiOnly_text.setSecondaryTextSingleLine(false);
                // Position is 0 here because getCount is at most 1, so the first entries of
                // ConfirmActivity's title and summary arrays are used.
                wifiOnly_text.setPrimaryText(ConfirmActivity.CHECKBOX_TITLE[position]);
                wifiOnly_text.setSecondaryText(ConfirmActivity.CHECKBOX_SUMMARY[position]);

                HtcCheckBox checkBox = (HtcCheckBox) view.findViewById(R.id.wifi_only_checkbox);
                // The checkbox is display-only; taps land on the list row, and
                // MediaItemClickListener flips mWifiOnlyChecked.
                checkBox.setFocusable(false);
                checkBox.setClickable(false);
                checkBox.setChecked(mWifiOnlyChecked);
                listItem.setVisibility(View.VISIBLE);
                listItem.setLastComponentAlign(true);
            } else {
                view.findViewById(R.id.wifi_only_listItem).setVisibility(View.GONE);
            }

            return view;
        }
    }

    private class footerBtnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
            // All extras of the current intent are copied into the alert, so the alert activity
            // receives the same package extras this screen got.
            alertIntent.putExtras(mIntent);
            if (v.getId() == R.id.btn_ok) {
                if (Const.LOG)
                    Log.d(TAG, " Btn OK clicked");
                // OK sets alert_type and the wifiOnly extra, and stores the choice in FOTA setting
                // 5.
                alertIntent = setDownloadRestriction(alertIntent);
            } else if (v.getId() == R.id.btn_cancel) {
                if (Const.LOG)
                    Log.i(TAG, "Cota update download is rejected by user!");
                alertIntent.putExtra("alert_type", 50);
            } else if (v.getId() == R.id.btn_later) {
                if (Const.LOG)
                    Log.i(TAG, "Cota update download is postpone by user");
                // Later skips the alert and runs the finish thread directly with
                // CONFIRM_RESULT_LATER.
                COTAFinishOOBEThread cotaFinishOOBEThread = new COTAFinishOOBEThread(CONFIRM_RESULT_LATER);
                cotaFinishOOBEThread.start();
                return;
            }
            if (Const.LOG)
                Log.d(TAG, "alertIntent = " + alertIntent);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alertIntent);
        }

    }

    /**
     * Records the Wi-Fi-only choice in FOTA setting 5 and the matching extras, then returns the
     * same intent. If showWiFiOnly is true, the result is always type 49, setting true and
     * wifiOnly true, whatever the checkbox shows. Otherwise a checked box gives 49 and true, and
     * an unchecked box gives 48 and false.
     */
    private Intent setDownloadRestriction(Intent intent) {
        ContentResolver cr = getContentResolver();
        // Keep download confirm value in FOTA DB
        if (showWiFiOnly) {
            intent.putExtra("alert_type", 49);
            FOTASettings.putBoolean(cr, 5, true);
            intent.putExtra("wifiOnly", true);
        } else {
            if (mWifiOnlyChecked) {
                if (Const.LOG)
                    Log.d(TAG, "setDownloadRestriction : Wifi Only = true");
                intent.putExtra("alert_type", 49);
                FOTASettings.putBoolean(cr, 5, true);
            } else {
                if (Const.LOG)
                    Log.d(TAG, "setDownloadRestriction : Wifi Only = false");
                intent.putExtra("alert_type", 48);
                FOTASettings.putBoolean(cr, 5, false);
            }
            intent.putExtra("wifiOnly", mWifiOnlyChecked);
        }
        return intent;
    }

    /**
     * Relies on initActionBar having set the background fields; only the font scale, common
     * resources and backgrounds are updated here, and the layout is not rebuilt.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
        UpdaterUtil.switchStatusBarBkg(newConfig.orientation, getResources(), mWindowBkg, mActionBarExt, mStatusBarColorDrawable, mActionBarColorDrawable, mStatusBarTTDrawable, mActionBarTTDrawable);
    }

    /**
     * Looks up downloads whose entity equals the COTA URL in setting 2, reading column 2 of the
     * projection as the status and column 0 as the id. Only the first matching row is checked; no
     * row or a completed status does nothing. Errors are logged, and the cursor is closed in every
     * case.
     */
    private class CotaShowProgressThread extends Thread {
        @Override
        public void run() {
            if (Const.LOG)
                Log.d(TAG, "CotaShowProgressThread()");
            String cotaUrl = COTASettings.getString(getContentResolver(), 2);
            Cursor cotaCursor = null;
            if (Const.LOG)
                Log.d(TAG, "the cota url = " + cotaUrl);
            try {
                cotaCursor = getContentResolver().query(DownloadProvider.DOWNLOADS_URI, UpdaterSettings.QUERY_COTA_PROJECTION,
                        "entity=?", new String[] { cotaUrl }, null);
                if (cotaCursor != null && cotaCursor.moveToNext()
                        && !Downloads.Impl.isStatusCompleted(cotaCursor.getInt(2))) {
                    Intent cotaIntent = new Intent();
                    cotaIntent.setClass(CotaConfirmFullActivity.this, CotaProgressActivity.class);
                    cotaIntent.putExtra("uri", cotaUrl);
                    cotaIntent.putExtra("_ID", cotaCursor.getInt(0));
                    cotaIntent.putExtra("URL", cotaUrl);
                    cotaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(cotaIntent);
                }
            } catch (Exception e) {
                Log.e(TAG, "CotaShowProgressThread() cota error!", e);
            } finally {
                if (cotaCursor != null) {
                    cotaCursor.close();
                }
            }
        }
    };

    private class COTAFinishOOBEThread extends Thread {
        int confirm_result = CONFIRM_RESULT_UNKNOW;

        public COTAFinishOOBEThread(int result) {
            confirm_result = result;
        }

        @Override
        public void run() {
            if (Const.LOG)
                Log.d(TAG, "COTAFinishOOBEThread() : confirm_result = " + confirm_result);
            try {
                // For every known result: re-enable the status bar, disable this activity's
                // component while keeping the process alive, and clear the OOBE flag, before
                // branching on the result.
                if (confirm_result != CONFIRM_RESULT_UNKNOW) {
                    enableStatusBar();
                    ComponentName mainComponent = new ComponentName(CotaConfirmFullActivity.this, CotaConfirmFullActivity.class);
                    getPackageManager().setComponentEnabledSetting(mainComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    SharedPreferencesUtil.setCotaFromOobeFlag(CotaConfirmFullActivity.this, false);
                    switch (confirm_result) {
                        // INSTALL never calls startRosie, so this activity is not finished on this
                        // branch.
                        case CONFIRM_RESULT_INSTALL:
                            Cursor cursor = null;
                            String update_path = "";
                            try {
                                // Takes the _data path of the first COTA row in the downloads
                                // table; no row or a query error leaves update_path empty, and
                                // then the extract service is skipped.
                                cursor = getContentResolver().query(DownloadProvider.DOWNLOADS_URI, new String[] {
                                        "_data"
                                }, "update_type=?", new String[] {
                                        Const.UpdateType.COTA.toString()
                                }, null);
                                if (cursor != null && cursor.moveToNext()) {
                                    update_path = cursor.getString(0);
                                } else {
                                    Log.e(TAG, "can't find COTA info in Download DB");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "cursor get cota info error! " + e);
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            if (!TextUtils.isEmpty(update_path)) {
                                // The file path is appended directly to the provider's content URI
                                // prefix, and read permission on that URI is granted to the
                                // extract service's package before the service is started.
                                Uri fileUri = Uri.parse("content://com.htc.updater.file" + update_path);
                                grantUriPermission("com.htc.checkinprovider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (Const.LOG)
                                    Log.d(TAG, "Start COTA extract service, uri = " + fileUri.toString());
                                Intent it = new Intent();
                                it.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.HtcExtractService");
                                it.setPackage("com.htc.checkinprovider");
                                it.putExtra("isForCOTAPartition", true);
                                it.putExtra("uriString", fileUri.toString());
                                it.putExtra("replaceScene", true);
                                startService(it);
                            } else {
                                Log.e(TAG, "Can't find the COTA path, skip this update.");
                            }
                            break;
                        case CONFIRM_RESULT_LATER:
                            // mIntent is reused: its action and component are replaced so the
                            // notification targets UpdaterReceiver with the COTA_UPDATE action
                            // while keeping the original extras; then home is shown and this
                            // activity finishes.
                            mIntent.setAction("com.htc.cota.COTA_UPDATE");
                            ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
                            mIntent.setComponent(comp);
                            NotificationUtil.notifyCotaDownload(CotaConfirmFullActivity.this, mIntent, false);
                            startRosie();
                            break;
                        case CONFIRM_RESULT_CANCEL_OPTIONAL:
                            // The package URL from COTA setting 2 is handed to
                            // SetupBlacklistThread; with no break, this case falls through and
                            // also returns to home.
                            UpdaterUtil.SetupBlacklistThread setupBlacklistThread = new UpdaterUtil.SetupBlacklistThread(CotaConfirmFullActivity.this, COTASettings.getString(
                                    CotaConfirmFullActivity.this.getContentResolver(), 2));
                            setupBlacklistThread.start();
                        case CONFIRM_RESULT_CANCEL:
                            startRosie();
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception clears the OOBE flag; steps already done, such as re-enabling the
                // status bar or disabling the component, are not undone.
                SharedPreferencesUtil.setCotaFromOobeFlag(CotaConfirmFullActivity.this, false);
                Log.e(TAG, "UpdaterFinishThread run() error! " + e);
            }
        }
    }

    private void enableStatusBar() {
        if (Const.LOG)
            Log.d(TAG, "enableStatusBar");
        StatusBarManager statusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        // DISABLE_NONE lifts the restrictions applied by disableStatusBar.
        statusBar.disable(StatusBarManager.DISABLE_NONE);
    }

    private void disableStatusBar() {
        if (Const.LOG)
            Log.d(TAG, "disableStatusBar");
        StatusBarManager statusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        // Applies a fixed set of disable flags; reached once per process from initLayout.
        statusBar.disable(0x01010000);
    }

    /**
     * Launches the home screen in a new task, then finishes this activity; used by the Later,
     * Cancel and optional-cancel results.
     */
    private void startRosie() {
        Intent home = new Intent();
        home.setAction(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(home.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // ignore HOME event here
        if (Const.LOG)
            Log.d(TAG, "onKeyDown(), get Key = " + keyCode);
        // Back, home, search, call and menu are consumed by returning true, so they cannot leave
        // the confirmation through this path; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.onKeyDown(keyCode, msg);
        }
    }
}
