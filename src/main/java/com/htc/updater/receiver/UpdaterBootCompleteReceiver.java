/*
 * Starts UpdaterInitService after the device finishes booting. Any other action that reaches this
 * receiver is only logged, and only when logging is on.
 */
package com.htc.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.service.UpdaterInitService;
import com.htc.updater.util.Const;

public class UpdaterBootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdaterAPK | " + UpdaterBootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Const.LOG) {
            Log.d(TAG, "onReceive " + action);
        }

        // The service intent names its class explicitly and carries no extras, unlike the one sent
        // on a customization change.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent i = new Intent();
            i.setClass(context, UpdaterInitService.class);
            context.startService(i);
        }
    }

}
