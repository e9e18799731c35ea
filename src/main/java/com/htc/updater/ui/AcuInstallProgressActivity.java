/*
 * Shows a dialog with an indeterminate spinner while an application update installs. The title
 * carries a progress string from the launching intent, and the body names the app, looked up by
 * the intent's URL extra. Two receivers are registered in onStart and removed in onStop. While the
 * activity is started, they close the dialog on a failure or finish broadcast, or hand off to
 * AcuProgressActivity when a download is triggered. onResume re-reads the current intent, which
 * onNewIntent replaces, and posts a recreate if the font scale or theme changed. OK and Back both
 * call UpdaterUtil.finishUpdaterSettings.
 */
package com.htc.updater.ui;

import android.content.BroadcastReceiver;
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
import com.htc.updater.util.Const;
import com.htc.updater.util.UpdaterUtil;

public class AcuInstallProgressActivity extends HtcAlertActivity implements DialogInterface.OnClickListener {
    /**
     * Broadcasting this action closes the dialog, but only while the activity sits between onStart
     * and onStop, because mInstallAppListener is registered only during that span.
     */
    public static final String ACTION_FINISH_INSTALL_PROGRESS = "com.htc.updater.FINISH_ACU_INSTALL_PROGRESS_UI";

    private static final String TAG = "UpdaterAPK | " + AcuInstallProgressActivity.class.getSimpleName();

    /**
     * Filled in each onResume from FOTADetail using the URL extra; an empty result makes the
     * activity finish.
     */
    private String mApkName = "";
    private int mThemeId = 0;
    /**
     * Baseline font scale, read in onCreate and compared in onResume to detect a change made while
     * the activity was in the background.
     */
    private float mHtcFontscale = 0;
    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private TextView mDownloadState;
    private TextView mProgressMessage;
    private HtcProgressBar mProgressBar;
    private HtcProgressBar mUndeterminate;
    /**
     * Registered for theme slots 0 and 1 in onCreate and unregistered for the same two slots in
     * onDestroy; onResume reads and clears its changed flag.
     */
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

