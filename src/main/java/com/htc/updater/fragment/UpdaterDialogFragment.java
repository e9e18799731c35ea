/*
 * Shows one modal dialog at a time for the updater's COTA, FOTA and ACU flows, picking the title,
 * message, buttons and custom views from an integer dialog id held in the fragment arguments. Each
 * static showDialogFragment overload first dismisses any fragment under FRAGMENT_TAG. It then
 * stores the id (plus any caller extras) in the arguments, shows the new fragment and flushes
 * pending transactions. Button clicks, key presses, cancel and dismiss go to an optional
 * DialogCallback together with the dialog id, and the callback is dropped on dismiss. The
 * progress-bar dialog keeps its views so the setters can update it, and
 * DownloadProgressContentObserver queries a download row on a worker thread and posts each
 * snapshot to a caller handler.
 */
package com.htc.updater.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.updater.R;
import com.htc.updater.db.COTASettings;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;
import com.htc.updater.util.UpdaterApuUtil;
import com.htc.updater.util.UpdaterCustomizeCheck;
import com.htc.updater.util.UpdaterUtil;

/**
 * A DialogFragment whose content is chosen entirely by mDialogId, so one class serves every
 * updater prompt; state beyond the id arrives through the arguments Bundle or the callback set
 * before show.
 */
public class UpdaterDialogFragment extends DialogFragment {

    private static final String TAG = "UpdaterAPK | " + UpdaterDialogFragment.class.getSimpleName();

    public static final String DIALOG_BUNDLE = "dialog_bundle";
    /**
     * Ids 100 to 121 are the values onCreateDialog switches on; a caller passes one of them to
     * showDialogFragment, and the callback gets the same value back so it can tell which prompt
     * was answered.
     */
    public static final int DIALOG_ID_ALERT_TYPE_COTA_CONFIRM = 100;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_STORAGE_FULL = 101;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_DOWNLOAD_UNABLE = 102;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_INSTALLATION_FAILED = 103;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_FILE_CORRUPTED = 104;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED = 105;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_CONFIRM_INSTALL = 106;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_CANCEL_CONFIRM = 107;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_CANCEL_INSTALL = 108;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_FORCE_INSTALL_RECHECK = 109;
    public static final int DIALOG_ID_ALERT_TYPE_COTA_WIFI_ONLY = 110;
    public static final int DIALOG_ID_ALERT_TYPE_PROGRESS_BAR = 111;
    public static final int DIALOG_ID_ALERT_TYPE_FOTA_STORAGE_FULL = 112;
    public static final int DIALOG_ID_ALERT_TYPE_OUTSIDE_INTRANET_ERROR = 113;
    // ACU
    public static final int DIALOG_ID_ALERT_TYPE_ACU_SUCCESS_FINISH = 114;
    public static final int DIALOG_ID_ALERT_TYPE_RESTART = 115;
    public static final int DIALOG_ID_ALERT_TYPE_ACU_CACHE_FULL = 116;
    public static final int DIALOG_ID_ALERT_TYPE_ACU_DOWNLOAD_FAILED = 117;
    public static final int DIALOG_ID_ALERT_TYPE_ACU_FILE_CORRUPTED = 118;
    public static final int DIALOG_ID_ALERT_TYPE_ACU_STORAGE_FULL = 119;
    public static final int DIALOG_ID_ALERT_TYPE_ACU_INSTALLATION_FAILED = 120;

    public static final int DIALOG_ID_ALERT_TYPE_CHECK_COTA_IN_OOBE = 121;
    /**
     * Arguments key for the dialog id: every showDialogFragment overload writes it and onCreate
     * reads it back, including when the system recreates the fragment from saved arguments.
     */
    public static final String DIALOG_ID = "dialog_id";

    /**
     * Every instance is shown under this one tag, which is how removeDialogFragment finds the
     * dialog currently on screen and how each show call replaces it.
     */
    public static final String FRAGMENT_TAG = "UpdaterDialogFragment";

    private Context mContext = null;
    private Resources mResources = null;
    private LayoutInflater mInflater = null;
    /**
     * Set only by the static show overloads before show(). It is not part of the arguments, so a
     * fragment rebuilt by the system from its arguments starts with a null callback and forwards
     * no clicks or keys.
     */
    private DialogCallback mDialogCallback = null;
    private Bundle mBundle = null;

