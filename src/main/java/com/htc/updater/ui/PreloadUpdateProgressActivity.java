/*
 * Shows a non-cancelable alert with a progress bar and percentage text that tracks how many
 * preload bytes have been written during an update. onStart reads the total size from the package
 * path in the launch intent. It then starts a one-shot thread for the first reading and registers
 * a content observer whose handler runs on a background HandlerThread. Both query the progress
 * provider and post the current byte count to a main-thread handler, which updates the views and
 * finishes the activity on completion or failure. The handler thread, handlers, observer and total
 * size live in static fields shared across instances, guarded by one lock during register,
 * unregister and teardown.
 */
package com.htc.updater.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcProgressBar;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

/**
 * The activity is to monitor preload progress.
 */
public class PreloadUpdateProgressActivity extends HtcAlertActivity {

	private final static String TAG = "UpdaterAPK | " + PreloadUpdateProgressActivity.class.getSimpleName();

	public static final String ACTION_PRELOAD_PROGRESS_DISMISS = "com.htc.intent.action.PRELOAD_PROGRESS_DISMISS";
	/**
	 * Single-column projection; both query paths read column 0 of the first row as a long byte
	 * count.
	 */
	public static final String[] PRELOAD_QUERY_PROJECTION = new String[] { "returnValue" };
	public static final String EXTRA_FOTA_FILE_PATH = "updateFile";

	/**
	 * Static state is written in onCreate and read by the inner classes; a later instance
	 * overwrites it, which is why onDestroy compares thread identities before clearing.
	 */
	private static PreloadProgressContentObserver sPreloadProgressContentObserver = null;
	private static HandlerThread sPreloadProgressHandlerThread = null;
	private static Handler sPreloadProgressHandler = null;
	private static PreloadProgressUiHandler sPreloadProgressUiHandler = null;
	private static Object sPreloadProgressContentObserverLock = new Object();
	/**
	 * Total preload bytes from the package, set in onStart; it is the denominator of every
	 * progress computation, and 0 or below means there is nothing to show.
	 */
	private static long sPreloadTotalBytes = 0;

	private float mHtcFontscale = 0;
	private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

	private HtcProgressBar mProgressBar;
	private TextView mPreloadPercentageText;
	private Intent mIntent = null;
	/**
	 * Per-instance reference to the thread this activity started, so onDestroy quits its own
	 * thread even after a newer instance has replaced the static one.
	 */
	private HandlerThread mPreloadProgressHandlerThread = null;

	/**
	 * Message codes: PROCESSING carries the current byte count as a Long in obj; FAILED carries
	 * nothing and closes the dialog.
	 */
	private final int UIHANDLER_MSG_PROCESSING = 1;
	private final int UIHANDLER_MSG_FAILED = 2;

	/**
	 * The handler for preload progress UI.
	 */
	private class PreloadProgressUiHandler extends Handler {
		/**
		 * Runs on the main thread's looper because the handler is constructed in onCreate without
		 * a looper argument.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (Const.LOG) {
				Log.d(TAG, "RefreshPreloadProgressHandler - handleMessage()" + "what = " + msg.what);
			}

			switch (msg.what) {
				case UIHANDLER_MSG_PROCESSING:
					Long curlength = (Long) msg.obj;
					if (Const.LOG) {
						Log.d(TAG, "Preload Process : " + curlength);
					}

					// The text updates before the size check. Worked example: total 2000 and
					// current 500 give progress 500*100/2000 = 25; the multiplication is done in
					// long before the int cast, so large byte counts don't overflow.
					mPreloadPercentageText.setText(UpdaterUtil.getPercentageText(
						sPreloadTotalBytes, curlength));
					if (sPreloadTotalBytes <= 0) {
						if (Const.LOG) {
							Log.w(TAG, "Invalid preload size : " + sPreloadTotalBytes);
						}
						finish();
						break;
					}

					mProgressBar.setProgress((int)(curlength * 100 / sPreloadTotalBytes));

					// Only an exact match with the total closes the dialog here; other counts just
					// move the bar.
					if (sPreloadTotalBytes == curlength) {
						if (Const.LOG) {
							Log.d(TAG, "Preload process completed!! Finish dialog.");
						}
						finish();
					}
					break;
				case UIHANDLER_MSG_FAILED:
					if (Const.LOG) {
						Log.d(TAG, "Preload Fail!!!!! Finish dialog.");
					}
					finish();
					break;
				default:
					if (Const.LOG) {
						Log.d(TAG, "Invalid Message!!!!!");
					}
					break;
			}
		}
	}

	/**
	 * The task is to check preload process.
	 */
	private class CheckPreloadProgressThread extends Thread {
		private Context mContext;

