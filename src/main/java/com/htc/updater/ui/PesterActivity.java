/*
 * Shows the install prompt for a downloaded firmware update as a single-choice alert whose list
 * has a header view above the options, so each list position runs one ahead of its label in
 * OPTIONS_RES_ID. onCreate builds the dialog, onStart passes the current intent to onNewIntent
 * (which finishes if the update file is gone and otherwise sets the warning lines), and onResume
 * restores the checked row from the "position" extra. A tap starts InstallCheckService, opens a
 * FOTA_ALERT activity or sets a reminder, then finishes. onStop re-posts the update notification
 * and schedules a follow-up alarm.
 */
package com.htc.updater.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.InstallCheckService;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

public class PesterActivity extends HtcAlertActivity implements HtcAlertController.AlertParams.OnPrepareListViewListener  {

    private static final String TAG = "UpdaterAPK | " + PesterActivity.class.getSimpleName();
    private static final String CLEAN_USERDATA = "cleanUserdata";

    public static final String VAR_ALREADY_VERIFIED = "already_verified";
    
    // List positions: 0 is the header view, 1 install now, 2 install later, 3 don't install
    private static final int[] OPTIONS_RES_ID  = {R.string.label_install_now, R.string.label_install_later, R.string.label_dont_install};
    /**
     * These values are list positions, not indexes into OPTIONS_RES_ID, because the header takes
     * position 0; OPTION_INSTALL_NONE is that header row and is also the default when the intent
     * has no position extra.
     */
    private static final int OPTION_INSTALL_NONE = 0;
    private static final int OPTION_INSTALL_NOW = 1;
    private static final int OPTION_INSTALL_LATER = 2;
    private static final int OPTION_DONT_INSTALL = 3;
    /**
     * onStop multiplies this by DateUtils.HOUR_IN_MILLIS: 16 * 3,600,000 gives 57,600,000 ms until
     * the recheck broadcast.
     */
    private static final int TMOUS_INSTALL_PERIOD = 16;     //16 hours

    /**
     * Last chosen list position, seeded from the intent in onResume and copied into every intent
     * this activity sends, so a prompt shown again checks the same row.
     */
    private int mCurrentPosition;
    private boolean mCleanUserdata = false;
    /**
     * Built in onNewIntent only when the update file exists; onPause is the only place that reads
     * it.
     */
    private PendingIntent mInstallIntent;

    private ListView mListView = null;
    private Intent mNotifyInstallIntent = null;
    /**
     * Set when a non-TMOUS "install later" choice has already scheduled a reminder, so that onStop
     * skips its own notify alarm once and then clears the flag.
     */
    private boolean mShowReminder = false;
    
    private int mThemeId = 0;
    private float mHtcFontscale = 0f;
    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    
    AdapterView.OnItemClickListener mInstallItemClickListener = new AdapterView.OnItemClickListener () {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {

            if(Const.LOG) Log.d(TAG, "onItemClick(), position = " + position);

            Intent i = null;
            // A tap on the header row re-checks the previous position and acts on that earlier
            // choice rather than on the header.
            if(position==0){
                mListView.setItemChecked(mCurrentPosition, true);
            }else{
                mCurrentPosition=position;
            }
            // Example: tapping the first option gives position 1, which equals OPTION_INSTALL_NOW.
            switch (mCurrentPosition) {
                case OPTION_INSTALL_NOW: {
                    if (Const.LOG) {
                        Log.d(TAG, "FOTA update accepted by user now!");
                    }

                    // start installation by installer service
                    i = new Intent(getIntent());
                    // The copy of the launch intent keeps updateFile and the other extras for the
                    // service, and the explicit class and package address it directly.
                    i.putExtra("position", mCurrentPosition);
                    i.setClass(PesterActivity.this, InstallCheckService.class);
                    i.setPackage("com.htc.updater");
                    startService(i);
                    finish();
                    // Returning here skips the shared startActivity and finish at the end of the
                    // method.
                    return;
                }
                case OPTION_INSTALL_LATER: {
                    
                    if (Const.LOG) {
                        Log.d(TAG, "FOTA update accepted by user later!");
                    }
                    
                    
                    // On TMOUS builds the choice goes to the FOTA_ALERT activity with alert type 7
                    // instead of a local reminder.
                    if(UpdaterCustomizeCheck.isTMOUS()){
                        i = new Intent("com.htc.updater.FOTA_ALERT");
                        i.putExtras(getIntent());
                        i.putExtra("position", mCurrentPosition);
                        i.putExtra("alert_type", 7);
                    }
                    else{
                        // Set before finish so that onStop sees it and does not schedule a second
                        // alarm.
                        mShowReminder = true;
                        UpdaterUtil.setReminder(PesterActivity.this, getIntent(), false);
                    }
                    
                    break;
                }
                case OPTION_DONT_INSTALL: {

                    if (Const.LOG) {
                        Log.i(TAG, "OTA update dismissed by user");
                    }

                    // Dismissal is routed through FOTA_ALERT as well, with alert type 8.
                    i = new Intent("com.htc.updater.FOTA_ALERT");
                    i.putExtras(getIntent());
                    i.putExtra("position", mCurrentPosition);
                    i.putExtra("alert_type", 8);
                    break;
                }

                default : {
                    if (Const.LOG)
                        Log.d(TAG, "Invalid option, skipped.");
                    break;
                }
            }
            // Only the later and dismiss paths create an intent; an invalid option just closes the
            // prompt.
            if (i != null) {
                startActivity(i);
            }
            finish();
        }
    }; 
    

