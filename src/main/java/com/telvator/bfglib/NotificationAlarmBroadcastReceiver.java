/*
 * Hands each received alarm intent to the local notification manager's shared instance, after
 * initializing the manager with the receiving context.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NtfctnAlarmBcstRcvr", "Intent Received");
		bfgLocalNotificationManager.initializeWithContext(context);
		bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
	}

}
