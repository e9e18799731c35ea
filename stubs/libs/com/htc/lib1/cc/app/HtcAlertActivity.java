// Stand-in for the UI library's alert activity (com.htc.lib1.cc.app.HtcAlertActivity): an activity
// shown as an alert. Subclasses fill mAlertParams and call setupAlert(); a button press calls the
// button's listener and then dismiss(), which finishes the activity.
package com.htc.lib1.cc.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class HtcAlertActivity extends Activity implements DialogInterface {

    protected HtcAlertController mAlert;
    protected HtcAlertController.AlertParams mAlertParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert = new HtcAlertController(this, this, getWindow());
        mAlertParams = new HtcAlertController.AlertParams(this);
    }

    public void cancel() {
        finish();
    }

    public void dismiss() {
        if (!isFinishing()) finish();
    }

    /** Shows the alert window with what mAlertParams holds. */
    protected void setupAlert() {
        mAlert.installContent();
        mAlertParams.apply(mAlert);
        setFinishOnTouchOutside(mAlertParams.mCancelable);
    }

    @Override
    public void onBackPressed() {
        if (mAlertParams.mCancelable) super.onBackPressed();
    }
}
