/*
 * Shows a dialog that tracks one download row in DownloadProvider and lets the user dismiss it or
 * cancel the download. onResume resolves the row id, opens a one-row cursor on it and registers a
 * ContentObserver on that cursor. Each change notification starts a background thread that
 * requeries the cursor and posts an empty message. A handler on the main thread then reads the row
 * and updates the progress bar, texts, title and buttons. The cursor is shared by these threads
 * and guarded by mObject. Broadcasts and a preferences flag, registered in onStart and removed in
 * onStop, can close the dialog or switch it to a verifying state.
 */
package com.htc.updater.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcProgressBar;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

public class ProgressActivity extends HtcAlertActivity implements DialogInterface.OnClickListener {
    
    private static final String TAG = "UpdaterAPK | " + ProgressActivity.class.getSimpleName();
    /**
     * Status column from the latest handler pass, or -1 before the first one. onResume and onClick
     * test it with isStatusCompleted and isStatusSuccess to choose the button layout and the
     * dismiss behaviour.
     */
    private int mLastStatus = -1;
    /**
     * Row id in DownloadProvider. onResume takes it from the "_ID" extra, or from the stored
     * download info when the extra is absent.
     */
    private int mDownloadId; 
    private TextView mDownloadInfo;
    private TextView mProgressMessage;
    private HtcProgressBar mProgressBar ;
    private HtcProgressBar mUndeterminate;
    private TextView mDownloadState;
    private RefreshDownloadProgressHandler mRefreshDownloadProgressHandler;
    private RefreshDownloadProgressThread mRefreshDownloadProgressThread;
    /**
     * Single-row cursor on the tracked download. setUpProgressBar replaces it, the refresh thread
     * requeries it, the handler reads it and onDestroy closes it, each while holding mObject.
     */
    private Cursor mDownloadProgressCursor = null;
    /**
     * Read from FOTASettings key 5 in onResume. When true, the handler shows a paused state
     * whenever neither Wi-Fi nor IPT is on.
     */
    private boolean mWifiDownload = false;

    /**
     * Package size in bytes parsed from the prompt text, or -1 when unknown. When positive it
     * replaces the row's total in the progress text.
     */
    private int mPromptSize = -1;
    private Object mObject = new Object();
    /**
     * True while no refresh thread runs. refreshDownloadProgress clears it before starting a
     * thread, and the thread sets it back in its finally block. Since refreshDownloadProgress is
     * only reached from the main thread, at most one refresh thread exists, and notifications
     * arriving while one runs start no new one.
     */
    private boolean mIsThreadFinish = true;
    private final String ACTION_ATT_DISCARD = "com.htc.checkin.DOWNLAOD_DISCARD";
    private final String OMADM_CANCEL_DOWNLOAD_ACTION = "com.htc.android.omadm.CANCEL_DOWNLOAD";
    /**
     * Rows ending with either of these statuses are only logged. They do not finish the activity,
     * and the dialog stays open with the OK button centred.
     */
    private final int TOKEN_EXPIRED_ERROR_STATUS = 471;
    private final int TOKEN_INVALID_ERROR_STATUS = 472;
    /**
     * Static, but reassigned in every onStart. It is only used to attach and detach
     * mFotaVerifyPrefsListener.
     */
    private static SharedPreferences mFotaVerifyPrefs;
    
