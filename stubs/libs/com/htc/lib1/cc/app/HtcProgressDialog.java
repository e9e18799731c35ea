// Stand-in for the UI library's progress dialog (com.htc.lib1.cc.app.HtcProgressDialog): the
// platform's spinning progress dialog with a message.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {

    public HtcProgressDialog(Context context) {
        super(context);
    }
}
