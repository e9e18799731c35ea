// Stand-in for the check-in app's customization receiver
// (com.htc.checkinprovider.receiver.COTAReceiver): on com.htc.cota.CHECKIN (the updater's
// first-boot CotaCheckinActivity) it asks the update server and answers com.htc.cota.COTA_UPDATE
// for a customization package not yet on the phone, else com.htc.cota.COTA_CANCEL.
package com.htc.checkinprovider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.checkinprovider.htcCheckinService;

public class COTAReceiver extends BroadcastReceiver {
    private static final String TAG = "COTAReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.htc.cota.CHECKIN".equals(intent.getAction())) return;
        Intent answer = null;
        try {
            answer = htcCheckinService.cotaIntent(htcCheckinService.fetchOffer());
        } catch (Exception e) {
            Log.e(TAG, "customization check-in failed", e);
        }
        if (answer == null) answer = new Intent("com.htc.cota.COTA_CANCEL");
        Log.i(TAG, "answer " + answer.getAction());
        context.sendBroadcast(answer, "com.htc.permission.APP_PLATFORM");
    }
}
