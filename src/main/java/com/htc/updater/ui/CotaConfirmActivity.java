/*
 * Shows a confirmation dialog for a downloadable COTA package, where the user can start, postpone
 * or decline the download and choose whether it runs over Wi-Fi only. onCreate reads the
 * force-update and Wi-Fi-only flags from COTASettings and fills the alert parameters. onStart then
 * passes the launch intent through onNewIntent, which puts its "description" text into the header
 * view that onPrepareListView adds. A positive tap forwards the intent's extras to the
 * "com.htc.updater.FOTA_ALERT" activity, with an alert type chosen from free storage and the Wi-Fi
 * choice. mTapCancel, set only by a declining tap, decides whether onPause reposts or cancels the
 * COTA notification.
 */
package com.htc.updater.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterUtil;

public class CotaConfirmActivity extends HtcAlertActivity implements DialogInterface.OnClickListener,
HtcAlertController.AlertParams.OnPrepareListViewListener {
    private final static String TAG = "UpdaterAPK | " + CotaConfirmActivity.class.getSimpleName();
    private ListView mListView = null;
    /**
     * The single checkbox row shown when the Wi-Fi-only choice is left to the user.
     */
    private final static int[] ONLY_WIFI_CHECKBOX = {(R.string.full_title_wifi_only_50)};
    /**
     * Empty list used instead of the checkbox when Wi-Fi only is forced, so the dialog shows no
     * rows.
     */
    private final static int[] NO_MORE_NETWORK_BUTTONS = new int[0];
    private int mThemeId = 0;
    private float mHtcFontscale = 0f;

    private boolean mTapCancel = false;
    private boolean mIsOptional = false;
    /**
     * Set by createItems, rewritten on every list tap, and read by setDownloadRestriction when the
     * download button is pressed.
     */
    private boolean mWifiOnlyChecked;

    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

    /**
     * Builds the multi-choice rows and seeds mWifiOnlyChecked: forced true with no rows when
     * showWiFiOnly is set, otherwise one row with the stored preference as its start value.
     */
    private String[] createItems() {
        String[] itemsList = new String[ONLY_WIFI_CHECKBOX.length];

        // When mobile data is disabled, no checkbox is shown and Wi-Fi only is forced
        if(showWiFiOnly){
            itemsList = new String[NO_MORE_NETWORK_BUTTONS.length];
            for (int i = 0; i < NO_MORE_NETWORK_BUTTONS.length; i++) {
                itemsList[i] = getString(NO_MORE_NETWORK_BUTTONS[i]);
            }
            mWifiOnlyChecked = true;
        } else {
            for (int i = 0; i < ONLY_WIFI_CHECKBOX.length; i++) {
                itemsList[i] = getString(ONLY_WIFI_CHECKBOX[i]);
            }
            mWifiOnlyChecked = SharedPreferencesUtil.getWifiOnly(this);
        }

        return itemsList;
    }

    /**
     * Boxed flags assigned in onCreate; createItems unboxes showWiFiOnly, so it must run after the
     * flag is read or it throws NullPointerException.
     */
    private Boolean forceUpdate, showWiFiOnly;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Const.LOG) { Log.d(TAG, "onCreate()"); }

        UpdaterUtil.applyHtcFontscale(this);
        // Kept so onResume can detect a font-scale change made while the activity was in the
        // background.
        mHtcFontscale = getResources().getConfiguration().fontScale;

        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);

        HtcCommonUtil.initTheme(this, 0);

        // Let checkbox value be updated if this is O2DE or O2UK.
        if (UpdaterCustomizeCheck.isO2DE_O2UK()) {
            Log.d(TAG, "Since this is O2DE and O2UK case, it will update wi-fi only value.");
            // Written before createItems runs, so when the checkbox is shown, the preference it
            // reads back is already true.
            SharedPreferencesUtil.setWifiOnly(this, true);
        }

        forceUpdate = COTASettings.getBoolean(getContentResolver(), 6, false);
        showWiFiOnly = COTASettings.getBoolean(getContentResolver(), 7, false);
        // Decides both the negative button label and whether declining starts the blacklist
        // thread.
        mIsOptional = getIntent().getBooleanExtra("optional", false);
        if (Const.LOG) {
            Log.d(TAG, "onCreate():forceUpdate=" + forceUpdate + ", showWiFiOnly=" + showWiFiOnly +
                    ", optional = " + mIsOptional);
        }

        final HtcAlertController.AlertParams p = mAlertParams;
        p.mTitle = getText(R.string.title_cota_alert_download);
        
        p.mPositiveButtonText = getText(R.string.btn_download);
        p.mPositiveButtonListener = this;

        p.mNeutralButtonText = getText(R.string.btn_later);
        p.mNeutralButtonListener = this;

        if (mIsOptional) {
            p.mNegativeButtonText = getText(R.string.btn_no);
        } else {        
            p.mNegativeButtonText = getText(R.string.btn_cancel);
        }
        p.mNegativeButtonListener = this;

        p.mIsMultiChoice = true;
        p.mOnPrepareListViewListener = this;
        p.mItems = createItems();
        if (mWifiOnlyChecked) {
            p.mCheckedItem = 1;
        }
        
        // Builds the dialog views; getListView and setupButtons below read views that exist only
        // after this call.
        setupAlert();
        mListView = mAlert.getListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (Const.LOG) { Log.d(TAG, "onItemClick()"); }

                // With at most one checkbox row, any checked count means Wi-Fi only, and the
                // preference and field are kept in step.
                if(mListView.getCheckedItemCount() > 0){
                    SharedPreferencesUtil.setWifiOnly(CotaConfirmActivity.this, true);
                    mWifiOnlyChecked = true;
                } else {
                    SharedPreferencesUtil.setWifiOnly(CotaConfirmActivity.this, false);
                    mWifiOnlyChecked = false;
                }
            }
        });
        mListView.setSelectionAfterHeaderView();

        setupButtons(forceUpdate);
       
    }

    @Override
    public void onPrepareListView(ListView listView) {
        if (Const.LOG) { Log.d(TAG, "onPrepareListView()"); }
        // Inflated without attaching, then added as a non-selectable header; it holds the
        // cota_download_info view that onNewIntent fills.
        LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.specific_cota_download_prompt_view, listView, false);
        listView.addHeaderView(ll, null, false);

    }

    Intent mIntent;

    @Override
    public void onStart() {
        super.onStart();
        if (Const.LOG) { Log.d(TAG, "onStart()");}

        // Copies the launch intent and routes it through onNewIntent, so the description text is
        // set on every start and onPause edits the copy.
        mIntent = new Intent(getIntent());

        // Cleared on each start so a decline from an earlier visit does not suppress the
        // notification again.
        mTapCancel = false;
        onNewIntent(mIntent);

        if (isFinishing()) {
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Const.LOG) { Log.d(TAG, "onNewIntent()"); }
        
        setIntent(intent);
        mIntent = intent;

        String feature = intent.getStringExtra("description");
        if (Const.LOG) { Log.d(TAG, "the feature string = " + feature);}

        String feature_list = UpdaterUtil.changeNewLineString(feature);

        ((TextView)findViewById(R.id.cota_download_info)).setText(feature_list);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(Const.LOG) { Log.d(TAG, "onClick() " + which ); }
        if( which == DialogInterface.BUTTON_POSITIVE){
            if(Const.LOG) { Log.d(TAG, "Tap OK Button"); }

            Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
            // Carries all extras of the current intent, including the description, into the alert
            // activity.
            alertIntent.putExtras(mIntent);

            // When space is short, alert type 39 is sent and setDownloadRestriction is skipped, so
            // neither FOTASettings key 5 nor the "wifiOnly" extra is written.
            if (isCotaOverStorageBoundary()) {
                alertIntent.putExtra("alert_type", 39);
            } else {
                alertIntent = setDownloadRestriction(alertIntent, true);
            }
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alertIntent);
            
        } else if (which == DialogInterface.BUTTON_NEGATIVE){
            if(Const.LOG) { Log.i(TAG, "Cota update download is rejected by user!"); }
            // Under forced update, mTapCancel stays false, so onPause reposts the notification
            // even after this button is tapped.
            if (!forceUpdate) {
                mTapCancel = true;
            }

            if (mIsOptional) {
                // Runs on its own thread with the intent's data string; the activity finishes
                // without waiting for it.
                UpdaterUtil.SetupBlacklistThread setupBlacklistThread = new UpdaterUtil.SetupBlacklistThread(this, mIntent.getDataString());
                setupBlacklistThread.start();
            } 

            finish();
        } else if (which == DialogInterface.BUTTON_NEUTRAL){
            if(Const.LOG) { Log.i(TAG, "Cota update download is postpone by user!"); }
            finish();
        }
    }

    /**
     * Both shown calls pass true; with false, only the "wifiOnly" extra is added. Example:
     * checkbox checked gives alert_type 41 and key 5 set to true; unchecked gives 40 and false.
     */
    private Intent setDownloadRestriction(Intent intent, Boolean btnOk) {
        if(mWifiOnlyChecked) {
            if(btnOk){
                ContentResolver cr = getContentResolver();
                intent.putExtra("alert_type", 41);
                FOTASettings.putBoolean(cr, 5, true);              
            }
        } else {
            if(btnOk){
                ContentResolver cr = getContentResolver();
                intent.putExtra("alert_type", 40);
                FOTASettings.putBoolean(cr, 5, false);
            }
        }
        intent.putExtra("wifiOnly", mWifiOnlyChecked);
        return intent;
    }
    
    private boolean isCotaOverStorageBoundary() {
        boolean isOver = true;
        long availableSize = UpdaterUtil.getAvailableDataPartitionSize();
        // Long.parseLong throws NumberFormatException if the stored value is null or not a number,
        // and that exception reaches the button handler.
        long cotaUnzipFileSize = Long.parseLong(
                COTASettings.getString(getContentResolver(), 4));
        // Example: 100 MB free with a 150 MB unzipped package returns true, so the alert activity
        // receives alert type 39.
        if ( availableSize < cotaUnzipFileSize) {   // not enough space for installing package
            isOver = true;
        } else {
           isOver = false;
        }
        if (Const.LOG) {
            Log.d(TAG, "isCotaOverStorageBoundary() the cota file size = " + cotaUnzipFileSize +
                    " and is over than internal storage? = " + isOver);
        }
        return isOver;
    }

    @Override
    public void onResume() {
        super.onResume();    
        
        // Compares the current font scale with the value stored in onCreate.
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();

        if (Const.LOG) {
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        }
        if(checkResult || isThemeChanged) {
            // Clears the flag before the recreate is posted, so a later resume without a new
            // change does not recreate again.
            mMyThemeChangeObserver.setThemeChanged(false);
        
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }
        
        // Removes the notification while the dialog is visible; onPause decides whether it comes
        // back.
        NotificationUtil.cancelCotaNotification(this);

        if (Const.LOG) { Log.d(TAG, "onResume()");}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Const.LOG) { Log.d(TAG, "onPause()"); }
        if (!mTapCancel) {
            // Sets an explicit action and receiver component on the stored intent, so the
            // notification hands it to UpdaterReceiver rather than to this activity.
            mIntent.setAction("com.htc.cota.COTA_UPDATE");
            ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
            mIntent.setComponent(comp);
            NotificationUtil.notifyCotaDownload(this, mIntent, false);
        } else {
            NotificationUtil.cancelCotaNotification(this);
        }
            
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Const.LOG) { Log.d(TAG, "onConfigurationChanged()");}
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        
        // apply changes for Htcfontscale
        HtcWrapConfiguration.applyHtcFontscale(this);

        // Update all commonFramework Resources 's configuration
        HtcCommonUtil.updateCommonResConfiguration(this);
    }
        
    /**
     * The positive button always reads as download; under forced update, the negative button is
     * relabelled "later" and the neutral one hidden, so only two buttons remain.
     */
    private void setupButtons(boolean forceUpdate){
        Window window = getWindow();
        Button buttonPositive = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setText(getText(R.string.btn_download));
        buttonPositive.setVisibility(View.VISIBLE);

        Button buttonNegative = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button buttonNeutral = mAlert.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (forceUpdate) {
            buttonNegative.setText(getText(R.string.btn_later));
            buttonNegative.setVisibility(View.VISIBLE);
            buttonNeutral.setVisibility(View.GONE);
            // The boolean appears to follow whether the neutral button is still visible, so
            // padding can match a two- or three-button row.
            UpdaterUtil.setButtonPadding(this, window, false);
        } else {
            UpdaterUtil.setButtonPadding(this, window, true);
        }
    }


    @Override
    protected void onDestroy() {
        if (Const.LOG) { Log.d(TAG, "onDestroy");}
        super.onDestroy();
        
        // Unregisters under the same two ids used at registration in onCreate.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        // Drops drawable references so they are not kept alive by this destroyed instance.
        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

}
