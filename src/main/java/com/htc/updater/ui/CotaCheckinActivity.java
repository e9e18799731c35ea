/*
 * Shows a dialog while it asks the checkin provider for a COTA update, then routes onward based on
 * the reply. The check-in runs only when data is connected and ro.config.htc.enableCOTA is true.
 * In that case it sends the check-in broadcast, registers update and cancel receivers, and posts a
 * 10-second timeout. Otherwise it posts a skip message at once. Every outcome ends in UiHandler,
 * which disables this activity and then launches either the home screen or
 * CotaConfirmFullActivity. A shared preference marks the OOBE check-in as unfinished while waiting
 * and as finished in onDestroy.
 */
package com.htc.updater.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.updater.fragment.UpdaterDialogFragment;
import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.SystemPropertyUtils;

import java.lang.ref.WeakReference;

public class CotaCheckinActivity extends Activity {
    private static final String TAG = "UpdaterAPK | " + CotaCheckinActivity.class.getSimpleName();
    private static final String ACTION_COTA_CHECKIN = "com.htc.cota.CHECKIN";
    public static final String COTA_ENABLE_PROPERTY = "ro.config.htc.enableCOTA";

    private static final int MSG_ID_CHECK_COTA_TIMEOUT = 1;
    private static final int MSG_ID_CHECK_COTA_SKIPPED = 2;
    private static final int MSG_ID_CHECK_COTA_UPDATE = 3;
    /**
     * 10000 ms means that if no update or cancel reply arrives within 10 seconds of the check-in
     * broadcast, the home path runs.
     */
    private static final int MSG_DELAY_TIME_CHECK_COTA_TIMEOUT = 10000;

    /**
     * Set only by the update receiver, before it sends MSG_ID_CHECK_COTA_UPDATE. That order
     * guarantees startCotaConfirmFullActivity sees a non-null intent.
     */
    private Intent mCotaIntent = null;
    private UiHandler mUiHandler = null;
    private FragmentManager mFragmentManager = null;
    private MyDialogCallback mMyDialogCallback = null;

    private BroadcastReceiver mCotaUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (Const.LOG) {
                Log.d(TAG, "mCotaUpdateReceiver onReceive : " + strAction);
            }