    private int mThemeId = 0;
    private float mHtcFontscale = 0;
    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    
    private SharedPreferences.OnSharedPreferenceChangeListener mFotaVerifyPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
           @Override
           public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
               // Only the "fota_pkg_verifying" key matters. A change to true switches the dialog
               // to the verifying look at once, and a change to false is ignored here; the next
               // handler pass redraws progress.
               if (key.equals("fota_pkg_verifying")) {
                   Boolean isFotaVerifying = prefs.getBoolean(key, false);
                   if (Const.LOG) Log.d(TAG, "onSharedPreferenceChanged(): isFotaVerifying" + isFotaVerifying);
                   if (isFotaVerifying) 
                       SetVerifyState();
               }
           }
    };
    
    /**
     * All three actions registered in onStart are handled the same way: each one just finishes the
     * activity. Separate if statements mean an action matching none of them does nothing.
     */
    private BroadcastReceiver mVerifyPkgListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (Const.LOG) Log.d(TAG, "mVerifyPkgListener.onReceive() intent: " + strAction);
          
            if (strAction.equals("com.htc.updater.FOTA_CANCEL_CONFIRM")) { 
                ProgressActivity.this.finish();
            }
            if (strAction.equals(OMADM_CANCEL_DOWNLOAD_ACTION)) {
                if (Const.LOG) Log.d(TAG, "OMADM delete download record.");      
                ProgressActivity.this.finish();    
            }
            if (strAction.equals("com.htc.updater.intent.DISMISS_PROGRESS")) {
                ProgressActivity.this.finish();   
            }
        } 
     };
    
    /**
     * Swaps to the spinner with the verify message and title, and leaves only the OK button. It is
     * called from the preferences listener and at the end of a handler pass that sees a completed
     * row while the verifying flag is set.
     */
    private void SetVerifyState() {
        if (Const.LOG) Log.d(TAG, "SetVerifyState() : Change to verifying state!");
        mProgressMessage.setText(R.string.verifypackage);
        mProgressMessage.setTextAppearance(this, R.style.list_body_primary_m);
        mProgressBar.setVisibility(View.GONE);
        mUndeterminate.setVisibility(View.VISIBLE);
        mAlert.setTitle(getText(R.string.progress_label_verify));
        if (Const.LOG) Log.d(TAG, "SetVerifyState : mProgressBar.getVisibility = " + mProgressBar.getVisibility() + "mUndeterminate.getVisibility = " + mUndeterminate.getVisibility());
        setOkBtnCenter(true);
    }
    
    /**
     * Writes 2 to the row's visibility column when bVisibility is true and 1 otherwise. Other code
     * reads that column back through getDownloadInfo in onResume.
     */
    public static void hideDownloadTask(ContentResolver cr, int nDownloadId, boolean bVisibility) {
        if (Const.LOG) Log.d(TAG, "hideDownloadTask hide=" + bVisibility);
        // Negative ids, such as the -1 default, leave the row untouched.
        if (nDownloadId >= 0) {
            Uri downloadUri;
            // Any failure in building the URI or updating the row is logged, not thrown, so
            // callers continue.
            try {
                downloadUri = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI,
                        String.valueOf(nDownloadId));
                ContentValues values = new ContentValues();
                if (bVisibility) {
                    values.put("visibility", Integer.valueOf(2));
                } else {
                    values.put("visibility", Integer.valueOf(1));
                }                          
                cr.update(downloadUri, values, null, null);
                if (Const.LOG) Log.d(TAG, "hideDownloadTask() : "
                        + downloadUri + " OK.");
            } catch (Exception e) {
                Log.e(TAG, "hideDownloadTask() failed!", e);
            }
        }
    }

        
    /**
     * Runs when the user presses Cancel. It deletes the download row if it exists, clears the
     * stored status, announces the discard and closes the dialog.
     */
    private void CancelDownload() {
          Uri download = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(mDownloadId));
          Cursor c = getContentResolver().query(download, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);
          if (Const.LOG) Log.d(TAG, "managedQuery(\"" + download + "\") return cursor = " + (c==null?"null":c.getCount() + " record(s)"));
          try {
              // The row is deleted only if the query returns it. A missing row is logged, and the
              // status reset, broadcast and finish still run.
              if (c!=null && (c.moveToFirst())) {
                  if (Const.LOG) Log.d(TAG, "CancelDownload() : " + download + " OK." );
                  getContentResolver().delete(download, null, null );
              } else {
                  if (Const.LOG) Log.d(TAG, "CancelDownload() : " + download + " not found." );
              }
          } finally {
              if (c!=null) 
                  c.close();
          }
          
          // erase fota setting
          UpdaterUtil.setFOTAStatus(this, false);
          
          Intent attDiscardIntent = new Intent(ACTION_ATT_DISCARD);
          // Only receivers holding the platform permission get the discard broadcast.
          sendBroadcast(attDiscardIntent, "com.htc.permission.APP_PLATFORM");
          finish();
      }
      
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        if (Const.LOG) Log.d(TAG, "onCreate()");
        
        // The resulting font scale is saved so that onResume can detect a later change and
        // recreate the activity.
        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;
        
        // One observer is registered for theme types 0 and 1. onResume polls its flag and resets
        // it before asking for a recreate.
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);
       
        
        // Stays -1 until onResume reads the intent and the stored download info.
        mDownloadId = -1;
        View view = getLayoutInflater().inflate(R.layout.specific_progress, null);
        mProgressBar = (HtcProgressBar) view.findViewById(R.id.download_progress);
        mUndeterminate = (HtcProgressBar) view.findViewById(R.id.download_undeterminate);

        mProgressMessage = (TextView) view.findViewById(R.id.progress_message);
        mDownloadInfo = (TextView) view.findViewById(R.id.download_info);
        mDownloadInfo.setVisibility(View.VISIBLE);
        mDownloadState = (TextView) view.findViewById(R.id.download_state);
        
        // The determinate bar stays hidden until the handler sees a non-zero size. Until then the
        // indeterminate spinner is shown.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
        
        mUndeterminate.setVisibility(View.VISIBLE);
        mUndeterminate.setIndeterminate(true);
        
        // Both buttons report to onClick, which tells them apart by the which argument.
        HtcAlertController.AlertParams p = mAlertParams;
        p.mTitle = getText(R.string.progress_label_50);
        p.mPositiveButtonText = getText(R.string.btn_ok);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getText(R.string.btn_cancel);
        p.mNegativeButtonListener = this;
        p.mView = view;

        setupAlert();
        // Created on the main thread in onCreate, so handleMessage runs there and can update views
        // after the refresh thread posts to it.
        mRefreshDownloadProgressHandler = new RefreshDownloadProgressHandler();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();      
        if (Const.LOG) Log.d(TAG, "onStart()");
        IntentFilter mVerifyFilter = new IntentFilter();
        mVerifyFilter.addAction("com.htc.updater.FOTA_CANCEL_CONFIRM");
        mVerifyFilter.addAction(OMADM_CANCEL_DOWNLOAD_ACTION);
        mVerifyFilter.addAction("com.htc.updater.intent.DISMISS_PROGRESS");
        // With a broadcast permission set, only senders holding the platform permission can reach
        // mVerifyPkgListener.
        registerReceiver(mVerifyPkgListener, mVerifyFilter, "com.htc.permission.APP_PLATFORM", null);
        // Registering here and unregistering in onStop limits the verifying listener to the time
        // the activity is visible.
        mFotaVerifyPrefs = getSharedPreferences("fota_verify_info", Context.MODE_PRIVATE);
        if (null != mFotaVerifyPrefs) {
            if (Const.LOG) Log.v(TAG, "registerOnSharedPreferenceChangeListener()") ;
            mFotaVerifyPrefs.registerOnSharedPreferenceChangeListener(mFotaVerifyPrefsListener);
        }

        if (isFinishing()) {
        }
    }
    
    @Override
    public void onResume()
    {
        if (Const.LOG) Log.d(TAG, "onResume()");
        super.onResume();
        
        // A font scale change since onCreate, or a theme change flagged by the observer, schedules
        // a recreate. The flag is reset first so the recreated instance does not loop.
        boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
        if (Const.LOG) Log.v(TAG, "onResume()... checkResult = " + checkResult + ", isThemeChanged = " + isThemeChanged);
        if (checkResult || isThemeChanged)
        {
        	mMyThemeChangeObserver.setThemeChanged(false);
        	UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
        }

        Intent intent = getIntent();
        // The intent is read on every resume, so an id delivered through onNewIntent is picked up
        // here.
        mDownloadId = intent.getIntExtra("_ID", -1);
        UpdaterUtil.UpdateInfo ui = UpdaterUtil.getUpdateInfo(this);
        UpdaterUtil.DownloadInfo di = UpdaterUtil.getDownloadInfo(this, ui);
        // With no download info there is nothing to show, so the activity closes without opening a
        // cursor.
        if (null == di) {
            finish();
        } else {
            if (mDownloadId == -1) {
                if (Const.LOG) Log.d(TAG, "The download id is -1, obtain the id from DB .");
                mDownloadId = di.downloadId;
            }
        
            // Any stored visibility other than 1 is rewritten to 1 through hideDownloadTask(...,
            // false).
            if (di.downloadVisibility != 1) {
                hideDownloadTask(getContentResolver(), mDownloadId, false);
            }

            ContentResolver cr = getContentResolver();
            mWifiDownload = FOTASettings.getBoolean(cr, 5, false);  
            String promptMessage = FOTASettings.getString(cr, 24);
            if (Const.LOG) Log.d(TAG, "start activity by intent: " + intent.getAction() + ", _ID: "+ mDownloadId);          
            // Reset on each resume so a size from an earlier intent is not reused when the prompt
            // no longer gives one.
            mPromptSize = -1;

            if (ui != null && ui.size != null) {
                // The size comes from FOTASettings key 10. For example, a parsed 1.5 gives
                // (int)(1.5 * 1024 * 1024) = 1572864 bytes. A result of zero or less keeps
                // mPromptSize at -1, and the info text keeps its layout value.
                float sizeMB = UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(cr, 10));
                if (sizeMB > 0) {
                    mPromptSize = (int) (sizeMB * 1024 * 1024);
                     
                    if (promptMessage != null) {
                        mDownloadInfo.setText(promptMessage);
                        mDownloadInfo.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (Const.LOG) Log.d(TAG, "promptMessage = NULL");
                    	mDownloadInfo.setVisibility(View.GONE);
                    }
                }
            }                
            // Reopens the cursor on every resume, closing any earlier one, and starts the first
            // refresh.
            setUpProgressBar(mDownloadId);

            // Before the first handler pass mLastStatus is -1, which is not completed, so the
            // button layout comes from FOTASettings key 12. Once a row is completed, the layout
            // set by the handler is kept.
            if (false == Downloads.Impl.isStatusCompleted(mLastStatus))
            	setOkBtnCenter(FOTASettings.getBoolean(cr, 12, false));
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (Const.LOG) Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        // Replaces the stored intent so that the following onResume reads the new _ID extra.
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
        
        // Only drops the reference. A running thread completes on its own, and the null cursor
        // left below makes later handler passes return early.
        mRefreshDownloadProgressThread = null;
        // Taken so the cursor is not closed while the thread is requerying it or the handler is
        // reading it.
        synchronized (mObject) {
            if (mDownloadProgressCursor != null) {
                try {
                    mDownloadProgressCursor.unregisterContentObserver(progressObserver);
                    if (!mDownloadProgressCursor.isClosed())
                        mDownloadProgressCursor.close();
                    mDownloadProgressCursor = null;
                } catch (Exception e) {
                    Log.e(TAG, "onDestroy() error! " + e);
                }
            }            
        }
        
        // Matches both registrations from onCreate.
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
        // Undoes both registrations from onStart. Failures are logged so that super.onStop still
        // runs.
        try{
                    unregisterReceiver(mVerifyPkgListener);
                }catch(Exception e){
                Log.e(TAG, "weird! unregisterReceiver fail ", e);
        }
                
        try{
            if (null != mFotaVerifyPrefs) {
                if (Const.LOG) Log.v(TAG, "unregisterOnSharedPreferenceChangeListener()") ;
                mFotaVerifyPrefs.unregisterOnSharedPreferenceChangeListener(mFotaVerifyPrefsListener);
            }
        }catch(Exception e){
            Log.e(TAG, "unregister OnSharedPreferenceChangeListener fail ", e);
        }

        super.onStop();        
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK only dismisses: it closes the updater settings screen and leaves the download
        // running.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UpdaterUtil.finishUpdaterSettings(ProgressActivity.this);
            if (Const.LOG) Log.d(TAG, "FOTA download do nothing!");
            // A download that completed but failed gets visibility 2 written back when the user
            // dismisses. A running or successful one is left as it is.
            if (mLastStatus != -1 && Downloads.Impl.isStatusCompleted(mLastStatus) && !Downloads.Impl.isStatusSuccess(mLastStatus)) {
                hideDownloadTask(getContentResolver(), mDownloadId, true);
            }
            
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Cancel reports the event and then removes the download through CancelDownload, which
            // also finishes the activity.
            if (Const.LOG) Log.d(TAG, "FOTA download is canceled by user!");
            UpdaterUtil.sendExtraMessage(this, "Download cancel", "", -1);
            CancelDownload();         
        }    
        
    }
    
    /**
     * Constructed with the activity, so onChange runs on the main thread's looper and calls
     * refreshDownloadProgress there.
     */
    ContentObserver progressObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            // The observer does not ask for notifications caused by its own changes.
            return false;
        }
        
        @Override
        public void onChange(boolean selfChange) {            
            refreshDownloadProgress();
        }
    };

    /**
     * Reads the current cursor row and turns it into UI state: bar and spinner, state text and
     * title, button layout and the progress text. Terminal storage and generic errors are
     * broadcast as "com.htc.checkin.FOTA_READY" with an error extra before the activity finishes.
     */
    private class RefreshDownloadProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (Const.LOG) Log.d(TAG, "mHandler to control UI!");
            // A message posted just before finish() would otherwise update views of a closing
            // dialog.
            if (isFinishing()){
                if (Const.LOG) Log.d(TAG, "RefreshDownloadProgressHandler(), ProgressActivity is finishing!");
                return;
            }
                
            Boolean isFotaPkgVerifying = SharedPreferencesUtil.getFotaPkgVerifying(ProgressActivity.this);
            
            String filePath;
            int destination;
            int nCurStatus;
            int nTotal;
            int nCur;

            // The row values are copied out under the lock so the UI work below does not hold it.
            // A null cursor, for example after onDestroy, or a read failure ends the pass.
            synchronized (mObject) {
                if (mDownloadProgressCursor == null) {
                    Log.d(TAG, "In Hander: No download record!");
                    return;
                }

                try {
                    // Column indexes follow Const.DOWNLOAD_PROGRESS_PROJECTION
                    nCurStatus = mDownloadProgressCursor.getInt(1);
                    mLastStatus = nCurStatus;
                    nTotal = mDownloadProgressCursor.getInt(3);
                    nCur = mDownloadProgressCursor.getInt(2);
                    filePath = mDownloadProgressCursor.getString(4);
                    destination = mDownloadProgressCursor.getInt(5);
                    if (Const.LOG) Log.d(TAG, "nCurStatus=" + nCurStatus + ", mLastStatus=" + mLastStatus + ", nTotal=" + nTotal + ", nCur=" + nCur + ", filePath=" + filePath);
                } catch (Exception e) {
                    Log.e(TAG, "RefreshDownloadProgressHandler failed!", e);
                    return;
                }
            }
                
            // The verifying flag counts only for a completed row. While the download is still
            // running, progress is shown even if the flag is set.
            if (!Downloads.Impl.isStatusCompleted(nCurStatus))
            {
                if (Const.LOG) Log.d(TAG, "Downloads.Impl.isStatusCompleted = false");
                isFotaPkgVerifying = false;
            }
            
            if (!isFotaPkgVerifying) {
                mProgressMessage.setTextAppearance(ProgressActivity.this, R.style.list_secondary_m);
                // Zero current and zero total means the size is not known yet, so the spinner
                // stays. Any other pair shows the bar; for example nTotal 200 and nCur 50 fill a
                // quarter of it.
                if (nTotal == nCur && nTotal == 0) {
                    mProgressBar.setVisibility(View.GONE);
                    mUndeterminate.setVisibility(View.VISIBLE);
                    if (Const.LOG) Log.d(TAG, "***** refreshDownloadProgress() : mProgressBar.setIndeterminate(true); *****");
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mUndeterminate.setVisibility(View.GONE);
                    mProgressBar.setMax(nTotal);
                    mProgressBar.setProgress(nCur);
                    mProgressBar.setSecondaryProgress(nTotal);
                    if (Const.LOG) Log.d(TAG, "handleMessage : mProgressBar.getVisibility = " + mProgressBar.getVisibility() + ", mUndeterminate.getVisibility = " + mUndeterminate.getVisibility());
                    if (Const.LOG) Log.d(TAG, "handleMessage : setMax(" +  nTotal + "), setProgress(" + nCur + "), getProgress =" + mProgressBar.getProgress());
                }
            }
                
            if (Downloads.Impl.isStatusCompleted(nCurStatus)) {
                // A successful row shows the stopped state and hides the prompt text, then falls
                // through to centring OK.
                if (Downloads.Impl.isStatusSuccess(nCurStatus)) {
                    mDownloadState.setText(R.string.state_stop);
                    mDownloadInfo.setVisibility(View.GONE);
                } else if (Downloads.Impl.isStatusCompleted(nCurStatus) && UpdaterUtil.isDownloadStorageError(nCurStatus)) {
                    if (Const.LOG) Log.d(TAG, "refreshDownloadProgress COLUMN_STATUS=" + nCurStatus + " _DATA=" + filePath + " DEST=" + destination);
                    Intent alertIntent = new Intent("com.htc.checkin.FOTA_READY");
                    if (destination == 0) {
                        alertIntent.putExtra("storage_error", true);
                    } else {
                        alertIntent.putExtra("generic_error", true);
                    }
                        
                    sendBroadcast(alertIntent, "com.htc.permission.APP_PLATFORM");
                    finish();
                    return;                
                } else {
                
                    // The two token statuses are only logged and fall through to centring OK. They
                    // are checked before isStatusError so that they do not raise the generic error
                    // broadcast.
                    if (nCurStatus == TOKEN_EXPIRED_ERROR_STATUS || nCurStatus == TOKEN_INVALID_ERROR_STATUS ) {
                        if (Const.LOG) Log.d(TAG, "Token error occurred! refreshDownloadProgress COLUMN_STATUS=" + nCurStatus + " _DATA=" + filePath);
                    } else if (Downloads.Impl.isStatusError(nCurStatus)) {
                        if (Const.LOG) Log.d(TAG, "refreshDownloadProgress COLUMN_STATUS=" + nCurStatus + " _DATA=" + filePath); 
                        
                        Intent alertIntent = new Intent("com.htc.checkin.FOTA_READY");
                        alertIntent.putExtra("generic_error", true);
                        sendBroadcast(alertIntent, "com.htc.permission.APP_PLATFORM");
                        finish();
                        return;                
                    }
                }
                setOkBtnCenter(true);
            } else {
                // A Wi-Fi-only download with neither Wi-Fi nor IPT on is shown as paused. The
                // wording depends on whether the IPT feature exists.
                if (mWifiDownload && !UpdaterNetworkCheck.isWifiOn(ProgressActivity.this) && !UpdaterNetworkCheck.isIPTOn(ProgressActivity.this)) {
                    if (Const.LOG) Log.d(TAG, "mWifiDownload: " + mWifiDownload + " It is a paused status!");
                    mAlert.setTitle(getText(R.string.title_progress_paused));
                    if (UpdaterCustomizeCheck.isNoIPTFeature()) {                        
                    	mDownloadState.setText(R.string.download_state_paused_noIPT);
                    } else {                    
                        mDownloadState.setText(R.string.download_state_paused);
                    }
                } else if (!mWifiDownload && UpdaterNetworkCheck.isRoaming(ProgressActivity.this)) {
                    // When roaming on a download not limited to Wi-Fi, it runs if Wi-Fi or IPT is
                    // on or roaming is allowed. Otherwise it is shown as a roaming pause.
                    if (UpdaterNetworkCheck.isWifiOn(ProgressActivity.this) || UpdaterNetworkCheck.isIPTOn(ProgressActivity.this) || UpdaterUtil.isRoamingEnable(ProgressActivity.this)) {
                        mAlert.setTitle(getText(R.string.progress_label_50));
                        mDownloadState.setText(R.string.state_running_50);
                    } else {
                        if (Const.LOG) Log.d(TAG, "mWifiDownload: " + mWifiDownload + " It is a roaming paused status!");
                        mAlert.setTitle(getText(R.string.title_progress_paused));
                        if (UpdaterCustomizeCheck.isNoIPTFeature()) {                        	
                        	mDownloadState.setText(R.string.download_state_roaming_paused_noIPT);
                        } else {                        
                            mDownloadState.setText(R.string.download_state_roaming_paused);
                        }
                    }                    
                } else if (!mWifiDownload && !UpdaterNetworkCheck.isAnyNetworkConnected(ProgressActivity.this)){
                    // With no network at all, a download not limited to Wi-Fi is shown as paused
                    // for connection.
                    if (Const.LOG) Log.d(TAG, "mWifiDownload: " + mWifiDownload + " It is a paused status!");
                    mAlert.setTitle(getText(R.string.title_progress_paused));
                    mDownloadState.setText(R.string.download_state_connection_paused);
                } else {
                    // Every remaining case is treated as running normally.
                    mAlert.setTitle(getText(R.string.progress_label_50));
                    mDownloadState.setText(R.string.state_running_50);
                }
                
                // While the row is not completed, the button layout follows FOTASettings key 12.
                setOkBtnCenter(FOTASettings.getBoolean(getContentResolver(), 12, false));
            }
                
            if (!isFotaPkgVerifying) {
                String strMsg = "";
                // The prompt size overrides the row total, and nCur is capped to it. For example,
                // with mPromptSize 1572864 and nCur 1600000, both become 1572864.
                if (mPromptSize > 0) {
                    nTotal = mPromptSize;
                    if (nCur > nTotal) {
                        nCur = nTotal;
                    }
                }
     
                // A successful row always reads as complete, even if the current count lags the
                // total.
                if (Downloads.Impl.isStatusCompleted(mLastStatus) && Downloads.Impl.isStatusSuccess(mLastStatus)){
                        if (Const.LOG) Log.d(TAG, "displayDownloadMessage() - this time is for completed case! nCur = " + nCur + "  nTotal = " + nTotal);  
                        nCur = nTotal;
                }
                    
                // The percentage is prefixed only when a positive total is known. Otherwise the
                // text holds the sizes alone.
                if (nTotal > 0) {
                    strMsg = UpdaterUtil.getPercentageText(nTotal, nCur) + "  ";
                }

                // Totals at or above 1073741824 are formatted with getGBsize and smaller ones with
                // getMBsize; for example, 500000000 goes through getMBsize. A total of zero or
                // less is passed as -1.
                Long nTotalLong = (long) nTotal;
                if (nTotalLong/1073741824 >= 1) {
                    strMsg += UpdaterUtil.getGBsize(nCur, ProgressActivity.this) + " / " + UpdaterUtil.getGBsize(nTotal > 0 ? nTotal : -1, ProgressActivity.this);
                } else {              
                    strMsg += UpdaterUtil.getMBsize(nCur, ProgressActivity.this) + " / " + UpdaterUtil.getMBsize(nTotal > 0 ? nTotal : -1, ProgressActivity.this);
                }
                mProgressMessage.setText(strMsg);           
            } else {
                // A completed row with the verifying flag set shows the verifying look instead of
                // the byte counts.
                SetVerifyState();
            }
            
            super.handleMessage(msg);
        }
    }
    
    /**
     * Requeries the shared cursor off the main thread and, if the row is still there, wakes the
     * handler. The handler then reads the refreshed values itself.
     */
    private class RefreshDownloadProgressThread extends Thread{            
        @Override
        public void run()
        {
            if (isFinishing()){
                if (Const.LOG) Log.d(TAG, "RefreshDownloadProgressThread run(), ProgressActivity is finishing!");
                return;
            } 
            try {
                if (Const.LOG) Log.d(TAG, "RefreshDownloadProgressThread start running!");
           
                synchronized (mObject) {
                    if (mDownloadProgressCursor != null) {
                        mDownloadProgressCursor.requery();
                        // Moving to the first row positions the cursor for the handler's column
                        // reads. An empty result ends the pass without a message, so the UI keeps
                        // its last state.
                        if (mDownloadProgressCursor.moveToFirst()) {
                            // Checked again after the requery, which can take a while, so a
                            // message is not posted to a closing activity.
                            if (isFinishing()){
                                if (Const.LOG) Log.d(TAG, "RefreshDownloadProgressThread and cursor isn't null, ProgressActivity is finishing!");
                                return;
                            }
                          
                            // The message carries no data; the handler reads the cursor under
                            // mObject.
                            Message m = new Message();
                            mRefreshDownloadProgressHandler.sendMessage(m);
                        } else {
                            Log.d(TAG, "In Thread: No more record for cursor!");
                            return;
                        }
                    } else {
                        Log.d(TAG, "No download record!");                        
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "RefreshDownloadProgressThread run() error" + e);
            } finally {
                // Reset even after an early return or an exception, so a later notification can
                // start a new thread.
                mIsThreadFinish = true;
            }
        }          
    }

    /**
     * The parameter shadows the mDownloadId field and is widened to long for the query URI.
     */
    private void setUpProgressBar(long mDownloadId) {   
        if (Const.LOG) Log.d(TAG, "setUpProgressBar()");
                
        synchronized (mObject) {
            // The observer is detached before the old cursor is closed, so the closed cursor
            // delivers no further refreshes.
            if (mDownloadProgressCursor != null) {
                mDownloadProgressCursor.unregisterContentObserver(progressObserver);
                mDownloadProgressCursor.close();
            }
            mDownloadProgressCursor = queryDownloadProgress(mDownloadId);

            // With no row, no observer is attached and no refresh runs, so the dialog keeps its
            // onCreate spinner.
            if (mDownloadProgressCursor == null) {
                Log.d(TAG, "ERROR! Download progress database cursor is null!");
        				return;
            }
        }
     
        // Done outside the lock. From here on, changes to the row start a refresh through
        // progressObserver.
        mDownloadProgressCursor.registerContentObserver(progressObserver);
       
        // The first refresh is started directly instead of waiting for a change notification.
        refreshDownloadProgress();
    }

    private void refreshDownloadProgress() {
        if (Const.LOG) Log.d(TAG, "refreshDownloadProgress()");
            
        // The cursor is null when setUpProgressBar found no row or onDestroy has closed it.
        if (mDownloadProgressCursor == null) {
            Log.d(TAG, "No download record!");
        } else {
            if (mIsThreadFinish) {
                mIsThreadFinish = false;
                mRefreshDownloadProgressThread = new RefreshDownloadProgressThread();
                mRefreshDownloadProgressThread.start();
            }
        }
    }
    
    /**
     * Returns a cursor already moved to its first row, or null when the query fails or finds
     * nothing. An empty cursor is closed before returning.
     */
    private Cursor queryDownloadProgress(long id) {
        Uri download = Uri.withAppendedPath(DownloadProvider.DOWNLOADS_URI, String.valueOf(id));
        Cursor c = getContentResolver().query(download, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);               
        if (Const.LOG) Log.d(TAG, "managedQuery(\"" + download + "\") return cursor = " + (c==null?"null":c.getCount() + " record(s)"));
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            c = null;
        }
        return c;
    }
    

    /**
     * A true argument hides Cancel and shows both spacers with a computed weight, which centres
     * OK. A false argument shows both buttons and hides the spacers. The padding helper receives
     * the opposite flag.
     */
    private void setOkBtnCenter(boolean bOkBtn)
    {
        final Window window = getWindow();
        final Button buttonNegative = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        // When isDA is true, the dialog always has only OK, whatever the caller passes.
        if (UpdaterCustomizeCheck.isDA())
        {
        	bOkBtn = true;
        }

        //set layout bottom
        if (bOkBtn == true){
            buttonNegative.setVisibility(View.GONE);
            UpdaterUtil.setButtonPadding(this, window, false);
        }
        else{
            buttonNegative.setVisibility(View.VISIBLE);
            UpdaterUtil.setButtonPadding(this, window, true);
        }
        
        if (bOkBtn)
        {
            // The same weight is applied to both spacers so that OK sits midway.
            final float weight = UpdaterUtil.getWeight(getResources().getDisplayMetrics(), getResources().getConfiguration());
            final View leftSpacer = window.findViewById(R.id.leftSpacer);
            final LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams) leftSpacer.getLayoutParams();
            paramsL.weight = weight;
            leftSpacer.setLayoutParams(paramsL);
            leftSpacer.setVisibility(View.VISIBLE);  

            final View rightSpacer = window.findViewById(R.id.rightSpacer);
            final LinearLayout.LayoutParams paramsR = (LinearLayout.LayoutParams) rightSpacer.getLayoutParams();
            paramsR.weight = weight;
            rightSpacer.setLayoutParams(paramsR);
            rightSpacer.setVisibility(View.VISIBLE);             
        }
        else{
            final View leftSpacer = window.findViewById(R.id.leftSpacer);
            leftSpacer.setVisibility(View.GONE);   

            final View rightSpacer = window.findViewById(R.id.rightSpacer);
            rightSpacer.setVisibility(View.GONE);   
        }
    }
    
    // Event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press closes the updater settings screen; repeats from a held key are
        // ignored. The event then goes on to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0 ) {
                if (Const.LOG) Log.i(TAG, "onKeyDown(), back to previous Activity and finish UpdaterSettings");
                UpdaterUtil.finishUpdaterSettings(this);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

      @Override
      public void onConfigurationChanged(Configuration newConfig) {

    	 // Reapplies the font scale and common resources to the new configuration without
    	 // recreating the activity.
    	 if(Const.LOG) Log.d(TAG, "onConfigurationChanged()") ;
         super.onConfigurationChanged(newConfig);
         Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);       
         HtcWrapConfiguration.applyHtcFontscale(this);
         HtcCommonUtil.updateCommonResConfiguration(this);
      }
}
