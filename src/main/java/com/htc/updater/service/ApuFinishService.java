/*
 * Started service that sends an ordered app-update-finish broadcast, then sends an APP_NOTIFY
 * "success" broadcast and stops itself. The inner receiver is the ordered broadcast's result
 * receiver, so it runs after every other receiver has handled it. It adds the package name only
 * when the update was triggered for an individual app.
 */
package com.htc.updater.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.htc.updater.util.Const;
import com.htc.updater.util.SharedPreferencesUtil;

public class ApuFinishService extends Service {
	private static final String TAG = "UpdaterAPK | " + ApuFinishService.class.getSimpleName();

	private static final String INTENT_ACTION_HTC_APU_FINISH = "com.htc.intent.action.APP_UPDATE_FINISH";


	@Override
	public void onCreate() {
		if (Const.LOG) {Log.d(TAG, "onCreate()");}
		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Const.LOG) {Log.d(TAG, "onStartCommand()");}

		Intent apuFinishintent = new Intent(INTENT_ACTION_HTC_APU_FINISH);
		// Also delivers the broadcast to apps in the stopped state.
		apuFinishintent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendOrderedBroadcast(apuFinishintent, "com.htc.permission.APP_PLATFORM", ApuFinishBroadcastReceiver,null, Activity.RESULT_OK, null, null);

		// If the system kills the service it may restart it, and a restart reaches this method
		// again and resends the broadcast.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (Const.LOG) {Log.d(TAG, "onDestroy()");}
		super.onDestroy();
	}

	/**
	 * Sends the notification before stopSelf, so the service lives until the whole ordered
	 * broadcast has finished.
	 */
	private BroadcastReceiver ApuFinishBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Const.LOG) {Log.d(TAG, "ApuFinishBroadcastReceiver onReceive");}
			boolean isFromIndividual = SharedPreferencesUtil.getTriggerFromIndividualFlag(context);
			String individualPackageName = "";
			if(isFromIndividual){
				individualPackageName = SharedPreferencesUtil.getIndividualPackageName(context);
			}
			
			Intent notifyIntent = new Intent("com.htc.checkin.APP_NOTIFY");
			notifyIntent.putExtra("NotifyType", "success");
			notifyIntent.putExtra("Progress", "");
			notifyIntent.putExtra("restartDecision", "dontRestart");
			if(isFromIndividual){
				notifyIntent.putExtra("package_name", individualPackageName);
			}
			
			context.sendBroadcast(notifyIntent, "com.htc.permission.APP_PLATFORM");
			
			if (Const.LOG) {Log.d(TAG, "APU finish intnet was sent, stop service.");}
			ApuFinishService.this.stopSelf();
		}
	};
}
