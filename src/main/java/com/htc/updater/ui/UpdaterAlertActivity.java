/*
 * Shows one modal alert at a time for the update flows, and picks it by the integer ALERT_TYPE
 * extra. setupContent maps that type to title, message and button string ids, getMessage fills in
 * any size or count placeholders, and onCreate or onNewIntent push the results into the dialog.
 * Button clicks and the back key either act directly (start a download service, delete files, open
 * Settings, reboot) or chain to another alert by rewriting ALERT_TYPE on the shared mIntent and
 * starting it again. onResume may skip waiting for a click and start a download at once. mIntent,
 * the id fields and dismissAfterClick are shared by all these steps, and setupContent must run
 * before any title, message or button is read.
 */
package com.htc.updater.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcAlertActivity;
import com.htc.lib1.cc.app.HtcAlertController;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.service.InstallCheckService;
import com.htc.updater.service.StartDownloadService;
import com.htc.updater.util.Const;
import com.htc.updater.util.NotificationUtil;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterNetworkCheck;
import com.htc.updater.util.UpdaterUtil;

import java.io.File;

public class UpdaterAlertActivity extends HtcAlertActivity implements
        DialogInterface.OnClickListener {

    private static final String TAG = "UpdaterAPK | "
            + UpdaterAlertActivity.class.getSimpleName();

    private static final String ACTION_COTA_CANCEL_EXTRACT = "com.htc.cota.CANCEL_EXTRACT";

    /**
     * Marks a button id as absent. setupContent stores it in mNegativeButtonId or
     * mNeutralButtonId, and then onCreate skips that button, onNewIntent clears its text and
     * setupButtons hides it.
     */
    public static final int NULL_ID = -1;

    /**
     * Alert types travel as the ALERT_TYPE int extra and are also broadcast as the statusCode
     * extra in onClick, so each value must name exactly one dialog. The values are not declared in
     * order (45 to 47 sit beside the early types), so a new type needs a number not already taken.
     */
    public static final int ALERT_TYPE_CONNECTION_FAILED = 1;
    public static final int ALERT_TYPE_UP_TO_DATE = 2;
    public static final int ALERT_TYPE_DOWNLOAD_PROGRESS = 3;
    public static final int ALERT_TYPE_DOWNLOAD_WARNING = 4;
    public static final int ALERT_TYPE_DOWNLOAD_WIFI = 5;
    public static final int ALERT_TYPE_CANCEL_DOWNLOAD = 6;
    public static final int ALERT_TYPE_INSTALL_LATER = 7;
    public static final int ALERT_TYPE_CANCEL_INSTALL = 8;
    /**
     * Private, and inside this class set only by the negative button of
     * ALERT_TYPE_COTA_FILE_CORRUPTED when the Oobe flag is off. It shares its strings with
     * ALERT_TYPE_CANCEL_INSTALL, but its positive button cancels the COTA extract instead.
     */
    private static final int ALERT_TYPE_COTA_CANCEL_INSTALL = 45;

    // Used for LTE FOTA for omadm
    public static final int ALERT_TYPE_PACKAGE_DOWNLOAD_WIFI_ONLY = 46;
    public static final int ALERT_TYPE_ROAMING_WARNING = 47;

    public static final int ALERT_TYPE_UPDATE_CORRUPT = 9;
    public static final int ALERT_TYPE_SD_NO_CARD = 10;
    public static final int ALERT_TYPE_SD_NO_SPACE = 11;
    public static final int ALERT_TYPE_SD_ERROR = 12;
    public static final int ALERT_TYPE_SD_SHARED = 13;

    public static final int ALERT_TYPE_BATTERY_LOW = 16;

    public static final int ALERT_TYPE_STORAGE_FULL = 20;

    public static final int ALERT_TYPE_INSTALL_SD_NO_CARD = 21;
    public static final int ALERT_TYPE_INSTALL_SD_SHARED = 22;
    public static final int ALERT_TYPE_INSTALL_NO_FILE = 23;
    public static final int ALERT_TYPE_ACU_CANCEL_CONFIRM = 24;
    public static final int ALERT_TYPE_ACU_DOWNLOAD_WARNING = 25;
    public static final int ALERT_TYPE_ACU_DOWNLOAD_WIFI = 26;
    public static final int ALERT_TYPE_ACU_CACHE_FULL = 27;
    public static final int ALERT_TYPE_ACU_DOWNLOAD_FAILED = 28;
    public static final int ALERT_TYPE_ACU_FILE_CORRUPTED = 29;
    public static final int ALERT_TYPE_ACU_STORAGE_FULL = 30;
    public static final int ALERT_TYPE_ACU_INSTALLATION_FAILED = 31;
    public static final int ALERT_TYPE_ACU_SUCCESS_FINISH = 32;
    public static final int ALERT_TYPE_CID_NOT_MATCH = 33;
    public static final int ALERT_TYPE_KEY_SERVER_ERROR = 34;
    public static final int ALERT_TYPE_AUTHENTICATION_ERROR = 35;
    public static final int ALERT_TYPE_KEY_INVALID = 36;
    public static final int ALERT_TYPE_OUTSIDE_INTRANET_ERROR = 37;
    public static final int ALERT_TYPE_SD_CARD_READ_ONLY = 38;
    public static final int ALERT_TYPE_COTA_STORAGE_FULL = 39;
    public static final int ALERT_TYPE_COTA_DOWNLOAD_WARNING = 40;
    public static final int ALERT_TYPE_COTA_DOWNLOAD_WIFI = 41;
    public static final int ALERT_TYPE_COTA_CONFIRM_INSTALL = 42;
    public static final int ALERT_TYPE_COTA_INSTALLATION_FAILED = 43;
    public static final int ALERT_TYPE_COTA_FILE_CORRUPTED = 44;
    public static final int ALERT_TYPE_COTA_FULL_DOWNLOAD_WARNING = 48;
    public static final int ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI = 49;
    public static final int ALERT_TYPE_COTA_CANCEL_CONFIRM = 50;
    public static final int ALERT_TYPE_COTA_DOWNLOAD_UNABLE = 51;
    public static final int ALERT_TYPE_COTA_WIFI_ONLY = 52;
    public static final int ALERT_TYPE_ACU_CANCEL_NOCHOICE = 53;
    public static final int ALERT_TYPE_RESTART = 54;
    // add for data partition storage full use case.
    public static final int ALERT_TYPE_DATA_PARTITION_FULL = 55;
    // Add for security download fail use case
    public static final int ALERT_TYPE_SECURITY_DOWNLOAD_FAIL = 56;
    public static final int ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED = 57;
    public static final int ALERT_TYPE_FOTA_PRELOAD_FAILED = 58;

    /**
     * Key of the int extra carried by every intent handled here. A missing extra reads as -1,
     * which no case in setupContent's switch matches.
     */
    static public final String ALERT_TYPE = "alert_type";
    /**
     * Action of the intent that onPause wraps in a notification, so that a COTA install prompt
     * dismissed without an answer can be opened again.
     */
    public static final String ACTION_ALERT = "com.htc.updater.FOTA_ALERT";

    public static final String ACTION_COTA_TRIGGER_INSTALL = "com.htc.cota.TRIGGER_INSTALL";
    private static final String ACTION_COTA_TRIGGER_DOWNLOAD = "com.htc.cota.TRIGGER_DOWNLOAD";
    public static final String ACTION_APP_RUNCANCEL = "com.htc.checkin.APP_RUNCANCEL";
    public static final String ACTION_DISMISS_PROGRESS = "com.htc.updater.intent.DISMISS_PROGRESS";

    // Use to disable omadm download sequence
    private static final String ACTION_FOTABLOCK_OMADM = "com.htc.checkin.FOTA_BLOCK_OMADM";
    // Add for omadm receive download status
    private static final String VAR_STATUS_CODE = "statusCode";

    public static final String DOWNLOAD_RESTRICTION = "downloadRestriction";
    public static final String ROAMING_ENABLE = "roaming_enable";
    public static final String VAR_ATT_WIFI_ONLY = "isAttWifiOnly";

    /**
     * Type currently shown, written only by setupContent; onClick, onKeyDown and onPause all
     * branch on it.
     */
    private int mAlertType;
    /**
     * String resource ids chosen by setupContent and read whenever the dialog is built or rebuilt.
     */
    private int mTitleId;
    private int mMessageId;
    /**
     * Button label ids. The positive one is always shown; a negative or neutral id equal to
     * NULL_ID means that button is left out.
     */
    private int mPositiveButtonId;
    private int mNegativeButtonId;
    private int mNeutralButtonId;
    /**
     * Private copy of the launching or newest intent. Click handlers rewrite its ALERT_TYPE, and
     * sometimes its action and component, before starting it, so every later step sees those
     * changes.
     */
    private Intent mIntent;
    /**
     * When false, the next dismiss() is swallowed once, so the dialog stays up while a chained
     * alert starts. onResume and dismiss() both set it back to true.
     */
    private boolean dismissAfterClick;

    private final String COTA_VAR_NOTI = "NotifyCaption";
    private String mCompoundMessage = null;
    /**
     * Set once the COTA install prompt has been answered (install started or declined), so that
     * onPause does not post its notification again. Cleared on each onResume.
     */
    private boolean mCotaDelNotification = false;

    // Added for HTC Fontscale solution
    private int mThemeId = 0;
    /**
     * Font scale recorded in onCreate. onResume compares it with the current scale to decide
     * whether the activity must be recreated.
     */
    private float mHtcFontscale = 0.0f;
    private ActionBarExt mActionBarExt = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;

    /**
     * private method
     */
    private void downloadDirectly(int type) {
        // Called from onResume and onNewIntent to skip waiting for a button. Depending on the type
        // and some device checks, it starts the FOTA or COTA download and dismisses the alert. For
        // any other type, or when a check fails, it does nothing and the dialog stays for the
        // user.
        Log.d(TAG, "downloadDirectly(). The alert type = " + type);

        // check if package inform user has data fee warning and jump to
        // Settings
        if (type == ALERT_TYPE_DOWNLOAD_WARNING) {
            // Only when the package does not ask for the data fee warning; otherwise the alert
            // waits for Yes or No. Example: a package without that flag goes from onResume
            // straight to startDownload and the dialog closes.
            if (!UpdaterCustomizeCheck.isPackageShowDataFeeWarning(this)) {
                startDownload();
                dismiss();
            }
        }
        // Added for COTA download warning
        else if (type == ALERT_TYPE_COTA_DOWNLOAD_WARNING
                || type == ALERT_TYPE_COTA_DOWNLOAD_WIFI
                || type == ALERT_TYPE_COTA_FULL_DOWNLOAD_WARNING
                || type == ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI) {
            // All four COTA download prompts start the COTA download and dismiss as soon as they
            // resume, without waiting for a click.
            cotaStartDownload();
            dismiss();
        } else if (type == ALERT_TYPE_DOWNLOAD_WIFI) {
            // isFromConfirm is put true by checkStorage's broadcast and reset to false by every
            // dismiss(). A missing extra reads as false.
            boolean isWifiFirstConnected = mIntent.getBooleanExtra("isFromConfirm", false);

            // Coming back from the confirmation, start download once WIFI or
            // IPT is on; otherwise DA starts download without showing this
            // alert.
            if (isWifiFirstConnected) {
                boolean wifiOn = UpdaterNetworkCheck.isWifiOn(this);
                boolean iptOn = UpdaterNetworkCheck.isIPTOn(this);
                // Either Wi-Fi or IPT being on is enough. With both off, the Wi-Fi-only alert
                // stays on screen.
                if (wifiOn || iptOn) {
                    startDownload();
                    dismiss();
                }

            } else {
                // When the alert does not come from the confirmation path, only a DA build
                // downloads without a click.
                if (UpdaterCustomizeCheck.isDA()) {
                    startDownload();
                    dismiss();
                }
            }
        }
    }

    /**
     * Rechecks font scale and theme, re-arms dismissAfterClick, and starts the battery watch for
     * the low battery alert. It may then start a download at once through downloadDirectly. It
     * also clears the COTA notification that a confirm install alert stands in for, and for the
     * security failure alert it asks other apps to close their progress dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Added for HTC Fontscale solution
        if (Const.LOG)
            Log.d(TAG, "onResume");

        // Compares against the scale saved in onCreate. A change here, or a theme change seen by
        // the observer, posts a recreate so the dialog is rebuilt with the new resources.
        boolean bFontscaleChanged = HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale);
        boolean bThemeChanged = mMyThemeChangeObserver.isThemeChanged();

        if (Const.LOG)
            Log.v(TAG, "onResume()... checkResult = " + bFontscaleChanged
                    + ", isThemeChanged = " + bThemeChanged);

        if (bFontscaleChanged || bThemeChanged) {
            // The observer flag is cleared before the recreate is posted, so the same theme change
            // is not handled twice.
            mMyThemeChangeObserver.setThemeChanged(false);
            UpdaterUtil.postRecreateRunnable(this, bThemeChanged);
        }
        // Re-armed on every resume, so a dismiss swallowed after an earlier chained click does not
        // carry over.
        dismissAfterClick = true;

        int alertType = getIntent().getIntExtra(ALERT_TYPE, -1);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it registers and then every change after. onStop unregisters it.
        if (alertType == ALERT_TYPE_BATTERY_LOW) {
            registerReceiver(mMiddleBatteryReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }

        downloadDirectly(alertType);

        // Reset on each resume; only an install or decline action sets it again before onPause.
        mCotaDelNotification = false;
        // While visible, the confirm install dialog replaces its notification. onPause posts it
        // again unless the user answered.
        if (getIntent().getIntExtra(ALERT_TYPE, -1) == ALERT_TYPE_COTA_CONFIRM_INSTALL
                || getIntent().getIntExtra(ALERT_TYPE, -1) == ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED)
            NotificationUtil.cancelCotaNotification(UpdaterAlertActivity.this);

        // Cancel the sticky progress dialog showed from Applications.
        if (getIntent().getIntExtra(ALERT_TYPE, -1) == ALERT_TYPE_SECURITY_DOWNLOAD_FAIL) {
            // Sent with a receiver permission, so only apps holding it receive the request to
            // close the progress dialog.
            Intent i = new Intent(ACTION_DISMISS_PROGRESS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(i, "com.htc.permission.APP_PLATFORM");
        }
    }

    /**
     * Opens the UpdaterDialogFragment dialog of the given id (its callers pass those ids).
     */
    public static void launchAlertActivity(Context context, int alertType) {
        // Starts the alert implicitly by action. FLAG_ACTIVITY_NEW_TASK is needed because the
        // caller's Context may not be an Activity.
        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT_DIALOG");
        alertIntent.putExtra(ALERT_TYPE, alertType);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alertIntent);
    }

    /**
     * Builds the first dialog. It applies font scale and theme, keeps a copy of the intent and
     * picks ids through setupContent. It then fills mAlertParams before setupAlert, so the
     * controller reads finished values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UpdaterUtil.applyHtcFontscale(this);
        mHtcFontscale = getResources().getConfiguration().fontScale;

        // The same observer is registered for types 0 and 1, and onDestroy unregisters it for
        // both. onResume reads its changed flag.
        mMyThemeChangeObserver = new UpdaterUtil.MyThemeChangeObserver();
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mMyThemeChangeObserver);
        /* Register for adjust Navigation Bar Theme when main theme changed */
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mMyThemeChangeObserver);
        HtcCommonUtil.initTheme(this, 0);

        // A copy, so the ALERT_TYPE rewrites done by the click handlers leave getIntent()
        // unchanged.
        mIntent = new Intent(this.getIntent());
        // Must come before the reads of mTitleId, mMessageId and the button ids below.
        setupContent(mIntent);

        // finish() does not return from this method, so the alert below is still assembled; the
        // activity closes afterwards.
        if (!UpdaterUtil.isDeviceOwner(this)) {
            finish();
        }

        HtcAlertController.AlertParams p = mAlertParams;
        if (UpdaterCustomizeCheck.isChinaProject()) {
            // When isChinaProject is true, the literal text Wi-Fi is replaced by WLAN in both
            // title and message. getMessage runs first, so any numbers it fills in are kept.
            p.mTitle = getText(mTitleId).toString().replace("Wi-Fi", "WLAN");
            p.mMessage = getMessage(mMessageId).toString().replace("Wi-Fi", "WLAN");
        } else {
            p.mTitle = getText(mTitleId);
            p.mMessage = getMessage(mMessageId);
        }

        // The positive button is always set; the negative and neutral buttons are added only when
        // setupContent gave them an id.
        p.mPositiveButtonText = getText(mPositiveButtonId);
        p.mPositiveButtonListener = this;
        if (mNegativeButtonId != NULL_ID) {
            p.mNegativeButtonText = getText(mNegativeButtonId);
            p.mNegativeButtonListener = this;
        }
        if (mNeutralButtonId != NULL_ID) {
            p.mNeutralButtonText = getText(mNeutralButtonId);
            p.mNeutralButtonListener = this;
        }
        setupAlert();
    }

    /**
     * Reuses the open dialog for a new alert. It stores the intent, may start a download at once,
     * recomputes the ids, and rewrites the title, the message and all three buttons in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Const.LOG)
            Log.d(TAG, "onNewIntent");

        // mIntent must be replaced before downloadDirectly runs, because that method reads
        // isFromConfirm from it.
        mIntent = new Intent(intent);
        downloadDirectly(mIntent.getIntExtra(ALERT_TYPE, -1));
        setupContent(mIntent);

        mAlert.setTitle(getText(mTitleId));
        mAlert.setMessage(getMessage(mMessageId));
        mAlert.setButton(DialogInterface.BUTTON_POSITIVE,
                getText(mPositiveButtonId), this, null);
        if (mNegativeButtonId != NULL_ID) {
            mAlert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getText(mNegativeButtonId), this, null);
        } else {
            // Passing null text clears a button left over from the previous alert; setupButtons
            // below then sets its visibility.
            mAlert.setButton(DialogInterface.BUTTON_NEGATIVE, null, this, null);
        }

        if (mNeutralButtonId != NULL_ID) {
            mAlert.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getText(mNeutralButtonId), this, null);
        } else {
            mAlert.setButton(DialogInterface.BUTTON_NEUTRAL, null, this, null);
        }
        // setupButtons updates the Button views and the spacers to match the new ids.
        setupButtons(getWindow());

    }
    
    /**
     * Makes the existing button views match the current ids. The positive button always shows, the
     * negative one shows or is gone, and the side spacers are sized to suit. The Window parameter
     * is only used to find views, and the neutral button is not touched here.
     */
    private void setupButtons(Window button) {
        Button bpos = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
        bpos.setText(getText(mPositiveButtonId));
        bpos.setVisibility(View.VISIBLE);
        Button bneg = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
        // With no negative button, padding is set for a single button; otherwise it is set for
        // two.
        if( mNegativeButtonId == NULL_ID) {
            bneg.setVisibility(View.GONE);
            UpdaterUtil.setButtonPadding(this, button, false);
        }
        else {
            bneg.setText(getText(mNegativeButtonId));
            bneg.setVisibility(View.VISIBLE);
            UpdaterUtil.setButtonPadding(this, button, true);
        }
        
        // A lone positive button gets spacers of equal weight on both sides, so it sits between
        // two equal gaps. With two buttons the spacers are hidden. The values 0 and 8 are
        // View.VISIBLE and View.GONE.
        if( mNegativeButtonId == NULL_ID) {
	        // add for refresh remaining two button size start
	        float weight = UpdaterUtil.getWeight(getResources().getDisplayMetrics(),getResources().getConfiguration());
	         
	        View leftSpacer = button.findViewById(R.id.leftSpacer);
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftSpacer.getLayoutParams();
	        params.weight = weight;
	        leftSpacer.setLayoutParams(params);
	        leftSpacer.setVisibility(0);
	        View rightSpacer = button.findViewById(R.id.rightSpacer);
	        params = (LinearLayout.LayoutParams) rightSpacer.getLayoutParams();
	        params.weight = weight;
	        rightSpacer.setLayoutParams(params);
	        rightSpacer.setVisibility(0);
	        // add for refresh remaining two button size end
        } else {
            View leftSpacer = button.findViewById(R.id.leftSpacer);
            leftSpacer.setVisibility(8);
            View rightSpacer = button.findViewById(R.id.rightSpacer);
            rightSpacer.setVisibility(8);
        }
    }

    /**
     * Maps mAlertType to the ids used by the dialog. It resets only the neutral id, so a type not
     * listed in the switch keeps the title, message and button ids from before. Every listed case
     * sets both positive and negative ids. Some cases choose strings by storage kind, or drop the
     * cancel button for forced updates and DA builds.
     */
    private void setupContent(Intent intent) {
        // A missing extra gives -1, which falls through to the default case.
        mAlertType = intent.getIntExtra(ALERT_TYPE, -1);
        // Only ALERT_TYPE_COTA_CONFIRM_INSTALL sets a neutral button below, so every other type
        // shows none.
        mNeutralButtonId = NULL_ID;
        if (Const.LOG)
            Log.d(TAG, "setupContent alertType=" + mAlertType);

        switch (mAlertType) {
            case ALERT_TYPE_CONNECTION_FAILED:
                mTitleId = R.string.st_unable_connect;

                // The message depends on isNotAllow3G; the buttons stay Settings and Cancel either
                // way.
                if (UpdaterCustomizeCheck.isNotAllow3G(this)) {
                    mMessageId = R.string.msg_not_allow_3g;
                } else {
                    mMessageId = R.string.ls_connection_prompt;
                }

                mPositiveButtonId = R.string.btn_settings;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_UP_TO_DATE:
                mTitleId = R.string.title_up_to_date;
                mMessageId = R.string.msg_up_to_date;
                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_DOWNLOAD_PROGRESS:
                mTitleId = R.string.progress_label;
                mMessageId = R.string.msg_downloading;
                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            // The FOTA, ACU and COTA warnings share one dialog; only onClick and onKeyDown tell
            // them apart.
            case ALERT_TYPE_DOWNLOAD_WARNING:
            case ALERT_TYPE_ACU_DOWNLOAD_WARNING:
            case ALERT_TYPE_COTA_DOWNLOAD_WARNING:
            case ALERT_TYPE_COTA_FULL_DOWNLOAD_WARNING:
                mTitleId = R.string.nn_data_fee_warning;
                mMessageId = R.string.msg_data_warning;

                mPositiveButtonId = R.string.btn_yes;
                mNegativeButtonId = R.string.btn_no;
                break;
            case ALERT_TYPE_DOWNLOAD_WIFI:
            case ALERT_TYPE_ACU_DOWNLOAD_WIFI:
                // Modify by AT&T spec 5.0 for NO IPT
                if (UpdaterCustomizeCheck.isNoIPTFeature()) {
                    mTitleId = R.string.full_title_wifi_only_50;
                    mMessageId = R.string.msg_download_wifi_noIPT;
                } else {
                    mTitleId = R.string.full_title_wifi_only_50;
                    mMessageId = R.string.msg_download_wifi;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = R.string.btn_settings;

                break;

            case ALERT_TYPE_COTA_DOWNLOAD_WIFI:
            case ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI:
                mTitleId = R.string.title_download_wifi;
                mMessageId = R.string.msg_download_wifi;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = R.string.btn_settings;

                break;
            case ALERT_TYPE_CANCEL_DOWNLOAD:
            case ALERT_TYPE_ACU_CANCEL_CONFIRM:
                // ACU reads the optional flag from FOTADetail. FOTA reads the string extra
                // "optional", where only the exact text "true" counts and a missing extra means
                // not optional.
                boolean bIsOptional = false;
                if (mAlertType == ALERT_TYPE_ACU_CANCEL_CONFIRM) {
                    bIsOptional = FOTADetail.isOptional(getContentResolver());
                } else {
                    if (getIntent().getStringExtra("optional") != null)
                        bIsOptional = getIntent().getStringExtra("optional")
                                .equals("true");
                }

                // An optional update gets the canceled text; a required one gets the download
                // later text.
                if (bIsOptional) {
                    mTitleId = R.string.title_update_canceled;
                    mMessageId = R.string.msg_update_canceled;
                } else {
                    mTitleId = R.string.download_later;
                    mMessageId = R.string.msg_download_later;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_INSTALL_LATER:
                mTitleId = R.string.label_install_later;
                mMessageId = R.string.msg_install_later;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_CANCEL_INSTALL:
            case ALERT_TYPE_COTA_CANCEL_INSTALL:
                mTitleId = R.string.title_cancel_installation;
                mMessageId = R.string.msg_cancel_installation;

                mPositiveButtonId = R.string.btn_yes;
                mNegativeButtonId = R.string.btn_no;
                break;
            case ALERT_TYPE_UPDATE_CORRUPT:
                mTitleId = R.string.title_update_corrupted;
                mMessageId = R.string.msg_update_corrupted;

                mPositiveButtonId = R.string.btn_download;
                // A forced update hides Cancel and leaves only the Download button.
                if (UpdaterUtil.isForceUpdateIntent(mIntent))
                    mNegativeButtonId = NULL_ID;
                else
                    mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_SD_NO_CARD:
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mTitleId = R.string.title_no_sd_card_internal;
                    mMessageId = R.string.msg_no_sd_card_internal;
                } else {
                    mTitleId = R.string.title_no_sd_card;
                    mMessageId = R.string.msg_no_sd_card;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_SD_NO_SPACE:
                mTitleId = R.string.title_storage_full;

                // different string for internal storage case
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mMessageId = R.string.msg_no_space_internal;
                } else {
                    mMessageId = R.string.msg_no_space;
                }

                mPositiveButtonId = R.string.btn_settings;

                // DA builds and forced updates both drop Cancel, leaving only the way to Settings.
                if (UpdaterCustomizeCheck.isDA()
                        || UpdaterUtil.isForceUpdateIntent(mIntent)) {
                    mNegativeButtonId = NULL_ID;
                } else {
                    mNegativeButtonId = R.string.btn_cancel;
                }

                break;
            case ALERT_TYPE_SD_ERROR:
                mTitleId = R.string.title_save_error;

                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mMessageId = R.string.msg_save_error_internal;
                } else {
                    mMessageId = R.string.msg_save_error;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_SD_SHARED:

                // different string for internal storage case
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mTitleId = R.string.title_no_sd_card_internal;
                    mMessageId = R.string.msg_no_sd_card_internal;
                } else {
                    mTitleId = R.string.title_no_sd_card;
                    mMessageId = R.string.msg_download_share_sd;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_STORAGE_FULL:
                mTitleId = R.string.title_storage_full;
                mMessageId = R.string.msg_storage_full;

                mPositiveButtonId = R.string.btn_settings;

                if (UpdaterUtil.isForceUpdateIntent(mIntent)
                        || UpdaterCustomizeCheck.isDA())
                    mNegativeButtonId = NULL_ID;
                else
                    mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_COTA_STORAGE_FULL:
                mTitleId = R.string.title_storage_full;
                mMessageId = R.string.msg_cota_storage_full;

                mPositiveButtonId = R.string.btn_settings;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_DATA_PARTITION_FULL:
                mTitleId = R.string.title_storage_full;
                mMessageId = R.string.msg_no_space_data_partition;

                mPositiveButtonId = R.string.btn_settings;

                if (UpdaterUtil.isForceUpdateIntent(mIntent)) {
                    mNegativeButtonId = NULL_ID;
                } else {
                    mNegativeButtonId = R.string.btn_cancel;
                }

                break;
            case ALERT_TYPE_INSTALL_SD_NO_CARD:

                // different string for internal storage case
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mTitleId = R.string.title_no_sd_card_internal;
                    mMessageId = R.string.msg_install_no_sd_internal;
                } else {
                    mTitleId = R.string.title_no_sd_card;
                    mMessageId = R.string.msg_install_no_sd;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_INSTALL_SD_SHARED:

                // different string for internal storage case
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mTitleId = R.string.title_no_sd_card_internal;
                    mMessageId = R.string.msg_install_no_sd_internal;
                } else {
                    mTitleId = R.string.title_no_sd_card;
                    mMessageId = R.string.msg_install_share_sd;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_INSTALL_NO_FILE:
                mTitleId = R.string.title_install_miss_file;

                // different string for internal storage case
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mMessageId = R.string.msg_install_miss_file_internal;
                } else {
                    mMessageId = R.string.msg_install_miss_file;
                }

                mPositiveButtonId = R.string.btn_download;
                if (UpdaterUtil.isForceUpdateIntent(mIntent))
                    mNegativeButtonId = NULL_ID;
                else
                    mNegativeButtonId = R.string.btn_cancel;

                break;
            case ALERT_TYPE_ROAMING_WARNING:
                mTitleId = R.string.title_check_roaming;
                if (UpdaterCustomizeCheck.isFOTAwithOMADM()) {
                    mMessageId = R.string.msg_check_roaming_sprint;
                } else {
                    mMessageId = R.string.msg_check_roaming;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;

            case ALERT_TYPE_ACU_CACHE_FULL:
                mTitleId = R.string.acu_cache_fill_title;
                mMessageId = R.string.acu_cache_fill_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_ACU_DOWNLOAD_FAILED:
                mTitleId = R.string.acu_download_fail_title;
                mMessageId = R.string.acu_download_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_ACU_FILE_CORRUPTED:
                mTitleId = R.string.acu_file_corrupted_title;
                mMessageId = R.string.acu_file_corrupted_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_FOTA_PRELOAD_FAILED:
                // Reuses the ACU corrupted title and the COTA corrupted message. In onClick, the
                // positive button re-confirms the FOTA download.
                mTitleId = R.string.acu_file_corrupted_title;

                mNegativeButtonId = R.string.btn_cancel;

                mMessageId = R.string.msg_cota_file_corrupted;
                mPositiveButtonId = R.string.btn_download;
                break;

            case ALERT_TYPE_ACU_STORAGE_FULL:
                mTitleId = R.string.title_storage_full;
                mMessageId = R.string.acu_storage_full_message;

                mPositiveButtonId = R.string.btn_settings;

                // special for vzw
                if (UpdaterCustomizeCheck.isVZWProject()) {
                    // When isVZWProject is true, this ACU alert has no Cancel button.
                    mNegativeButtonId = NULL_ID;
                    if (Const.LOG)
                        Log.d(TAG, "remove cancel button for App Update");
                } else {
                    mNegativeButtonId = R.string.btn_cancel;
                }
                break;
            case ALERT_TYPE_COTA_INSTALLATION_FAILED:
            case ALERT_TYPE_ACU_INSTALLATION_FAILED:
                mTitleId = R.string.acu_install_fail_title;
                mMessageId = R.string.acu_install_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_ACU_SUCCESS_FINISH:
                mTitleId = R.string.acu_install_complete;
                mMessageId = R.string.acu_success_finish_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_CID_NOT_MATCH:
                mTitleId = R.string.title_cid_not_match;
                mMessageId = R.string.msg_cid_not_match;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_KEY_SERVER_ERROR:
                mTitleId = R.string.encrypted_package_fail_title;
                mMessageId = R.string.key_server_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_AUTHENTICATION_ERROR:
                mTitleId = R.string.encrypted_package_fail_title;
                mMessageId = R.string.no_authority_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_KEY_INVALID:
                mTitleId = R.string.encrypted_package_fail_title;
                mMessageId = R.string.key_invalid_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_OUTSIDE_INTRANET_ERROR:
                mTitleId = R.string.category_software_update;
                mMessageId = R.string.outside_intranet_fail_message;

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_SD_CARD_READ_ONLY:

                // different string for internal storage read only
                if (UpdaterCustomizeCheck.isInternalStorage()) {
                    mTitleId = R.string.title_no_sd_card_internal;
                    mMessageId = R.string.msg_sd_card_read_only_internal;
                } else {
                    mTitleId = R.string.title_no_sd_card;
                    mMessageId = R.string.msg_sd_card_read_only;
                }

                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_BATTERY_LOW:
                mTitleId = R.string.title_battery_low;
                mMessageId = R.string.msg_battery_low;
                mPositiveButtonId = R.string.label_install_later;

                // In onClick the positive button moves on to the install later alert. Cancel is
                // absent for forced updates and DA builds.
                if (UpdaterUtil.isForceUpdateIntent(mIntent)
                        || UpdaterCustomizeCheck.isDA())
                    mNegativeButtonId = NULL_ID;
                else
                    mNegativeButtonId = R.string.btn_cancel;
                break;

            case ALERT_TYPE_COTA_CONFIRM_INSTALL:
                mTitleId = R.string.title_cota_install;
                mMessageId = R.string.msg_cota_install_prompt;
                mPositiveButtonId = R.string.btn_install;
                mNeutralButtonId = R.string.btn_later;
                // Three buttons: Install, Later (neutral) and No or Cancel. An optional COTA
                // package shows No, and declining it blacklists its Data extra in onClick.
                if (UpdaterUtil.isOptionalCotaPackage(mIntent))
                    mNegativeButtonId = R.string.btn_no;
                else
                    mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED:
                mTitleId = R.string.title_cota_install;
                mMessageId = R.string.msg_cota_install_prompt_forced;
                mPositiveButtonId = R.string.btn_install;
                // The forced variant has only Install and Later, and here Later is the negative
                // button.
                mNegativeButtonId = R.string.btn_later;
                break;
            case ALERT_TYPE_COTA_FILE_CORRUPTED:
                mTitleId = R.string.acu_file_corrupted_title;

                mNegativeButtonId = R.string.btn_cancel;
                // On the Oobe path the positive button retries, and Cancel may be removed below.
                // Otherwise the positive button offers Download again.
                if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                    mMessageId = R.string.msg_cota_full_file_corrupted;
                    mPositiveButtonId = R.string.btn_retry;

                    if (SharedPreferencesUtil.getBeforeFirstTimeFail(this)) {
                        // first time fail when downloading, can't cancel
                        // download
                        mNegativeButtonId = NULL_ID;
                    }
                } else {
                    mMessageId = R.string.msg_cota_file_corrupted;
                    mPositiveButtonId = R.string.btn_download;
                }

                break;
            case ALERT_TYPE_PACKAGE_DOWNLOAD_WIFI_ONLY:
                mTitleId = R.string.title_download_prompt;
                mMessageId = R.string.msg_download_only_wifi;
                mPositiveButtonId = R.string.btn_settings;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_COTA_CANCEL_CONFIRM:
                mTitleId = R.string.title_cota_update_cancel;
                mMessageId = R.string.msg_cota_cancel;
                mPositiveButtonId = R.string.btn_yes;
                mNegativeButtonId = R.string.btn_no;
                break;

            case ALERT_TYPE_COTA_DOWNLOAD_UNABLE:
                mTitleId = R.string.title_cota_update_unable;
                mMessageId = R.string.msg_cota_update_unable;

                mPositiveButtonId = R.string.btn_yes;
                mNegativeButtonId = R.string.btn_no;
                // Cancel is removed while the before-first-time-fail flag is still set.
                if (SharedPreferencesUtil.getBeforeFirstTimeFail(this))
                    mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_COTA_WIFI_ONLY:
                mTitleId = R.string.title_cota_no_network;
                mMessageId = R.string.msg_cota_no_network;
                mPositiveButtonId = R.string.btn_settings;
                mNegativeButtonId = R.string.btn_cancel;
                break;
            case ALERT_TYPE_ACU_CANCEL_NOCHOICE:
                mTitleId = R.string.title_acu_update_nochoice;
                mMessageId = R.string.msg_acu_update_nochoice;
                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;
            case ALERT_TYPE_RESTART:
                mTitleId = R.string.title_restart;
                mMessageId = R.string.msg_restart;
                mPositiveButtonId = R.string.btn_restart;
                mNegativeButtonId = R.string.btn_restart_later;
                break;

            // Add for security download fail.

            case ALERT_TYPE_SECURITY_DOWNLOAD_FAIL:
                mTitleId = R.string.title_security_download_fail;
                mMessageId = R.string.msg_security_download_fail;
                mPositiveButtonId = R.string.btn_ok;
                mNegativeButtonId = NULL_ID;
                break;

            default:
                break;
        }
    }

    /**
     * Handles only the back key, and only for some types: it routes back into the confirmation or
     * install flow rather than just closing. Most paths still fall through to super.onKeyDown. The
     * two relaunch paths return false first, so the superclass back handling does not run for
     * them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Const.LOG)
            Log.d(TAG, "onKeyDown alertType=" + mAlertType + " keyCode="
                    + keyCode);
        boolean doNotDismiss = false;
        Intent intent = null;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A missing position extra reads as 0.
            int position = mIntent.getIntExtra("position", 0);

            switch (mAlertType) {
                // Back on these FOTA alerts reopens the confirmation flow (or the DA check) and
                // then closes this alert.
                case ALERT_TYPE_DOWNLOAD_WARNING:
                case ALERT_TYPE_DOWNLOAD_WIFI:
                case ALERT_TYPE_CANCEL_DOWNLOAD:
                    confirmDownload();
                    finish();
                    break;
                case ALERT_TYPE_INSTALL_LATER:
                case ALERT_TYPE_CANCEL_INSTALL:
                    // 2 is also the value mMiddleBatteryReceiver puts on the intent it sends, and
                    // for it back returns to BatteryMiddleActivity.
                    if (mIntent.getIntExtra("install_check_error", -1) == 2) {
                        if (Const.LOG)
                            Log.d(TAG, "Back to Battery Middle Activity");
                        intent = new Intent();
                        intent.putExtras(mIntent);
                        intent.setClass(this, BatteryMiddleActivity.class);
                        break;
                    } else if (position == 0) {
                        // With position 0, error code 0 relaunches this activity as the low
                        // battery alert and code 1 as the storage full alert; other codes do
                        // nothing here. Example: code 1 rewrites ALERT_TYPE to 20 and starts
                        // mIntent.
                        int errorCode = mIntent.getIntExtra(
                                "install_check_error", -1);
                        if (errorCode == 0) {
                            mIntent.putExtra(ALERT_TYPE,
                                    ALERT_TYPE_BATTERY_LOW);
                            startActivity(mIntent);
                            return false;
                        } else if (errorCode == 1) {
                            mIntent.putExtra(ALERT_TYPE,
                                    ALERT_TYPE_STORAGE_FULL);
                            startActivity(mIntent);
                            return false;
                        }
                    } else {
                        // Any other position reopens PesterActivity as FOTA_READY. doNotDismiss is
                        // the flag that then leads to finish() below.
                        intent = new Intent(
                                "com.htc.checkin.FOTA_READY");
                        intent.putExtras(mIntent);
                        intent.setClass(this, PesterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        doNotDismiss = true;
                    }
                    break;
                case ALERT_TYPE_ACU_DOWNLOAD_WARNING:
                case ALERT_TYPE_ACU_CANCEL_CONFIRM:
                case ALERT_TYPE_ACU_CANCEL_NOCHOICE:
                    acuConfirmDownload();
                    break;
                case ALERT_TYPE_ACU_DOWNLOAD_WIFI:
                    acuConfirmDownload();
                    break;
                case ALERT_TYPE_COTA_DOWNLOAD_WARNING:
                case ALERT_TYPE_COTA_DOWNLOAD_WIFI:
                    cotaConfirmDownload();
                    break;
                // The full COTA download prompts simply close on back.
                case ALERT_TYPE_COTA_FULL_DOWNLOAD_WARNING:
                case ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI:
                    finish();
                    break;
                default:
                    break;
            }
            if (intent != null)
                startActivity(intent);
            if (doNotDismiss)
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every dismiss clears isFromConfirm on mIntent, so a later downloadDirectly does not treat
     * the alert as coming from the confirmation. If a click has just set dismissAfterClick to
     * false, this call is swallowed and the flag re-armed, so only the following dismiss closes
     * the dialog.
     */
    @Override
    public void dismiss() {
        if (Const.LOG)
            Log.d(TAG, "dismiss()");
        mIntent.putExtra("isFromConfirm", false);
        if (dismissAfterClick)
            super.dismiss();
        else
            dismissAfterClick = true;
    }

    /**
     * Runs for every button. It first records a status off the main thread, then acts on a
     * positive or negative press for the current type. It broadcasts the type as a status code,
     * and finally starts the next intent if one was chosen. The neutral button gets only the
     * status thread and the broadcast.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Const.LOG)
            Log.d(TAG, "onClick alertType=" + mAlertType + " which=" + which);

        // Added for OMADM status codes
        SetFOTAStatusThread mSetFOTAStatusThread = new SetFOTAStatusThread(
                UpdaterAlertActivity.this, false);
        mSetFOTAStatusThread.start();

        Intent intent = null;
        // Read before any handler rewrites mIntent; a missing extra is 0.
        int position = mIntent.getIntExtra("position", 0);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            switch (mAlertType) {
                case ALERT_TYPE_CONNECTION_FAILED:
                case ALERT_TYPE_PACKAGE_DOWNLOAD_WIFI_ONLY:
                    // Opens system Settings without adding it to recents.
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    break;

                case ALERT_TYPE_CANCEL_DOWNLOAD:
                    // Blacklists an optional update, deletes its file and downloads, logs the
                    // cancel, then cancels the pending reminder alarm.
                    insertFOTABlackListData();
                    cancelInstallation();
                    UpdaterUtil.sendExtraMessage(this, "Download cancel",
                            "", -1);

                    // Not a copy: this is mIntent itself, so its action and component stay changed
                    // for the rest of this activity. It is built with action FOTA_CONFIRM_DOWNLOAD
                    // aimed at UpdaterReceiver and then passed to cancelNotifyAlarm.
                    Intent cancelAlarmIntent = mIntent;
                    cancelAlarmIntent.setAction(
                            "com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
                    ComponentName updaterComp = new ComponentName("com.htc.updater",
                            "com.htc.updater.UpdaterReceiver");
                    cancelAlarmIntent.setComponent(updaterComp);
                    UpdaterUtil.cancelNotifyAlarm(this, cancelAlarmIntent);
                    break;
                case ALERT_TYPE_DOWNLOAD_WARNING:
                case ALERT_TYPE_DOWNLOAD_WIFI:
                    startDownload();
                    break;
                case ALERT_TYPE_INSTALL_LATER:
                    NotificationUtil.notifyInstallation(this, mIntent);
                    break;
                case ALERT_TYPE_CANCEL_INSTALL:
                    // Send the broadcast
                    cancelInstallation();
                    UpdaterUtil.sendExtraMessage(this, "Install cancel",
                            "", -1);

                    // Also the same object as mIntent; it is given action FOTA_READY, the updater
                    // package and the UpdaterReceiver component before cancelNotifyAlarm.
                    Intent alarmIntent = mIntent;
                    alarmIntent.setAction(
                            "com.htc.checkin.FOTA_READY");
                    alarmIntent.setPackage("com.htc.updater");
                    ComponentName comp = new ComponentName("com.htc.updater",
                            "com.htc.updater.UpdaterReceiver");
                    alarmIntent.setComponent(comp);
                    UpdaterUtil.cancelNotifyAlarm(this, alarmIntent);

                    break;
                case ALERT_TYPE_UPDATE_CORRUPT:
                case ALERT_TYPE_INSTALL_NO_FILE:
                case ALERT_TYPE_FOTA_PRELOAD_FAILED:
                    confirmDownload();
                    break;
                case ALERT_TYPE_SD_NO_CARD:
                case ALERT_TYPE_SD_SHARED:
                    // Checks storage again by broadcast; the receiver decides what happens next.
                    checkStorage();
                    break;
                case ALERT_TYPE_SD_NO_SPACE:
                    if (Const.LOG)
                        Log.d(TAG,
                                "There is no sd card space, link to sd card wizard to release some spaces.");
                    // link to sd card wizard
                    intent = new Intent(
                            Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    break;
                case ALERT_TYPE_BATTERY_LOW:
                    // Rewrites mIntent to the install later type and restarts it.
                    // dismissAfterClick false keeps this dialog through the dismiss that follows.
                    intent = mIntent;
                    intent.putExtra(ALERT_TYPE, ALERT_TYPE_INSTALL_LATER);
                    dismissAfterClick = false;
                    break;
                case ALERT_TYPE_STORAGE_FULL:
                case ALERT_TYPE_ACU_STORAGE_FULL:
                case ALERT_TYPE_COTA_STORAGE_FULL:
                    // On the Oobe path, going to storage settings also clears the
                    // before-first-time-fail flag, so a later COTA corrupted or download unable
                    // alert shows its Cancel button again.
                    if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                        // first time fail when storage full, can't cancel the
                        // download
                        SharedPreferencesUtil.setBeforeFirstTimeFail(this,
                                false);
                    }
                    intent = new Intent(
                            Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    break;
                case ALERT_TYPE_DATA_PARTITION_FULL:
                    intent = new Intent(
                            Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    break;

                case ALERT_TYPE_COTA_DOWNLOAD_WARNING:
                case ALERT_TYPE_COTA_DOWNLOAD_WIFI:
                case ALERT_TYPE_COTA_FULL_DOWNLOAD_WARNING:
                case ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI:
                    cotaStartDownload();
                    break;
                case ALERT_TYPE_COTA_CONFIRM_INSTALL:
                    cotaTriggerInstall(false);
                    break;
                case ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED:
                    cotaTriggerInstall(true);
                    break;
                case ALERT_TYPE_COTA_CANCEL_INSTALL:
                    if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                        // finishCotaMainUI gets 3 for an optional COTA package and 2 otherwise,
                        // and is called only on the Oobe path. The extract is cancelled in either
                        // case.
                        UpdaterUtil
                                .finishCotaMainUI(
                                        UpdaterAlertActivity.this,
                                        UpdaterUtil.isOptionalCotaPackage(mIntent) ? 3
                                                : 2);
                    }

                    cotaCancelExtract();
                    break;
                case ALERT_TYPE_COTA_CANCEL_CONFIRM:
                    UpdaterUtil
                            .finishCotaMainUI(
                                    UpdaterAlertActivity.this,
                                    UpdaterUtil.isOptionalCotaPackage(mIntent) ? 3
                                            : 2);
                    break;
                case ALERT_TYPE_COTA_FILE_CORRUPTED:
                    // On the Oobe path, Retry clears the flag and closes; otherwise the COTA
                    // confirmation is reopened.
                    if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                        SharedPreferencesUtil.setBeforeFirstTimeFail(this,
                                false);
                        finish();
                    } else {
                        cotaConfirmDownload();
                    }
                    break;
                case ALERT_TYPE_COTA_DOWNLOAD_UNABLE:
                    SharedPreferencesUtil.setBeforeFirstTimeFail(this, false);
                    finish();
                    break;
                case ALERT_TYPE_COTA_WIFI_ONLY:
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    dismissAfterClick = true;
                    break;

                case ALERT_TYPE_ACU_SUCCESS_FINISH:
                    NotificationUtil.cancelAcuNotification(this, true);
                    break;

                // reboot phone
                case ALERT_TYPE_RESTART:

                    // The reboot argument is passed as is. Any failure, such as the caller lacking
                    // the reboot permission, is only logged.
                    Log.d(TAG, "Get intent, try to reboot!!!");
                    try {
                        PowerManager pm = (PowerManager) this
                                .getSystemService(Context.POWER_SERVICE);
                        Log.d(TAG, "call pm.reboot");
                        pm.reboot("oem-11");
                    } catch (Exception ex) {
                        Log.d(TAG, "Reboot Failed!  Err:" + ex.getMessage());
                    }
                    break;

                default:
                    break;
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            switch (mAlertType) {
                // No on a data warning goes back to the matching confirmation screen.
                case ALERT_TYPE_DOWNLOAD_WARNING:
                    confirmDownload();
                    break;
                case ALERT_TYPE_ACU_DOWNLOAD_WARNING:
                    acuConfirmDownload();
                    break;
                case ALERT_TYPE_COTA_DOWNLOAD_WARNING:
                    cotaConfirmDownload();
                    break;
                case ALERT_TYPE_DOWNLOAD_WIFI:
                case ALERT_TYPE_ACU_DOWNLOAD_WIFI:
                case ALERT_TYPE_COTA_DOWNLOAD_WIFI:
                case ALERT_TYPE_COTA_FULL_DOWNLOAD_WIFI:
                    // Settings opens while the Wi-Fi alert is kept up, because the next dismiss is
                    // swallowed.
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    dismissAfterClick = false;
                    break;
                case ALERT_TYPE_SD_NO_CARD:
                case ALERT_TYPE_INSTALL_NO_FILE:
                case ALERT_TYPE_DATA_PARTITION_FULL:
                    // Cancel on these alerts removes the update notification.
                    NotificationUtil.cancelUpdateNotification(this);
                    break;
                case ALERT_TYPE_BATTERY_LOW:
                case ALERT_TYPE_STORAGE_FULL:
                    // On the Oobe path, Cancel asks for COTA cancel confirmation and stores this
                    // type so that No can return to it; otherwise it asks to cancel the install.
                    // Example: STORAGE_FULL (20) with the flag set stores 20 and relaunches as 50.
                    intent = mIntent;
                    if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                        UpdaterUtil.setCotaSourceAction(mAlertType);
                        intent.putExtra(ALERT_TYPE, ALERT_TYPE_COTA_CANCEL_CONFIRM);
                    } else {
                        intent.putExtra(ALERT_TYPE, ALERT_TYPE_CANCEL_INSTALL);
                    }
                    dismissAfterClick = false;
                    break;
                case ALERT_TYPE_CANCEL_INSTALL:
                    // Same routing as the back key: code 2 goes to BatteryMiddleActivity, and
                    // position 0 relaunches as low battery (code 0) or storage full (code 1). Any
                    // other position reopens PesterActivity. Unlike the back key, nothing here
                    // calls finish().
                    if (mIntent.getIntExtra("install_check_error", -1) == 2) {
                        if (Const.LOG)
                            Log.d(TAG, "Back to Battery Middle Activity");
                        intent = new Intent();
                        intent.setClass(this, BatteryMiddleActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(mIntent);

                    } else if (position == 0) {
                        int errorCode = mIntent.getIntExtra(
                                "install_check_error", -1);
                        if (errorCode == 0) {
                            intent = mIntent;
                            intent.putExtra(ALERT_TYPE,
                                    ALERT_TYPE_BATTERY_LOW);
                            dismissAfterClick = false;
                        } else if (errorCode == 1) {
                            intent = mIntent;
                            intent.putExtra(ALERT_TYPE,
                                    ALERT_TYPE_STORAGE_FULL);
                            dismissAfterClick = false;
                        }
                    } else {
                        intent = new Intent(
                                "com.htc.checkin.FOTA_READY");
                        intent.putExtras(mIntent);
                        intent.setClass(this, PesterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    break;

                case ALERT_TYPE_COTA_CONFIRM_INSTALL:
                    // Marks the prompt as answered, so onPause does not post its notification
                    // again.
                    mCotaDelNotification = true;
                    if (UpdaterUtil.isOptionalCotaPackage(mIntent)) {
                        // An optional package declined with No is blacklisted by its Data extra on
                        // a separate thread.
                        UpdaterUtil.SetupBlacklistThread blThread = new UpdaterUtil.SetupBlacklistThread(
                                this, mIntent.getStringExtra("Data"));
                        blThread.start();
                    }
                    cotaCancelExtract();
                    break;
                case ALERT_TYPE_COTA_CANCEL_INSTALL:
                    intent = mIntent;
                    // No on COTA cancel install returns to the corrupted file alert.
                    intent.putExtra(ALERT_TYPE, ALERT_TYPE_COTA_FILE_CORRUPTED);
                    dismissAfterClick = false;
                    break;
                case ALERT_TYPE_PACKAGE_DOWNLOAD_WIFI_ONLY:
                    intent = mIntent;
                    intent.putExtra(ALERT_TYPE, ALERT_TYPE_CANCEL_DOWNLOAD);
                    dismissAfterClick = false;
                    break;
                case ALERT_TYPE_COTA_FILE_CORRUPTED:
                    // Same split as for low battery and storage full: the Oobe path goes to COTA
                    // cancel confirmation with this type stored, and the other path goes to COTA
                    // cancel install.
                    intent = mIntent;
                    if (SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
                        UpdaterUtil.setCotaSourceAction(mAlertType);
                        intent.putExtra(ALERT_TYPE, ALERT_TYPE_COTA_CANCEL_CONFIRM);
                    } else {
                        intent.putExtra(ALERT_TYPE, ALERT_TYPE_COTA_CANCEL_INSTALL);
                    }
                    dismissAfterClick = false;
                    break;

                case ALERT_TYPE_COTA_WIFI_ONLY:
                case ALERT_TYPE_COTA_DOWNLOAD_UNABLE:
                    intent = mIntent;
                    // The source type is stored so that No on COTA_CANCEL_CONFIRM can come back
                    // here.
                    UpdaterUtil.setCotaSourceAction(mAlertType);
                    intent.putExtra(ALERT_TYPE, ALERT_TYPE_COTA_CANCEL_CONFIRM);
                    dismissAfterClick = false;
                    break;

                case ALERT_TYPE_COTA_CANCEL_CONFIRM:
                    // -1 means no source was stored. In that case No clears the first-time fail
                    // flag and closes; otherwise it relaunches the stored type, which is not reset
                    // here. Example: WIFI_ONLY (52) goes to CANCEL_CONFIRM (50), and No there
                    // shows 52 again.
                    if (UpdaterUtil.getCotaSourceAction() != -1) {
                        intent = mIntent;
                        intent.putExtra(ALERT_TYPE, UpdaterUtil.getCotaSourceAction());
                        dismissAfterClick = false;
                    } else {
                        SharedPreferencesUtil.setBeforeFirstTimeFail(this, false);
                        finish();
                    }
                    break;

                default:
                    break;
            }
        }
        // Sent after every click, whatever the button, with the current type as statusCode and a
        // receiver permission.
        Intent blockOmadmIntent = new Intent(ACTION_FOTABLOCK_OMADM);
        blockOmadmIntent.putExtra(VAR_STATUS_CODE, mAlertType);
        sendBroadcast(blockOmadmIntent, "com.htc.permission.APP_PLATFORM");

        // Started last, after every change above, so the next screen sees the rewritten mIntent.
        if (intent != null) {
            if (Const.LOG)
                Log.d(TAG, "The next action is = " + intent);
            startActivity(intent);
        }

    }

    // private method
    private void checkStorage() {
        // Broadcasts a storage check carrying all current extras plus isFromConfirm true.
        // downloadDirectly reads that flag if the Wi-Fi alert comes back.
        Intent intent = new Intent("com.htc.updater.DOWNLOAD_CHECK");
        intent.putExtras(mIntent);
        intent.putExtra("isFromConfirm", true);
        sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * DA builds skip the confirmation screen and broadcast the download check directly. Other
     * builds reopen ConfirmActivity with the current extras, using SINGLE_TOP so an instance
     * already on top receives the intent.
     */
    private void confirmDownload() {

        if (UpdaterCustomizeCheck.isDA()) {
            Intent intent = new Intent("com.htc.updater.DOWNLOAD_CHECK");
            intent.putExtras(mIntent);

            // isAttWifiOnly defaults to true when absent, so wifiOnly is true unless the extra is
            // explicitly false.
            if (mIntent.getBooleanExtra(VAR_ATT_WIFI_ONLY, true))
                intent.putExtra("wifiOnly", true);
            else
                intent.putExtra("wifiOnly", false);

            if (Const.LOG)
                Log.d(TAG,
                        "confirmDownload(), the omadm set wifi only = "
                                + mIntent.getBooleanExtra(VAR_ATT_WIFI_ONLY,
                                        true));

            intent.putExtra("message", getText(R.string.download_FW));
            sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");
        } else {
            Intent intent = new Intent("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
            intent.setClass(this, ConfirmActivity.class);
            intent.putExtras(mIntent);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Const.LOG)
                Log.d(TAG, "confirmDownload : " + intent);
            startActivity(intent);
        }

    }

    /**
     * Returns to AcuConfirmActivity carrying all current extras.
     */
    private void acuConfirmDownload() {

        Intent intent = new Intent();
        intent.putExtras(mIntent);
        intent.setClass(this, AcuConfirmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Const.LOG)
            Log.d(TAG, "acuConfirmDownload() / Back to AcuConfirmActivity ! Intent = " + intent);
        startActivity(intent);
    }

    /**
     * Deletes the file named by updateFile and removes all FOTA downloads. It then tells receivers
     * to cancel, clears FOTASettings key 7, drops the update notification and asks for preload
     * copies to be removed. Without an updateFile extra the file and download steps are skipped,
     * but the rest still runs.
     */
    private void cancelInstallation() {
        if (Const.LOG)
            Log.d(TAG, "cancelInstallation()");
        // delete installation file and cancel the download
        String updateFile = mIntent.getStringExtra("updateFile");

        if (updateFile != null) {
            try {
                File file = new File(updateFile);
                // delete() reports failure by returning false, which is not checked here. An
                // exception from either call is logged, and the remaining steps still run.
                file.delete();
                StartDownloadService.removeAllDownloads(this, Const.UpdateType.FOTA);
            } catch (Exception e) {
                Log.e(TAG, "fail to delete canceled installation file", e);
            }
        }

        Intent intent = new Intent("com.htc.checkin.FOTA_CANCEL");
        intent.putExtra("name", "com.htc.checkin.HTC_CHECKIN");
        sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");

        FOTASettings.putBoolean(getContentResolver(), 7, false);

        NotificationUtil.cancelUpdateNotification(this);

        Intent playReservedIntent = new Intent("com.htc.intent.action.REMOVE_PRELOAD_COPY_FILES");
        sendBroadcast(playReservedIntent, "com.htc.permission.APP_PLATFORM");
    }

    /**
     * Starts StartDownloadService for FOTA with the current extras and the roaming setting,
     * limited to this app's package, and shows a toast to the user.
     */
    private void startDownload() {
        if (Const.LOG)
            Log.d(TAG, "startDownload()");
        Intent intent = new Intent(this, StartDownloadService.class);
        intent.putExtras(mIntent);
        intent.putExtra(ROAMING_ENABLE, UpdaterUtil.isRoamingEnable(this));
        intent.putExtra("update_type", Const.UpdateType.FOTA);
        intent.setPackage("com.htc.updater");
        startService(intent);
        Toast.makeText(this, R.string.toast_download_progress,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a one-shot broadcast from the backup action and URI stored on the given intent,
     * removes extras that do not apply and adds the storage choice. The parameter hides the field
     * of the same name.
     */
    private PendingIntent prepareFOTADownloadIntent(Intent mIntent) {
        String actionString = mIntent
                .getStringExtra("backup_action_string");
        String uriString = mIntent.getStringExtra("backup_uri_string");
        boolean download_sdcard = mIntent.getBooleanExtra("download_sdcard",
                false);

        Intent intent = new Intent(actionString, Uri.parse(uriString));
        intent.putExtras(mIntent);
        intent.putExtra("message", getText(R.string.download_FW));
        // For a download to internal storage, promptSize is dropped. For an SD download, checkFile
        // is kept only if that path exists on disk.
        if (!download_sdcard) {
            intent.removeExtra("promptSize");
        } else {
            String temp = mIntent.getStringExtra("checkFile");
            if (temp != null && !new File(temp).exists()) {
                intent.removeExtra("checkFile");
            }
        }

        intent.putExtra(ROAMING_ENABLE, UpdaterUtil.isRoamingEnable(this));

        // Only the three known storage names are copied; any other saved value leaves whichStorage
        // unset.
        if (SharedPreferencesUtil.getSaveStorageLocation(this).equals("sdStorage"))
            intent.putExtra("whichStorage", "sdStorage");
        else if (SharedPreferencesUtil.getSaveStorageLocation(this).equals("cacheStorage"))
            intent.putExtra("whichStorage", "cacheStorage");
        else if (SharedPreferencesUtil.getSaveStorageLocation(this).equals("dataStorage"))
            intent.putExtra("whichStorage", "dataStorage");

        if (Const.LOG)
            Log.d(TAG,
                    "the final save storage is = "
                            + intent.getStringExtra("whichStorage"));

        if (Const.LOG)
            Log.d(TAG, "prepareFOTADownloadIntent() downloadIntent : " + intent.getExtras());
        // With FLAG_ONE_SHOT the PendingIntent can be sent only once.
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

    }

    /**
     * A null PendingIntent is ignored; a cancelled one is logged and nothing is sent.
     */
    private void startFotaDownload(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Can't send PendingIntent : " + e);
            }
        }
    }

    /**
     * Turns a message id into text. It may first swap in a variant id (for isFOTAwithOMADM, or
     * when FOTASettings key 1 is false) and then fills size or count placeholders from settings.
     * Each later check looks at the possibly swapped id, and each match overwrites message, so the
     * last matching block wins.
     */
    private String getMessage(int messageId) {
        ContentResolver cr = getContentResolver();
        String message = null;

        /* For FOTA with OMADM */
        if (UpdaterCustomizeCheck.isFOTAwithOMADM()) {
            // The getSprintStringId variant is swapped in before anything else, so every later
            // check compares against the swapped id; ids with no variant pass through unchanged.
            messageId = getSprintStringId(messageId);
        }

        if (messageId == R.string.msg_no_space
                || messageId == R.string.msg_no_space_internal) {
            // Prompt size from FOTASettings key 10 plus a fixed 290 margin, shown as a float
            // string. Example: a prompt of 500 gives "790.0".
            float promptSize = UpdaterUtil.getSizeFromPrompt(FOTASettings
                    .getString(cr, 10));
            promptSize += 290.0f;
            message = getString(messageId, String.valueOf(promptSize));
        } else
            message = getString(messageId);

        // Data partition needs the package size plus a tenth of the partition
        if (messageId == R.string.msg_no_space_data_partition) {
            // Requires the package size times 1.2 plus a tenth of the data partition, in MB.
            // Example: a 100 MB prompt on a 10240 MB partition gives 120 + 1024 = 1144.
            float mPromptSize = UpdaterUtil.getSizeFromPrompt(FOTASettings
                    .getString(this.getContentResolver(), 10));

            long interSize = (long) (1024.0f * mPromptSize * 1024.0f);
            File pathName = Environment.getDataDirectory();
            long partitionTatoolSize = pathName.getTotalSpace();

            double sumSize = ((double)interSize * 1.2) + ((double)partitionTatoolSize * 0.1);
            // Integer division truncates, so any fraction of a MB is dropped.
            String strSize = String.valueOf( (long) (sumSize) / 1024 / 1024);

            message = getString(messageId, strSize);
        }

        // Strings for users other than the device owner
        if (!FOTASettings.getBoolean(cr, 1, true)) {
            if (messageId == R.string.msg_download_later) {
                messageId = R.string.msg_download_later_no_ui;
                message = getString(messageId);
            } else if (messageId == R.string.msg_no_space) {
                float promptSize = UpdaterUtil.getSizeFromPrompt(FOTASettings
                        .getString(cr, 10));
                messageId = R.string.msg_no_space_no_ui;
                message = getString(messageId, String.valueOf(promptSize));
            } else if (messageId == R.string.msg_save_error) {
                messageId = R.string.msg_save_error_no_ui;
                message = getString(messageId);
            }
        }

        if (messageId == R.string.msg_storage_full) {

            // Configurable threshold in MB, falls back to a default
            long battery_threshold = FOTASettings.getInt(
                    getContentResolver(), 21, 0);

            if (Const.LOG)
                Log.d(TAG, "This threshold is = " + battery_threshold + " MB");

            // Only a configured value from 25 to 1000 MB is used. Anything else, including the
            // default 0, falls back to 50 on large storage or 25 otherwise. Example: 2000 shows 25
            // or 50.
            if (battery_threshold >= 25 && battery_threshold <= 1000) {
                message = getString(messageId,
                        String.valueOf(battery_threshold));
            } else {
                if (UpdaterUtil.isLargeStorageSize())
                    message = getString(messageId, String.valueOf(50));
                else
                    message = getString(messageId, String.valueOf(25));
            }
        }

        // fill in the unzip file size
        if (messageId == R.string.msg_cota_storage_full) {
            // Unzip size in bytes from COTASettings key 4. A missing or non-numeric value makes
            // parseInt throw NumberFormatException, which is not caught here.
            int unZipSize = Integer
                    .parseInt(COTASettings.getString(cr, 4));

            // show at least 1 KB
            if (unZipSize < 1024)
                unZipSize = 1024;

            if (Const.LOG)
                Log.d(TAG, " Cota promptSize ( unzip file size) = " + unZipSize);

            String mBString = getString(R.string.megabyte);
            String kBString = getString(R.string.kilobyte);

            String unZipSizeString;

            // At 1048576 bytes or more the MB formatter is used; below that, whole kB. Example:
            // 500000 bytes shows 488 with the kB suffix, and 500 is first raised to 1024 and shows
            // 1.
            if (unZipSize >= 1048576)
                unZipSizeString = UpdaterUtil.byteToMBString(unZipSize) + mBString;
            else
                unZipSizeString = Integer.toString(unZipSize / 1024) + kBString;

            message = getString(messageId, unZipSizeString);
        }

        // More than one app uses the plural text. A count of 0 or 1 uses the single text, still
        // prefixed with the count.
        if (messageId == R.string.acu_success_finish_message) {
            int totalInstallNumber = SharedPreferencesUtil.getTotalInstallAppNumber(this);
            if (totalInstallNumber > 1) {
                message = Integer.toString(totalInstallNumber)
                        + " "
                        + getString(R.string.acu_success_finish_message);
            } else {
                message = Integer.toString(totalInstallNumber)
                        + " "
                        + getString(R.string.acu_success_finish_message_single);
            }
        }
        return message;
    }

    /**
     * Maps a message id to its variant for the OMADM path; ids not listed map to themselves. Some
     * cases choose between variants by isInternalStorage.
     */
    private int getSprintStringId(int msgId) {
        int id = 0;

        if (Const.LOG)
            Log.d(TAG, "getSprintStringId , income string is " + getString(msgId));

        switch (msgId) {
            case R.string.acu_cache_fill_message:
                if( !UpdaterCustomizeCheck.isInternalStorage())
                    id = R.string.acu_cache_fill_message_sprint;
                else
                    id = R.string.acu_cache_fill_message_sprint_internal;
                break;
            case R.string.acu_download_fail_message:
                id = R.string.acu_download_fail_message_sprint;
                break;
            case R.string.acu_file_corrupted_message:
                id = R.string.acu_file_corrupted_message_sprint;
                break;
            case R.string.acu_install_fail_message:
                id = R.string.acu_install_fail_message_sprint;
                break;
            case R.string.acu_storage_full_message:
                if( !UpdaterCustomizeCheck.isInternalStorage())
                    id = R.string.acu_storage_full_message_sprint;
                    else
                        id = R.string.acu_storage_full_message_sprint_internal;
                break;
            case R.string.msg_download_later:
                id = R.string.msg_download_later_sprint;
                break;
            case R.string.msg_save_error:
                if( !UpdaterCustomizeCheck.isInternalStorage())
                    id = R.string.msg_save_error_sprint;
                break;
            case R.string.msg_sd_card_read_only:
                if( !UpdaterCustomizeCheck.isInternalStorage())
                    id = R.string.msg_sd_card_read_only_sprint;
                    else
                        id = R.string.msg_sd_card_read_only_sprint_internal;
                break;
            case R.string.msg_update_canceled:
                id = R.string.msg_update_canceled_sprint;
                break;

            default:
                id = msgId;
                break;
        }

        return id;
    }

    // This is for the fota canceled when downloading.
    private void insertFOTABlackListData() {
        if (Const.LOG)
            Log.d(TAG, "for FOTA case, insert the black list data!");

        // Only an update flagged optional in FOTASettings key 20 (default false) is blacklisted.
        // Its blacklist entry comes from the download URL in key 13 through cutUrlToZip.
        boolean isOptional = FOTASettings.getBoolean(getContentResolver(),
                20, false);

        if (!isOptional) {
            if (Const.LOG)
                Log.d(TAG,
                        "This FOTA is not optional, it will not insert to the black list table.");
        } else {
            String url = FOTASettings.getString(getContentResolver(), 13);
            String checkSum = UpdaterUtil.cutUrlToZip(url);
            FOTABlackList.insertBlackListData(getContentResolver(), checkSum);
        }
    }

    /**
     * Reopens CotaConfirmActivity with the current extras plus the COTA URL, the sizes and the
     * description read from COTASettings keys 2 to 5.
     */
    private void cotaConfirmDownload() {
        final Intent intent = new Intent("com.htc.cota.COTA_UPDATE");
        intent.setClass(this, CotaConfirmActivity.class);

        ContentResolver cr = getContentResolver();
        intent.putExtras(mIntent);
        intent.setData(Uri.parse(COTASettings.getString(cr, 2))); // url
        intent.putExtra("zipFileSize", COTASettings.getString(cr, 3));
        intent.putExtra("unZipFileSize", COTASettings.getString(cr, 4));
        intent.putExtra("description", COTASettings.getString(cr, 5));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Const.LOG)
            Log.d(TAG, "cotaConfirmDownload : " + intent);
        startActivity(intent);
    }

    /**
     * Closes the updater settings screen first, then starts the COTA download service. The toast
     * is skipped on the Oobe path.
     */
    private void cotaStartDownload() {
        UpdaterUtil.finishUpdaterSettings(this);

        Intent intent = new Intent(this, StartDownloadService.class);
        intent.putExtras(mIntent);
        intent.putExtra("update_type", Const.UpdateType.COTA);
        intent.setPackage("com.htc.updater");
        startService(intent);

        if (!SharedPreferencesUtil.getCotaFromOobeFlag(this)) {
            Toast.makeText(this, R.string.toast_download_progress,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the extractor to stop, clears COTASettings key 0 and removes the COTA notification.
     */
    private void cotaCancelExtract() {
        Intent intent = new Intent(ACTION_COTA_CANCEL_EXTRACT);
        sendBroadcast(intent, "com.htc.permission.APP_PLATFORM");
        if (Const.LOG)
            Log.d(TAG, "cotaCancelInstallation(), intent = " + intent);
        // Release update source
        COTASettings.putBoolean(getContentResolver(), 0, false);
        NotificationUtil.cancelCotaNotification(this);
    }

    /**
     * Starts extraction only when the intent has data_path. Without it nothing starts and
     * mCotaDelNotification stays false, so onPause posts the notification again. respin becomes
     * the replaceScene extra.
     */
    private void cotaTriggerInstall(boolean respin) {
        if (!mIntent.hasExtra("data_path")) {
            Log.e(TAG, "Can't find the COTA path, skip this update.");
        } else {
            String update_path = mIntent
                    .getStringExtra("data_path");
            // The path is appended directly to the authority, so a path beginning with "/" yields
            // a proper URI. Example: "/data/x.zip" becomes the authority followed by /data/x.zip.
            Uri uri = Uri.parse("content://com.htc.updater.file" + update_path);
            // Read access is granted to the extract service's package for this URI before the
            // service is started.
            grantUriPermission("com.htc.checkinprovider", uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Const.LOG)
                Log.d(TAG, "Start COTA extract service, uri = " + uri.toString());
            Intent it = new Intent();
            it.setClassName("com.htc.checkinprovider",
                    "com.htc.checkinprovider.HtcExtractService");
            it.setPackage("com.htc.checkinprovider");
            it.putExtra("isForCOTAPartition", true);
            it.putExtra("uriString", uri.toString());
            it.putExtra("replaceScene", respin);
            startService(it);
            mCotaDelNotification = true;
            NotificationUtil.cancelCotaNotification(this);
        }

    }

    /**
     * If the COTA confirm prompt leaves the screen without an Install or No answer, a notification
     * is posted that reopens it. The notification keeps the same type, optional flag, Data and
     * data_path.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Const.LOG)
            Log.d(TAG, "onPause(), mAlertType=" + mAlertType + ", mCotaDelNotification=" + mCotaDelNotification);
        // Need another notification for the dismissed cota confirmation dialog
        if ((mAlertType == ALERT_TYPE_COTA_CONFIRM_INSTALL
                || mAlertType == ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED) && !mCotaDelNotification) {
            Intent i = new Intent(ACTION_ALERT);
            i.putExtra(ALERT_TYPE, mAlertType);

            try {
                if( mIntent != null){
                    boolean isOptionalCase = mIntent.getBooleanExtra("optional", false);
                    String mCotaData = mIntent.getStringExtra("Data");
                    String mDataPath = mIntent.getStringExtra("data_path");

                    Log.d(TAG, "the cota is optiona case = " + isOptionalCase + ", data = " + mCotaData + ", path = " + mDataPath);
                    i.putExtra("optional", isOptionalCase);
                    i.putExtra("Data", mCotaData);
                    i.putExtra("data_path", mDataPath);
                }else{
                    Log.d(TAG, "the mIntent value is null");
                }
            }catch (Exception e) {
                Log.e(TAG, "can't get the intent optional case.", e);
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationUtil.notifyCotaInstall(this, i, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The receiver is registered only for the low battery alert. For other types
            // unregisterReceiver throws IllegalArgumentException, which is caught and logged.
            if (mMiddleBatteryReceiver != null) {
                unregisterReceiver(mMiddleBatteryReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "doesn't need to unregister receiver or unregister error");
        }
    }

    /**
     * Watches the battery level while the low battery alert is up. Above 34 (35 or more), it
     * starts InstallCheckService with the intent, minus position and with install_check_error 2,
     * and dismisses the alert. At 34 or below it keeps waiting.
     */
    private BroadcastReceiver mMiddleBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            if (level > 34) {
                if (Const.LOG)
                    Log.d(TAG, "mBatteryReceiver, modify install dialog, the battery level is = " + level);

                Intent intent2 = new Intent();
                intent2.putExtras(mIntent);
                intent2.removeExtra("position");
                intent2.putExtra("install_check_error", 2);
                intent2.setClass(context, InstallCheckService.class);
                context.startService(intent2);
                UpdaterAlertActivity.this.dismiss();
            }
        }
    };

    // Added for HTC Fontscale solution
    private UpdaterUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;

    /**
     * Runs UpdaterUtil.setFOTAStatus on its own thread; onClick starts one per click with false.
     */
    private class SetFOTAStatusThread extends Thread {
        private Context mContext = null;
        private boolean mFOTAStatus = false;

        public SetFOTAStatusThread(Context context, Boolean FOTAStatus) {
            this.mContext = context;
            this.mFOTAStatus = FOTAStatus;
        }

        @Override
        public void run() {

            if (Const.LOG)
                Log.d(TAG, "SetFOTAStatusThread start!");

            UpdaterUtil.setFOTAStatus(this.mContext, this.mFOTAStatus);
        }

    }

    /**
     * Unregisters the observer for both types registered in onCreate, and drops the drawable and
     * observer references.
     */
    @Override
    protected void onDestroy() {
        if (Const.LOG)
            Log.d(TAG, "onDestroy");
        super.onDestroy();

        HtcCommonUtil.unregisterThemeChangeObserver(0, mMyThemeChangeObserver);

        /* Unregister for adjust Navigation Bar Theme when main theme changed */
        HtcCommonUtil.unregisterThemeChangeObserver(1, mMyThemeChangeObserver);

        mWindowBkg = null;
        mColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;

        mMyThemeChangeObserver = null;

    }

    /* Added for fontscale */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Const.LOG)
            Log.d(TAG, "onConfigurationChanged()");
        // Called only for changes the activity declares it handles itself. The font scale and
        // shared resources are applied again without recreating the activity.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()... newConfig = " + newConfig);
        HtcWrapConfiguration.applyHtcFontscale(this);
        HtcCommonUtil.updateCommonResConfiguration(this);
    }

}
