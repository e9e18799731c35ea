package com.htc.updater.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.htc.updater.fragment.UpdaterDialogFragment;

/**
 * Hosts UpdaterDialogFragment for com.htc.updater.FOTA_ALERT_DIALOG: the dialog alert_type, with
 * the intent's extras as its arguments. It closes with the dialog.
 */
public class UpdaterDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the dialog is shown again below, with a callback for this activity
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        UpdaterDialogFragment.showDialogFragment(extras.getInt(UpdaterAlertActivity.ALERT_TYPE), extras,
                getFragmentManager(), new UpdaterDialogFragment.DialogCallback() {
            @Override
            public void onClick(int dialogId, int which) {
            }

            @Override
            public void onCancel(int dialogId) {
            }

            @Override
            public void onDismiss(int dialogId) {
                finish();
            }

            @Override
            public void onKey(int dialogId, int keyCode, KeyEvent event) {
            }
        });
    }
}