    /**
     * For a forced update the array has two slots and the loop skips index 2, so the result is the
     * first two labels (install now, install later); otherwise all three labels are copied in
     * order.
     */
    private String[] createItems(boolean forceUpdate){
        
        String[] itemsList;
        if(forceUpdate)
            itemsList = new String[OPTIONS_RES_ID.length-1];
        else
            itemsList = new String[OPTIONS_RES_ID.length];
        
        for(int i=0;i<OPTIONS_RES_ID.length;i++){
            if(!forceUpdate || i!=OPTION_INSTALL_LATER){
                itemsList[i] = getString(OPTIONS_RES_ID[i]);
            }
        }
        
        return itemsList;
    }
    
    @Override
    public void onPrepareListView(ListView listView) {        
        if(Const.LOG) Log.d(TAG, "onPrepareListView()");
        // The header holds install_info and the two warning TextViews that onResume and
        // onNewIntent look up by id; adding it as non-selectable is what shifts every option down
        // by one position.
        LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.specific_install_prompt_view, listView, false);
        listView.addHeaderView(ll, null, false);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if(Const.LOG) Log.d(TAG, "onCreate()");
        
        UpdaterUtil.applyHtcFontscale(this);

        // Captured after the font scale is applied, so onResume can tell when it later changes.
        mHtcFontscale = getResources().getConfiguration().fontScale;
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        // One observer is registered for both slots, and onDestroy unregisters the same two.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        
        HtcCommonUtil.initTheme(this, 0);

        /**
         * Force updates (and TMOUS) don't offer the "don't install" option.
         */
        boolean forceUpdate = false;
        if (UpdaterUtil.isForceUpdateIntent(getIntent())
                || UpdaterCustomizeCheck.isTMOUS()) {
            forceUpdate = true;
        }
        
        // 1. abort the activity if the user is not a device owner
        if (!UpdaterUtil.isDeviceOwner(this)) {
            this.finish();
        }

        // 2. build UI
        final HtcAlertController.AlertParams params = mAlertParams;
        
        params.mTitle = getText(R.string.title_install);
        params.mIsSingleChoice = true;
        params.mOnPrepareListViewListener = this;
        
        params.mItems = createItems(forceUpdate);
        // mCurrentPosition is still 0 at this point; onResume sets the real check from the intent.
        params.mCheckedItem = mCurrentPosition;
        
        setupAlert();
        
        mListView = mAlert.getListView();
        mListView.setSelectionAfterHeaderView();
        mListView.setOnItemClickListener(mInstallItemClickListener);
        