    private int mDialogId;

    /**
     * Non-null only after onCreateDialog built the DIALOG_ID_ALERT_TYPE_PROGRESS_BAR case; every
     * progress setter checks it, so calling them on any other dialog type does nothing.
     */
    private ProgressBarUnitSet mProgressBarUnitSet = null;

    @Override
    public void onCreate(Bundle xSavedInstanceState) {
        super.onCreate(xSavedInstanceState);

        // onCreate runs before onCreateDialog, so the context, inflater and id used there are
        // ready; getArguments must be non-null, which every show overload guarantees by calling
        // setArguments.
        mContext = getActivity();
        mResources = mContext.getResources();
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBundle = getArguments();
        mDialogId = mBundle.getInt(DIALOG_ID);
        if (Const.LOG)    Log.v(TAG, "[" + mDialogId + "] onCreate()...");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Const.LOG)    Log.v(TAG, "[" + mDialogId + "] onCreateDialog()... savedInstanceState = " + savedInstanceState);

        AlertDialog xCreatedDialog = null;
        // The theme wrapper styles every AlertDialog built from this builder; the OOBE progress
        // case builds its own ProgressDialog and does not use it.
        AlertDialog.Builder xBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Theme_AlertDialog));
        // One listener serves every button of the dialog; the button is told apart by the which
        // value (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) passed on to the callback.
        MyOnClickListener xOnClickListener = new MyOnClickListener();
        ContentResolver xCr = mContext.getContentResolver();

        switch (mDialogId) {
            case DIALOG_ID_ALERT_TYPE_COTA_CONFIRM
                :
                 xBuilder.setTitle(R.string.title_cota_download);
                // The Later button is added only while the COTASettings boolean read with key 6 is
                // false, and false is also the default when nothing is stored, so the button shows
                // when the setting is unset.
                if (!COTASettings.getBoolean(xCr, 6, false)) {
                    xBuilder.setNegativeButton(R.string.btn_later, xOnClickListener);
                }
                xBuilder.setPositiveButton(R.string.btn_ok, xOnClickListener);

                // A ListView holds the description and the optional Wi-Fi row as header views so
                // both scroll inside the dialog as one body.
                ListView xListView = new ListView(mContext);
                LinearLayout xHeaderView = (LinearLayout)mInflater.inflate(R.layout.cota_download_prompt_view, xListView, false);
                // The description comes from the caller's Bundle (the overloads that take one); if
                // absent, getString returns null and the text view ends up empty.
                String cotaDescription = mBundle.getString("description");
                if (Const.LOG)    Log.d(TAG, "[" + mDialogId + "] onCreateDialog()... featureList = " + cotaDescription);
                ((TextView)xHeaderView.findViewById(R.id.cota_download_info)).setText(cotaDescription);
                // Added with isSelectable false, so tapping the description never reaches the item
                // click listener below.
                xListView.addHeaderView(xHeaderView, null, false);

                // Selectable "Wi-Fi only" row; the check box itself is toggled through the list item click
                if (!COTASettings.getBoolean(xCr, 7, false)) {
                    // Row is added only while the COTASettings boolean read with key 7 is false;
                    // without it the list holds just the description header.
                    RelativeLayout wifiOnlyView = (RelativeLayout)mInflater.inflate(R.layout.wifi_only_view, xListView, false);

                    CheckBox wifiOnlyCheckBox = (CheckBox)wifiOnlyView.findViewById(R.id.wifi_only__checkbox);
                    // The box starts from the stored preference, so reopening the dialog shows the
                    // last choice.
                    boolean wifiOnlyChecked = SharedPreferencesUtil.getWifiOnly(mContext);
                    wifiOnlyCheckBox.setChecked(wifiOnlyChecked);
                    // Making the box neither clickable nor focusable lets the touch fall through
                    // to the list row, so the toggle happens once, in onItemClick, and not also
                    // inside the CheckBox.
                    wifiOnlyCheckBox.setClickable(false);
                    wifiOnlyCheckBox.setFocusable(false);

                    // The tag carries the CheckBox so the click handler can reach it from the
                    // clicked row view without another findViewById.
                    wifiOnlyView.setTag(wifiOnlyCheckBox);
                    xListView.addHeaderView(wifiOnlyView, null, true);
                    if (Const.LOG)   Log.d(TAG, "[" + mDialogId + "] onCreateDialog()... isWifiOnlyChecked = " + wifiOnlyChecked);
                }

                // ListView displays header views only once an adapter is set, so this adapter is
                // needed even though the dialog's content is the headers.
                xListView.setAdapter(new UpdaterApuUtil.DummyAdapter(mContext));
                // Scrolls to the first row after the headers, i.e. the list is positioned below
                // the header views.
                xListView.setSelectionAfterHeaderView();
                xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The Wi-Fi row is the only header added as selectable, so any click that
                        // arrives here comes from it and its tag is the CheckBox.
                        final CheckBox cbWifiOnly = (CheckBox)view.getTag();
                        boolean checkWifiOnly = !cbWifiOnly.isChecked();
                        cbWifiOnly.setChecked(checkWifiOnly);
                        // The choice is saved at once, so it sticks whether the user then presses
                        // OK or Later.
                        SharedPreferencesUtil.setWifiOnly(mContext, checkWifiOnly);
                        if (Const.LOG)   Log.i(TAG, "[" + mDialogId + "] onItemClick()... position = " + position + ", wifiOnlyChecked = " + checkWifiOnly);
                    }
                });
                xBuilder.setView(xListView);
                xCreatedDialog = xBuilder.create();
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_STORAGE_FULL
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_storage_full).setMessage(R.string.msg_cota_storage_full)
                        .setPositiveButton(R.string.nn_settings, xOnClickListener)
                        .setNegativeButton(R.string.va_cancel, xOnClickListener)
                                         .create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_DOWNLOAD_UNABLE
                : {
                // Retry is always present; Cancel is added only while getBeforeFirstTimeFail
                // returns false.
                xBuilder.setTitle(R.string.title_cota_update_unable)
                        .setMessage(R.string.msg_cota_update_unable)
                        .setPositiveButton(R.string.va_retry, xOnClickListener);
                if (!SharedPreferencesUtil.getBeforeFirstTimeFail(mContext)) {
                    xBuilder.setNegativeButton(R.string.va_cancel, xOnClickListener);
                }

                xCreatedDialog = xBuilder.create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_INSTALLATION_FAILED
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.acu_install_fail_title).setMessage(R.string.acu_install_fail_message)
                                         .setPositiveButton(R.string.btn_ok, xOnClickListener)
                                         .create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_FILE_CORRUPTED
            :
                xBuilder.setTitle(R.string.acu_file_corrupted_title);
                // When the COTA flow came from OOBE the dialog offers Retry (plus Cancel under the
                // same first-failure rule as above); otherwise it offers Download and Cancel.
                if(SharedPreferencesUtil.getCotaFromOobeFlag(mContext)){
                    xBuilder.setMessage(R.string.msg_cota_full_file_corrupted)
                            .setPositiveButton(R.string.va_retry, xOnClickListener);
                    if (!SharedPreferencesUtil.getBeforeFirstTimeFail(mContext)) {
                        xBuilder.setNegativeButton(R.string.va_cancel, xOnClickListener);
                    }
                }else{
                    xBuilder.setMessage(R.string.msg_cota_file_corrupted)
                            .setPositiveButton(R.string.btn_download, xOnClickListener)
                            .setNegativeButton(R.string.va_cancel, xOnClickListener);

                }
                xCreatedDialog = xBuilder.create();

                break;

            case DIALOG_ID_ALERT_TYPE_COTA_CONFIRM_INSTALL_FORCED
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_cota_install).setMessage(R.string.msg_cota_install_prompt_forced)
                        .setPositiveButton(R.string.btn_install, xOnClickListener)
                        .setNegativeButton(R.string.btn_later, xOnClickListener)
                                         .create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_CONFIRM_INSTALL
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_cota_install).setMessage(R.string.msg_cota_install_prompt).setPositiveButton(R.string.btn_install, xOnClickListener)
                                         .setNegativeButton(R.string.va_cancel, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_CANCEL_CONFIRM
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_cota_update_cancel).setMessage(R.string.msg_cota_cancel)
                                         .setPositiveButton(R.string.va_yes, xOnClickListener)
                                         .setNegativeButton(R.string.va_no, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_CANCEL_INSTALL
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_cancel_installation).setMessage(R.string.msg_cancel_installation).setPositiveButton(R.string.va_yes, xOnClickListener)
                                         .setNegativeButton(R.string.va_no, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_FORCE_INSTALL_RECHECK
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.title_cota_install).setMessage(R.string.msg_cota_install_prompt_forced_recheck).setPositiveButton(R.string.va_yes, xOnClickListener)
                                         .setNegativeButton(R.string.va_no, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_COTA_WIFI_ONLY
                : {
                // The message text comes from a helper that fills in Wi-Fi wording, not straight
                // from the resource id.
                String message = UpdaterUtil.getStringWithWiFiWords(mContext,R.string.msg_cota_update_wifi_only);

                xCreatedDialog = xBuilder.setTitle(R.string.title_cota_download).setMessage(message).setPositiveButton(R.string.nn_settings, xOnClickListener)
                                         .setNegativeButton(R.string.va_cancel, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_PROGRESS_BAR
                :
                xBuilder.setTitle(R.string.progress_label);
                // From OOBE the progress dialog gets Settings and Cancel; otherwise a single OK
                // button.
                if (SharedPreferencesUtil.getCotaFromOobeFlag(mContext)){
                    xBuilder.setPositiveButton(R.string.nn_settings, xOnClickListener)
                            .setNegativeButton(R.string.va_cancel, xOnClickListener);
                }else{
                    xBuilder.setPositiveButton(R.string.va_ok, xOnClickListener);
                }
                // Inflated with a null parent because the dialog is not built yet; setView
                // attaches it to the AlertDialog.
                LinearLayout xProgressView = (LinearLayout)mInflater.inflate(R.layout.progress_bar, null, false);

                // Keeps the view references so the setDownload* methods can update this dialog
                // while it is showing.
                mProgressBarUnitSet = new ProgressBarUnitSet(xProgressView);
                xBuilder.setView(xProgressView);

                xCreatedDialog = xBuilder.create();

                break;

            case DIALOG_ID_ALERT_TYPE_FOTA_STORAGE_FULL
                : {
                // The size shown comes from the string FOTASettings returns for key 10, parsed by
                // getSizeFromPrompt; the float is printed via String.valueOf, e.g. 12.5 gives
                // "12.5" and 3 gives "3.0".
                String packagePrompt = FOTASettings.getString(mContext.getContentResolver(), 10);
                float size = UpdaterUtil.getSizeFromPrompt(packagePrompt);

                String message = getString(R.string.msg_download_storage_full, String.valueOf(size));

                xBuilder.setTitle(R.string.title_storage_full);
                xBuilder.setMessage(message);
                xBuilder.setPositiveButton(R.string.va_ok, xOnClickListener);
                xCreatedDialog = xBuilder.create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_OUTSIDE_INTRANET_ERROR
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.category_software_update).setMessage(R.string.outside_intranet_fail_message)
                                         .setPositiveButton(R.string.btn_ok, xOnClickListener)
                                         .create();
                }
                break;
            case DIALOG_ID_ALERT_TYPE_ACU_SUCCESS_FINISH
                : {
                String update_success_message = null;

                // The count is prefixed to the message: 3 gives "3 " plus the plural text; 1, and
                // also 0, take the single text.
                int number_of_install_apk = SharedPreferencesUtil.getTotalInstallAppNumber(mContext);

                if(number_of_install_apk > 1) {
                    update_success_message = Integer.toString(number_of_install_apk) + " " + getString(R.string.acu_success_finish_message);
                } else {
                    update_success_message = Integer.toString(number_of_install_apk) + " " + getString(R.string.acu_success_finish_message_single);
                }
                xCreatedDialog = xBuilder.setTitle(R.string.acu_install_complete).setMessage(update_success_message).setPositiveButton(R.string.btn_ok, xOnClickListener).create();

                }
                break;

            case DIALOG_ID_ALERT_TYPE_RESTART
                : {
                // Both buttons use this listener; the callback tells restart from the other choice
                // by the which value.
                xCreatedDialog = xBuilder.setTitle(R.string.title_restart).setMessage(R.string.msg_restart)
                                         .setPositiveButton(R.string.va_restart, xOnClickListener)
                                         .setNegativeButton(R.string.btn_restart, xOnClickListener).create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_ACU_CACHE_FULL
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.acu_cache_fill_title).setMessage(R.string.acu_cache_fill_message)
                                         .setPositiveButton(R.string.btn_ok, xOnClickListener)
                                         .create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_ACU_DOWNLOAD_FAILED
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.acu_download_fail_title).setMessage(R.string.acu_download_fail_message)
                                         .setPositiveButton(R.string.btn_ok, xOnClickListener)
                                         .create();
                }
                break;

            case DIALOG_ID_ALERT_TYPE_ACU_FILE_CORRUPTED
                :
                xCreatedDialog = xBuilder.setTitle(R.string.acu_file_corrupted_title).setMessage(R.string.acu_file_corrupted_message)
                                         .setPositiveButton(R.string.btn_ok, xOnClickListener).create();

                break;

            case DIALOG_ID_ALERT_TYPE_ACU_STORAGE_FULL
                :
                xBuilder.setTitle(R.string.title_storage_full);
                xBuilder.setMessage(R.string.acu_storage_full_message);
                xBuilder.setPositiveButton(R.string.nn_settings, xOnClickListener);

                // VZW projects offer no cancel here
                if(!UpdaterCustomizeCheck.isVZWProject()) {
                    xBuilder.setNegativeButton(R.string.va_cancel, xOnClickListener);
                }
                xCreatedDialog = xBuilder.create();

                break;

            case DIALOG_ID_ALERT_TYPE_ACU_INSTALLATION_FAILED
                : {
                xCreatedDialog = xBuilder.setTitle(R.string.acu_install_fail_title).setMessage(R.string.acu_install_fail_message).setPositiveButton(R.string.btn_ok, xOnClickListener).create();
                }
                break;
             case DIALOG_ID_ALERT_TYPE_CHECK_COTA_IN_OOBE
                :
                ProgressDialog progressDiaglog = new ProgressDialog(getActivity());
                String checkCota = getString(R.string.st_processing);
                progressDiaglog.setMessage(checkCota);
                progressDiaglog.setCancelable(false);
                // Fragment-level cancelable is what DialogFragment applies to its dialog when
                // shown, so this call, not only the dialog's own flag, is what blocks back-key
                // cancel.
                setCancelable(false);
                xCreatedDialog = progressDiaglog;
                break;
            default
                :
                break;
        }

        // The key listener is attached only when a callback was set before creation; it returns
        // false, so default key handling such as back-to-cancel still runs.
        if (mDialogCallback != null) {
            xCreatedDialog.setOnKeyListener(new MyOnKeyListener());
        }

        // Touches outside never dismiss any of these dialogs; only buttons or the back key (where
        // cancelable) close them.
        xCreatedDialog.setCanceledOnTouchOutside(false);

        return xCreatedDialog;
    }

    @Override
    public void onDestroy() {
        if (Const.LOG)    Log.v(TAG, "[" + mDialogId + "] onDestroy()...");
        // Drops the activity reference when the fragment is destroyed.
        mContext = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (Const.LOG)    Log.v(TAG, "[" + mDialogId + "] onCancel()...");
        // On a user cancel Android calls onCancel and then onDismiss, so the callback sees both,
        // cancel first.
        if (mDialogCallback != null) mDialogCallback.onCancel(mDialogId);
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (Const.LOG)    Log.v(TAG, "[" + mDialogId + "] onDismiss()...");
        if (mDialogCallback != null) {
            mDialogCallback.onDismiss(mDialogId);
        }

        // After the first dismiss the callback is dropped, so no further events reach it.
        // removeDialogFragment in a later show call also lands here, calling the old dialog's
        // onDismiss before the new one appears.
        mDialogCallback = null;
        super.onDismiss(dialog);
    }

    public void setTitle(int resId){
        // getDialog is non-null only while the dialog exists, so call this after the fragment is
        // shown.
        getDialog().setTitle(resId);

    }
    /**
     * which is a DialogInterface button constant; getButton returns null for a button this dialog
     * type never added (for example Later when hidden), and that case is skipped. The cast holds
     * for every case, since ProgressDialog extends AlertDialog.
     */
    public void setButtonVisibility(int which, int visibility) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadInfo()... whichButton = " + which + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        AlertDialog xCurDialog = (AlertDialog)getDialog();
        Button btnCur = (Button)xCurDialog.getButton(which);
        if (btnCur != null) btnCur.setVisibility(visibility);
    }

    /**
     * Resource-id overload; the String overload below sets literal text. Both are no-ops unless
     * this is the progress-bar dialog.
     */
    public void setDownloadState(int resIdFormat) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadState()... resId = " + resIdFormat + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mDownloadState.setText(resIdFormat);
    }

    public void setDownloadState(String resText) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadState()... text = " + resText + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mDownloadState.setText(resText);
    }

    public void setProgressMessage(String message) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setProgressMessage()... text = " + message + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mProgressMessage.setText(message);
    }

    /**
     * Sets the scale that setDownloadProgress is measured against, e.g. max 200 with progress 50
     * fills a quarter of the bar.
     */
    public void setDownloadProgressMax(int nTotal) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadProgressMax()... nTotal = " + nTotal + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mDownloadProgress.setMax(nTotal);
    }

    public void setDownloadProgress(int nCur) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadProgress()... nCur = " + nCur + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mDownloadProgress.setProgress(nCur);
    }

    /**
     * Sets the bar's second, lighter indicator on the same scale as the max above.
     */
    public void setDownloadSecondaryProgress(int nTotal) {
        if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] setDownloadSecondaryProgress()... nTotal = " + nTotal + ", mProgressBarUnitSet = " + mProgressBarUnitSet);

        if (mProgressBarUnitSet != null) mProgressBarUnitSet.mDownloadProgress.setSecondaryProgress(nTotal);
    }

    /**
     * The overloads differ only in whether a caller Bundle and a DialogCallback are attached; all
     * replace any shown dialog under FRAGMENT_TAG.
     */
    public static void showDialogFragment(int dialogId, FragmentManager fManager) {
        if (Const.LOG)
        {
            Log.v(TAG, "showDialogFragment()... dialogId = " + dialogId);
        }
        // Dismissing first keeps at most one updater dialog on screen through these methods.
        UpdaterDialogFragment.removeDialogFragment(fManager);

        Bundle xBundle = new Bundle();
        xBundle.putInt(DIALOG_ID, dialogId);
        UpdaterDialogFragment xCreatedDialog = new UpdaterDialogFragment();
        xCreatedDialog.setArguments(xBundle);
        xCreatedDialog.show(fManager, FRAGMENT_TAG);

        // Forces the show transaction to run now, so the fragment is added before returning and a
        // following findFragmentByTag or removeDialogFragment sees it.
        fManager.executePendingTransactions();
    }

    public static void showDialogFragment(int dialogId, Bundle bundle, FragmentManager fManager) {
        if (Const.LOG)        Log.v(TAG, "showDialogFragment()... dialogId = " + dialogId);

        UpdaterDialogFragment.removeDialogFragment(fManager);

        // The caller's Bundle is changed in place and becomes the fragment's arguments, so extras
        // such as "description" travel with the id.
        bundle.putInt(DIALOG_ID, dialogId);
        UpdaterDialogFragment xCreatedDialog = new UpdaterDialogFragment();
        xCreatedDialog.setArguments(bundle);
        xCreatedDialog.show(fManager, FRAGMENT_TAG);

        fManager.executePendingTransactions();
    }

    public static void showDialogFragment(int dialogId, FragmentManager fManager, DialogCallback callback) {
        if (Const.LOG)        Log.v(TAG, "showDialogFragment()... dialogId = " + dialogId);

        UpdaterDialogFragment.removeDialogFragment(fManager);

        Bundle xBundle = new Bundle();
        xBundle.putInt(DIALOG_ID, dialogId);
        UpdaterDialogFragment xCreatedDialog = new UpdaterDialogFragment();
        // The callback is set before show() so onCreateDialog sees it and attaches the key
        // listener.
        xCreatedDialog.setDialogCallback(callback);
        xCreatedDialog.setArguments(xBundle);
        xCreatedDialog.show(fManager, FRAGMENT_TAG);

        fManager.executePendingTransactions();
    }

    /**
     * The boolean only tells this overload apart from the void one; returning the instance lets
     * the caller drive the progress setters on it.
     */
    public static UpdaterDialogFragment showDialogFragment(int dialogId,
                                                           FragmentManager fManager, DialogCallback callback, boolean dummy) {
        if (Const.LOG)
        {
            Log.v(TAG, "showDialogFragment()... dialogId = " + dialogId);
        }
        UpdaterDialogFragment.removeDialogFragment(fManager);

        Bundle xBundle = new Bundle();
        xBundle.putInt(DIALOG_ID, dialogId);
        UpdaterDialogFragment xCreatedDialog = new UpdaterDialogFragment();
        xCreatedDialog.setDialogCallback(callback);
        xCreatedDialog.setArguments(xBundle);
        xCreatedDialog.show(fManager, FRAGMENT_TAG);

        fManager.executePendingTransactions();
        return xCreatedDialog;
    }

    public static void showDialogFragment(int dialogId, Bundle packageInfo, FragmentManager fManager, DialogCallback callback) {
        if (Const.LOG)        Log.v(TAG, "showDialogFragment()... dialogId = " + dialogId);

        UpdaterDialogFragment.removeDialogFragment(fManager);

        // Same as the Bundle overload above, but with a callback: the caller's Bundle is modified
        // and used as the arguments.
        packageInfo.putInt(DIALOG_ID, dialogId);
        UpdaterDialogFragment xCreatedDialog = new UpdaterDialogFragment();
        xCreatedDialog.setDialogCallback(callback);
        xCreatedDialog.setArguments(packageInfo);
        xCreatedDialog.show(fManager, FRAGMENT_TAG);

        fManager.executePendingTransactions();
    }

    public static void removeDialogFragment(FragmentManager fManager) {
        if (Const.LOG)        Log.v(TAG, "removeDialogFragment()...");

        // Only this class shows fragments under FRAGMENT_TAG, so the cast matches what was stored;
        // no fragment found means nothing to dismiss.
        UpdaterDialogFragment xUpdaterDialog = (UpdaterDialogFragment)fManager.findFragmentByTag(FRAGMENT_TAG);
        if (xUpdaterDialog != null) xUpdaterDialog.dismiss();
    }

    private void setDialogCallback(DialogCallback callback) {
        mDialogCallback = callback;
    }

    private class MyOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] MyDialogCallback onKey()... mDialogId = " + mDialogId + ", keyCode = " + keyCode + ", event = " + event);

            if (mDialogCallback != null) mDialogCallback.onKey(mDialogId, keyCode, event);
            // Returning false means the key is not consumed, so the dialog still handles it after
            // the callback runs.
            return false;
        }
    }

    private class MyOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Const.LOG)        Log.v(TAG, "[" + mDialogId + "] MyDialogCallback onClick()... mDialogId = " + mDialogId + ", which = " + which);

            // Forwarded only while a callback exists; it is cleared on dismiss.
            if (mDialogCallback != null) mDialogCallback.onClick(mDialogId, which);
        }
    }

    /**
     * Caller-side handler: each method gets the dialog id so one callback can serve several
     * prompts; the fragment calls onClick, onKey, onCancel and onDismiss as described above.
     */
    public static abstract class DialogCallback {
        protected boolean isNeedDoFinish = true;

        public abstract void onClick(int dialogId, int which);

        public abstract void onCancel(int mDialogId);

        public abstract void onDismiss(int mDialogId);

        public abstract void onKey(int dialogId, int keyCode, KeyEvent event);
    }

    /**
     * Holds the three views of the progress_bar layout so the setters need no repeated lookups.
     */
    private static class ProgressBarUnitSet {
        public TextView mDownloadState = null;
        public TextView mProgressMessage = null;
        public ProgressBar mDownloadProgress = null;

        public ProgressBarUnitSet(View view) {
            mDownloadState = (TextView)view.findViewById(R.id.progress_bar__download_state);
            mProgressMessage = (TextView)view.findViewById(R.id.progress_bar__progress_message);
            mDownloadProgress = (ProgressBar)view.findViewById(R.id.progress_bar__download_progress);
        }
    }

    /**
     * Expected order: construct (starts the worker thread), register to begin receiving changes,
     * unregister to stop them, release to quit the worker thread.
     */
    public static class DownloadProgressContentObserver {
        // Watches a download's row on a worker thread and posts the queried
        // DownloadProgressBarData to the caller's handler on every change.

        private Handler mUiHandler = null;
        private ContentResolver mContentResolver = null;
        private MyContentObserver mMyContentObserver = null;
        private HandlerThread mHandlerThread = null;
        private Handler mHandler = null;
        private Uri mUri = null;
        private boolean mIsRegistered = false;

        public DownloadProgressContentObserver(Context context, int downloadId, Handler callerHandler) {
            mUiHandler = callerHandler;
            mContentResolver = context.getContentResolver();

            if (Const.LOG)    Log.d(TAG, " DownloadProgressContentObserver()... downloadId = " + downloadId + ", uiHandler = " + callerHandler);

            // The watched row URI is the downloads URI with the id appended, e.g. id 42 gives
            // ALL_DOWNLOADS_CONTENT_URI followed by "/42".
            mUri = Uri.withAppendedPath(Const.ALL_DOWNLOADS_CONTENT_URI, String.valueOf(downloadId));
            // The thread must be started before getLooper, which is why start() comes first; the
            // id in its name tells threads apart.
            mHandlerThread = new HandlerThread("DownloadProgressWorkerThread-" + downloadId);
            mHandlerThread.start();

            mHandler = new Handler(mHandlerThread.getLooper());
            // The observer is bound to the worker handler, so onChange and its database query run
            // on the worker thread, not on the caller's thread.
            mMyContentObserver = new MyContentObserver(mHandler);
            mIsRegistered = false;
        }

        public void register() {
            if (Const.LOG)    Log.d(TAG, " DownloadProgressContentObserver register()... mIsRegistered = " + mIsRegistered);

            // The flag makes repeated register calls harmless, and unregister is guarded the same
            // way.
            if (!mIsRegistered) {
                // Passing true also delivers changes for URIs below this one.
                mContentResolver.registerContentObserver(mUri, true, mMyContentObserver);
                mIsRegistered = true;
            }
        }

        public void unregister() {
            if (Const.LOG)    Log.d(TAG, " DownloadProgressContentObserver unregister()... mIsRegistered = " + mIsRegistered);

            if (mIsRegistered) {
                mContentResolver.unregisterContentObserver(mMyContentObserver);
                mIsRegistered = false;
            }
        }

        /**
         * Quits the worker looper; messages posted to it afterwards are dropped. Registration is
         * handled separately through unregister.
         */
        public void release() {
            if (Const.LOG)    Log.d(TAG, " DownloadProgressContentObserver release()...");

            mContentResolver = null;
            mHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        private class MyContentObserver extends ContentObserver {
            public MyContentObserver(Handler handler) {
                super(handler);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (Const.LOG)    Log.d(TAG, " MyContentObserver onChange()... " + "Thread (name, id) = (" + Thread.currentThread().getName() + "," + Thread.currentThread().getId() + ")");

                // Each change posts a message with what 101 to the caller's handler; its obj is a
                // fresh snapshot, or null when the row is missing or the query failed, so the
                // receiver must handle null.
                mUiHandler.sendMessage(Message.obtain(mUiHandler, 101,
                        DownloadProgressContentObserver.queryDownloadData(mContentResolver, mUri)));
            }
        }

        /**
         * Plain snapshot of one download row, filled by queryDownloadData.
         */
        public static class DownloadProgressBarData {
            public int nCurStatus;
            public int nTotal;
            public int nCur;
            public String filePath;
            public int destination;
        }

        /**
         * Reads only the first row. Columns map by position in the projection: 1 to nCurStatus, 2
         * to nCur, 3 to nTotal, 4 to filePath and 5 to destination. It returns null for a null
         * cursor, an empty result or any exception, which is logged.
         */
        public static DownloadProgressBarData queryDownloadData(ContentResolver contentResolver, Uri uri) {
            Cursor cursor = null;

            try {
                cursor = contentResolver.query(uri, Const.DOWNLOAD_PROGRESS_PROJECTION, null, null, null);
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        DownloadProgressBarData data = new DownloadProgressBarData();
                        data.nCurStatus = cursor.getInt(1);
                        data.nTotal = cursor.getInt(3);
                        data.nCur = cursor.getInt(2);
                        data.filePath = cursor.getString(4);
                        data.destination = cursor.getInt(5);
                        return data;
                    }
                }
            } catch (Exception e) {
                if (Const.LOG)    Log.e(TAG, "queryDownloadData()... query download perogressbar: ", e);
            } finally {
                // Runs on the return inside try as well, so the cursor is closed on every path.
                if (cursor != null) cursor.close();
            }

            return null;
        }
    }
}
