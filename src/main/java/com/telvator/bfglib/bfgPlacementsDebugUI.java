package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class bfgPlacementsDebugUI {
	public static void requestPlacementHandlingUserInput(String placementName) {
		// find suitable activity to show view controller on
		final Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();
    	
		if (topActivity != null) {
			try {
				DialogFragment fragment = bfgPlacementsDebugDialogFragment.newInstance(placementName);
				fragment.show(((FragmentActivity) topActivity).getSupportFragmentManager(), "tag");
			} catch (IllegalStateException e) {
				// IllegalStateException may be thrown when show is called
				// after activity's state has been saved
			}
		}
	}
}