        mNotifyInstallIntent = new Intent(getIntent());
    
    }
    
    @Override
    public void onStart() {
        super.onStart();
      // Re-runs the file check on every start, including the first, so the prompt closes if the
      // update file was removed while the activity was stopped.
      onNewIntent(getIntent());

      if (isFinishing()) {
      }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A change in either the font scale or the theme clears the flag and posts a recreation,
        // so the dialog is rebuilt with the new resources.
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if (Const.LOG)
            Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        if (checkResult || isThemeChanged) {
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        // The promptFeature text, passed through changeNewLineString, fills the header's
        // install_info view.
        String install_infos = UpdaterUtil.changeNewLineString(getIntent().getStringExtra("promptFeature"));
        if(Const.LOG) Log.d(TAG, install_infos);
        ((TextView)findViewById(R.id.install_info)).setText(install_infos);
        
        //hide download fota
        UpdaterUtil.hideDownloadTask(this);
        
        // The update notification is cleared while the prompt is visible; onStop posts it again.
        NotificationUtil.cancelUpdateNotification(this);        

        // The default of 0 checks the header row when the intent carries no position.
        mCurrentPosition = getIntent().getIntExtra("position", 0);
        mListView.setItemChecked(mCurrentPosition, true);
    }

    @Override
    public void onPause() {
        if (mInstallIntent != null && isFinishing()) {
            if (Const.LOG)
                Log.i(TAG, "OTA update prompt dismissed");

        }
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (Const.LOG) Log.d(TAG, "onStop()");
        
        // Rebuilt from the current intent with a FOTA_READY action aimed at UpdaterReceiver;
        // removing position means a prompt opened from this notification starts at position 0.
        mNotifyInstallIntent = new Intent(getIntent());
        mNotifyInstallIntent.setAction("com.htc.checkin.FOTA_READY");
        ComponentName comp = new ComponentName("com.htc.updater", "com.htc.updater.UpdaterReceiver");
        mNotifyInstallIntent.removeExtra("position");
        mNotifyInstallIntent.setComponent(comp);
        
        NotificationUtil.notifyUpdate(this, mNotifyInstallIntent, false);
        
        if(UpdaterCustomizeCheck.isTMOUS()){
            if(Const.LOG) Log.d(TAG, "setup countdown "+TMOUS_INSTALL_PERIOD+" hours");
            //use alarm manager to set 16 hours
            long next = System.currentTimeMillis()
              + TMOUS_INSTALL_PERIOD * DateUtils.HOUR_IN_MILLIS;
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.htc.updater.FOTA_RECHECK_INSTALL");
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
            // Cancelling first replaces any earlier recheck alarm that matches this PendingIntent,
            // so only one countdown is pending.
            am.cancel(sender);
            // An RTC alarm does not wake the device; the broadcast is delivered the next time the
            // device is awake after that time.
            am.set(AlarmManager.RTC, next, sender);
        }
        else{
            if (!mShowReminder){// push notification
                UpdaterUtil.setNotifyAlarm(this, mNotifyInstallIntent, 0);            
            }else{
                mShowReminder = false; //if alarm set, reset the variable
            }       
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(Const.LOG) Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        // Reapplies the font scale and shared resources for the new configuration instead of
        // recreating the activity.
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
        
    }

    @Override
    public void onNewIntent(Intent intent) {
        
        super.onNewIntent(intent);
        
        // setIntent makes getIntent return this intent in onResume, the click handler and onStop.
        setIntent(intent);

        String filePath = intent.getStringExtra("updateFile");
        // A missing extra or a missing file finishes the prompt without building an install
        // intent.
        if (filePath == null) {
            if (Const.LOG) {
                Log.i(TAG, "Can't get updateFile");
            }
            finish();
        } else {
            File update = new File(filePath);
            if (!update.exists()) {
                if (Const.LOG) {
                    Log.i(TAG, "OTA update no longer exists: " + update);
                }

                finish();
            } else {
                mCleanUserdata = intent.getBooleanExtra(CLEAN_USERDATA, false);

                if (Const.LOG) {
                    Log.i(TAG, "OTA update available: " + update);
                }
                Uri uri = Uri.fromFile(update);
                Intent install = new Intent("com.htc.checkin.FOTA_INSTALL", uri);
                // Because the flags are 0, an existing PendingIntent with the same action and file
                // URI is returned unchanged.
                mInstallIntent = PendingIntent.getBroadcast(this, 0, install, 0);                

                // Both warnings are shown only when the intent sets cleanUserdata.
                if (!mCleanUserdata) {
                    ((TextView) findViewById(R.id.install_warning)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.install_backup_warning)).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.install_warning)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.install_backup_warning)).setVisibility(View.VISIBLE);
                }

                // Hide install_backup_warning unless the backup setting is on.
                if (!FOTASettings.getBoolean(getContentResolver(), 3, false)) {
                    ((TextView) findViewById(R.id.install_backup_warning)).setVisibility(View.GONE);                    
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
      // On TMOUS builds, Back acts like "install later" (alert type 7); otherwise it only closes
      // the prompt, and onStop reschedules the notification.
      if(UpdaterCustomizeCheck.isTMOUS()){
            Intent intent = new Intent("com.htc.updater.FOTA_ALERT");
            intent.putExtras(getIntent());
            intent.putExtra("position", mCurrentPosition);
            intent.putExtra("alert_type", 7);
            startActivity(intent);
      }
      finish();
    }    
    
    @Override
    protected void onDestroy() {
        if (Const.LOG) Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Removes the two observer slots registered in onCreate.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);
        // The drawable fields are only ever cleared here.
        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }
}
