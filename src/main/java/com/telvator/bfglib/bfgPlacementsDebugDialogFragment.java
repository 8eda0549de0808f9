/*
 * Shows a two-button alert dialog for one placement name, which it passes through the fragment's
 * arguments bundle. The positive button sends the name to
 * bfgPlacements.sharedInstance().trackPurchaseDebug, and the negative button does nothing.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class bfgPlacementsDebugDialogFragment extends DialogFragment
{
	protected String _placementName;
	
	protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";
	
	/**
	 * The name goes into the arguments bundle and not a field, so the framework restores it when
	 * it recreates the fragment, for example after rotation.
	 */
	public static bfgPlacementsDebugDialogFragment newInstance(String placementName) {
		Bundle args = new Bundle();
		args.putString(bfgPlacementsDebugDialogFragment.FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);
		
		bfgPlacementsDebugDialogFragment fragment = new bfgPlacementsDebugDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateDialog, so the message has the name. An instance made with the
		// bare constructor has no arguments here, so build it through newInstance.
		_placementName = getArguments().getString(bfgPlacementsDebugDialogFragment.FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Choose action for placement " + _placementName);
		
		builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				handlePositiveButton();
			}
		});
		
		builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				handleNegativeButton();
			}
		});
		
		return builder.create();
	}

	protected void handleNegativeButton() {
		// do nothing
	}

	/**
	 * Subclasses may override either handler. Here the placement name is reported as the product
	 * of a zero-price debug purchase.
	 */
	protected void handlePositiveButton() {
		bfgPlacements.sharedInstance().trackPurchaseDebug(_placementName);
	}
}
