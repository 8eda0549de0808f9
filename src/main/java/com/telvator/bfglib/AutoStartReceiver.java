/*
 * Restores the saved notification alarms on any broadcast it receives, initializing the local
 * notification manager with the receiving context before asking its shared instance to set all of
 * them.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutoStartReceiver extends BroadcastReceiver {
	
	protected static final String TAG = "bfgLibAutoStartReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {		
		Log.d(TAG, "AutoStartReceiver.onReceive called.");
		
		// Restore all saved alarms
		bfgLocalNotificationManager.initializeWithContext(context);
		bfgLocalNotificationManager.sharedInstance().setAllNotificationAlarms();
	}
	
}
