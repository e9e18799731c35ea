/*
 * Hosts the software-update settings screen: a preference list with Wi-Fi-only and auto-update
 * checkboxes, optional roaming and location-upload checkboxes, and a footer button that starts a
 * manual update check. A check shows a progress dialog and starts CheckUpdateThread, which gathers
 * update and download records and network state, then opens an alert screen, verifies an
 * already-downloaded package or starts the check-in service. On each resume
 * UpdaterShowProgressThread looks for unfinished downloads and reopens their progress screens; if
 * it finds none, it may post to ChecinHandler to start a check automatically. Checkbox changes
 * that can cost mobile data go through confirmation dialogs. Each dialog's click and dismiss
 * listeners share a confirmed flag. Two permission-guarded broadcasts either finish the screen or
 * swap the checking dialog for an up-to-date message.
 */
package com.htc.updater.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Downloads;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.libs.preference.HtcCheckBoxPreference;
import com.htc.libs.preference.HtcPreference;
import com.htc.libs.preference.HtcPreferenceActivity;
import com.htc.libs.preference.HtcPreferenceScreen;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Work is split across threads: lifecycle callbacks, dialogs and ChecinHandler run on the UI
 * thread, while CheckUpdateThread, UpdaterShowProgressThread and UpdaterFinishThread run on their
 * own threads. The worker threads read and write fields such as mIsRecheck, mFromIntent and
 * mIsProgressForeground.
 */
public class UpdaterSettings extends HtcPreferenceActivity {
    private static final String TAG = "UpdaterAPK | " + UpdaterSettings.class.getSimpleName();
    /**
     * Broadcast action handled by mFinishReceiver, which finishes this screen after
     * DELAY_FINISH_TIME. Only senders holding the permission named at registration in onStart are
     * delivered.
     */
    public static final String ACTION_FINISH_MAIN_UI = "com.htc.updater.FINISH_MAIN_UI";
    /**
     * Broadcast action handled by mUpToDateReceiver, which closes the checking dialog and shows
     * the up-to-date dialog. It is only received between onStart and onStop.
     */
    public static final String ACTION_SHOW_UP_TO_DATE = "com.htc.updater.SHOW_UP_TO_DATE";
    public static final String PERIODIC_CHECKIN_KEY = "periodic_checkin";
    /**
     * Serves two roles: it is the key of the roaming checkbox added in the generic-testing layout,
     * and the name of the boolean extra that tells the check-in service whether roaming is
     * enabled.
     */
    public static final String ROAMING_ENABLE_KEY = "roaming_enable";
    /**
     * Column order matters: readers fetch by index, with getInt(0) for the id, getString(1) for
     * the entity, getInt(2) for the status and getString(3) for the title.
     */
    public static final String QUERY_COTA_PROJECTION[] = {
            "_id",
            "entity", "status",
            "title"
    };
    /**
     * Extra name under which CheckUpdateThread passes mIsRecheck to the check-in service.
     */
    public static final String VAR_IS_RECHECK = "isRecheck";
    /**
     * Dialog ids passed to showDialog, dismissDialog and removeDialog. onCreateDialog builds
     * dialogs for CHECKING, UP_TO_DATE and the three data-fee ids, and each of these has a dismiss
     * path that calls removeDialog or is built without state, so the next showDialog gets a fresh
     * dialog.
     */
    private static final int DIALOG_ID_CHECKING = 0;
    private static final int DIALOG_ID_SCHEDULE = 1;
    private static final int DIALOG_ID_SCHEDULE_OFF = 2;
    private static final int DIALOG_ID_IN_OOBE = 3;
    private static final int DIALOG_ID_UP_TO_DATE = 4;
    private static final int DIALOG_ID_WIFI_ONLY_UNCHECKED = 5;
    private static final int DIALOG_ID_AUTO_UPDATE_CHECKED = 6;
    private static final int DIALOG_ID_APU_AUTO_UPDATE_CHECKED = 7;
    /**
     * Used both as the checkbox's preference key and as the Settings.Secure name. The stored value
     * is "1" when upload is allowed and "0" when it is not.
     */
    private static final String KEY_LOCATION_UPLOAD = "location_upload_allowed";

    /**
     * Refreshed from SharedPreferencesUtil.getWifiOnly in initPreference on every resume, so it
     * reflects the stored value rather than only the last tap.
     */
    private HtcCheckBoxPreference mWifiOnlyPerference;
    /**
     * Set by mWifiDataFeeDialogClickListener when either button is pressed, then read and reset by
     * the dismiss listener. While it is false at dismissal, no button decided, so the Wi-Fi-only
     * box is re-ticked.
     */
    private boolean mWifiDataFeeConfirmed = false;
    private HtcCheckBoxPreference mAutoUpdatePreference;
    /**
     * Same handshake as mWifiDataFeeConfirmed, for the auto-download warning. An unconfirmed
     * dismissal unticks auto update.
     */
    private boolean mAutoUpdateDataFeeConfirmed = false;
    private HtcCheckBoxPreference mRoamingEnablePreference;
    private HtcCheckBoxPreference mApuAutoUpdatePreference;
    /**
     * Same handshake as mWifiDataFeeConfirmed, for the APU auto-update warning. An unconfirmed
     * dismissal unticks the APU checkbox.
     */
    private boolean mApuAutoUpdateDataFeeConfirmed = false;
    /**
     * Removed from the screen in onCreate unless UpdaterCustomizeCheck.isChinaProject() is true,
     * and only synchronised with Settings.Secure in that case.
     */
    private HtcCheckBoxPreference mLocationUploaderPreference;

    /**
     * Decides what dismissing the checking dialog means. When true, the dismissal cancels the
     * check-in. onPause and mUpToDateReceiver set it to false while the check-in status is 1, so
     * their own dismissals leave the check running, and the dismiss listener then sets it back to
     * true.
     */
    private boolean mCancelCheckin;
    /**
     * Launch intent, replaced in onNewIntent. Its "whoami" and "fromSettings" extras are removed
     * once acted on, so each triggers a check at most once per delivered intent.
     */
    private Intent mFromIntent;
    /**
     * Read once from the launch intent in onCreate. onNewIntent does not refresh it, and
     * CheckUpdateThread defaults it to VAR_UPDATER when it is null.
     */
    private String mWhoAmI;
    private final String VAR_WHO_AM_I = "whoami";
    private final String VAR_UPDATER = "updater";
    /**
     * Created in onCreate on the UI thread, so its messages are handled there. This lets
     * UpdaterShowProgressThread start a check, including showDialog, without touching UI from its
     * own thread.
     */
    private ChecinHandler mCheckinHandler;
    /**
     * Most recently started check thread. The checking dialog's dismiss listener stops it and
     * drops the reference when the user cancels.
     */
    private CheckUpdateThread mCheckUpdateThread;
    /**
     * Cleared by mFinishReceiver so that a UpdaterShowProgressThread still in its initial sleep
     * skips all of its work while the screen is finishing.
     */
    private boolean isNeedToShowProgressActivity = true;
    /**
     * Milliseconds UpdaterFinishThread sleeps before calling finish().
     */
    private final int DELAY_FINISH_TIME = 150;
    /**
     * Milliseconds UpdaterShowProgressThread sleeps before inspecting downloads.
     */
    private final int DELAY_SHOW_TIME = 50;
    /**
     * Set only by prepareStartCheckin. A check started from onResume through the whoami extra
     * sends whatever value the previous prepareStartCheckin left, or false.
     */
    private boolean mIsRecheck = false;
    /**
     * dataChanged() is called whenever a backed-up setting is committed, including on the OK paths
     * of the data-fee dialogs.
     */
    BackupManager mBackupManager = null;
    private final String VAR_FROM_SETTINGS = "fromSettings";
    /**
     * Reset at the start of every UpdaterShowProgressThread run and set when any FOTA, app-update
     * or COTA progress UI is launched. While true, the automatic check-in from Settings is
     * suppressed.
     */
    private boolean mIsProgressForeground = false;

