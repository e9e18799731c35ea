/*
 * Shows a low-battery dialog before a downloaded system update is installed, with a header message
 * and two single-choice options, install now and install later. For install now, the OK button
 * stays disabled until a battery broadcast reports AC or USB power; install later keeps it
 * enabled, and setPositiveButton combines mCurrentPosition and mIsPlugged to decide. If the level
 * falls to 34 or below, the dialog hands off to another FOTA_ALERT screen and closes. The choice
 * and the launching intent's extras are forwarded to later screens. The battery receiver lives
 * from onResume to onStop, and a dismiss broadcast can close the activity between onCreate and
 * onDestroy.
 */
package com.htc.updater.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.BatteryManager;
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
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

public class BatteryMiddleActivity extends HtcAlertActivity implements
        DialogInterface.OnClickListener, HtcAlertController.AlertParams.OnPrepareListViewListener {
    private final static String TAG = "UpdaterAPK | "
            + BatteryMiddleActivity.class.getSimpleName();

    /**
     * List position of the chosen option: 1 for install now and 2 for install later, because the
     * header takes position 0. It stays 0 until onResume or onNewIntent reads the batteryPosition
     * extra.
     */
    private int mCurrentPosition;

    private Intent mIntent;
    /**
     * Whether the latest battery broadcast reported AC or USB power; this is what allows OK for
     * install now.
     */
    private boolean mIsPlugged = false;

    private ListView mListView = null;

    /**
     * These values equal list positions, not array indexes: OPTIONS_RES_ID[0] is shown at position
     * 1, below the header.
     */
    private final static int OPTION_INSTALL_NOW = 1;
    private final static int OPTION_INSTALL_LATER = 2;
    private final static int[] OPTIONS_RES_ID = {
            R.string.label_install_now,
            R.string.label_install_later};

    private int mThemeId = 0;

    private float mHtcFontscale = 0;
    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

    /**
     * Resolves each option's string resource in array order, so the item at index i appears at
     * list position i + 1.
     */
    private String[] createItems() {
        String[] itemsList = new String[OPTIONS_RES_ID.length];

        for (int i = 0; i < OPTIONS_RES_ID.length; i++) {
            itemsList[i] = getString(OPTIONS_RES_ID[i]);
        }
        return itemsList;
    }

    @Override
    public void onPrepareListView(ListView listView) {
        if (Const.LOG) {
            Log.d(TAG, "onPrepareListView()");
        }
        LinearLayout content = (LinearLayout) getLayoutInflater().inflate(
                R.layout.specific_battery_middle_view, listView, false);
        listView.addHeaderView(content, null, false);
    }

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra counts as 0, so it also triggers the hand-off below.
            int level = intent.getIntExtra("level", 0);
            // At 34 or below, opens the FOTA_ALERT screen with alert_type 16, carrying the
            // original extras minus the stored positions, then finishes. The plug check below
            // still runs for the same broadcast.
            if (level <= 34) {
                if (Const.LOG) {
                    Log.d(TAG,
                            "mBatteryReceiver, pop up level3 dialog, the battery level is = "
                                    + level);
                }
                Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
                alertIntent.putExtras(mIntent);
                alertIntent.removeExtra("position");
                alertIntent.removeExtra("batteryPosition");
                alertIntent.putExtra("install_check_error", 0);
                alertIntent.putExtra("alert_type", 16);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alertIntent);
                finish();
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
                        -1);
                // AC or USB enables OK directly, whichever option is chosen. Any other plug type,
                // including -1 when the extra is missing, clears mIsPlugged and leaves the
                // decision to setPositiveButton; for example, install now while unplugged gives a
                // disabled OK.
                if ((plugType == BatteryManager.BATTERY_PLUGGED_AC)
                        || (plugType == BatteryManager.BATTERY_PLUGGED_USB)) {
                    mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    mIsPlugged = true;
                } else {
                    mIsPlugged = false;
                    setPositiveButton();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Const.LOG) {
            Log.d(TAG, "onCreate()");
        }

        //Apply htc font scale
        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);

        mIntent = getIntent();
        if (Const.LOG) {
            Log.d(TAG, "onCreate(), mCurrentPosition = " + mCurrentPosition);
        }
        // finish() only schedules the close, so the dialog below is still built when the user is
        // not the device owner.
        if (!UpdaterUtil.isDeviceOwner(this)) {
            this.finish();
        }

        final HtcAlertController.AlertParams p = mAlertParams;
        p.mTitle = getText(R.string.title_battery_low);
        p.mPositiveButtonText = getText(R.string.btn_ok);
        p.mPositiveButtonListener = this;
        // Cancel is offered only when the update is not forced and the isDA check is false;
        // otherwise the user can only confirm.
        if (!UpdaterUtil.isForceUpdateIntent(mIntent)
                && !UpdaterCustomizeCheck.isDA()) {
            p.mNegativeButtonText = getText(R.string.btn_cancel);
            p.mNegativeButtonListener = this;
        }
        p.mIsSingleChoice = true;
        p.mOnPrepareListViewListener = this;
        p.mItems = createItems();
        // mCurrentPosition is still 0 here, because it is first read from the intent in onResume.
        p.mCheckedItem = mCurrentPosition;
        setupAlert();
        mListView = mAlert.getListView();
        mListView.setSelectionAfterHeaderView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (Const.LOG) {
                    Log.d(TAG, "onItemClick(), position = " + position);
                }
                // Position 0 is the header, so a click there re-checks the stored option instead
                // of changing it. Any other position becomes the new choice, and the OK button
                // state is recomputed.
                if (position == OPTION_INSTALL_NOW - 1) {
                    mListView.setItemChecked(mCurrentPosition, true);
                } else {
                    mCurrentPosition = position;
                    setPositiveButton();
                }
            }
        });
        mListView.setSelectionAfterHeaderView();

        setPositiveButton();

        // Only senders holding the APP_PLATFORM permission can deliver the dismiss broadcast. It
        // is registered here and removed in onDestroy, so it also works while the activity is
        // stopped.
        registerReceiver(mDismissReceiver, new IntentFilter(
                "com.htc.updater.DISMISS_BATTERY"),
                "com.htc.permission.APP_PLATFORM", null);
    }

    private void setPositiveButton() {
        if (Const.LOG) {
            Log.d(TAG, "setPositiveButton() : mCurrentPosition = "
                    + mCurrentPosition);
        }

        // Install later needs no charger, so OK stays enabled; install now enables OK only while
        // plugged in. The chosen row is re-checked each time so the list matches mCurrentPosition.
        if (mCurrentPosition == OPTION_INSTALL_LATER) {
            mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } else {
            if (mIsPlugged) {
                mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            } else {
                mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }

        mListView.setItemChecked(mCurrentPosition, true);
    }

    @Override
    public void onResume() {
        if (Const.LOG) {
            Log.d(TAG, "onResume()");
        }
        super.onResume();

        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();

        if(Const.LOG) {
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        }

        // A changed font scale or a theme change posts a recreate; the observer flag is cleared
        // first.
        if(checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering and sets the OK button without waiting for a change.
        registerReceiver(mBatteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        TextView mainText = (TextView) findViewById(R.id.battery_middle_info);
        mainText.setText(R.string.msg_battery_middle);
        mainText = (TextView) findViewById(R.id.battery_middle_info_red);
        mainText.setText(R.string.msg_battery_middle_red);

        // Defaults to install now when the extra is absent; the button state then comes from the
        // battery receiver rather than from here.
        mCurrentPosition = mIntent.getIntExtra("batteryPosition",
                OPTION_INSTALL_NOW);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Const.LOG) {
            Log.d(TAG, "onNewIntent()");
        }
        setIntent(intent);
        // Keeps mIntent in step with the new intent, because its extras supply the update file
        // path and are forwarded to every later screen.
        mIntent = intent;
        mCurrentPosition = mIntent.getIntExtra("batteryPosition",
                OPTION_INSTALL_NOW);
        setPositiveButton();
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws if the receiver is not registered, so failures are caught and
        // only logged.
        try {
            if (mBatteryReceiver != null) {
                unregisterReceiver(mBatteryReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "onStop() : can't unregisterReceiver");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String filePath;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Install now broadcasts FOTA_INSTALL with a file URI built from the updateFile
                // extra, limited to receivers holding APP_PLATFORM; any other position takes the
                // install-later path.
                if (mCurrentPosition == OPTION_INSTALL_NOW) {
                    if (Const.LOG) {
                        Log.d(TAG, "FOTA update accepted by user now!");
                    }
                    filePath = mIntent.getStringExtra("updateFile");
                    if (Const.LOG) {
                        Log.d(TAG, "onClick() tap OK button, file path = "
                                + filePath);
                    }
                    Intent install = new Intent("com.htc.checkin.FOTA_INSTALL",
                            Uri.fromFile(new File(filePath)));
                    sendBroadcast(install, "com.htc.permission.APP_PLATFORM");

                } else {
                    popUpInstallLater();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (Const.LOG) {
                    Log.d(TAG, "onClick() tap Cancel button");
                }
                // Cancel reopens the FOTA_ALERT screen with alert_type 8, carrying the original
                // extras and the current choice in batteryPosition.
                Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
                alertIntent.putExtras(mIntent);
                alertIntent.putExtra("batteryPosition",
                        mCurrentPosition);
                alertIntent.putExtra("alert_type", 8);
                startActivity(alertIntent);
                break;
            default:
                break;
        }
        // Every button, including ones not handled above, closes this dialog.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is handled as install later: the follow-up screen is opened, then this one
        // finishes.
        popUpInstallLater();
        finish();
    }

    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.htc.updater.DISMISS_BATTERY")) {
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        if (Const.LOG) {
            Log.d(TAG, "onDestroy()");
        }
        super.onDestroy();
        try {
            if (mDismissReceiver != null) {
                unregisterReceiver(mDismissReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "onStop() : can't unregisterReceiver");
        }

        // Undoes both observer registrations made in onCreate.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }


    /**
     * Opens FOTA_ALERT with alert_type 7, the original extras and the current choice. It does not
     * finish this activity; its callers do that.
     */
    private void popUpInstallLater() {
        if (Const.LOG) {
            Log.d(TAG, "popUpInstallLater()");
        }
        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
        alertIntent.putExtras(mIntent);
        alertIntent.putExtra("batteryPosition", mCurrentPosition);
        alertIntent.putExtra("alert_type", 7);
        startActivity(alertIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) {
            Log.d(TAG, "onConfigurationChanged()");
        }
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // Reapplies the HTC font scale and common resources so the new configuration takes effect.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
     }
}
