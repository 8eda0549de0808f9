/*
 * Implements in-app billing on Google's billing helper for the purchase layer, and reports most
 * outcomes as named NSNotifications rather than as return values. The store public key arrives
 * encrypted: decryptStoreKeyAsync decrypts it off the main thread and posts a succeeded or failed
 * notification. The observer registered in the constructor, notification_iab_key_decrypt, then
 * stores the key and calls startUsingService, which also needs an Activity from setupService.
 * After setup succeeds, updateInventory queries the helper and merges the result into mInventory
 * and mProductInformation, which canStartPurchase, completePurchase, consumePurchase and the
 * restore paths read. Product ids are lowercased at most entry points, and the synchronized sets
 * mActivePurchases and mActiveRestores block repeat purchases and restores until the async
 * callbacks clear them.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the inherited fields mProductInformation, mDefaultProductId, mCurrentUserId and
 * mReportingConnection of bfgPurchaseInternal.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal implements bfgURLConnectionListener
{
   /**
    * Posted by DecryptIABTask.onPostExecute; the constructor routes both names to
    * notification_iab_key_decrypt, which tells them apart by whether the notification object is
    * null.
    */
   public final static String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";
   public final static String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";

   /**
    * Passed as the third constructor argument of bfgIabHelper in startUsingService.
    */
   static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;
   
   /**
    * Set by setupService. startUsingService does nothing until this and mPublicKey are both
    * non-null, and completePurchase launches the purchase flow from it.
    */
   private Activity mActivity;
   /**
    * Written only by the setup-finished callback in startUsingService, so it stays false until
    * setup succeeds and canStartPurchase refuses every product before then.
    */
   private boolean mServiceAvailable;
   /**
    * Created lazily by startUsingService and cleared by cleanupService or destroy;
    * completePurchase and consumePurchase call it without a null check, so they must run after
    * startUsingService has created it.
    */
   private IabHelper mHelper;

   /**
    * Decrypted store key; notification_iab_key_decrypt compares a new key with it, so receiving
    * the same key again does not repeat setup.
    */
   private String mPublicKey = null;
   /**
    * Lowercased ids with a purchase flow in progress: added in completePurchase just before
    * launch, and removed by the purchase listener, by the launch error paths or by cancelPurchase.
    */
   private Set<String> mActivePurchases;
   /**
    * Lowercased ids being restored: added by restorePurchase(List) and removed when the matching
    * updateInventory callback runs or the query call throws.
    */
   private Set<String> mActiveRestores;

   public final static String appstoreName = "Google";

   /**
    * Ids treated as consumables, replaced whole by defineConsumableSKUs; owned consumables are
    * jailed and consumed instead of being reported as restored.
    */
   Set<String> _consumableSKUs;
   /**
    * Consumables that are owned get added here, the consume listener reports success only for ids
    * it contains, and finishPurchase removes them.
    */
   Vector<String> _jailedSKUs;

   /**
    * Given to launchPurchaseFlow with each purchase; handleActivityResult forwards every activity
    * result to the helper along with its request code.
    */
   static final int RC_REQUEST = 10001; // request code for the purchase flow

   /**
    * Stays null until the first successful inventory query, which is adopted as is; later queries
    * are merged into it, and getVolatileInventory returns this same object.
    */
   private GoogleInventory mInventory;

   bfgPurchaseGoogle()
   {
      super();

      mActivity = null;
      mServiceAvailable = false;
      // Both names go to one handler method, so success and failure share a single entry point.
      NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
      NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);
      // Synchronized wrappers make each single add, remove or contains call atomic.
      mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
      mActiveRestores = Collections.synchronizedSet(new HashSet<String>());

      // Default id for the no-argument overloads; it is lowercased so it matches the keys stored
      // by the lowercasing paths.
      mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
      mPublicKey = null;

      if (mDefaultProductId != null)
      {
         mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
      }

      _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());
      // If the setting is missing, an empty vector is created and stored under the same key, so
      // later reads of that key find an object.
      _jailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
      if (_jailedSKUs == null)
      {
         _jailedSKUs = new Vector<String>();
         bfgSettings.set("jailed_skus", _jailedSKUs);
      }
   }

   /**
    * Returns at once. The key arrives later as the object of
    * NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, or as null with NOTIFICATION_IAB_KEY_DECRYPT_FAILED.
    */
   public static void decryptStoreKeyAsync(String $encStr)
   {
      DecryptIABTask task = new DecryptIABTask($encStr);
      task.execute();
   }

   /**
    * AsyncTask that decrypts on a worker thread and posts the result from onPostExecute on the
    * main thread.
    */
   public static class DecryptIABTask extends AsyncTask<Void, Void, String>
   {
      private String mBase64EncData;

      DecryptIABTask(String $encStr)
      {
         super();
         mBase64EncData = $encStr;
      }

      @Override
      protected String doInBackground(Void... $args)
      {
         byte[] rByteData = null;

         // Expects standard Base64; Android's decoder throws IllegalArgumentException on malformed
         // input.
         byte[] data = android.util.Base64.decode(mBase64EncData, android.util.Base64.DEFAULT);

         bfgCrypto crypto = new bfgCrypto();
         // Builds the password from the lowercased app identifier, the device UDID and a library
         // constant, so the password depends on both the app and the device.
         String key = new String( crypto.genPublicKey(bfgUtils.getAppIdentifier().toLowerCase(Locale.getDefault()).getBytes(), bfgUtils.bfgUDID().getBytes(), bfgConsts.CONST_BYTE_KEY) );
         // A null return means decryption failed; onPostExecute turns that into the failed
         // notification.
         rByteData = bfgCrypto.decryptData(data, key.toCharArray());

         String rString = null;
         if (rByteData != null)
         {
            rString = new String(rByteData);
         }

         return rString;
      }

      @Override
      protected void onPostExecute(String $result)
      {
         // Picks the notification name from whether the result is null, and sends the result, or
         // null, as its object.
         String notName = NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED;
         if ($result == null)
         {
            notName = NOTIFICATION_IAB_KEY_DECRYPT_FAILED;
         }        

         // Skips posting if no notification center exists at this point.
         if (NSNotificationCenter.defaultCenter() != null)
         {
            NSNotificationCenter.defaultCenter().postNotification( NSNotification.notificationWithName(notName, $result), 0);
         }
      }
   }   

   /** 
     * Asks the user to confirm the purchase of a product.
     * 
     * @param $productId product identifier to purchase.
     **/
   @Override
   public boolean _beginPurchase(String $productId)
   {
      // Only asks the app to confirm the purchase: the lowercased id goes out with
      // NOTIFICATION_PURCHASE_ASKUSER, no billing call is made, and the method always returns
      // true.
      NSNotification sNote = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", $productId.toLowerCase(Locale.getDefault()));
      NSNotificationCenter.defaultCenter().postNotification(sNote, 0);

      return true;
   }

   /**
     * Retrieves localized product data, including price (localized), title, and description.
     *
     * @param $product product id to retrieve information for
     **/
   @Override
   public boolean acquireProductInformation(String $product)
   {
      // Wraps the single id in a list so both overloads share one path.
      List<String> pl = new ArrayList<String>();
      pl.add($product);
      return acquireProductInformation(pl);
   }

   @Override
   public boolean acquireProductInformation(List<String> $prodictIds)
   {
      // Without a connection it returns false and never queries.
      if (!bfgManager.sharedInstance().checkForInternetConnection(true))
      {
         return false;
      }

      // A null list stays null; the helper receives null, and the callback then skips rebuilding
      // mProductInformation.
      List<String> lowercasePl = null;
      if($prodictIds != null)
      {
         lowercasePl = new ArrayList<String>();
         for(String p : $prodictIds)
         {
            lowercasePl.add(p.toLowerCase(Locale.getDefault()));
         }
      }
      // The results are stored in mProductInformation keyed by SKU; the success or failure
      // notification carries a null object because no pass-in object is given.
      updateInventory(lowercasePl, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);

      return true;
   }

   @Override
   public boolean beginPurchase()
   {
      // If we don't have internet, we can't purchase.
      if (!bfgManager.sharedInstance().checkForInternetConnection(true))
      {
         return false;
      }
      
      // Without a configured default id the call fails and only logs.
      if (mDefaultProductId == null)
      {
         Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
         return false;
      }

      return beginPurchase(mDefaultProductId);
   }

   /**
     * Starts the purchase of a product by handing it to the verification flow.
     * 
     * @param $productId product identifier to purchase
     **/
   @Override
   public boolean beginPurchase(String $productId)
   {
      // If we don't have internet, we can't purchase.
      if (!bfgManager.sharedInstance().checkForInternetConnection(true))
      {
         return false;
      }
      
      // Lowercased so the id matches the keys in mProductInformation and the active sets.
      String lowercaseProduct = $productId.toLowerCase(Locale.getDefault());

      // Returns true once the id is handed to bfgGoogleVerification, not when the purchase
      // finishes.
      bfgGoogleVerification.sharedInstance().start(lowercaseProduct);

      return true;
   }

   @Override
   public boolean canStartPurchase()
   {
      if (mDefaultProductId == null)
      {
         Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
         return false;
      }
      return canStartPurchase(mDefaultProductId);
   }
  
   /** 
    * canStartPurchase queries the status of the given product to determine whether or not it 
    * can be purchased.  A product cannot be purchased when we are currently in the process of purchasing or
    * restoring the product, or if the device has purchases disabled, or if the device is not currently connected
    * to the iternet.
    *
    * @param $productIdent product identifier to get product info on
    **/
   @Override
   public boolean canStartPurchase(String $productIdent) {
      // The checks run in order and return at the first failure, each logging its reason; product
      // information must already be loaded, for example by acquireProductInformation.
      if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable) 
      {
         Log.d("bfgPurchase", "The device is not connected to the internet.");
         return false;
      }
      
      if (!isServiceAvailable())
      {
         Log.d("bfgPurchase", "The device has purchase disabled.");
         return false;
      }

      String lowercaseProduct = $productIdent.toLowerCase(Locale.getDefault());

      if (mActivePurchases.contains(lowercaseProduct))
      {
         Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + lowercaseProduct);
         return false;
      }
      if (mActiveRestores.contains(lowercaseProduct))
      {
         Log.d("bfgPurchase", "bfgPurchase is actively restoring " + lowercaseProduct);
         return false;
      }
      if (!mProductInformation.containsKey(lowercaseProduct))
      {
         Log.d("bfgPurchase", "No product information for " + lowercaseProduct);
         return false;
      }
      // Any pending verification blocks every product, not just this id.
      if (!bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty())
      {
         Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
         return false;
      }

      Log.d("bfgPurchase", "Can purchase: " + lowercaseProduct);

      return true;
   }

   /**
    * Does not lowercase, so the caller must pass the lowercased id that completePurchase stored;
    * only local bookkeeping changes and the helper is not told.
    */
   public void cancelPurchase(String $productId)
   {
      if (mActivePurchases.contains($productId))
      {
         mActivePurchases.remove($productId);
      } 
   }

   @Override
   public void cleanupService()
   {
      // Drops the helper reference without calling dispose, unlike destroy; a later
      // startUsingService builds a new helper.
      mHelper = null;
   }

   @Override
   public void completePurchase(String $productId)
   {
      // An empty payload means no "game" key is added to the developer payload.
      completePurchase($productId, "");
   }

   /**
     * Launches the Google purchase flow for a product, with a developer payload built from the device id and
     * the additional data. A NSNotification is fired at NOTIFICATION_PURCHASE_STARTED on launch or at
     * NOTIFICATION_PURCHASE_FAILED on error.
     *
     * @param $productId product identifier of the product to purchase
     * @param $addData additional developer payload, at most 128 characters
     **/
   public void completePurchase(String $productId, String $addData)
   {
      // Each early return below posts NOTIFICATION_PURCHASE_FAILED with the lowercased id, and
      // none of them marks the product active.
      String lowercaseProduct = $productId.toLowerCase(Locale.getDefault());

      //check to see if we have internet. Cannot complete purchase without it!
      if (!bfgManager.sharedInstance().checkForInternetConnection(true))
      {
         Log.e("bfgPurchase", "BfgManager returned offline status. Purchase event for " + lowercaseProduct + " failed.");
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }

      // Product information comes only from a successful updateInventory call made with a product
      // list.
      if (!mProductInformation.containsKey(lowercaseProduct))
      {
         Log.e("bfgPurchase", "Could not find product info. Purchase event for " + lowercaseProduct + " failed.");
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }

      // Besides product information, this also needs connectivity, an available service, no active
      // purchase or restore of the id and an empty verification queue.
      if (!canStartPurchase(lowercaseProduct))
      {
         Log.e("bfgPurchase", "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + lowercaseProduct + " failed.");
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }

      Log.d("bfgPurchase", "Purchasing " + lowercaseProduct);

      // Asynchronous call to google
      JSONObject jobj = new JSONObject();

      // A payload of 128 characters passes; one of 129 fails before the product is marked active.
      if ($addData != null && $addData.length() > 128)
      {
         Log.e("bfgPurchase", "Additional Developer Payload too long. Must be under 128 in size");
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);

         return;
      }

      // Marked active before the launch so that a second call is rejected by canStartPurchase;
      // each catch below removes it again.
      mActivePurchases.add(lowercaseProduct);

      try 
      {
         // verify that the SHA1 hash can be generated
         jobj.put("bfg", bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + lowercaseProduct) );

         if ($addData != null && $addData.length() > 0)
         {
            jobj.put("game", $addData);
         }

         // The same string goes to the helper and to the listener, which hands it to verification
         // as the expected payload.
         String developerPayload = jobj.toString();

         // Needs mActivity from setupService; the result comes back through handleActivityResult
         // to the listener.
         mHelper.launchPurchaseFlow(mActivity, lowercaseProduct, RC_REQUEST,
                 createPurchaseListener(lowercaseProduct, developerPayload), developerPayload);
      } 
      catch (NoSuchAlgorithmException e)
      {
         Log.e("bfgPurchase", "Could not generate developer data for purchase event. Purchase event for " + lowercaseProduct + " failed.");
         mActivePurchases.remove(lowercaseProduct);
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }
      catch (IllegalStateException e)
      {
         Log.e("bfgPurchase", "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + lowercaseProduct + " failed.");
         mActivePurchases.remove(lowercaseProduct);
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }
      catch (JSONException e)
      {
         Log.e("bfgPurchase", "Error in creating developer payload. Purchase of " + lowercaseProduct + " failed.");
         mActivePurchases.remove(lowercaseProduct);
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowercaseProduct);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
         return;
      }
      
      // STARTED means only that the flow launched; the outcome is posted later by the purchase
      // listener.
      NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", lowercaseProduct);
      NSNotificationCenter.defaultCenter().postNotification(note, 0);
   }

   @Override
   public void consumePurchase(String $productId)
   {
      // Needs mInventory from an earlier successful query; the owned purchase is looked up by the
      // lowercased id.
      String lowercaseProduct = $productId.toLowerCase(Locale.getDefault());

      try {
         if (mInventory.getPurchase(lowercaseProduct) == null)
         {
            String msg = "Purchase info for " + lowercaseProduct + " doesn't exist. Can't consume the item.";
            // Unlike most notifications here, the object is a message string, not the product id.
            NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", msg);
            NSNotificationCenter.defaultCenter().postNotification(note, 0);
         }
         else
         {
            // The consume finishes asynchronously in the listener made for this id.
            mHelper.consumeAsync(mInventory.getPurchase(lowercaseProduct), createConsumeListener(lowercaseProduct));
         }
      } catch (IllegalStateException e) {
         String msg = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + lowercaseProduct + " failed.";
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", msg);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
      }
   }

   // Listener that's called when consuming a purchase has finished
   public IabHelper.OnConsumeFinishedListener createConsumeListener(final String productid)
   {
      // Consumables and non-consumables are reported differently; a failed consume of a consumable
      // posts nothing here.
      return new IabHelper.OnConsumeFinishedListener() {
         @Override
         public void onConsumeFinished(GooglePurchase purchase, IabResult result)
         {
            if (_consumableSKUs.contains(productid))
            {
               if (result.isSuccess())
               {
                  // A refresh with a null list and no notification names posts nothing itself, so
                  // the notification below is the only one sent.
                  updateInventory(null, null, null, productid);
                  // Reports success only while the id is jailed, meaning a purchase or restore
                  // recorded it; otherwise it reports failure.
                  NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(_jailedSKUs.contains(productid) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productid), 0);
               }
            }
            else
            {
               if (result.isSuccess())
               {
                  // Clears the stored "PURCHASEKEY-" setting for this id before refreshing.
                  bfgSettings.set("PURCHASEKEY-" + productid, null);

                  // The refresh posts CONSUMPTION_SUCCEEDED or CONSUMPTION_FAILED with the id as
                  // its object.
                  updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
               }
               else
               {
                  // handle error
                  Log.e("bfgPurchase", "Failed to consume purchase " + productid);
                  NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid), 0);
               }
            }
         }
      };
   }

   // Callback for when a purchase is finished
   public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final String productid, final String expectedDeveloperPayload)
   {
      // Handles the end of a flow started by completePurchase.
      return new IabHelper.OnIabPurchaseFinishedListener() 
      {
         @Override
         public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase)
         {
            Log.d("bfgPurchase", "Purchase finished: " + result + ", purchase: " + purchase);

            // Cleared first so that both failure and success free the id for another purchase.
            mActivePurchases.remove(productid);

            if (result.isFailure())
            {
               Log.e("bfgPurchase", "Purchase failed. " + result.getMessage());
               NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
               return;
            }

            // Price data comes from mProductInformation; if there is no entry for the id, all
            // three values become empty strings.
            Hashtable<String, String> productInfo = (Hashtable<String, String>)mProductInformation.get(productid);
            String price = productInfo != null ? productInfo.get("price") : "";
            String priceMicros = productInfo != null ? productInfo.get("priceMicros") : "";
            String priceCurrencyCode = productInfo != null ? productInfo.get("currency") : "";
            
            // Jailing the consumable lets a later successful consume report
            // NOTIFICATION_PURCHASE_SUCCEEDED.
            if (_consumableSKUs.contains(productid) && !_jailedSKUs.contains(productid))
            {
               _jailedSKUs.add(productid);
            }
            
            // Verification gets the purchase, the price data and the expected payload for this
            // purchase.
            bfgGoogleVerification.sharedInstance().onPurchaseFinished(purchase, price, priceMicros, priceCurrencyCode, expectedDeveloperPayload);
            
            // Silent refresh, with no list and no names, so that mInventory holds the new
            // purchase.
            updateInventory(null, null, null, purchase.getSku());
         }
      };
   }

   @Override
   public void defineConsumableSKUs(Set<String> $skus)
   {
      // Always a fresh set, so a null argument leaves no consumables; ids are stored as given,
      // while lookups use lowercased ids.
      _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());

      if ($skus != null)
      {
         for (String sku : $skus)
         {
            _consumableSKUs.add(sku);
         }
      }
   }

   @Override
   public void destroy()
   {
      // After this the active sets and the helper are null, so the instance must not be used
      // again.
      super.destroy();

      if (mActivePurchases != null)
      {
         mActivePurchases.clear();
         mActivePurchases = null;
      }
      if (mActiveRestores != null)
      {
         mActiveRestores.clear();
         mActiveRestores = null;
      }
      if (mHelper != null)
      {
         mHelper.dispose();
         mHelper = null;
      }

      NSNotificationCenter.defaultCenter().removeObserver(this);
   }
   
   @Override
   public void finishPurchase(String $productId)
   {
      // The id is not lowercased here.
      if (_jailedSKUs.contains($productId)) 
      {
         _jailedSKUs.remove($productId);
      }
   }

   @Override
   public String getAppstoreName()
   {
      return appstoreName;
   }

   @Override
   public String getSupportURL()
   {
      // Puts the BFGCONST_GOOGLE_SUPPORT_ID string resource in place of the VAR_SUPPORT_ID
      // placeholder.
      return "http://www.games-VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID"));
   }

   @Override
   public PublicInventory getVolatileInventory()
   {
      // Returns the live merged object, which is null before the first successful query.
      return mInventory;
   }

   @Override
   public boolean handleActivityResult(int $requestCode, int $resultCode, Intent $data)
   {
      boolean result = false;

      if (mHelper != null) {
         // Must be called from the host activity's result handling so the helper can finish the
         // purchase flow; returns false when there is no helper.
         result = mHelper.handleActivityResult($requestCode, $resultCode, $data);
      }

      return result;
   }

   /** 
    * isServiceAvailable checks to see whether or not the device has In App Billing turned on.
    * @return boolean Yes or No on whether or not the device has In App Billing turned on.
    **/
   public boolean isServiceAvailable()
   {
      return mServiceAvailable;
   }

   public void notification_iab_key_decrypt(NSNotification $notification)
   {
      // The object is the decrypted key, or null when DecryptIABTask failed.
      String decStr = (String)$notification.getObject();

      if (decStr == null)
      {
         Log.e("bfgPurchase", "Decryption of purchase key failed. Cannot start billing service.");
         NSNotification note = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
         NSNotificationCenter.defaultCenter().postNotification(note, 0);
      }
      else if (mPublicKey == null || !mPublicKey.equals(decStr))
      {
         mPublicKey = decStr;
         // If no Activity has been set yet this returns false; the key stays stored, so a later
         // startUsingService call can use it.
         startUsingService();
      }
   }

   @Override
   public boolean postCurrentInventory()
   {
      if (!bfgManager.sharedInstance().checkForInternetConnection(true))
      {
         return false;
      }

      // The final true makes a successful notification carry the queried inventory and a failed
      // one carry null.
      updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);

      return true;
   }

   @Override
   public Hashtable<String, Object> productInformation()
   {
      // Only logs; productInformation(null) then returns null.
      if (mDefaultProductId == null)
      {
         Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
      }
      return productInformation(mDefaultProductId);
   }

   @Override
   public Hashtable<String, Object> productInformation(String $productID)
   {
      Hashtable<String, Object> lastProdPulled = null;

      if ($productID != null)
      {
         String lowercaseProduct = $productID.toLowerCase(Locale.getDefault());
         // The stored Hashtable holds String values under price, priceMicros, currency, title and
         // description, or is null if no query has covered this id.
         lastProdPulled = mProductInformation.get(lowercaseProduct);
      }

      return lastProdPulled;
   }

   /**
    * Does nothing for this store.
    */
   @Override
   public void resumeUsingService()
   {

   }

   @Override
   public void restorePurchase()
   {
      if (mDefaultProductId == null)
      {
         Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
         return;
      }

      // Same silent return as above when there is no default id.
      restorePurchase(mDefaultProductId);
   }

   @Override
   public void restorePurchase(String $productId)
   {
      if ($productId != null)
      {
         List<String> listWithSingleProductId = new ArrayList<String>();
         listWithSingleProductId.add($productId);
         restorePurchase(listWithSingleProductId);
      }      
   }

   @Override
   public void restorePurchase(List<String> $productIds)
   {
      if ($productIds != null)
      {
         List<String> lowercaseIds = new ArrayList<String>();
         for (String productId : $productIds)
         {
            String lowercaseProduct = productId.toLowerCase(Locale.getDefault());
            
            // The whole request is dropped if any id is already being restored, before any id is
            // marked, so ids are never half marked.
            if (mActiveRestores.contains(lowercaseProduct))
            {
               Log.e("bfgPurchase", "Ignoring restore request.  Restore list contains a SKU (" + lowercaseProduct + ") that is already being restored.");
               return;
            }
            
            lowercaseIds.add(lowercaseProduct);
         }
         for (String productId : lowercaseIds)
         {
            mActiveRestores.add(productId);
         }

         // The list is both the query list and the pass-in object, which sends the callback into
         // its restore branch; NOTIFICATION_RESTORE_FAILED carries that list.
         updateInventory(lowercaseIds, null, "NOTIFICATION_RESTORE_FAILED", lowercaseIds);
      }
   }

   @Override
   public void retry()
   {
      // Delegates entirely to bfgGoogleVerification.
      bfgGoogleVerification.sharedInstance().retry();
   }
   
   @Override
   public void setCurrentUser(String $userId)
   {
      // Stored in the inherited field; nothing in this class reads it.
      mCurrentUserId = $userId;
   }

   @Override
   public void setupService(Activity $activity)
   {
      // Only stores the Activity; setup waits until the key also exists.
      mActivity = $activity;
   }

   @Override
   public boolean startUsingService()
   {
      // Both the Activity and the key are needed; otherwise it returns false.
      if (mActivity != null && mPublicKey != null)
      {
         // If a helper already exists, setup is not repeated and the method just returns true.
         if (mHelper == null)
         {
            mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);

            if (mHelper != null)
            {
               mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
               {
                  @Override
                  public void onIabSetupFinished(IabResult $result) 
                  {
                     // The only place that sets availability, from the setup result.
                     mServiceAvailable = $result.isSuccess();
                     
                     if (mServiceAvailable)
                     {
                        // First inventory query with a null list: it fills mInventory but not
                        // product information, and posts INITIALIZE_SUCCEEDED or INITIALIZE_FAILED
                        // with a null object.
                        updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                     }
                     else
                     {
                        NSNotification note = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                        NSNotificationCenter.defaultCenter().postNotification(note, 0);
                     }
                  }
               });
            }
         }
         
         if (mHelper != null)
         {
            return true;
         }
      }
      
      return false;
   }

   @Override
   public void stopUsingService()
   {
      // Cancels only the inherited reporting connection; the helper is left alone.
      if (mReportingConnection != null)
      {
         mReportingConnection.cancelConnection();
         mReportingConnection = null;
      }
   }

   private void updateInventory(List<String> $productIds, final String $successNotName, final String $failedNotName, final Object $passInObj)
   {
      // Defaults to posting the pass-in object rather than the inventory.
      updateInventory($productIds, $successNotName, $failedNotName, $passInObj, false);
   }

   /**
    * Runs one async query in one of three modes: restore mode when both the list and the pass-in
    * object are non-null, notify mode when a notification name is given, and silent mode
    * otherwise.
    */
   private void updateInventory(List<String> $productIds, final String $successNotName, final String $failedNotName, final Object $passInObj, final boolean $postInvEnbl)
   {
      try
      {
         // true asks the helper for SKU details as well as purchases.
         mHelper.queryInventoryAsync(true, $productIds, new IabHelper.QueryInventoryFinishedListener()
                 {
                    @Override
                    public void onQueryInventoryFinished(IabResult $result, GoogleInventory $inventory)
                    {
                       if (!$result.isFailure())
                       {
                          if ($inventory != null)
                          {
                             // The first successful result becomes the shared inventory object.
                             if (mInventory == null)
                             {
                                mInventory = $inventory;
                             } else
                             {
                                // Later results add or overwrite SKU details, so SKUs from earlier
                                // queries are kept.
                                for (Iterator<String> iter = $inventory.getSkuDetailsKeySet().iterator(); iter.hasNext();)
                                {
                                   String skuKey = iter.next();
                                   SkuDetails skuData = $inventory.getSkuDetails(skuKey);

                                   mInventory.addSkuDetails(skuData);
                                }

                                // flush in the purchase records
                                mInventory.eraseAllPurchases();
                                for (Iterator<String> iter = $inventory.getAllOwnedSkus().iterator(); iter.hasNext();)
                                {
                                   String skuKey = iter.next();
                                   GooglePurchase pur = $inventory.getPurchase(skuKey);

                                   mInventory.addPurchase(pur);
                                }
                             }
                          }

                          // Product information is rebuilt only when a list was given, and from
                          // every SKU in the merged inventory, not just the requested ones.
                          if ($productIds != null)
                          {
                             for (Iterator<String> iter = mInventory.getSkuDetailsKeySet().iterator(); iter.hasNext();)
                             {
                                String skuKey = iter.next();

                                if (mInventory.hasDetails(skuKey))
                                {
                                   Hashtable<String, String> productDetails = new Hashtable<String, String>();
                                   SkuDetails skuData = mInventory.getSkuDetails(skuKey);

                                   productDetails.put("price", skuData.getPrice());
                                   productDetails.put("priceMicros", skuData.getPriceMicros());
                                   productDetails.put("currency", skuData.getCurrencyCode());
                                   productDetails.put("title", skuData.getTitle());
                                   productDetails.put("description", skuData.getDescription());

                                   mProductInformation.put(skuKey, productDetails);
                                }
                             }
                          }
                       }

                       // Restore mode runs even after a failed query as long as an older inventory
                       // exists.
                       if ($productIds != null && $passInObj != null && mInventory != null)
                       {
                          for (String id : $productIds)
                          {
                             // Clears the restore marks first, so new restores of these ids are
                             // accepted even while the notifications below are posted.
                             mActiveRestores.remove(id);
                          }

                          // On failure it posts the failed notification but still reports from the
                          // last known inventory.
                          if ($result.isFailure())
                          {
                             NSNotification sNote = NSNotification.notificationWithName($failedNotName, $passInObj);
                             NSNotificationCenter.defaultCenter().postNotification(sNote, 0);
                          }

                          // For example, restoring ["gems","sword"] with "gems" consumable and
                          // both owned jails "gems" silently and posts RESTORE_SUCCEEDED for
                          // "sword".
                          for (String productId : mInventory.getAllOwnedSkus())
                          {
                             if ($productIds.contains(productId))
                             {
                                // Don't process restore for consumable SKUs
                                if (_consumableSKUs.contains(productId))
                                {
                                   if (!_jailedSKUs.contains(productId))
                                   {
                                      _jailedSKUs.add(productId);
                                   }
                                }
                                else
                                {
                                   NSNotification sNote = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
                                   NSNotificationCenter.defaultCenter().postNotification(sNote, 0);
                                }
                             }
                          }

                          // Remove consumable SKUs from inventory
                          for (String productId : _consumableSKUs)
                          {
                             // Each requested consumable is consumed, whether owned or not; in the
                             // example "gems" is consumed and its listener then posts
                             // PURCHASE_SUCCEEDED because it is jailed.
                             if ($productIds.contains(productId))
                             {
                                consumePurchase(productId);
                             }
                          }

                          // Restore mode always ends with RESTORE_COMPLETED and a null object.
                          NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0);
                       } else if ($successNotName != null || $failedNotName != null)
                       {
                          // Notify mode: the name is chosen by the result, and either name may be
                          // null.
                          String notName = $result.isFailure() ? $failedNotName : $successNotName;
                          // With the inventory flag set, the object is the inventory on success
                          // and null on failure; otherwise it is the pass-in object.
                          Object notObj = $postInvEnbl ? $result.isFailure() ? null : $inventory : $passInObj;

                          // send the notification
                          NSNotification sNote = NSNotification.notificationWithName(notName, notObj);
                          NSNotificationCenter.defaultCenter().postNotification(sNote, 0);
                       }
                    }
                 });
      }
      catch (Exception e)
      {
         // Reached when the helper is missing or busy; restore marks are cleared only in restore
         // mode, matching the callback.
         if ($productIds != null && $passInObj != null)
         {
            for (String productId : $productIds)
            {
               mActiveRestores.remove(productId);
            }
         }

         if (e instanceof IllegalStateException)
         {
            Log.e("bfgPurchase", "Couldn't acquire product information. Another purchase task is already running.");
         }
         else
         {
            Log.e("bfgPurchase", "Couldn't acquire product information. Unexpected error has occurred :" + e.toString());
         }

         // Any failure name is posted with the pass-in object; in silent mode nothing is posted.
         if ($failedNotName != null)
         {
            NSNotification sNote = NSNotification.notificationWithName($failedNotName, $passInObj);
            NSNotificationCenter.defaultCenter().postNotification(sNote, 0);
         }
      }
   }
}
