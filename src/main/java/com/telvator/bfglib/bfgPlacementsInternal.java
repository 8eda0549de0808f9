/*
 * Connects bfg placements to the Peltabex SDK. It shows billboards for named placements, records
 * milestone and in-app purchase events, and turns billboard callbacks into NSNotificationCenter
 * notifications. The activity lifecycle drives its state: onResume stores the activity and
 * attaches a push billboard, and onPause destroys the billboard and clears the activity.
 * logPlacement only shows anything between those two calls. Every tracking path first checks
 * isEnabled and whether bfgKontagent is ready for Peltabex.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.event.milestone.PeltabexMilestoneEvent;
import com.peltabex.android.analytics.event.monetization.PeltabexMonetizationIapEvent;
import com.peltabex.android.googlepushservices.PeltabexPushBillboard;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexBillboard.AttachParameters;
import com.peltabex.android.marketing.PeltabexBillboardHandlers;
import com.peltabex.android.marketing.PeltabexPurchase;
import com.peltabex.android.marketing.PeltabexReward;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class bfgPlacementsInternal extends bfgPlacements {
	
	private static final String TAG = "bfgPlacements";
	
	/**
	 * Only one billboard is held. Each path that makes a new one destroys the old one first, and
	 * onPause destroys it and sets it to null.
	 */
	private PeltabexBillboard mBillboard;
	/**
	 * logPlacement creates this lazily from the first current activity and keeps reusing it, even
	 * after that activity pauses.
	 */
	private PeltabexContext mPeltabex;
	/**
	 * This is non-null only between onResume and onPause, and logPlacement logs an error instead
	 * of showing a billboard while it is null.
	 */
	private Activity currentActivity;
	/**
	 * Holds the first non-null device id seen. game_launched is therefore logged once per
	 * instance, and later settings updates log game_resumed.
	 */
	private String currBFGUDID;
	
	/**
	 * Each callback converts billboard events into notification dictionaries. Values are only put
	 * when non-null because Hashtable rejects null values.
	 */
	private static class bfgBillboardHandler extends PeltabexBillboardHandlers.DefaultHandler {
		
		private bfgBillboardHandler(Activity act) {
			super(act);
		}
		
		@Override
		public AttachParameters onAttach(String contentName) {
			NSNotificationCenter notifCenter = NSNotificationCenter.defaultCenter();
			if (notifCenter != null) {
				Hashtable<String, Object> dict = new Hashtable<String, Object>();
				dict.put("contentName", contentName);
				// The notification is posted before the default attach logic runs, so observers
				// hear of loaded content first.
				notifCenter.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", dict), 0);
			}
			
			return super.onAttach(contentName);
		}

		@Override
		public void onDetach() {
			super.onDetach();

			NSNotificationCenter notifCenter = NSNotificationCenter.defaultCenter();
			Hashtable<String, Object> dict = new Hashtable<String, Object>();
			notifCenter.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", dict), 0);
		}

		@Override
		public void onPurchases(List<PeltabexPurchase> purchases) {
			// Posts one START_PURCHASE notification per purchase, and an empty list posts nothing.
			Iterator<PeltabexPurchase> it = purchases.iterator();
			while (it.hasNext()) {
				PeltabexPurchase current = it.next();

				NSNotificationCenter notifCenter = NSNotificationCenter.defaultCenter();
				if (notifCenter != null) {
					String product = current.getProduct();
					// The quantity is sent as a string, so 3 becomes "3", whereas onRewards puts
					// the reward quantity in as an Integer.
					String quantity = Integer.toString(current.getQuantity());

					Hashtable<String, Object> dict = new Hashtable<String, Object>();
					if (product != null) {
						dict.put("purchaseProductID", product);
					}
					if (quantity != null) {
						dict.put("purchaseQuantity", quantity);
					}
					notifCenter.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", dict), 0);
				}
			}
		}

		@Override
		public void onRewards(List<PeltabexReward> rewards) {
			Iterator<PeltabexReward> it = rewards.iterator();
			while (it.hasNext()) {
				PeltabexReward current = it.next();

				// The product name is reported as the reward name
				 int rewardQuantity = current.getQuantity();
				 String rewardName = current.getProduct();
				 JSONObject receipt = current.getSignatureData();
				 
				 Hashtable<String, Object> dict = new Hashtable<String, Object>();
				 if (rewardName != null) {
					 dict.put("rewardName", rewardName);
				 }
				 // The int is autoboxed to Integer. rewardReceipts carries the signature
				 // JSONObject unchanged.
				 dict.put("rewardQuantity", rewardQuantity);
				 if (receipt != null) {
					 dict.put("rewardReceipts", receipt);
				 }

				 NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", dict), 0);
			}
		}	
	}

	/**
	 * Unregisters the shared instance from NSNotificationCenter and clears the reference. The null
	 * check makes a second call do nothing.
	 */
	public static void destroy()
	{
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}
	
	/**
	 * The returned instance is discarded; only the call's side effects matter.
	 */
	public static void initialize()
	{
		sharedInstance();
	}
    
    /**
     * Records one IAP event with quantity 1. priceLocale is passed as the currency code and
     * productID as the final builder argument.
     */
    private void trackPurchase(String productID, String priceLocale, double price) {
    	if (isEnabled()) {
    		// Only fire purchase tracking if Kontagent has already been initialized
    		bfgKontagent k = bfgKontagent.sharedInstance();

    		if (k.isReadyForPeltabex()) {
    			bfgPurchase p = bfgPurchase.sharedInstance();

    			// Purchase event parameters
    			String appStoreName = p.getAppstoreName();
    			JSONObject canonicalProductId = new JSONObject();
    			double priceInLocalCurrency = price; 
    			// the price is in USD only when the store's currency is USD; no rate is known for others
    			double priceInUSD = "USD".equals(priceLocale) ? price : 0.0;
    			int quantity = 1;

    			// For example, price 4.99 with locale EUR records 4.99 local and 0.0 USD, while
    			// USD records 4.99 in both. The context comes from bfgManager's base context, so
    			// no resumed activity is needed.
    			PeltabexMonetizationIapEvent.createBuilder(
    					appStoreName,
    					canonicalProductId,
    					priceInLocalCurrency,
    					priceInUSD,
    					quantity,
    					priceLocale,
    					productID).record(Peltabex.createContext(bfgManager.getBaseContext()));
    		}
    	}
    }
    
    /**
     * Enabled by default. If either a start or an end datetime setting exists,
     * bfgUtils.isDateEnabled decides, receiving null for whichever bound is absent.
     */
    public boolean isEnabled()
    {
    	boolean retVal = true;
    	
    	// check start/end dates
    	String startDate = (String)getPHSetting("start_datetime", null);
    	String endDate = (String)getPHSetting("end_datetime", null);
    	if (startDate != null || endDate != null) {
    		retVal = bfgUtils.isDateEnabled(startDate, endDate);
    	}
    	
    	return retVal;
    }
    
    /**
     * Needs the date window open, Kontagent ready and a resumed activity. Without the activity it
     * only logs an error, and in the other cases it silently does nothing.
     */
    public void logPlacement(String placementName)
    {
    	// check for debug setting
		Boolean debugPlacements = (Boolean)bfgSettings.get("play_haven_debug", Boolean.valueOf(false));
		
		if (debugPlacements == true) {
			
		}
		
        // the debug UI is disabled
        if (false)
        {
        	bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
        }
        else 
        {
        	if (isEnabled()) { 
        		bfgKontagent k = bfgKontagent.sharedInstance();
        		if (k.isReadyForPeltabex()) {
        			Activity act = currentActivity;
        			if (act != null)
        			{
        				if (mPeltabex == null) {
        					mPeltabex = Peltabex.createContext(act);
        				}
    					// Destroying the old billboard before creating the new one keeps at most
    					// one attached.
    					if (mBillboard != null) {
    						mBillboard.destroy();
    					}
    					mBillboard = PeltabexBillboard.create(mPeltabex,
    							placementName,
    							new bfgBillboardHandler(act)
    							);

    					// A milestone named after the placement, such as game_launched, is
    					// recorded each time a billboard is created here.
    					PeltabexMilestoneEvent.createBuilder(placementName).record(mPeltabex);
        			}
        			else
        			{
        				Log.e(TAG, "Can't log placement, no resumed activity");
        			}
        		}
        	}
        }
    }
    
    /**
     * If the device id is still null, the call logs game_resumed. The first call that sees a
     * non-null id logs game_launched and stores the id, and every later call logs game_resumed.
     */
    public void notification_startup_settings_updated(NSNotification notification) {
    	if (isEnabled()) {
    		String BFGUDID = bfgUtils.bfgUDID();
    		String placement = "game_resumed";
    		if ((currBFGUDID == null) && (BFGUDID != null)) {
    			placement = "game_launched";
    			currBFGUDID = BFGUDID;
    		}
    		logPlacement(placement);
    	}
    	return;
    }
    
    /**
     * The notification object must be the product ID string; any other type makes the cast throw
     * ClassCastException.
     */
    public void notification_verification_succeeded(NSNotification notification) {
    	if (isEnabled()) {
    		// params for Peltabex
    		String productID = (String)notification.getObject();

    		bfgPurchase purchase = bfgPurchase.sharedInstance();
    		Hashtable<String, String> productInfo = (Hashtable)purchase.productInformation(productID);
    		// This stays "" when no product info exists, so trackPurchase then reports 0.0 USD.
    		String priceLocale = "";
    		String priceStr = null;
    		String priceMicrosStr = null;
    		double priceFound = 0.0;

    		if (productInfo != null) {
    			// latest Android API reports price locale
    			priceLocale = productInfo.get("currency");
    			priceStr = productInfo.get("price");
    			priceMicrosStr = productInfo.get("priceMicros");
    		}

    		// Price override first, then micro-unit price, then plain price
    		String reportingPriceOverrideStr = bfgSettings.getString("reporting_price_override", null);
    		
    		if (reportingPriceOverrideStr != null) {
    			// A non-numeric string makes parseDouble throw NumberFormatException, and nothing
    			// here catches it.
    			priceFound = Double.parseDouble(reportingPriceOverrideStr);
    		} else if (priceMicrosStr != null) {
    			double priceMicros = Double.parseDouble(priceMicrosStr);
    			// For example, a priceMicros of "4990000" becomes 4.99.
    			priceFound = priceMicros / 1000000.0;
    		} else if (priceStr != null) {
    			priceFound = Double.parseDouble(priceStr);
    		}

    		// Fire purchase tracking
    		trackPurchase(productID, priceLocale, priceFound);
    	}
    	return;
    }
    
    /*
     * Debug specific methods
     */
    public void trackPurchaseDebug(String placementName) {
    	// Records a zero-price USD purchase that uses the placement name as the product ID. The
    	// debug dialog uses it to exercise the event path without a real purchase.
    	if (isEnabled()) {
    		// Only fire purchase tracking if Kontagent has already been initialized
    		bfgKontagent k = bfgKontagent.sharedInstance();

    		if (k.isReadyForPeltabex()) {
    			// Prepare purchase tracking params
    			bfgPurchase p = bfgPurchase.sharedInstance();

    			String appStoreName = p.getAppstoreName();
    			JSONObject canonicalProductId = new JSONObject();
    			double priceInLocalCurrency = 0.0; 
    			double priceInUSD = 0.0;
    			String currencyCode = "USD";
    			int quantity = 1;

    			// Peltabex record purchase
    			PeltabexMonetizationIapEvent.createBuilder(
    					appStoreName,
    					canonicalProductId,
    					priceInLocalCurrency,
    					priceInUSD,
    					quantity,
    					currencyCode,
    					placementName).record(Peltabex.createContext(bfgManager.getBaseContext()));

    		}
    	}
    }

    /**
     * The activity is stored even when placements are disabled, so a later logPlacement can still
     * use it. When Kontagent is ready, any existing billboard is replaced with a push billboard.
     */
    public void onResume(Activity resumedActivity)
    {
		currentActivity = resumedActivity;

			if (bfgPlacements.sharedInstance().isEnabled()) {
				bfgKontagent k = bfgKontagent.sharedInstance();
				if (k.isReadyForPeltabex()) {
					if (mBillboard != null) {
						mBillboard.destroy();
					}
					mBillboard = PeltabexPushBillboard.create(Peltabex.createContext(currentActivity),
							new bfgBillboardHandler(currentActivity));
				}
			}
    }
    
    /**
     * This stops a billboard from outliving the activity its handler was built with.
     */
    public void onPause()
    {
		if (mBillboard != null) {
			mBillboard.destroy();
			mBillboard = null;
		}
		currentActivity = null;
    }
}
