package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;

/**
 * Push messages come from Peltabex. reportPush marks the activity's intent so that the session it
 * starts counts as opened from push, and keeps the payload until Peltabex push is set up.
 * setupPeltabexPush (called by bfgKontagent once it is ready for Peltabex) registers the app for
 * push and bfgKontagent's session callbacks, then hands the kept payload to Peltabex.
 */
public class bfgPushManager {
	private static final String TAG = "bfgPushManager";
	// read by bfgManagerInternal.sessionStart from the activity's intent
	private static final String OPENED_FROM_PUSH = "opened_from_push";

	private static bfgPushManager z_sharedInstance = null;

	private PeltabexContext mPeltabex;
	private Bundle pendingPush;

	public static bfgPushManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgPushManager();
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		sharedInstance();
	}

	public static void reportPush(Activity activity, Bundle extras) {
		if (activity == null || extras == null || !extras.containsKey(Peltabex.PUSH_MESSAGE_KEY)) {
			return;
		}
		Intent activityIntent = activity.getIntent();
		if (activityIntent != null) {
			activityIntent.putExtra(OPENED_FROM_PUSH, true);
		}
		bfgPushManager pm = sharedInstance();
		pm.pendingPush = new Bundle(extras);
		pm.handOverPendingPush();
	}

	public static void setupPeltabexPush() {
		sharedInstance()._setupPeltabexPush();
	}

	private void _setupPeltabexPush() {
		Activity act = bfgManager.getParentViewController();
		if (act == null) {
			Log.e(TAG, "Can't set up Peltabex push, no activity");
			return;
		}
		mPeltabex = Peltabex.createContext(act);
		Peltabex.registerForPush(mPeltabex);
		Peltabex.registerSessionCallbacks(mPeltabex, bfgKontagent.sharedInstance());
		handOverPendingPush();
	}

	private void handOverPendingPush() {
		if (mPeltabex != null && pendingPush != null) {
			Peltabex.handlePush(mPeltabex, pendingPush);
			pendingPush = null;
		}
	}
}