		/**
		 * Holds the activity context to reach its ContentResolver; started once per onStart so the
		 * bar shows the current value before the first change notification arrives.
		 */
		public CheckPreloadProgressThread(Context context) {
			super();
			mContext = context;
		}

		@Override
		public void run() {
			if (Const.LOG) {
				Log.d(TAG, "CheckPreloadProgressThread() start!");
			}

			// Starts at 0, so a failed or empty query still posts a 0-byte PROCESSING update
			// rather than FAILED, unlike the observer.
			long curlength = 0;
			Cursor cursor = null;

			try {
				cursor = mContext.getContentResolver().query(
					Const.PRELOAD_PROGRESS_CONTENT_URI, PRELOAD_QUERY_PROJECTION, null, null, null);

				if (Const.LOG) {
					Log.d(TAG, "return cursor = " + cursor.getCount() + " record(s)");
				}

				if ((cursor != null) && cursor.moveToFirst()) {
					curlength = cursor.getLong(0);

					if (Const.LOG) {
						Log.d(TAG, "obtain the preload progress = " + curlength);
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Could not query current preload process:", e);
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			if (curlength >= 0) {
				// The message is built with the background handler, but sendMessage on the UI
				// handler makes that handler its target, so it is handled on the main thread.
				Message msg = Message.obtain(sPreloadProgressHandler, UIHANDLER_MSG_PROCESSING,
					Long.valueOf(curlength));
				sPreloadProgressUiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Observer for the progress URI and its descendants; onChange runs on the background
	 * HandlerThread passed in, keeping the provider query off the main thread.
	 */
	private class PreloadProgressContentObserver extends ContentObserver {

		private ContentResolver mContentResolver = null;

		public PreloadProgressContentObserver(Context context, Handler handler) {
			super(handler);
			mContentResolver = context.getContentResolver();
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Notifications that name this observer as their origin are not delivered to it.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (Const.LOG) {
				Log.d(TAG, "PreloadProgressContentObserver onChange(), " + "Thread (name, id) = ("
					+ Thread.currentThread().getName() + "," + Thread.currentThread().getId()
					+ "), selfChange = " + selfChange);
			}

			// Once finish() has been called, late notifications after completion, failure or
			// dismissal post no further messages.
			if (isFinishing()) {
				if (Const.LOG) {
					Log.d(TAG, "onChange()... PreloadUpdateProgressActivity is finishing!");
				}
				return;
			}

			// -1 marks a failed query or an empty cursor; moveToNext on a fresh cursor lands on
			// the first row, as moveToFirst does.
			long curlength = -1;
			Cursor cursor = null;

			try {
				cursor = mContentResolver.query(Const.PRELOAD_PROGRESS_CONTENT_URI,
					PRELOAD_QUERY_PROJECTION, null, null, null);

				if ((cursor != null) && cursor.moveToNext()) {
					curlength = cursor.getLong(0);
					if (Const.LOG) {
						Log.d(TAG, "obtain the preload progress = " + curlength);
					}
				}
			}
			catch (Exception e) {
				if (Const.LOG) {
					Log.e(TAG, "onChange()... query update CheckinProvider db fail: ", e);
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			Message msg = new Message();
			// A missing value ends the dialog via FAILED; any real reading, including 0, becomes a
			// PROCESSING update.
			if (curlength == -1) {
				msg = Message.obtain(sPreloadProgressHandler, UIHANDLER_MSG_FAILED, null);
			} else {
				msg = Message.obtain(sPreloadProgressHandler, UIHANDLER_MSG_PROCESSING,
					Long.valueOf(curlength));
			}
			sPreloadProgressUiHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (Const.LOG) {
			Log.d(TAG, "onCreate()");
		}

		// The font scale is captured after applying the HTC scale, so onResume can detect a later
		// change and recreate the activity.
		UpdaterUtil.applyHtcFontscale(this);
		mHtcFontscale = getResources().getConfiguration().fontScale;

		mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
		HtcCommonUtil.registerThemeChangeObserver(this,
			0, mMyThemeChangeObserver);
		HtcCommonUtil.registerThemeChangeObserver(this,
			1, mMyThemeChangeObserver);
		HtcCommonUtil.initTheme(this,
			0);

		View progressView = getLayoutInflater().inflate(R.layout.specific_preload_progress, null);
		mProgressBar = (HtcProgressBar)progressView.findViewById(R.id.preload_progress);
		mPreloadPercentageText = (TextView)progressView.findViewById(R.id.preload_percentage);

		HtcAlertController.AlertParams params = mAlertParams;
		params.mTitle = getText(R.string.preload_progress_label);
		params.mView = progressView;
		// Not cancelable: the dialog closes only through finish(), on completion, failure, invalid
		// size, missing path or the dismiss broadcast.
		params.mCancelable = false;

		setupAlert();

		// A new thread is created per onCreate; its looper drives the observer's onChange, and the
		// static fields now point at this newest instance's thread, handler and observer.
		sPreloadProgressHandlerThread = new HandlerThread("PreloadProgressHandlerThread");
		sPreloadProgressHandlerThread.start();
		mPreloadProgressHandlerThread = sPreloadProgressHandlerThread;
		sPreloadProgressHandler = new Handler(
			sPreloadProgressHandlerThread.getLooper());

		sPreloadProgressContentObserver = new PreloadProgressContentObserver(this,
			sPreloadProgressHandler);

		sPreloadProgressUiHandler = new PreloadProgressUiHandler();

		IntentFilter dismissFilter = new IntentFilter();
		dismissFilter.addAction(ACTION_PRELOAD_PROGRESS_DISMISS);
		// Only senders holding the named permission can deliver the dismiss action; the receiver
		// is unregistered in onDestroy.
		registerReceiver(mDismissListener, dismissFilter,
			"com.htc.permission.APP_PLATFORM", null);
	}

	private BroadcastReceiver mDismissListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Const.LOG) {
				Log.d(TAG, "Dismiss preload progress dialog.");
			}
			finish();
		}
	};

	@Override
	public void onResume() {
		if (Const.LOG) {
			Log.d(TAG, "onResume()");
		}
		super.onResume();

		// A changed font scale or theme leads to a recreate; the theme flag is reset before the
		// recreate is posted.
		boolean checkResult = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);

		boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
		if (Const.LOG) {
			Log.v(TAG, "onResume()... checkResult = " + checkResult
				+ ", isThemeChanged = " + isThemeChanged);
		}
		if (checkResult || isThemeChanged) {
			mMyThemeChangeObserver.setThemeChanged(false);
			UpdaterUtil.postRecreateRunnable(this, isThemeChanged);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Const.LOG) {
			Log.d(TAG, "onDestroy()");
		}

		// Unregistering throws if the receiver is not registered; the exception is logged so the
		// rest of teardown still runs.
		try {
			unregisterReceiver(mDismissListener);
		}
		catch (Exception e) {
			Log.e(TAG, "UnregisterReceiver fail :" + e);
		}

		HtcCommonUtil.unregisterThemeChangeObserver(
			0, mMyThemeChangeObserver);
		HtcCommonUtil.unregisterThemeChangeObserver(
			1, mMyThemeChangeObserver);
		mMyThemeChangeObserver = null;

		if (mPreloadProgressHandlerThread != null) {
			mPreloadProgressHandlerThread.quit();
			// Under the shared lock, the statics are cleared only if they still belong to this
			// instance, so a newer instance created before this one's destruction keeps its
			// observer and thread.
			synchronized (sPreloadProgressContentObserverLock) {
				if (sPreloadProgressHandlerThread == mPreloadProgressHandlerThread) {
					sPreloadProgressContentObserver = null;
					sPreloadProgressHandlerThread = null;
				}
			}
			mPreloadProgressHandlerThread = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Const.LOG) {
			Log.d(TAG, "onStart()");
		}

		// Copies the launch intent so cancelFotaNotifications can change its action, package and
		// component without altering getIntent().
		mIntent = new Intent(getIntent());

		cancelFotaNotifications(this);
		if (mIntent.hasExtra(EXTRA_FOTA_FILE_PATH)) {
			sPreloadTotalBytes = UpdaterUtil
				.obtainPreloadSizeFromPackage(new File(
				mIntent.getStringExtra(EXTRA_FOTA_FILE_PATH)));
			// 0 means the package holds no preload data; the dialog closes without querying the
			// provider or registering the observer.
			if (sPreloadTotalBytes == 0) {
				Log.w(TAG, "Can't find the preload data in FOTA package, not to show progress.");
				finish(); // No preload data in package to show progress
			} else {
				// The one-shot query fills the bar at once and the observer tracks later changes;
				// each onStart registers again, matched by the unregister in onStop.
				CheckPreloadProgressThread checkPreloadProgressThread = new CheckPreloadProgressThread(
					this);
				checkPreloadProgressThread.start();

				registerPreloadProgressContentObserver();
			}
		} else {
			if (Const.LOG) {
				Log.d(TAG, "Can't obtain the File path, skipped.");
			}
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Const.LOG) {
			Log.d(TAG, "onStop()");
		}

		// Stops notifications while the activity is not visible; the next onStart re-reads
		// progress and registers again.
		unregisterPreloadProgressContentObserver();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Const.LOG) {
			Log.d(TAG, "onConfigurationChanged()");
		}
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
		HtcWrapConfiguration.applyHtcFontscale(this);
		HtcCommonUtil.updateCommonResConfiguration(this);
	}

	private void registerPreloadProgressContentObserver() {
		if (Const.LOG) {
			Log.d(TAG, "registerPreloadProgressContentObserver()");
		}

		// The lock keeps another instance's onDestroy from nulling the observer between the check
		// and the registration; passing true also delivers changes to descendant URIs.
		synchronized (sPreloadProgressContentObserverLock) {
			if (sPreloadProgressContentObserver != null) {
				if (Const.LOG) {
					Log.d(TAG, "registerPreloadProgressContentObserver() - registerContentObserver");
				}
				getContentResolver().registerContentObserver(
					Const.PRELOAD_PROGRESS_CONTENT_URI, true,
					sPreloadProgressContentObserver);
			}
		}
	}

	private void unregisterPreloadProgressContentObserver() {
		if (Const.LOG) {
			Log.d(TAG, "unregisterPreloadProgressContentObserver()");
		}

		synchronized (sPreloadProgressContentObserverLock) {
			if (sPreloadProgressContentObserver != null) {
				getContentResolver().unregisterContentObserver(sPreloadProgressContentObserver);
			}
		}
	}

	private void cancelFotaNotifications(Context context) {
		if (Const.LOG) {
			Log.d(TAG, "cancelFotaNotifications");
		}

		// Cancels the update notification, then points the intent at the updater receiver with the
		// FOTA_READY action and passes it to cancelNotifyAlarm. That action and component are the
		// ones UpdaterReminderActivity uses for the install reminder.
		NotificationUtil.cancelUpdateNotification(this);
		mIntent.setAction("com.htc.checkin.FOTA_READY");
		mIntent.setPackage("com.htc.updater");
		final ComponentName cn = new ComponentName("com.htc.updater",
			"com.htc.updater.UpdaterReceiver");
		mIntent.setComponent(cn);
		UpdaterUtil.cancelNotifyAlarm(context, mIntent);
	}

}