    /**
     * Font scale recorded after applyHtcFontscale in onCreate. onResume passes it to
     * checkHtcFontscaleChanged to decide whether to recreate the activity.
     */
    private float mHtcFontscale = 0;

    // core widget's definition: action bar and the similar
    private ActionBarExt mActionBarExt = null;

    // background and divider's definition
    private LayerDrawable mWindowBkg = null;
    /**
     * The color and texture drawables are kept so that onConfigurationChanged can re-run
     * switchStatusBarBkg with the same objects for the new orientation. onDestroy drops them.
     */
    private Drawable mStatusBarColorDrawable = null;
    private Drawable mActionBarColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;

    // define observer here, but create its instance when using
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

    // boolean of periodic checkin
    private boolean mPeriodicCheckinConfirmed = false;
    private boolean mIsPeriodicCheckinChecked = false;

    /**
     * Setup order matters: the window feature, font scale and theme are applied before
     * super.onCreate and setContentView so the inflated layout uses them, and the preferences must
     * be inflated before any findPreference lookup below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Const.LOG) {
            Log.d(TAG, "onCreate, Package name =" + this.getPackageName());
        }

        // Window features have to be requested before content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(9);
        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;

        // register theme change observer and apply the theme
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // The same observer is registered for both categories 0 and 1 and unregistered for both in
        // onDestroy. onResume reads its isThemeChanged flag.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_updater_settings_layout);
        addPreferencesFromResource(R.xml.updater_settings);
        HtcFooter footer = (HtcFooter) findViewById(R.id.footer);
        HtcFooterButton butCheckNow = (HtcFooterButton) findViewById(R.id.btn_checknow);
        butCheckNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap records the current "recheck all" preference, clears notifications and
                // shows the checking dialog before the check thread starts.
                prepareStartCheckin(SharedPreferencesUtil.isRecheckAll(UpdaterSettings.this));
            }
        });
        // Generic-testing builds get two additions: a small label above the footer showing the
        // provisioning interval, and a roaming checkbox added in code. In other builds
        // mRoamingEnablePreference stays null, and onPreferenceTreeClick's identity comparison
        // with it never matches.
        if (UpdaterCustomizeCheck.isGenericTesting()) {
        	if (footer != null) {
        		// ID_LAYOUT is a final field with a constant initialiser, so it already holds 100
        		// here. The footer needs that id so the label's ABOVE rule can refer to it.
        		footer.setId(ID_LAYOUT);
        	}
        	TextView hour = new TextView(this);
        	// The interval is shown as a bare number, with no unit text.
        	String hourText = String.valueOf(UpdaterUtil.getProvisioningInterval(this));
        	hour.setText(hourText);
        	hour.setTextAppearance(this, R.style.list_body_secondary_xs);
        	final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        	final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
        			(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.ABOVE, ID_LAYOUT);
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        	contentLayout.addView(hour, params);
            if (Const.LOG) {
                Log.d(TAG, "It's generic testing case!");
            }
            // The checkbox is created in code rather than from updater_settings, so it only exists
            // on this path. Its key lets it be addressed the same way as the inflated preferences.
            mRoamingEnablePreference = new HtcCheckBoxPreference(this);
            mRoamingEnablePreference.setKey(ROAMING_ENABLE_KEY);
            mRoamingEnablePreference.setTitle(R.string.title_roaming_enable);
            mRoamingEnablePreference.setSummary(R.string.summary_roaming_enable);
            getPreferenceScreen().addPreference(mRoamingEnablePreference);
        }
        // Default meaning for the checking dialog: a dismissal counts as a user cancel until
        // onPause or mUpToDateReceiver clear this flag.
        mCancelCheckin = true;

        mWifiOnlyPerference = (HtcCheckBoxPreference) getPreferenceScreen()
                .findPreference("full_activity_network_wifi_only");
        mLocationUploaderPreference = (HtcCheckBoxPreference) getPreferenceScreen()
        		.findPreference(KEY_LOCATION_UPLOAD);
        // With isChinaProject the Wi-Fi-only title has "Wi-Fi" replaced by "WLAN" and the
        // location-upload checkbox stays. Otherwise that checkbox is removed, so its click branch
        // and initPreference branch are never reached.
        if (UpdaterCustomizeCheck.isChinaProject()) {
            mWifiOnlyPerference.setTitle(getText(R.string.full_title_wifi_only_50).toString()
                    .replace("Wi-Fi", "WLAN"));
        } else {
            getPreferenceScreen().removePreference(mLocationUploaderPreference);
        }

        // Created here, on the UI thread, so handleMessage runs on the UI thread.
        mCheckinHandler = new ChecinHandler();
        mAutoUpdatePreference = (HtcCheckBoxPreference) getPreferenceScreen()
                .findPreference("full_activity_auto_update");
        mApuAutoUpdatePreference = (HtcCheckBoxPreference) getPreferenceScreen()
                .findPreference("full_activity_auto_update_apu");

        // init Action Bar
        initActionBar();

        // The whoami extra is read here into mWhoAmI, but the extra itself stays in mFromIntent
        // until onResume consumes it to auto-start a check.
        mFromIntent = getIntent();
        mWhoAmI = mFromIntent.getStringExtra(VAR_WHO_AM_I);
        mBackupManager = new BackupManager(this);
    }

    /**
     * Entry point for manual and handler-triggered checks. The recheck flag is stored in a field
     * because CheckUpdateThread reads it later when building the check-in intent.
     */
    private void prepareStartCheckin(boolean isRecheck){
        if (Const.LOG) {
            Log.d(TAG,"prepareStartCheckin(), is recheck all updates = " + isRecheck);
        }
        // Stored before startCheckin so the new thread sees this value.
        mIsRecheck = isRecheck;
        NotificationUtil.cancelAllNotification(UpdaterSettings.this);
        startCheckin(true);
    }

