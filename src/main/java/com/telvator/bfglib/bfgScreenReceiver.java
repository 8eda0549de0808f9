package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by bfgActivity for SCREEN_ON and SCREEN_OFF. Turning the screen off while the app
 * is resumed resigns the app, so the session ends. The resume that follows is handled by
 * bfgManager.resume (and bfgUserPresentReceiver while the keyguard is up).
 */
public class bfgScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			if (bfgManager.activitiesStateResumed()) {
				((bfgManagerInternal)bfgManager.sharedInstance()).attemptToResignApplication();
			}
		}
	}
}