    private BroadcastReceiver mCloseAcuInstallProgressActivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (Const.LOG) {
                Log.d(TAG, "mCloseAcuInstallProgressActivityListener.onReceive() intent: " + intentAction);
            }
            // The filter built in onStart lists only this action, so every broadcast registered
            // for this receiver ends here with finish().
            if (intentAction.equals("com.htc.checkin.APPUPDATE_FAIL")) {
                finish();
            }
        }
    };

    private BroadcastReceiver mInstallAppListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String type = intent.getStringExtra("NotifyType");
            if (Const.LOG) {
                Log.d(TAG, "mInstallAppListener.onReceive() intent: " + intentAction + " type = " + type);
            }
            // A triggered download swaps this dialog for AcuProgressActivity, then finishes this
            // one so only one progress screen stays open.
            if (intentAction != null && intentAction.equals("com.htc.checkin.APP_DOWNLOAD_TRIGGERED")) {
                if (Const.LOG) {
                    Log.d(TAG, "mInstallAppListener.onReceive() intent: " + intentAction + " type = " + type);
                }
                Intent ai = new Intent();
                ai.setClass(context, AcuProgressActivity.class);
                ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Every extra of the broadcast is carried over to the next activity unchanged.
                ai.putExtras(intent);
                context.startActivity(ai);
                finish();
            }
            if (intentAction != null && intentAction.equals(ACTION_FINISH_INSTALL_PROGRESS)) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Const.LOG)
            Log.d(TAG, "onCreate()");

        UpdaterUtil.applyHtcFontscale(this);

        // Read after applyHtcFontscale, so the baseline is the scale in effect once that call has
        // run.
        mHtcFontscale = getResources().getConfiguration().fontScale;

        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // Both slots must be registered here, because onDestroy unregisters exactly slots 0 and 1.
        com.htc.lib1.cc.util.HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        com.htc.lib1.cc.util.HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        com.htc.lib1.cc.util.HtcCommonUtil.initTheme(this, 0);
        View layout = getLayoutInflater().inflate(R.layout.specific_progress, null);
        mProgressBar = (HtcProgressBar) layout.findViewById(R.id.download_progress);
        mUndeterminate = (HtcProgressBar) layout.findViewById(R.id.download_undeterminate);
        mProgressMessage = (TextView) layout.findViewById(R.id.progress_message);
        mDownloadState = (TextView) layout.findViewById(R.id.download_state);
        // Only the indeterminate spinner is shown; the determinate bar and message text stay
        // hidden, and mDownloadState is the only text, filled by setInstallTitleAndState.
        mProgressBar.setVisibility(android.view.View.GONE);
        mUndeterminate.setVisibility(android.view.View.VISIBLE);
        mUndeterminate.setIndeterminate(true);
        mProgressMessage.setVisibility(android.view.View.GONE);

        // The title here is a placeholder that onResume replaces. The OK button routes to onClick,
        // and setupAlert must run after all params are filled.
        HtcAlertController.AlertParams p = mAlertParams;
        p.mTitle = getText(R.string.progress_label_50);
        p.mPositiveButtonText = getText(R.string.btn_ok);
        p.mPositiveButtonListener = this;
        p.mView = layout;
        setupAlert();
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Const.LOG)
            Log.d(TAG, "onStart()");
        // Register the broadcast receivers
        IntentFilter mInstallFilter = new IntentFilter();
        mInstallFilter.addAction("com.htc.checkin.APP_DOWNLOAD_TRIGGERED");
        mInstallFilter.addAction(ACTION_FINISH_INSTALL_PROGRESS);
        // Passing a permission means only senders holding it can reach this receiver. Broadcasts
        // sent while the activity is stopped are missed, since onStop unregisters it.
        registerReceiver(mInstallAppListener, mInstallFilter, "com.htc.permission.APP_PLATFORM", null);

        IntentFilter mCloseAcuProgressActivityFilter = new IntentFilter();
        mCloseAcuProgressActivityFilter.addAction("com.htc.checkin.APPUPDATE_FAIL");
        registerReceiver(mCloseAcuInstallProgressActivityListener, mCloseAcuProgressActivityFilter, "com.htc.permission.APP_PLATFORM", null);
        if (isFinishing()) {
            return;
        }
    }

    @Override
    public void onResume() {
        if (Const.LOG) {
            Log.d(TAG, "onResume()");
        }
        super.onResume();
        // If either the font scale or the theme changed, the theme flag is cleared first, so the
        // next onResume does not schedule a second recreate for the same change.
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if (Const.LOG)
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        if (checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }
        // This is the latest intent, because onNewIntent calls setIntent before the framework
        // calls onResume.
        Intent i = getIntent();
        ContentResolver cr = getContentResolver();
        mApkName = FOTADetail.getApkName(cr, i.getStringExtra("URL"));
        // finish() does not return from this method, so the title and state below are still set
        // once before the activity closes.
        if(TextUtils.isEmpty(mApkName)){
            if (Const.LOG)
                Log.d(TAG, "Can't get the downloaded apk information, just close!");
            finish();
        }
        setInstallTitleAndState(this, i);
    }

    /**
     * set the displayed information to installing
     *
     * @param i event intent
     */
    private void setInstallTitleAndState(Context mContext, Intent i) {
        if (Const.LOG)
            Log.d(TAG, "setInstallTitleAndState() : Change to installing state!");

        // With a Progress extra of "2/5", the title becomes the installing label followed by "
        // (2/5)". A missing extra yields " (null)" through string concatenation.
        String progress = i.getStringExtra("Progress");
        mAlert.setTitle(getString(R.string.acu_installing_title) + " (" + progress + ")");

        // Two lines: the application label and name, then the installing message.
        String acuInstallInfo = getString(R.string.acu_text_application) + " " + mApkName + "\n" + getString(R.string.acu_installing_msg);
        mDownloadState.setText(acuInstallInfo);
        if (Const.LOG)
            Log.d(TAG, "setInstallTitleAndState(): the proress = " + progress + " application name = " + mApkName);
    }

    @Override
    public void onNewIntent(Intent i) {
        if (Const.LOG)
            Log.d(TAG, "onNewIntent()");
        super.onNewIntent(i);
        // Replacing the intent lets the next onResume pick up the new URL and Progress extras.
        setIntent(i);
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        if (Const.LOG)
            Log.d(TAG, "onStop()");
        // An unregister failure is only logged, so super.onStop() below still runs.
        try {
            unregisterReceiver(mInstallAppListener);
            unregisterReceiver(mCloseAcuInstallProgressActivityListener);
        } catch (Exception e) {
            Log.e(TAG, "weird! unregisterReceiver fail ", e);
        }
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button has handling; any other button index does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                if (Const.LOG)
                    Log.d(TAG, "Acu Install Progress Tap OK!");
                UpdaterUtil.finishUpdaterSettings(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Const.LOG)
                Log.i(TAG, "onKeyDown(), back to previous Activity and finish UpdaterSettings");
            // Back still goes to super below, so the default back handling runs after the settings
            // screen is told to finish.
            UpdaterUtil.finishUpdaterSettings(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        if (Const.LOG) {
            Log.d(TAG, "onDestroy");
        }
        super.onDestroy();
        // These unregister calls mirror the two registrations in onCreate.
        com.htc.lib1.cc.util.HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        com.htc.lib1.cc.util.HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Const.LOG)
            Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // Reapplies the HTC font scale and refreshes common resources so the dialog matches the
        // new configuration.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
    }
}