    /**
     * Set up the action bar with status/action bar backgrounds, the title
     * drop down and the back up button.
     */
    private void initActionBar(){

        if (Const.LOG) {
            Log.d(TAG, "initActionBar()");
        }

        // init HtcOverlapLayout
        HtcOverlapLayout overlap = (HtcOverlapLayout) findViewById(R.id.overlap);
        // Lets the overlap layout extend under the status bar, whose background is painted from
        // mWindowBkg below.
        overlap.setInsetStatusBar(true);

        // set background
        getHtcListView().setBackgroundResource(R.drawable.common_app_bkg);

        // create Action Bar extension object
        mActionBarExt = new ActionBarExt(UpdaterSettings.this, getActionBar());

        // init status bar's color and action bar's color
        Window window = getWindow();
        // The returned layer drawable becomes the window background. Both color drawables are
        // taken from its layer 0 and handed to switchStatusBarBkg along with the textures.
        mWindowBkg = UpdaterUtil.initStatusBarColorByLayerDrawable(UpdaterSettings.this, window);
        mStatusBarColorDrawable = mWindowBkg.getDrawable(0);
        mActionBarColorDrawable = mWindowBkg.getDrawable(0);

        // init status bar's texture and action bar's texture
        mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(UpdaterSettings.this, 0);
        // The two textures come from themed resources for indices 0 and 2 and are only passed
        // through to switchStatusBarBkg.
        mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(UpdaterSettings.this, 2);

        // apply status/action bar's background and texture
        UpdaterUtil.switchStatusBarBkg(getResources().getConfiguration().orientation,
                                        getResources(),
                                        mWindowBkg,
                                        mActionBarExt,
                                        mStatusBarColorDrawable,
                                        mActionBarColorDrawable,
                                        mStatusBarTTDrawable,
                                        mActionBarTTDrawable);
        if (Const.LOG) {
            Log.v(TAG, "onCreate()... mActionBarTTDrawable = " + mStatusBarTTDrawable + ", mActionBarTTDrawable = " + mActionBarTTDrawable);
        }

        // add view into custom container
        ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();

        // enable back up
        ActionBarDropDown actionBarDropDown = new ActionBarDropDown(this);
        // The drop-down serves as the centered title showing the software-update category label.
        actionBarContainer.addCenterView(actionBarDropDown);
        actionBarDropDown.setPrimaryText(R.string.category_software_update);
        // The back-up arrow calls onBackPressed, so it behaves exactly like the system back key.
        actionBarContainer.setBackUpEnabled(true);
        actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * mFinishReceiver is unregistered only in onDestroy, but onStart runs on every return to the
     * foreground. This flag stops a second registration of the same receiver.
     */
    private boolean mFinishReceiverRegistered = false;
    /**
     * Runs on the UI thread. It only sets a flag and starts a short-lived thread, so finish()
     * happens DELAY_FINISH_TIME ms later.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.LOG) {
                Log.d(TAG, "mFinishReceiver onReceive");
            }
            // Set before finishing so a pending UpdaterShowProgressThread does not reopen progress
            // screens or trigger a check-in on a closing screen.
            isNeedToShowProgressActivity = false;
            UpdaterFinishThread updaterFinishThread = new UpdaterFinishThread();
            updaterFinishThread.start();
        }
    };

    /**
     * Replaces the checking dialog with the up-to-date dialog.
     */
    private BroadcastReceiver mUpToDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Const.LOG) {
                Log.d(TAG, "mUpToDateReceiver onReceive");
            }
            // With check-in status 1, the flag is cleared so the dismissal below is not treated as
            // a user cancel. With any other status the flag stays true, and the dismiss listener
            // cancels the check.
            if (UpdaterUtil.getCheckinStatus() == 1) {
                mCancelCheckin = false;
            }

            // Activity.dismissDialog throws IllegalArgumentException when that dialog id was never
            // shown, which is the expected case if no check is in progress.
            try {
                dismissDialog(DIALOG_ID_CHECKING);
            }catch(IllegalArgumentException e) {
                Log.e(TAG, "can't dismiss checking dialog. " + e);
            }
            // Built by onCreateDialog with a single OK button and no listener, so OK just closes
            // it.
            showDialog(DIALOG_ID_UP_TO_DATE);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (Const.LOG) {
            Log.d(TAG, "onStart()");
        }
        // Both receivers require the sender to hold the named permission. The finish receiver
        // stays registered until onDestroy; the up-to-date receiver is registered here and
        // unregistered in onStop.
        IntentFilter mFinishFilter = new IntentFilter();
        mFinishFilter.addAction(ACTION_FINISH_MAIN_UI);
        // Guards against registering mFinishReceiver a second time when onStart runs again after
        // onStop.
        if (!mFinishReceiverRegistered) {
            registerReceiver(mFinishReceiver, mFinishFilter,
                    "com.htc.permission.APP_PLATFORM", null);
            mFinishReceiverRegistered = true;
        }

