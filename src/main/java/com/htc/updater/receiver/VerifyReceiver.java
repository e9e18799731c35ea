/*
 * Handles two actions. A VERIFY request with an update filename is handed, with all its extras, to
 * UpdaterVerifyService. A CHECKINAGENT request is re-broadcast under the action named in
 * cb_action, but only when the file named in checkFile exists on disk.
 */
package com.htc.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.updater.service.UpdaterVerifyService;
import com.htc.updater.util.Const;

import java.io.File;

public class VerifyReceiver extends BroadcastReceiver {
	private static final String TAG = "UpdaterAPK | " + VerifyReceiver.class.getSimpleName();

	public static final String UPDATE_ACTION = "com.htc.checkin.FOTA_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Const.LOG) {
			Log.v(TAG, "Intent = " + intent + " update = " + intent.getStringExtra("update"));
		}

		String action = intent.getAction();

		if (action.equals("com.htc.updater.VERIFY")) {
			String fname = intent.getStringExtra("update");
			if (fname != null) {
				Intent verifyIntent = new Intent(context, UpdaterVerifyService.class);
				// All extras of the incoming intent are copied to the service, not just update.
				verifyIntent.putExtras(intent);
				context.startService(verifyIntent);
			}
		} else if (action.equals("com.htc.updater.CHECKINAGENT")) {
			String next_action = intent.getStringExtra("cb_action");
			String fname = intent.getStringExtra("checkFile");
			// cb_action is removed before any forwarding, so the relayed intent keeps checkFile
			// and other extras but not its own callback action.
			intent.removeExtra("cb_action");
			if (next_action != null && fname != null) {
				File check_file = new File(fname);
				if (check_file.exists()) {
					// Clearing the component turns the reused intent into an implicit broadcast
					// for next_action. It is delivered only to holders of the checkin provider
					// permission.
					intent.setAction(next_action).setComponent(null);
					context.sendBroadcast(intent, "com.htc.permission.CONNECT_CHECKINPROVIDER");
					if (Const.LOG) {
						Log.v(TAG, "Check OK, Forward intent " + intent.toString() + " Extra = " + intent.getExtras().toString());
					}
				}
			}
		}

	}
}
