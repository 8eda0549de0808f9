package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by bfgManager's resume while the keyguard is up. When the user unlocks the device,
 * it completes the resume the keyguard held back: the app resumes and placements are told.
 * bfgManager's pause unregisters it.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			bfgManagerInternal m = (bfgManagerInternal)bfgManager.sharedInstance();
			if (m != null && !bfgManager.activitiesStateResumed()) {
				Activity activity = m.getTopMostViewController();
				m.attemptToResumeApplication(activity);
				bfgPlacements.sharedInstance().onResume(activity);
			}
		}
	}
}
