/*
 * Turns an incoming intent's integer alert type into a dialog with one or two buttons, shown
 * through a single tagged DialogFragment that replaces any earlier one. Both onStart and
 * onNewIntent pass the intent to setupContent, which builds the dialog's argument bundle and
 * records the accepted type in mAlertType. The shared click listener reads mAlertType to decide
 * what the positive button does. For a download confirmation, a worker thread picks a storage
 * location by free space and broadcasts a one-shot pending intent built from the intent's extras;
 * for an install confirmation, a worker thread starts the install check service and finishes the
 * activity. Dismissing the dialog finishes the activity unless the dialog is being replaced.
 */
package com.htc.updater.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.htc.updater.R;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.InstallCheckService;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeUtil;
import com.htc.updater.util.UpdaterUtil;

public class UpdaterConfirmActivity extends Activity {
	private static final String TAG = "UpdaterAPK | "
			+ UpdaterConfirmActivity.class.getSimpleName();
	/**
	 * Positive types are confirmations: download and install get a second, "later" button, while
	 * install success gets only OK; 0 is never a type because setupContent treats a missing
	 * ALERT_TYPE extra as 0 and shows nothing.
	 */
	public static final int CONFIRM_TYPE_DWONLOAD = 1;
	public static final int CONFIRM_TYPE_INSTALL = 2;
	public static final int CONFIRM_TYPE_INSTALL_SUCESS = 3;
	/**
	 * Negative types are informational alerts, and each one gets only an OK button.
	 */
	public static final int ALERT_TYPE_CONNECTION_FAILED = -1;
	public static final int ALERT_TYPE_UPDATE_CORRUPT = -2;
	public static final int ALERT_TYPE_SD_NO_SPACE = -3;
	public static final int ALERT_TYPE_BATTERY_LOW = -4;
	public static final int ALERT_TYPE_STORAGE_FULL = -5;
	public static final int ALERT_TYPE_DOWNLOAD_PROGRESS = -6;
	/**
	 * These bundle keys link setupContent, which writes them, to
	 * AlertDialogFragment.onCreateDialog, which reads them back.
	 */
	private static final String VAR_DIALOG_TITLE = "dialog_title";
	private static final String VAR_DIALOG_MESSAGE = "dialog_message";
	private static final String VAR_DIALOG_PBUTTON = "dialog_pbutton";
	private static final String VAR_DIALOG_NBUTTON = "dialog_nbutton";
	private final String VAR_DIALOG_ID = "dialog_id";
	public static final String ALERT_TYPE = "alert_type";
	public static final String ACTION_ALERT = "com.htc.updater.FOTA_ALERT";
	/**
	 * removeDialogFragment looks the shown dialog up by this tag, so it must match the literal tag
	 * passed to show in onNewIntent.
	 */
	public static final String FRAGMENT_TAG = "UpdaterDialogFragment";
	/**
	 * Holds the last type that setupContent accepted. A later intent that is rejected leaves it
	 * unchanged, so the button action follows whatever dialog is still on screen.
	 */
	private int mAlertType;
	/**
	 * Written by getStoragePath and read by the same download thread in run and in
	 * prepareFOTADownloadIntent.
	 */
	private String mStoragePath;
	public static final String DOWNLOAD_INTENT_WIFI_ONLY = "wifiOnly";
	public static final String DOWNLOAD_INTENT_MESSAGE = "message";
	public static final String SUCCESS_MESSAGE = "success_message";
	private AlertDialogFragment mAlertDialogFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Const.LOG) {
			Log.v(TAG, "onCreate()...");
		}
		// Window features must be requested before any content is set, which is why this runs
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Const.LOG) {
			Log.d(TAG, "onStart()");
		}
		UpdaterUtil.hideDownloadTask(this);
		// Replays the current intent each time the activity becomes visible, so the dialog is
		// rebuilt after a stop; removeDialogFragment keeps this from stacking dialogs.
		onNewIntent(getIntent());
		if (isFinishing()) {

		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Const.LOG) {
			Log.d(TAG, "onNewIntent()");
		}
		// setIntent makes later getIntent calls, in the click listener and in the next onStart,
		// see this intent; setupContent works on a copy.
		setIntent(intent);
		Intent samples = new Intent(getIntent());

		Bundle contentBundle = setupContent(samples);
		// A null bundle means the type was absent, unknown or missing required extras; any dialog
		// already showing is then left in place.
		if (contentBundle != null) {
			FragmentManager fm = getFragmentManager();
			// The old dialog is dismissed with mReplaced set, so its onDismiss does not finish the
			// activity that is about to host the new one.
			removeDialogFragment(fm);
			mAlertDialogFragment = new AlertDialogFragment();
			// The listener must be attached before show, because onCreateDialog passes it to the
			// buttons when the dialog is built.
			setClickListenerAPI();
			mAlertDialogFragment.setArguments(contentBundle);
			mAlertDialogFragment.show(fm, "UpdaterDialogFragment");
			// Commits the show at once, so the fragment can be found by tag if another intent
			// arrives right away.
			fm.executePendingTransactions();
		}
	}

	private void setClickListenerAPI() {
		Log.d(TAG, "setClickListenerAPI()");
		if (mAlertDialogFragment != null) {
			mAlertDialogFragment
					.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Const.LOG) {
								Log.d(TAG, "onClick() " + which);
							}
							// The negative button and any other type do nothing here; the dialog
							// is dismissed and onDismiss finishes the activity.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								switch (mAlertType) {
								case UpdaterConfirmActivity.CONFIRM_TYPE_DWONLOAD:
									// The thread is given the activity's current intent itself,
									// not a copy, so the wifiOnly extra it adds lands on that
									// intent.
									StartDownloadThread startDownloadThread = new StartDownloadThread(
											UpdaterConfirmActivity.this,
											getIntent());
									startDownloadThread.start();
									break;
								case UpdaterConfirmActivity.CONFIRM_TYPE_INSTALL:
									if (Const.LOG) {
										Log.d(TAG,
												"FOTA update accepted by user now!");
									}
									StartInstallThread startInstallThread = new StartInstallThread(
											UpdaterConfirmActivity.this,
											getIntent());
									startInstallThread.start();
									break;
								}
							}
						}
					});
		}
	}

	@Override
	public void onStop() {
		if (Const.LOG) {
			Log.v(TAG, "onStop()...");
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (Const.LOG) {
			Log.v(TAG, "onDestroy()...");
		}
		super.onDestroy();
	}

	public static class AlertDialogFragment extends DialogFragment {
		private DialogInterface.OnClickListener mOnClickListener = null;
		/**
		 * Set only by removeDialogFragment; when true, onDismiss skips finishing the activity.
		 */
		private boolean mReplaced = false;

		public void setOnClickListener(
				DialogInterface.OnClickListener onClickListener) {
			this.mOnClickListener = onClickListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Log.d(TAG, "the onCreateDialog()"+" - the listener = "+mOnClickListener);
			Bundle args = getArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.Theme_AlertDialog));
			// Missing text falls back to an empty string. The positive button is always added,
			// while the negative one is added only for a non-zero resource id, which is how the
			// single-button alerts leave it out.
			builder.setTitle(args.getCharSequence(VAR_DIALOG_TITLE, ""));
			builder.setMessage(args.getCharSequence(VAR_DIALOG_MESSAGE, ""));
			builder.setPositiveButton(args.getInt(VAR_DIALOG_PBUTTON),
					mOnClickListener);
			if (args.getInt(VAR_DIALOG_NBUTTON, 0) != 0) {
				builder.setNegativeButton(args.getInt(VAR_DIALOG_NBUTTON),
						mOnClickListener);
			}
			AlertDialog dialog = builder.create();
			Dialog result = dialog;
			if (result != null) {
				// Stops a tap outside the dialog from dismissing it, so the activity finishes only
				// through a button or another dismissal path.
				dialog.setCanceledOnTouchOutside(false);
			} else
				result = super.onCreateDialog(savedInstanceState);
			return result;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Const.LOG) {
				Log.v(TAG, "AlertDialogFragment onDismiss()...");
			}
			super.onDismiss(dialog);
			// getActivity can be null once the fragment is detached; the check keeps finish from
			// being called on nothing.
			if (!mReplaced && getActivity() != null)
				getActivity().finish();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onStop() {
			if (Const.LOG) {
				Log.v(TAG, "AlertDialogFragment onStop()...");
			}
			super.onStop();
		}

		@Override
		public void onDestroy() {
			if (Const.LOG) {
				Log.v(TAG, "AlertDialogFragment onDestroy()...");
			}
			super.onDestroy();
		}
	}

	/**
	 * Marks the old fragment as replaced before dismissing it; the order matters because dismiss
	 * leads to onDismiss, which reads the flag.
	 */
	public void removeDialogFragment(FragmentManager fm) {
		AlertDialogFragment dialogFragment = (AlertDialogFragment) fm
				.findFragmentByTag(FRAGMENT_TAG);
		if (dialogFragment != null) {
			dialogFragment.mReplaced = true;
			dialogFragment.dismiss();
		}
	}

	/**
	 * Maps an alert type to title, message and button resource ids and returns them in a bundle,
	 * or returns null. The ALERT_TYPE extra defaults to 0, which yields null straight away.
	 */
	private Bundle setupContent(Intent intent) {
		int id = intent.getIntExtra(ALERT_TYPE, 0);
		if (Const.LOG) {
			Log.d(TAG, "setupContent() ID = " + id);
		}
		if (id == 0) {
			if (Const.LOG) {
				Log.d(TAG, "invalid alert id, ignore");
			}
			return null;
		}
		CharSequence title = "";
		CharSequence message = "";
		int pButtonText = 0;
		int nButtonText = 0;
		Bundle bundle = new Bundle();
		bundle.putInt(VAR_DIALOG_ID, id);
		switch (id) {
		case UpdaterConfirmActivity.CONFIRM_TYPE_DWONLOAD:
			title = getText(R.string.title_download_prompt);
			// With the prompt text "Update available" and promptVersion "v2||Fix A", the message
			// becomes "Update available\nv2\n- Fix A".
			message = getText(R.string.msg_download_prompt)
					+ "\n"
					+ changeNewLineString(intent
							.getStringExtra("promptVersion"));
			pButtonText = R.string.btn_download;
			nButtonText = R.string.btn_later;
			break;

		case UpdaterConfirmActivity.CONFIRM_TYPE_INSTALL:
			String filePath = intent
					.getStringExtra("updateFile");
			// The install dialog is offered only when an updateFile extra is present, although the
			// path itself is not otherwise read here.
			if (TextUtils.isEmpty(filePath)) {
				return null;
			}
			title = getText(R.string.title_install);
			message = changeNewLineString(intent
					.getStringExtra("promptFeature"));
			pButtonText = R.string.btn_install;
			nButtonText = R.string.btn_later;
			break;

		case UpdaterConfirmActivity.CONFIRM_TYPE_INSTALL_SUCESS:
			title = getText(R.string.title_install_complete);
			String successmessage = intent
					.getStringExtra(UpdaterConfirmActivity.SUCCESS_MESSAGE);
			if (TextUtils.isEmpty(successmessage)) {
				return null;
			}
			message = successmessage;
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_BATTERY_LOW:
			// force cancel notification
			NotificationUtil.cancelFotaNotification(this);
			title = getText(R.string.title_battery_low);
			message = getText(R.string.msg_battery_low);
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_CONNECTION_FAILED:
			title = getText(R.string.title_connection_fail);
			message = getText(R.string.msg_connection_fail);
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_SD_NO_SPACE:
			// force cancel notification
			NotificationUtil.cancelFotaNotification(this);
			title = getText(R.string.title_storage_full);
			// Shows the size taken from the same setting that getStoragePath converts to a byte
			// count, so the two stay in step.
			message = getString(R.string.msg_no_space, String.valueOf(UpdaterUtil.getSizeFromPrompt(FOTASettings.getString(getContentResolver(), 10))));
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_STORAGE_FULL:
			// force cancel notification
			NotificationUtil.cancelFotaNotification(this);
			title = getText(R.string.title_storage_full);
			message = getString(R.string.msg_storage_full, FOTASettings.getString(getContentResolver(), 21));
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_DOWNLOAD_PROGRESS:
			// force cancel notification
			NotificationUtil.cancelFotaNotification(this);
			title = getText(R.string.progress_label);
			message = getText(R.string.msg_downloading);
			pButtonText = R.string.btn_ok;
			break;

		case UpdaterConfirmActivity.ALERT_TYPE_UPDATE_CORRUPT:
			// force cancel notification
			NotificationUtil.cancelFotaNotification(this);
			title = getText(R.string.title_update_corrupted);
			message = getText(R.string.msg_update_corrupted);
			pButtonText = R.string.btn_ok;
			break;
		default:
			break;
		}
		// This check also catches the default branch, which leaves the title empty, and an install
		// prompt whose promptFeature is missing, which leaves the message empty.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)
				|| pButtonText == 0) {
			if (Const.LOG) {
				Log.d(TAG, "Unidentified alert id, skip.");
			}
			return null;
		}
		// mAlertType is stored only after validation, so a rejected intent cannot change what the
		// current dialog's button does.
		mAlertType = id;
		// Text is rewritten after the strings are resolved, so the replacement covers both
		// resource text and intent-supplied text.
		if (UpdaterCustomizeUtil.isCHSSku()) {
			title = title.toString().replace("Wi-Fi", "WLAN");
			message = message.toString().replace("Wi-Fi", "WLAN");
		}
		bundle.putCharSequence(VAR_DIALOG_TITLE, title);
		bundle.putCharSequence(VAR_DIALOG_MESSAGE, message);
		bundle.putInt(VAR_DIALOG_PBUTTON, pButtonText);
		bundle.putInt(VAR_DIALOG_NBUTTON, nButtonText);
		return bundle;
	}

	/**
	 * Splits on "||" and turns every segment after the first into a "- " bullet on its own line.
	 * For example, "Intro||Fix A||||Fix B" gives "Intro\n- Fix A\n- Fix B": empty segments after
	 * the first are dropped, but the first is always kept. Null or empty input returns "", and
	 * input with no separator comes back unchanged.
	 */
	private String changeNewLineString(String stringContent) {
		String newLineString = "";
		if (!TextUtils.isEmpty(stringContent)) {
			boolean isFirstString = true;
			// features are separated by "||"
			String[] features = TextUtils.split(
					stringContent.toString(),
					"\\|\\|");
			if (features.length == 1) {
				newLineString = stringContent;
			} else {
				for (String f : features) {
					if (isFirstString) {
						newLineString = f;
					} else if (!isFirstString) {
						if (!TextUtils.isEmpty(f)) {
							newLineString += "\n" + "- " + f;
						}
					}
					isFirstString = false;
				}
			}
		}
		if (Const.LOG) {
			Log.d(TAG, "changNewLine()" + newLineString);
		}
		return newLineString;
	}

	/**
	 * Picks "sdStorage", "cacheStorage" or "NA", trying primary external storage first and the
	 * download cache second. Each location must have strictly more free bytes than the package
	 * size.
	 */
	private void getStoragePath() {
		if (Const.LOG) {
			Log.d(TAG, "getStoragePath()");
		}
		mStoragePath = "sdStorage";
		float packageSize = UpdaterUtil.getSizeFromPrompt(FOTASettings
				.getString(getContentResolver(), 10));
		if (Const.LOG) {
			Log.d(TAG, "onCreate(), the package size = " + packageSize);
		}
		//
		// Unit change from MB to byte
		//
		long blockSize;
		long availableBlocks;
		long availableSize;
		// The size is read in megabytes and truncated to bytes; for example, 1.5 becomes 1572864.
		long promptSize = (long) (packageSize * 1024f * 1024f);
		if (Const.LOG) {
			Log.d(TAG, "the fota package prompt size = " + promptSize);
		}
		//
		// Goto external storage, check external storage available space
		//
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		blockSize = stat.getBlockSize();
		availableBlocks = stat.getAvailableBlocks();
		// blockSize is held as a long, so the product is computed in long arithmetic and cannot
		// overflow int on large volumes.
		availableSize = blockSize * availableBlocks;
		if (Const.LOG) {
			Log.d(TAG, "primary external path = "
					+ Environment.getExternalStorageDirectory().getPath());
		}

		if (Const.LOG) {
			Log.d(TAG, "primary external storage available size = "
					+ availableSize);
		}
		// Free space exactly equal to the package size counts as not enough.
		if (availableSize <= promptSize) {
			//
			// Handle external storage capacity is not enough
			//
			if (Const.LOG) {
				Log.d(TAG, "external size not enough, check system cache");
			}
			//
			// Goto system cache, check system cache available space
			//
			stat = new StatFs(Environment.getDownloadCacheDirectory().getPath());
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			availableSize = blockSize * availableBlocks;
			if (Const.LOG) {
				Log.d(TAG, "system cache available szie = " + availableSize);
			}
			if (availableSize <= promptSize) {
				//
				// Both external storage and system cache are not enough.
				//
				if (Const.LOG) {
					Log.d(TAG, "system cache size not enough, pop up error dialog");
				}
				mStoragePath = "NA";
			} else {
				mStoragePath = "cacheStorage";
			}
		}
		if (Const.LOG) {
			Log.d(TAG, "the fota package will be saved in = " + mStoragePath);
		}
	}

	/**
	 * Runs the download confirmation off the main thread. It needs getStoragePath to have set
	 * mStoragePath before the pending intent is built, because that field becomes the whichStorage
	 * extra.
	 */
	class StartDownloadThread extends Thread {
		Intent downloadIntent;
		Context downloadContext;

		public StartDownloadThread(Context context, Intent intent) {
			this.downloadIntent = intent;
			this.downloadContext = context;
		}

		@Override
		public void run() {
			if (Const.LOG) {
				Log.d(TAG, "StartDownloadThread start!");
			}
			UpdaterUtil.finishUpdaterSettings(downloadContext);
			getStoragePath();
			// After getStoragePath, mStoragePath is never null; "NA" means neither location has
			// room, so the flow goes to the alert activity instead.
			if (mStoragePath != null
					&& !mStoragePath.equals("NA")) {
				// This is added before prepareFOTADownloadIntent copies every extra, so it reaches
				// the broadcast.
				downloadIntent.putExtra(DOWNLOAD_INTENT_WIFI_ONLY,
						SharedPreferencesUtil.getWifiOnly(downloadContext));
				PendingIntent pendingIntent = prepareFOTADownloadIntent(
						downloadContext, downloadIntent);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled pending intent is rethrown unchecked, which ends this thread
					// before the notification is cancelled or the setting is written.
					throw new RuntimeException(e);
				}
				NotificationUtil.cancelFotaNotification(downloadContext);
				FOTASettings.putBoolean(getContentResolver(),
						1, false);
			} else {
				// cancel notification, move to alert activity
				NotificationUtil
						.cancelFotaNotification(UpdaterConfirmActivity.this);
				UpdaterAlertActivity
						.launchAlertActivity(
								UpdaterConfirmActivity.this,
								112);
			}
		}

		/**
		 * Builds a broadcast whose action and data URI come from the backup_* extras. It carries
		 * every original extra plus a message text, drops promptSize and adds whichStorage. With
		 * FLAG_ONE_SHOT the pending intent can be sent only once.
		 */
		private PendingIntent prepareFOTADownloadIntent(Context context,
				Intent intent) {
			String action = intent
					.getStringExtra("backup_action_string");
			String uri = intent
					.getStringExtra("backup_uri_string");
			Intent downloadIntent = new Intent(action, Uri.parse(uri));
			downloadIntent.putExtras(intent);
			downloadIntent
					.putExtra(DOWNLOAD_INTENT_MESSAGE,
							UpdaterConfirmActivity.this
									.getText(R.string.download_FW));
			downloadIntent
					.removeExtra("promptSize");
			downloadIntent.putExtra("whichStorage",
					mStoragePath);
			if (Const.LOG) {
				Log.d(TAG, "prepareFOTADownloadIntent() downloadIntent : "
						+ downloadIntent.getExtras());
			}
			return PendingIntent.getBroadcast(context, 0, downloadIntent,
					PendingIntent.FLAG_ONE_SHOT);
		}
	}

	/**
	 * Forwards the confirmed intent, including its updateFile extra, to InstallCheckService with
	 * position set to 1, then finishes the activity.
	 */
	class StartInstallThread extends Thread {
		Intent installIntent;
		Context installContext;

		public StartInstallThread(Context context, Intent intent) {
			this.installIntent = intent;
			this.installContext = context;
		}

		@Override
		public void run() {
			if (Const.LOG) {
				Log.d(TAG, "StartDownloadThread start!");
			}

			Intent alertIntent = new Intent(installIntent);
			alertIntent.putExtra("position", 1);
			alertIntent.setClass(installContext, InstallCheckService.class);
			startService(alertIntent);
			
			finish();
		}
	}
}