        // Registered on every onStart and paired with the unregister in onStop, so up-to-date
        // results only reach this screen while it is visible.
        IntentFilter upToDateFilter = new IntentFilter();
        upToDateFilter.addAction(ACTION_SHOW_UP_TO_DATE);
        registerReceiver(mUpToDateReceiver, upToDateFilter, "com.htc.permission.APP_PLATFORM", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Const.LOG) {
            Log.d(TAG, "onStop()");
        }
        // unregisterReceiver throws if the receiver is not registered, so the failure is logged
        // instead of crashing the stop.
        try {
            unregisterReceiver(mUpToDateReceiver);
        } catch(Exception e) {
            Log.e(TAG, "can't unregiser receiver! " + e);
        }
    }

    @Override
    protected void onDestroy() {
        if (Const.LOG) {
            Log.d(TAG, "onDestroy");
        }
        super.onDestroy();
        // Undoes the single registration made in onStart. A failure is only logged.
        try {
            unregisterReceiver(mFinishReceiver);
        } catch(Exception e) {
            Log.e(TAG, "can't unregis receiver! " + e);
        }

        // un-register observer
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        // release instances
        mWindowBkg = null;
        mStatusBarColorDrawable = null;
        mActionBarColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Const.LOG) {
            Log.d(TAG, "onNewIntent()");
        }
        setIntent(intent);
        // Updating mFromIntent lets the next onResume and UpdaterShowProgressThread read the new
        // intent's whoami and fromSettings extras. mWhoAmI keeps the value from onCreate.
        mFromIntent = intent;
    }

    /**
     * Each resume re-checks display settings, starts the progress-detection thread, restores or
     * auto-starts a check, and refreshes the checkboxes, in that order.
     */
    @Override
    protected void onResume() {
        if (Const.LOG) {
            Log.d(TAG, "onResume");
        }
        super.onResume();

        // get font scale ratio setting
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(UpdaterSettings.this, mHtcFontscale);

        // get boolean of whether theme is changed or not
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();

        if (Const.LOG) {
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        }

        // A font-scale or theme change posts a recreate.
        if(checkResult || isThemeChanged){
            // reset flag
            mMyThemeChangeObserver.setThemeChanged(false);
            // The theme flag is reset before posting the recreate so the next resume does not
            // recreate again for the same change.
            UpdaterUtil.postRecreateRunnable(UpdaterSettings.this, isThemeChanged);
        }

        /* sometimes progress activity is hidden by settings activity
           so we need to pop up progress activity again
        */
        UpdaterShowProgressThread updaterShowProgressThread = new UpdaterShowProgressThread();
        // Runs on every resume, including after a recreate request. Its 50 ms sleep lets this
        // resume finish before downloads are inspected.
        updaterShowProgressThread.start();

        // The checking dialog was dismissed in onPause, so with status 1 it is shown again.
        // Otherwise a whoami extra starts a check once: for example, a launch with whoami set runs
        // startCheckin(true), then the extra is removed so later resumes skip it.
        if (UpdaterUtil.getCheckinStatus() == 1) {
            showDialog(DIALOG_ID_CHECKING);
        } else if (mFromIntent.getStringExtra(VAR_WHO_AM_I) != null) {
            if (Const.LOG) {
                Log.d(TAG, "Launched by = " + mFromIntent.getStringExtra(VAR_WHO_AM_I) + ", start checkin automatically");
            }
            startCheckin(true);
            mFromIntent.removeExtra(VAR_WHO_AM_I);
        }

        // Called on every resume so the checkboxes reflect values that may have changed while the
        // screen was hidden.
        initPreference();

    }

    @Override
    protected void onPause() {
        if (Const.LOG) {
            Log.d(TAG, "onPause");
        }
        super.onPause();
        // Marks the coming dismissal as programmatic so a running check-in survives leaving the
        // screen. If the status is not 1, dismissing the dialog here cancels the check.
        if (UpdaterUtil.getCheckinStatus() == 1) {
            mCancelCheckin = false;
        }
        // Every dialog is dismissed on pause. The data-fee dialogs are dismissed with no button
        // pressed, so their dismiss listeners revert the checkbox the user had just changed.
        try {
            dismissDialog(DIALOG_ID_CHECKING);
        }catch(IllegalArgumentException e) {
            Log.e(TAG, "can't dismiss checking dialog. " + e);
        }
        try {
            dismissDialog(DIALOG_ID_UP_TO_DATE);
        }catch(IllegalArgumentException ie) {
            Log.e(TAG, "can't dismiss dialog! " + ie);
        }

        // Each dismissDialog is wrapped on its own because it throws for ids never shown, and one
        // failure must not skip the others.
        try {
            dismissDialog(DIALOG_ID_WIFI_ONLY_UNCHECKED);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "Wifi data fee warning dialog didn't been created : " + e);
        }

        try {
            dismissDialog(DIALOG_ID_AUTO_UPDATE_CHECKED);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "Auto update data fee warning dialog didn't been created : " + e);
        }

        try {
            dismissDialog(DIALOG_ID_APU_AUTO_UPDATE_CHECKED);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "APU auto update data fee warning dialog didn't been created : " + e);
        }
    }

    /**
     * Called after a tap has changed a checkbox, so isChecked is the newly chosen state, as the
     * dialog listeners that set it back show. Settings that may cost mobile data route through a
     * warning dialog before backup is requested.
     */
    @Override
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        // Identity comparison: mRoamingEnablePreference is null outside generic testing, so this
        // branch only matches when that checkbox exists.
        if (preference == mRoamingEnablePreference) {
            mBackupManager.dataChanged();
        } else if (preference == mWifiOnlyPerference) {

            if (Const.LOG) {
                Log.d(TAG, "mWifiOnlyPerference onClick");
            }
            mBackupManager.dataChanged();
            // Backup is requested before the check. The warning appears only if Wi-Fi-only was
            // just unticked while either auto-update box is ticked; for example, unticking
            // Wi-Fi-only with auto update on shows the dialog, and Cancel re-ticks it.
            if (!mWifiOnlyPerference.isChecked() && (mAutoUpdatePreference.isChecked()
                    || mApuAutoUpdatePreference.isChecked())) {
                showDialog(DIALOG_ID_WIFI_ONLY_UNCHECKED);
            }
        } else if (preference == mAutoUpdatePreference) {
            if (Const.LOG) {
                Log.d(TAG, "mAutoUpdatePreference onClick");
            }
            // Ticking auto update while Wi-Fi-only is off needs confirmation, and backup waits for
            // OK. Unticking, or ticking with Wi-Fi-only on, commits immediately.
            if (mAutoUpdatePreference.isChecked() && !mWifiOnlyPerference.isChecked()) {
                showDialog(DIALOG_ID_AUTO_UPDATE_CHECKED);
            } else {
                mBackupManager.dataChanged();
            }
        } else if (preference == mApuAutoUpdatePreference) {
            if (Const.LOG) {
                Log.d(TAG, "mApuAutoUpdatePreference onClick");
            }
            // Same rule as auto update, applied to the APU checkbox and its own dialog.
            if (mApuAutoUpdatePreference.isChecked() && !mWifiOnlyPerference.isChecked()) {
                showDialog(DIALOG_ID_APU_AUTO_UPDATE_CHECKED);
            } else {
                mBackupManager.dataChanged();
            }
        }
        else if (preference == mLocationUploaderPreference) {
        	try {
        		if (Const.LOG) {
        			Log.d(TAG, "mLocationUploaderPreference Cliecked : "
        					+ mLocationUploaderPreference.isChecked());
        		}
        		// The checkbox state is written as "1" or "0" to Settings.Secure. A failed write
        		// is only logged, and the checkbox keeps its new state.
        		String s = mLocationUploaderPreference.isChecked() ? "1" : "0";
        		Settings.Secure.putString(getContentResolver(),
                        KEY_LOCATION_UPLOAD, s);
        	} catch(Exception e) {
        		Log.e(TAG, "Fail to put settings to settings DB: "+e);
        	}
        }

        // Returning false leaves further click handling to the default implementation.
        return false;
    }

    // id given to the footer so the interval text can be placed above it
    private final int ID_LAYOUT = 100;

    /**
     * Only the positive button does anything: it closes the updater settings through
     * UpdaterUtil.finishUpdaterSettings.
     */
    private DialogInterface.OnClickListener mInOOBEDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                UpdaterUtil.finishUpdaterSettings(UpdaterSettings.this);
            }
        }
    };

    /**
     * Handles every way the checking dialog closes. A user dismissal stops the check, while a
     * programmatic one flagged by mCancelCheckin is ignored. The dialog is then removed so the
     * next showDialog builds a new one.
     */
    private DialogInterface.OnDismissListener mCheckinDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (Const.LOG) {
                Log.d(TAG, "onDismiss mCheckinDialogDismissListener mCancelCheckin=" + mCancelCheckin);
            }
            // User cancel: the local thread is told to stop at its next checkpoint, and the
            // check-in is cancelled through UpdaterUtil.
            if (mCancelCheckin) {
                if (mCheckUpdateThread != null) {
                    mCheckUpdateThread.stopCheck();
                    mCheckUpdateThread = null;
                }
                UpdaterUtil.cancelCheckin();

                // The ACU check-in is cancelled too, unless ConfirmActivity is the top activity of
                // the running task. Lookup failures, for example an empty task list, are logged
                // and leave the ACU check-in running.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (am == null) {
                    // do nothing
                } else {
                    try {
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                        if (!cn.getClassName().equals(ConfirmActivity.class.getName())) {
                            if (Const.LOG) {
                                Log.d(TAG,"user tap back key to dismiss progress dialog, stop acu check in");
                            }
                            UpdaterUtil.cancelAcuCheckin();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onDismiss mCheckinDialogDismissListener error", e);
                    }
                }
            } else {
                // Consumes the one-shot "programmatic dismissal" marker so the next dismissal is
                // again treated as a user cancel.
                mCancelCheckin = true;
            }
            // Removing the dialog, not just hiding it, makes onCreateDialog run again for the next
            // check.
            removeDialog(DIALOG_ID_CHECKING);
        }
    };

    /**
     * Both buttons share this listener, so which tells them apart. OK keeps Wi-Fi-only unticked
     * and requests backup; Cancel re-ticks it. Either way the confirmed flag tells the dismiss
     * listener that a choice was made.
     */
    private DialogInterface.OnClickListener mWifiDataFeeDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mWifiOnlyPerference.setChecked(false);
                mBackupManager.dataChanged();
            } else {
                mWifiOnlyPerference.setChecked(true);
            }
            // Must be set before the dialog finishes dismissing, because the dismiss listener
            // reads it to decide whether to revert.
            mWifiDataFeeConfirmed = true;
        }
    };

    /**
     * OK keeps auto update ticked and requests backup; Cancel unticks it. Either way the dismiss
     * listener is marked as confirmed.
     */
    private DialogInterface.OnClickListener mAutoUpdateDataFeeDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mAutoUpdatePreference.setChecked(true);
                mBackupManager.dataChanged();
            } else {
                mAutoUpdatePreference.setChecked(false);
            }
            mAutoUpdateDataFeeConfirmed = true;
        }
    };

    /**
     * Same as the auto-update listener, for the APU checkbox.
     */
    private DialogInterface.OnClickListener mApuAutoUpdateDataFeeDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mApuAutoUpdatePreference.setChecked(true);
                mBackupManager.dataChanged();
            } else {
                mApuAutoUpdatePreference.setChecked(false);
            }
            mApuAutoUpdateDataFeeConfirmed = true;
        }
    };

    /**
     * Runs after any dismissal: a button, back, or onPause. With no button pressed the change is
     * reverted, here by re-ticking Wi-Fi-only. The flag is then reset for the next dialog, and the
     * dialog is removed.
     */
    private DialogInterface.OnDismissListener mWifiDataFeeDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // For example, pressing back on the warning leaves the flag false, so Wi-Fi-only is
            // ticked again.
            if (!mWifiDataFeeConfirmed) {
                mWifiOnlyPerference.setChecked(true);
            }
            mWifiDataFeeConfirmed = false;
            removeDialog(DIALOG_ID_WIFI_ONLY_UNCHECKED);
        }
    };

    /**
     * An unconfirmed dismissal unticks auto update, reverting the tap that opened the warning.
     */
    private DialogInterface.OnDismissListener mAutoUpdateDataFeeDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!mAutoUpdateDataFeeConfirmed) {
                mAutoUpdatePreference.setChecked(false);
            }
            mAutoUpdateDataFeeConfirmed = false;
            removeDialog(DIALOG_ID_AUTO_UPDATE_CHECKED);
        }
    };

    /**
     * An unconfirmed dismissal unticks the APU checkbox.
     */
    private DialogInterface.OnDismissListener mApuAutoUpdateDataFeeDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!mApuAutoUpdateDataFeeConfirmed) {
                mApuAutoUpdatePreference.setChecked(false);
            }
            mApuAutoUpdateDataFeeConfirmed = false;
            removeDialog(DIALOG_ID_APU_AUTO_UPDATE_CHECKED);
        }
    };

    /**
     * Called by showDialog the first time an id is used after creation or removeDialog. Ids
     * without a branch return null. Each dialog built here ignores touches outside it but can
     * still be closed with back, which runs its dismiss listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (Const.LOG) {
            Log.d(TAG, "onCreateDialog " + id);
        }
        Dialog dialog = null;
        // The dismiss listener attached here decides between cancelling and keeping the check-in.
        if (id == DIALOG_ID_CHECKING) {
            dialog = new HtcProgressDialog(this);
            ((HtcProgressDialog) dialog).setMessage(getResources().getString(R.string.msg_checking));
            ((HtcProgressDialog) dialog).setOnDismissListener(mCheckinDialogDismissListener);
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == DIALOG_ID_UP_TO_DATE) {
            dialog = new HtcAlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.msg_up_to_date))
                    .setTitle(R.string.title_up_to_date)
                    .setPositiveButton(R.string.btn_ok, null)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == DIALOG_ID_WIFI_ONLY_UNCHECKED) {
            // The message gets the same "Wi-Fi" to "WLAN" substitution as the checkbox title when
            // isChinaProject is true.
            String tmp_wifi_only_data_fee_message;
            if (UpdaterCustomizeCheck.isChinaProject()) {
                tmp_wifi_only_data_fee_message = getString(R.string.wifi_only_data_fee_message)
                        .replace("Wi-Fi", "WLAN");
            } else {
                tmp_wifi_only_data_fee_message =
                        getString(R.string.wifi_only_data_fee_message);
            }
            // Cancel and OK share one listener, and the dismiss listener reverts the checkbox if
            // neither was pressed.
            dialog = new HtcAlertDialog.Builder(this)
                    .setMessage(tmp_wifi_only_data_fee_message)
                    .setTitle(R.string.auto_update_data_fee_title)
                    .setNegativeButton(R.string.btn_cancel, mWifiDataFeeDialogClickListener)
                    .setPositiveButton(R.string.btn_ok, mWifiDataFeeDialogClickListener)
                    .create();
            dialog.setOnDismissListener(mWifiDataFeeDialogDismissListener);
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == DIALOG_ID_AUTO_UPDATE_CHECKED) {
            dialog = new HtcAlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.auto_download_data_fee_message))
                    .setTitle(R.string.auto_update_data_fee_title)
                    .setPositiveButton(R.string.btn_ok, mAutoUpdateDataFeeDialogClickListener)
                    .setNegativeButton(R.string.btn_cancel, mAutoUpdateDataFeeDialogClickListener)
                    .create();
            dialog.setOnDismissListener(mAutoUpdateDataFeeDialogDismissListener);
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == DIALOG_ID_APU_AUTO_UPDATE_CHECKED) {
            dialog = new HtcAlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.auto_update_data_fee_message))
                    .setTitle(R.string.auto_update_data_fee_title)
                    .setPositiveButton(R.string.btn_ok, mApuAutoUpdateDataFeeDialogClickListener)
                    .setNegativeButton(R.string.btn_cancel, mApuAutoUpdateDataFeeDialogClickListener)
                    .create();
            dialog.setOnDismissListener(mApuAutoUpdateDataFeeDialogDismissListener);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    /**
     * Runs on every resume. The location-upload box is read from Settings.Secure for the owner
     * user, and the Wi-Fi-only box from shared preferences.
     */
    private void initPreference() {

    	if (UpdaterCustomizeCheck.isChinaProject()) {
    		try {
    			String strLocationAllowed = Settings.Secure.getStringForUser(getContentResolver(),
    					KEY_LOCATION_UPLOAD, UserHandle.USER_OWNER);
    			if (Const.LOG) {
    				Log.d(TAG, "Check the location upload allowed value : " + strLocationAllowed);
    			}
    			// A missing or empty value is treated as "allowed": the box is ticked and "1" is
    			// written back, so later reads find a value.
    			if (TextUtils.isEmpty(strLocationAllowed) || strLocationAllowed == null) {
    				if (Const.LOG) {
    					Log.d(TAG, "Inviled settings secure DB value, set true by default.");
    				}
    				mLocationUploaderPreference.setChecked(true);
    				Settings.Secure.putString(getContentResolver(),
    						KEY_LOCATION_UPLOAD, "1");
    			} else {
    				// Only the exact string "1" ticks the box; for example, "0" or "true" leave it
    				// unticked.
    				mLocationUploaderPreference.setChecked(strLocationAllowed.equals("1"));
    			}
    		} catch(Exception e) {
    			Log.e(TAG, "Fail to obtain the location upload allowed value from db: "+e);
    		}
        }
        // With isSFRSku the auto-update summary is replaced by a SKU-specific string.
        if (UpdaterCustomizeCheck.isSFRSku()) {
            mAutoUpdatePreference.setSummary(getString(R.string.settings_auto_update_software_summary_SFR));
        }

        // Overrides whatever the checkbox persisted itself with the value SharedPreferencesUtil
        // holds.
        mWifiOnlyPerference.setChecked(SharedPreferencesUtil.getWifiOnly(this));
    }

    /**
     * Starts one check: an optional progress dialog, a new CheckUpdateThread, then the UpdaterUtil
     * check-ins on the calling thread. The thread's work therefore runs alongside those two calls.
     */
    private void startCheckin(boolean isShowProgress) {
        if (Const.LOG) {
            Log.d(TAG, "manual checkin start!");
        }
        if (isShowProgress) {
            showDialog(DIALOG_ID_CHECKING);
        }
        // mCheckUpdateThread is pointed at the new thread, so a later user cancel stops this one.
        mCheckUpdateThread = new CheckUpdateThread(this);
        mCheckUpdateThread.start();

        // These run after the thread has been started. If the thread hits a stop condition, it
        // calls UpdaterUtil.stopCheckin and, in most cases, stopAcuCheckin.
        UpdaterUtil.startCheckin();
        UpdaterUtil.startAcuCheckin();
    }

    /**
     * Any message triggers a check using the current "recheck all" preference. The message
     * contents are ignored.
     */
    private class ChecinHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (Const.LOG) {
                Log.d(TAG, "mHandler to auto check in!");
            }
            prepareStartCheckin(SharedPreferencesUtil.isRecheckAll(UpdaterSettings.this));
            super.handleMessage(msg);
        }
    }

    /**
     * Runs one update check off the UI thread. stopCheck only sets a flag, and run() checks it
     * between its slow steps, so a cancel takes effect at the next checkpoint, not mid-query.
     */
    private class CheckUpdateThread extends Thread {
        private Context mContext;
        /**
         * Polled by run() after the update-info, download-info and network steps.
         */
        private boolean mStopCheck;

        public CheckUpdateThread(Context context) {
            mContext = context;
            mStopCheck = false;
        }

        /**
         * Called from the checking dialog's dismiss listener on the UI thread.
         */
        public void stopCheck() {
            mStopCheck = true;
        }

        /**
         * Resets some stored state, loads update and download records, then decides: alert for an
         * unfinished download, verify an existing package, alert for roaming or no connection, or
         * start the check-in service.
         */
        @Override
        public void run() {
            if (Const.LOG) {
                Log.d(TAG, "CheckUpdateThread start");
            }
            // Clear the black list before checking for updates
            FOTABlackList.removeAllData(getContentResolver(), mContext);
            // FOTASettings key 7 is cleared, and the individual-trigger flag is reset with an
            // empty value.
            FOTASettings.putBoolean(getContentResolver(), 7,
                    false);
            SharedPreferencesUtil.setTriggerFromIndividualFlag(UpdaterSettings.this, false, "");
            // Lowers this thread's priority for the rest of the check.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Intent intent;

                UpdaterUtil.UpdateInfo tempUpdateInfo = null;
                UpdaterUtil.DownloadInfo tempDownloadInfo = null;
                try {
                    // May return null. The download lookup below takes the same value.
                    tempUpdateInfo = UpdaterUtil.getUpdateInfo(mContext);

                    // Each checkpoint returns early. The finally block still runs and drops
                    // mContext.
                    if(mStopCheck) {
                        return;
                    }
                    tempDownloadInfo = UpdaterUtil.getDownloadInfo(mContext, tempUpdateInfo);

                    if(mStopCheck) {
                        return;
                    }

                    boolean isConnectionFail = false;
                    NetworkInfo networkInfo = null;
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Any failure here leaves networkInfo null, which the next line treats as
                        // no connection.
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (Exception e) {
                        Log.e(TAG, "can't get network status! " + e);
                    }
                    // No active network, or one that is not connected, counts as a failure, unless
                    // isIPTOn overrides it just below.
                    isConnectionFail = ((networkInfo == null) || (!networkInfo.isConnected()));
                    if (UpdaterNetworkCheck.isIPTOn(UpdaterSettings.this)) {
                        isConnectionFail = false;
                    }

                    if(mStopCheck) {
                        return;
                    }

                    File updateFile = null;
                    // Download records decide the path. An unfinished download shows alert 3 and
                    // ends the check; a successful one is checked for an existing package file.
                    if (tempDownloadInfo != null) {
                        // For an unfinished download, the check-in is stopped and alert type 3 is
                        // shown instead of checking again.
                        if (!Downloads.Impl.isStatusCompleted(tempDownloadInfo.downloadStatus)) {
                            if (Const.LOG) {
                                Log.d(TAG,"pop up the downloading message dialog, it should not happen, downloadStatus = " + tempDownloadInfo.downloadStatus);
                            }
                            UpdaterUtil.stopCheckin();
                            intent = new Intent("com.htc.updater.FOTA_ALERT");
                            intent.putExtra("alert_type", 3);
                            mContext.startActivity(intent);
                            return;
                        }else if (Downloads.Impl.isStatusSuccess(tempDownloadInfo.downloadStatus)) {
                            if (Const.LOG) {
                                Log.d(TAG,"start to verify, downloadStatus = " + tempDownloadInfo.downloadStatus);
                            }
                            updateFile = new File(tempDownloadInfo.downloadPath);

                            // A path under "/cache/" counts as a package location even when
                            // File.exists() reports it missing.
                            boolean isCacheFile = tempDownloadInfo.downloadPath.startsWith("/cache/");
                            // A missing file clears every FOTA download record, but the code below
                            // still runs and may take the verify path for a cache or provider-data
                            // path.
                            if (!updateFile.exists()) {
                                try {
                                    if (Const.LOG) {
                                        Log.d(TAG, "file is not exist, remove download provider record.");
                                    }
                                    StartDownloadService.removeAllDownloads(UpdaterSettings.this, Const.UpdateType.FOTA);
                                } catch (Exception ee) {
                                    Log.e(TAG, "Could not remove from download provider record. error: "+ee);
                                }
                            }

                            // The package counts as present if it is in /cache/, exists on disk,
                            // or lies under the download provider's data cache directory.
                            boolean isDataPartitionFile = tempDownloadInfo.downloadPath.startsWith("/data/data/com.android.providers.downloads/cache/");
                            // For example, a present package with no connection goes to
                            // verification and the check ends.
                            if (isCacheFile || updateFile.exists() || isDataPartitionFile) {
                                if (Const.LOG) {
                                    Log.d(TAG,"updateFile is exists! = " + updateFile);
                                }
                                // Verification replaces the online check when the connection
                                // failed or downloadVisibility is anything but 2. Otherwise the
                                // online check continues, and the path is sent as checkFile.
                                if (isConnectionFail || tempDownloadInfo.downloadVisibility != 2) {
                                    UpdaterUtil.verifyExistFOTAPackage(mContext, tempUpdateInfo, tempDownloadInfo,
                                            (isCacheFile && isDataPartitionFile));
                                    return;
                                }
                            }
                        }
                    }

                    // Read once and reused below, both for the roaming gate and as the
                    // ROAMING_ENABLE_KEY extra.
                    boolean isRoamingEnable = UpdaterUtil.isRoamingEnable(UpdaterSettings.this);
                    // Roaming with no Wi-Fi, no IPT and roaming not enabled stops both check-ins
                    // and shows alert type 47.
                    if (UpdaterNetworkCheck.isRoaming(UpdaterSettings.this) && !UpdaterNetworkCheck.isWifiOn(UpdaterSettings.this)
                            && !UpdaterNetworkCheck.isIPTOn(UpdaterSettings.this) && !isRoamingEnable) {
                        UpdaterUtil.stopCheckin();
                        UpdaterUtil.stopAcuCheckin();
                        intent = new Intent("com.htc.updater.FOTA_ALERT");
                        intent.putExtra("alert_type", 47);
                        UpdaterSettings.this.startActivity(intent);
                        return;
                    }else if (UpdaterCustomizeCheck.isNotAllow3G(UpdaterSettings.this) && !UpdaterNetworkCheck.isWifiOn(UpdaterSettings.this)
                            && !UpdaterNetworkCheck.isIPTOn(UpdaterSettings.this)) {
                        // When isNotAllow3G forbids a mobile-data check, the result is the same as
                        // having no connection.
                        isConnectionFail = true;
                    }

                    // No usable connection stops both check-ins and shows alert type 1.
                    if(isConnectionFail){
                        UpdaterUtil.stopCheckin();
                        UpdaterUtil.stopAcuCheckin();
                        intent = new Intent("com.htc.updater.FOTA_ALERT");
                        intent.putExtra("alert_type", 1);
                        UpdaterSettings.this.startActivity(intent);
                        return;
                    }else{
                        // The check-in request is assembled on an action intent first, then copied
                        // onto an explicit one.
                        intent = new Intent("com.htc.checkin.HTC_CHECKIN");
                        // A launch without a whoami extra is reported as VAR_UPDATER.
                        if (mWhoAmI == null) {
                            mWhoAmI = VAR_UPDATER;
                        }
                        intent.putExtra(VAR_WHO_AM_I, mWhoAmI);
                        if (Const.LOG) {
                            Log.d(TAG, "who am i = " + mWhoAmI);
                        }
                        // updateFile is only non-null after a successful download, so checkFile is
                        // sent only for an existing package that skipped the verify path.
                        if (updateFile != null && updateFile.exists()) {
                            if (Const.LOG) {
                                Log.d(TAG, "package exists checkFile=" + updateFile);
                            }
                            intent.putExtra("checkFile", tempDownloadInfo.downloadPath);
                        }
                        if (Const.LOG) {
                            Log.d(TAG, "is recheck all updates = " + mIsRecheck);
                        }
                        // Reports the recheck choice made by the latest prepareStartCheckin.
                        intent.putExtra(VAR_IS_RECHECK, mIsRecheck);
                        intent.putExtra(ROAMING_ENABLE_KEY, isRoamingEnable);
                        // Action and all extras are copied onto an intent that names the service's
                        // package and class, so startService reaches that one service.
                        Intent tempIntent = new Intent();
                        tempIntent.setClassName("com.htc.checkinprovider", "com.htc.checkinprovider.htcCheckinService");
                        tempIntent.setAction(intent.getAction());
                        tempIntent.putExtras(intent);
                        tempIntent.setPackage("com.htc.checkinprovider");
                        // Started from this worker thread through the activity. Failures are
                        // logged by the catch below.
                        UpdaterSettings.this.startService(tempIntent);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "CheckUpdateThread fail: ", e);
                }
            } finally {
                if (Const.LOG) {
                    Log.d(TAG, "CheckUpdateThread end");
                }
                // Runs on every exit, including the early returns, so the finished thread no
                // longer refers to the activity.
                mContext = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) {
            Log.d(TAG, "onConfigurationChanged()");
        }

        // Handles the change in place: the font scale and common resources are reapplied, and the
        // bar backgrounds are switched for the new orientation using the drawables from
        // initActionBar.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);

        // apply HTC font scale value
        HtcWrapConfiguration.applyHtcFontscale(UpdaterSettings.this);

        // Structure update: calling HtcCommonUtil#updateCommonResConfiguration
        HtcCommonUtil.updateCommonResConfiguration(UpdaterSettings.this);

        // switch status bar's background
        UpdaterUtil.switchStatusBarBkg(newConfig.orientation,
                getResources(),
                mWindowBkg,
                mActionBarExt,
                mStatusBarColorDrawable,
                mActionBarColorDrawable,
                mStatusBarTTDrawable,
                mActionBarTTDrawable);
    }

    /**
     * Runs once per resume. After DELAY_SHOW_TIME it checks FOTA, app-update and COTA downloads,
     * launching progress UI for each one found. With no progress shown, a "fromSettings" launch
     * and check-in status other than 1, it posts to ChecinHandler to start a check on the UI
     * thread.
     */
    private class UpdaterShowProgressThread extends Thread {

        @Override
        public void run() {
            if (Const.LOG) {
                Log.d(TAG, "Delay finish UpdaterSetting!");
            }
            Cursor cursor = null;
            try {
                // Reset before the sleep so each run decides afresh whether any progress UI was
                // launched.
                mIsProgressForeground = false;
                sleep(DELAY_SHOW_TIME);
                // False once mFinishReceiver has fired, in which case nothing below runs.
                if (isNeedToShowProgressActivity) {
                    UpdaterUtil.UpdateInfo tempUpdateInfo = UpdaterUtil.getUpdateInfo(UpdaterSettings.this);
                    UpdaterUtil.DownloadInfo tempDownloadInfo = UpdaterUtil.getDownloadInfo(UpdaterSettings.this, tempUpdateInfo);
                    // A FOTA update with a link and an unfinished download causes a progress
                    // broadcast carrying the download id.
                    if (tempUpdateInfo != null && tempUpdateInfo.link != null && tempDownloadInfo != null
                            && !Downloads.Impl.isStatusCompleted(tempDownloadInfo.downloadStatus)) {
                        mIsProgressForeground = true;
                        mFromIntent.removeExtra(VAR_FROM_SETTINGS);
                        if (Const.LOG) {
                            Log.d(TAG, "pop up the download dialog, id = " + tempDownloadInfo.downloadId);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.htc.updater.FOTA_DOWNLOAD_PROGRESS");
                        intent.putExtra("_ID", tempDownloadInfo.downloadId);
                        // The broadcast is delivered only to receivers holding the named
                        // permission.
                        sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");
                    }

                    /* the operation is used for app store update
                       check whether the app version is downloading */
                    if (FOTASettings.getBoolean(getContentResolver(),
                            17,
                            false)) {
                        // App-update downloads are inspected only while FOTASettings key 17 is
                        // true. One intent object is reused for every URL.
                        Intent tempIntent = new Intent();
                        String projection[] = {
                                "_id",
                                "entity", "status",
                                "title"
                        };
                        // Each URL returned here is looked up in the download provider by its
                        // entity column.
                        ArrayList<String> urls = FOTADetail.getAllApkUrl(
                                getContentResolver(), false);
                        try {
                            for (String url : urls) {
                                // Before each new query the previous cursor is closed, so at most
                                // one is open, and the finally block closes the last.
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                                cursor = getContentResolver().query(
                                        DownloadProvider.DOWNLOADS_URI, projection,
                                        "entity=?", new String[] {
                                            url
                                        }, null);
                                // Only the first matching row is used. A URL with no row is
                                // skipped.
                                if (cursor != null && cursor.moveToNext()) {
                                    int id = cursor.getInt(0);
                                    String uri = cursor.getString(1);
                                    int status = cursor.getInt(2);
                                    String progress = cursor.getString(3);
                                    // An unfinished app download triggers a progress broadcast. A
                                    // completed one opens AcuInstallProgressActivity in a new
                                    // task. Either way mIsProgressForeground is set.
                                    if (!Downloads.Impl.isStatusCompleted(status)) {
                                        mIsProgressForeground = true;
                                        mFromIntent.removeExtra(VAR_FROM_SETTINGS);
                                        tempIntent.setAction("com.htc.checkin.APP_NOTIFY_DLPROGRESS");
                                        tempIntent.putExtra("_ID", id);
                                        tempIntent.putExtra("URL", uri);
                                        // The progress text is taken from the title between its
                                        // last "(" and the final character; for example, "App
                                        // (37%)" yields "37%".
                                        String s_progress = progress.substring(
                                                progress.lastIndexOf("(") + 1,
                                                progress.length() - 1);
                                        tempIntent.putExtra("Progress", s_progress);
                                        if (Const.LOG) {
                                            Log.d(TAG,"pop up the Appupdate downloading dialog, id = " + id + " url = "+uri);
                                        }
                                        sendBroadcast(tempIntent, "com.htc.permission.APP_PLATFORM");
                                    } else {
                                        // A completed download still counts as progress shown,
                                        // which blocks the automatic check-in below.
                                        mIsProgressForeground = true;
                                        mFromIntent.removeExtra(VAR_FROM_SETTINGS);
                                        tempIntent.setClass(UpdaterSettings.this, AcuInstallProgressActivity.class);
                                        String s_progress = progress.substring(
                                                progress.lastIndexOf("(") + 1,
                                                progress.length() - 1);
                                        tempIntent.putExtra("Progress", s_progress);
                                        tempIntent.putExtra("URL", uri);
                                        if (Const.LOG) {
                                            Log.d(TAG,"pop up the Appupdate installing dialog, progress = " + s_progress);
                                        }
                                        // The activity is launched in a new task.
                                        tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(tempIntent);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "UpdaterShowProgressThread() fota error!", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }

                    // show cota progress dialog
                    String cotaUri = COTASettings.getString(getContentResolver(), 2);
                    if (Const.LOG) {
                        Log.d(TAG, "the cota url = " + cotaUri);
                    }
                    try {
                        // The COTA download is found by matching entity to the URL stored in
                        // COTASettings key 2. Query errors are logged, and the cursor is closed in
                        // finally.
                        cursor = getContentResolver().query(
                                DownloadProvider.DOWNLOADS_URI, QUERY_COTA_PROJECTION,
                                "entity=?", new String[] {
                                    cotaUri
                                }, null);
                        // Only an unfinished first row opens CotaProgressActivity, with its id and
                        // URL.
                        if ((cursor != null) && (cursor.moveToNext())
                                && (!Downloads.Impl.isStatusCompleted(cursor.getInt(2)))) {
                            mIsProgressForeground = true;
                            mFromIntent.removeExtra(VAR_FROM_SETTINGS);

                            Intent cotaIntent = new Intent();
                            // The URL is passed under both "uri" and "URL".
                            cotaIntent.setClass(UpdaterSettings.this, CotaProgressActivity.class);
                            cotaIntent.putExtra("uri", cotaUri);
                            cotaIntent.putExtra("_ID", cursor.getInt(0));
                            cotaIntent.putExtra("URL", cotaUri);
                            cotaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(cotaIntent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "UpdaterShowProgressThread() cota error!", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    // Read after the removals above, so it is already false if any progress UI was
                    // launched in this run.
                    boolean isStartedFromSettings = mFromIntent.getBooleanExtra(VAR_FROM_SETTINGS, false);
                    if (Const.LOG) {
                        Log.d(TAG, "mIsProgressForeground = " + mIsProgressForeground + " is from settings = " + isStartedFromSettings);
                    }

                    // An automatic check needs all three conditions: no progress UI launched in
                    // this run, a "fromSettings" launch, and a check-in status other than 1. The
                    // extra is then removed so the next resume does not trigger again.
                    if (!mIsProgressForeground
                            && isStartedFromSettings
                            && (UpdaterUtil.getCheckinStatus() != 1)) {

                        mFromIntent.removeExtra(VAR_FROM_SETTINGS);

                        if (Const.LOG) {
                            Log.d(TAG, "Auto check in since there is no progress bar or previous checkin and from Settings");
                        }
                        // An empty message is enough, because ChecinHandler ignores message
                        // contents.
                        Message m = new Message();
                        mCheckinHandler.sendMessage(m);
                    }
                }
            } catch (Exception e) {
                // An interrupted sleep or any unexpected failure ends the run with only a log
                // entry.
                Log.e(TAG, "UpdaterShowProgressThread run() error! " + e);
            }
        }
    }

    /**
     * Started by mFinishReceiver. It finishes the activity after DELAY_FINISH_TIME, and errors
     * such as an interrupted sleep are logged, in which case finish() is not called.
     */
    private class UpdaterFinishThread extends Thread {
        @Override
        public void run() {
            if (Const.LOG) {
                Log.d(TAG, "Delay finish UpdaterSetting!");
            }
            try {
                sleep(DELAY_FINISH_TIME);
                // Called from this worker thread after the delay.
                finish();
            } catch (Exception e) {
                Log.e(TAG, "UpdaterFinishThread run() error! " + e);
            }
        }
    }
}