            if (strAction.equals("com.htc.cota.COTA_UPDATE")) {
                // Removing the pending timeout first stops the home-screen path from also running
                // after the update path.
                mUiHandler.removeMessages(MSG_ID_CHECK_COTA_TIMEOUT);
                mCotaIntent = new Intent(intent);
                mUiHandler.sendEmptyMessage(MSG_ID_CHECK_COTA_UPDATE);
            } else {
                if (Const.LOG) {
                    Log.v(TAG, "Unknown broadcast, ignore.");
                }
            }
        }
    };

    private BroadcastReceiver mCotaCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (Const.LOG) {
                Log.d(TAG, "mCotaCancelReceiver onReceive : " + strAction);
            }

            if (strAction.equals("com.htc.cota.COTA_CANCEL")) {
                // A cancel reply ends the wait the same way a timeout does, leading to the home
                // screen.
                mUiHandler.removeMessages(MSG_ID_CHECK_COTA_TIMEOUT);
                mUiHandler.sendEmptyMessage(MSG_ID_CHECK_COTA_SKIPPED);
            } else {
                if (Const.LOG) {
                    Log.v(TAG, "Unknown broadcast, ignore.");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Const.LOG) {
            Log.d(TAG, "onCreate()...");
        }

        super.onCreate(savedInstanceState);

        mFragmentManager = getFragmentManager();
        mMyDialogCallback = new MyDialogCallback();
        mUiHandler = new UiHandler(this);

        // The dialog is shown before the branch below, so it appears on both the check-in and the
        // skip paths.
        showDialogFragment();

        if (UpdaterNetworkCheck.isDataConnected(this) && isCotaPropSet()) {
            // The check-in broadcast is sent before the receivers are registered. A reply that
            // arrived before registration would be missed and resolved by the timeout.
            startCotaCheckin();

            // register broadcast receiver for COTA update
            IntentFilter updateIntentFilter = new IntentFilter();
            updateIntentFilter.addAction("com.htc.cota.COTA_UPDATE");
            // Because the filter has a data scheme, only COTA_UPDATE broadcasts whose data URI
            // uses http match. One with no data is not delivered.
            updateIntentFilter.addDataScheme("http");
            registerReceiver(mCotaUpdateReceiver, updateIntentFilter, "com.htc.permission.CONNECT_CHECKINPROVIDER", null);

            // register broadcast receiver for COTA cancel
            IntentFilter cancelIntentFilter = new IntentFilter();
            cancelIntentFilter.addAction("com.htc.cota.COTA_CANCEL");
            registerReceiver(mCotaCancelReceiver, cancelIntentFilter, "com.htc.permission.CONNECT_CHECKINPROVIDER", null);

            // Marked unfinished only on the check-in path. onDestroy sets it back to true however
            // the activity ends.
            SharedPreferencesUtil.setCotaCheckinFromOobeFinished(this, false);

            mUiHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_COTA_TIMEOUT, MSG_DELAY_TIME_CHECK_COTA_TIMEOUT);
        } else {
            if (Const.LOG) {
                Log.v(TAG, "COTA Check-in skipped, finishing activity...");
            }
            // Posting the skip message, rather than handling it inline, lets onCreate return
            // before the home screen is launched and the activity finished.
            mUiHandler.sendEmptyMessage(MSG_ID_CHECK_COTA_SKIPPED);
        }
    }

    @Override
    public void onDestroy() {
        if (Const.LOG) {
            Log.v(TAG, "onDestroy()...");
        }

        // The receivers are registered only on the check-in path, so on the skip path these calls
        // throw. Each call has its own try so the second still runs.
        try {
            unregisterReceiver(mCotaUpdateReceiver);
        } catch (Exception e) {
            Log.e(TAG, "can't unregis receiver! " + e);
        }

        try {
            unregisterReceiver(mCotaCancelReceiver);
        } catch (Exception e) {
            Log.e(TAG, "can't unregis receiver! " + e);
        }

        SharedPreferencesUtil.setCotaCheckinFromOobeFinished(this, true);

        super.onDestroy();
    }

    /**
     * The key, click and cancel callbacks only set isNeedDoFinish. The activity is finished later,
     * in onDismiss, and only if one of them fired before the dismissal.
     */
    private class MyDialogCallback extends UpdaterDialogFragment.DialogCallback {

        @Override
        public void onKey(int dialogId, int keyCode, KeyEvent event) {
            if (Const.LOG) {
                Log.v(TAG, "MyDialogCallback onKey()... dialogId = " + dialogId + ", keyCode = " + keyCode + ", event = " + event);
            }
            isNeedDoFinish = true;
        }

        @Override
        public void onClick(int dialogId, int which) {
            if (Const.LOG) {
                Log.v(TAG, "MyDialogCallback onClick()... dialogId = " + dialogId + ", which = " + which);
            }
            isNeedDoFinish = true;
        }

        @Override
        public void onCancel(int dialogId) {
            if (Const.LOG) {
                Log.v(TAG, "MyDialogCallback onCancel()... dialogId = " + dialogId);
            }
            isNeedDoFinish = true;
        }

        @Override
        public void onDismiss(int dialogId) {
            if (Const.LOG) {
                Log.v(TAG, "MyDialogCallback onDismiss()... dialogId = " + dialogId + ", isNeedDoFinish = " + isNeedDoFinish);
            }

            if (isNeedDoFinish) {
                if (Const.LOG) {
                    Log.v(TAG, "onDismiss()... invoke finish method to finish this activity");
                }
                finish();
            }
        }
    }

    /**
     * Created in onCreate with no Looper argument, so it handles the timeout, skip and update
     * messages on the thread that ran onCreate.
     */
    private class UiHandler extends Handler {
        private WeakReference<CotaCheckinActivity> mActivity;

        public UiHandler(CotaCheckinActivity activity) {
            mActivity = new WeakReference<CotaCheckinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (Const.LOG) {
                Log.d(TAG, "handleMessage()...what = " + msg.what);
            }

            CotaCheckinActivity activity = mActivity.get();
            // Do not do anything if the activity is finishing
            if (activity != null && activity.isFinishing()) {
                if (Const.LOG) {
                    Log.d(TAG, "The Checkin UI is finish, skip");
                }
                return;
            }

            switch (msg.what) {
                // Timeout and skip share one path: disable this activity, then go to the home
                // screen.
                case MSG_ID_CHECK_COTA_TIMEOUT:
                case MSG_ID_CHECK_COTA_SKIPPED:
                    disableCheckinActivity();
                    startRosie();
                    break;
                case MSG_ID_CHECK_COTA_UPDATE:
                    disableCheckinActivity();
                    startCotaConfirmFullActivity();
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    private void showDialogFragment() {
        if (Const.LOG) {
            Log.d(TAG, "showDialogFragment()...");
        }

        UpdaterDialogFragment.showDialogFragment(121, mFragmentManager, mMyDialogCallback);
    }

    private void startCotaCheckin() {
        if (Const.LOG) {
            Log.v(TAG, "startCotaCheckin()...");
        }

        Intent checkinIntent = new Intent(ACTION_COTA_CHECKIN);
        // An explicit component sends the check-in only to this receiver in
        // com.htc.checkinprovider, and only if it holds the checkin provider permission.
        ComponentName comp_updater = new ComponentName("com.htc.checkinprovider",
                "com.htc.checkinprovider.receiver.COTAReceiver");
        checkinIntent.setComponent(comp_updater);

        sendBroadcast(checkinIntent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
    }

    private boolean isCotaPropSet() {
        // Defaults to false when the property is unset, so check-in is skipped unless the build
        // enables it.
        boolean COTAenableProp = SystemPropertyUtils.getBoolean(COTA_ENABLE_PROPERTY, false);

        if (Const.LOG) {
            Log.d(TAG, "ro.config.htc.enableCOTA = " + COTAenableProp);
        }
        return COTAenableProp;
    }

    private void disableCheckinActivity() {
        if (Const.LOG) {
            Log.d(TAG, "disableCheckinActivity()");
        }

        // The activity's component is disabled with DONT_KILL_APP, so the running process keeps
        // going. Any failure is logged, and the caller still proceeds to its next step.
        try {
            ComponentName component = new ComponentName(this, CotaCheckinActivity.class);
            getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e(TAG, "disableCheckinActivity error! " + e);
        }
    }

    private void startRosie() {
        Intent home = new Intent();
        home.setAction(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is OR-ed into the existing flags so the home activity starts in a
        // new task.
        home.setFlags(home.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);

        // Finishing here triggers onDestroy, which unregisters the receivers and marks the
        // check-in as finished.
        finish();
    }

    private void startCotaConfirmFullActivity() {
        if (Const.LOG) {
            Log.d(TAG, "startCotaConfirmFullActivity()");
        }

        try {
            ComponentName component = new ComponentName(this, CotaConfirmFullActivity.class);
            // CotaConfirmFullActivity's component is enabled first so the COTA_CONFIRM action can
            // resolve to it.
            getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            Intent cotaConfirmIntent = new Intent();
            // Only the update broadcast's extras are carried over. Its http data URI is not
            // copied.
            cotaConfirmIntent.putExtras(mCotaIntent);
            cotaConfirmIntent.setAction("com.htc.updater.COTA_CONFIRM");
            startActivity(cotaConfirmIntent);

        } catch (Exception e) {
            Log.e(TAG, "startCotaConfirmFullActivity error! " + e);
        } finally {
            // The finally block finishes this activity even if enabling or starting the confirm
            // screen throws.
            finish();
        }
    }
}
