/*
 * Implements the purchase API on top of the Amazon in-app purchasing service. A purchase takes
 * several hops: beginPurchase checks canStartPurchase and hands the id to verification, then
 * completePurchase sends the store request and records its request id. The store's asynchronous
 * responses arrive in onPurchaseTaskComplete and onPurchaseUpdatesTaskComplete, which update the
 * local inventory and post notifications. Cached product information, pending purchases (product
 * id to request id) and pending restores (product ids) are shared state, and a purchase is refused
 * while any of them conflicts or while information for the id is missing. setupService must run
 * before startUsingService, which creates the observer that restorePurchase later calls.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product ids are lowercased before they are used as keys for pending purchases, because store
 * SKUs must be lower case to purchase.
 */
public class bfgPurchaseAmazon extends bfgPurchaseInternal implements bfgURLConnectionListener{

    /**
     * Activity given to setupService and later used to build and register the store observer.
     */
    private Activity mActivity;
    /**
     * Maps a lowercased product id to the store request id of its pending purchase. An entry is
     * added when completePurchase sends a request and is removed by cancelPurchase on a failed or
     * already-owned response; isPurchaseActive checks for the key.
     */
    private Hashtable<String, String> mActivePurchases;
    /**
     * Lowercased default product id read from settings, or null when the setting is absent; every
     * no-argument overload falls back to it.
     */
    private String mDefaultProductId;
    /**
     * Wrapped as a synchronized set so each single add, remove and contains call is atomic. Ids
     * leave it one by one as entitlement receipts arrive, and all at once when the last batch of
     * updates is processed.
     */
    private Set<String> mActiveRestores;
    /**
     * Local inventory of owned purchases and SKU details; it is emptied whenever the current user
     * is set.
     */
    private AmazonInventory mInventory;
    /**
     * Created in startUsingService. restorePurchase calls through it, so a restore needs the
     * service started first.
     */
    bfgPurchasingObserver mObserver = null;

    final public static String appstoreName = "Amazon";
    
    /**
     * Package-private constructor. It reads the default id from settings only once, so a later
     * change to that setting is not picked up.
     */
    bfgPurchaseAmazon() {
        mActivePurchases = new Hashtable<String, String>();
        mActiveRestores = Collections.synchronizedSet(new HashSet <String>());
        mInventory = new AmazonInventory();
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null) {
            // Lowercasing with the default locale matches how ids are lowercased everywhere else
            // in this class, so lookups by the same id line up.
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Builds the local purchase record for a receipt, taking price and currency from product
     * information cached under the receipt's SKU; a null receipt gives null. If the JSON form
     * cannot be built, the receipt text stays empty rather than failing the purchase. Example: a
     * cached price of "$0.99" is stored as "0.99", and with no cached information both price and
     * currency are empty strings.
     */
    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId) {
        String receiptString;
        String purchaseToken;

        if (receipt == null) {
            return null;
        }

        purchaseToken = receipt.getSku();
        receiptString = "";
        try {
            receiptString = receiptToJSON(receipt);
        } catch (JSONException e) {
            // leave the receipt empty
        }

        // now read some product information
        Hashtable <String,Object>productInformation = mProductInformation.get(purchaseToken);
        String price = (productInformation != null) ? (String) productInformation.get("price") : "";
        String currencyCode = (productInformation != null) ? (String) productInformation.get("currency") : "";
        price = price.replace("$","");
        // The sandbox flag records whether the store library is running in sandbox mode.
        AmazonPurchase inAppPurchase = new AmazonPurchase(receipt.getProductType().toString(), receipt.toString(), receipt.getSku(), receipt.getReceiptId(), userId, PurchasingService.IS_SANDBOX_MODE, currencyCode);

        inAppPurchase.setReceipt(receiptString);
        inAppPurchase.setPrice(price);
        inAppPurchase.setCurrencyCode(currencyCode);

        return inAppPurchase;
    }

    /**
     * Reverse lookup from a request id to the product id that owns it, done by a linear scan that
     * returns the first match, or null when none matches. Example: with {"sku_a" -> "req1"},
     * looking up "req1" gives "sku_a". Hashtable holds no null values, so the equals call on each
     * stored value never hits null.
     */
    public static String findKeyForValue(Hashtable<String, String> purchases, String value) {
        String key = null;
        for (String potentialKey : purchases.keySet()) {
            if (purchases.get(potentialKey).equals(value)) {
                key = potentialKey;
                break;
            }
        }
        return key;
    }
    
    @Override
    public boolean _beginPurchase(String productId) {
        // Only asks the user: it posts the ask-user notification for the lowercased id and always
        // returns true, without checking anything or contacting the store.
        productId = productId.toLowerCase(Locale.getDefault());
        NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_ASKUSER, productId);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

        return true;
    }

    @Override
    public boolean acquireProductInformation(String productId) {
        // Wraps the single id in a list so both forms share the connection check and the request.
        List<String> list = new ArrayList<String>();
        list.add(productId);
        return acquireProductInformation(list);
    }

    @Override
    public boolean acquireProductInformation(List<String> productSkus) {
        // make sure we have internet connection
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }

        // Copies the ids into a set because the store request takes a set, which also drops
        // duplicates. Results are handled by onProductInfoRetrieved, which receives one product
        // per call.
        final HashSet<String> sku_set = new HashSet<String>();
        for (String sku : productSkus) {
            sku_set.add(sku);
        }

        PurchasingService.getProductData(sku_set);

        return true;
    }

    @Override
    public boolean beginPurchase() {
        // With no default id configured, this refuses instead of passing null on.
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return beginPurchase(mDefaultProductId);
    }

    @Override
    public boolean beginPurchase(String productId) {
        // The checks run on the id as given, and canStartPurchase lowercases its own copy, so
        // mixed-case ids face the same checks.
        if (!canStartPurchase(productId)) {
            Log.d(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        } else {
            // skus must be lower case to purchase
            productId = productId.toLowerCase(Locale.getDefault());

            // start the purchase through verification
            bfgAmazonVerification.sharedInstance().start(productId);

            return true;
        }
    }

    @Override
    public void cleanupService() {
        // No cleanup necessary for Amazon
    }

    @Override
    public boolean canStartPurchase() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return canStartPurchase(mDefaultProductId);
    }

    @Override
    public boolean canStartPurchase(String productId) {
        // Runs its checks in order: connectivity, a known user, no pending purchase or restore for
        // the id, cached product information, and an empty verification queue. The first check
        // that fails logs a message and returns false.
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable) {
            Log.d(TAG, "The device is not connected to the internet.");
            return false;
        }

        if (mCurrentUserId == null) {
            Log.d(TAG, "No user currently logged into the Amazon client.");
            return false;
        }

        // skus must be lower case to purchase
        productId = productId.toLowerCase(Locale.getDefault());

        // The lookup uses the lowercased id, which matches the keys completePurchase stores.
        if (isPurchaseActive(productId)) {
            Log.d(TAG, "bfgPurchase is actively purchasing "+productId);
            return false;
        }

        if (mActiveRestores.contains(productId)) {
            Log.d(TAG, "bfgPurchase is actively restoring "+productId);
            return false;
        }

        // is product information available, its mandatory to purchase in Amazon
        if (!mProductInformation.containsKey(productId)) {
            Log.d(TAG, "No product information for "+productId);
            return false;
        }

        // see if a verification is in progress
        if (!bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty()) {
            Log.d(TAG, "bfgPurchase is actively in purchase right now.");
            return false;
        }

        // made it here, all appears in order
        Log.d(TAG, "Can purchase: " + productId);
        return true;
    }

    /**
     * Drops the pending-purchase entry so the id can be bought again; an id that is not pending is
     * left alone.
     */
    public void cancelPurchase(String productId) {
        if (mActivePurchases.containsKey(productId)) {
            mActivePurchases.remove(productId);
        }
    }

    @Override
    public void completePurchase(String productId) {

        // Sends the store purchase request and posts either a started or a failed notification. A
        // null id falls back to the default; if both are null, nothing is sent and a failure is
        // posted with a null id.
        String requestId = null;
        boolean success = false;
        NSNotification notification = null;

        if (productId == null && mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            if (productId == null) {
                productId = mDefaultProductId;
            }

            // skus must be lower case to purchase
            productId = productId.toLowerCase(Locale.getDefault());

            if (canStartPurchase(productId)) {
                final com.amazon.device.iap.model.RequestId amazonRequestId = PurchasingService.purchase(productId);
                // The request id is kept because the later store response is matched back to its
                // product only through this id, using findKeyForValue.
                requestId = amazonRequestId.toString();
                success = (requestId != null);
            }
        }

        if (success) {
            notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_STARTED, productId);
            // Recording the pending purchase here makes canStartPurchase refuse the same id until
            // a failed or already-owned response clears the entry.
            mActivePurchases.put(productId, requestId);
        } else {
            notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_FAILED, productId);
        }

        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public void consumePurchase(String productId) {
        // Amazon Consume Purchase.

        String event = NOTIFICATION_PURCHASE_CONSUMPTION_FAILED;
        // Success depends only on the inventory erasing a consumable purchase for the id; nothing
        // is sent to the store here.
        if (mInventory != null && mInventory.eraseConsumablePurchase(productId)) {
            event = NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED;
        }
        NSNotification notification = NSNotification.notificationWithName(event, productId);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public void defineConsumableSKUs(Set<String> typeOverrides) {

    }

    @Override
    public void destroy() {
        // Clears and nulls both tracking collections after the base-class teardown, so this object
        // must not be used again afterwards.
        super.destroy();
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;

    }

    @Override
    public void finishPurchase(String productId) {

    }

    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @Override
    public String getCurrentUser() {
        // Falls back to the user id saved by setCurrentUser, or to an empty string when none was
        // ever saved.
        return (mCurrentUserId != null) ? mCurrentUserId : (String)bfgSettings.get("iap_amzn_user_id", "");
    }
    // support url
    @Override
    public String getSupportURL() {
        String url = "http://www.gamestudio.example/help/index.html?rn=VAR_SUPPORT_ID"
                + "&style=mobile";
        // The support page address is built by substituting the placeholder with a fixed id.
        url = url.replace("VAR_SUPPORT_ID", "1873");
        return url;        
    }

    @Override
    public PublicInventory getVolatileInventory() {
        // Returns the live inventory object itself, so later store callbacks change what the
        // caller holds.
        return mInventory;
    }

    public boolean isPurchaseActive() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        }
        return isPurchaseActive(mDefaultProductId);
    }

    public boolean isPurchaseActive(String productId) {
        // A purchase counts as active from the moment completePurchase records its request id
        // until cancelPurchase removes it.
        if (mActivePurchases.containsKey(productId)) {
            return true;
        }
        return false;
    }

    @Override
    public void onProductInfoRetrieved(Product purchaseProduct) {
        if (purchaseProduct == null) {
            return;
        }
        // Caches price, title and description per SKU for canStartPurchase and the price lookups,
        // and adds inventory details for a SKU only once. It then posts the product-information
        // notification with no id, so listeners must read the cache again themselves.
        Hashtable <String,Object>information = new Hashtable<String,Object>();

        information.put("price", purchaseProduct.getPrice());
        information.put("currency", purchaseProduct.getPrice());
        information.put("title", purchaseProduct.getTitle());
        information.put("description", purchaseProduct.getDescription());

        // now cache it
        mProductInformation.put(purchaseProduct.getSku(), information);

        // Details are added only the first time a SKU is seen, so later price changes update the
        // cache but not the inventory details.
        if (!mInventory.hasDetails(purchaseProduct.getSku())) {
            try {
                JSONObject o = new JSONObject();
                o.put("productId", purchaseProduct.getSku());
                o.put("type", purchaseProduct.getProductType().toString());
                o.put("price", purchaseProduct.getPrice());
                o.put("currency", purchaseProduct.getPrice());
                o.put("title", purchaseProduct.getTitle());
                o.put("description", purchaseProduct.getDescription());
                SkuDetails details = new SkuDetails(purchaseProduct.getProductType().toString(), o.toString());
                mInventory.addSkuDetails(details);
            } catch (JSONException e) {
                Log.w(TAG, "Error forming SkuDetails to store in Inventory");
            }
        }

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION, null), 0);
    }

    /**
     * Handles the outcome of a purchase request and posts the matching
     * notifications.
     * 
     * @param purchase identifier for the outcome of a purchase request.
     */
    @Override
    public void onPurchaseTaskComplete(PurchaseResponse purchase) {
        // Matches a purchase response back to its pending purchase. A success with a receipt adds
        // the purchase to the inventory and passes it to verification. A failure or invalid SKU
        // drops the pending entry and posts a failure. An already-owned product drops the pending
        // entry and posts a restore success.
        String productId;
        String price;
        String plainTextResult;
        String playtime;
        String resultCode;

        Hashtable<String, Object> productInformation;
        NSNotification notification;
        PurchaseResponse result = purchase;
        Receipt receipt = result.getReceipt();

        productId = null;
        plainTextResult = null;

        String requestId = result.getRequestId().toString();

        switch (result.getRequestStatus()) {
            case SUCCESSFUL:
                // A successful status with no receipt posts nothing and leaves the pending entry
                // in place.
                if (receipt != null) {

                    AmazonPurchase inAppPurchase = createAmazonPurchaseFromReceipt(receipt, result.getUserData().getUserId());
                    String purchaseToken = inAppPurchase.getSku();
                    // The product id comes from the receipt's SKU rather than from the request id,
                    // so this path does not consult the pending purchases.
                    productId = purchaseToken;

                    if (mInventory != null) {
                        mInventory.addPurchase(inAppPurchase);
                    }

                    bfgAmazonVerification.sharedInstance().onPurchaseFinished(inAppPurchase);
                    plainTextResult = "purchase_successful";
                }
                break;
            case FAILED:
            case INVALID_SKU:
                plainTextResult = "purchase_error";
                // The product id is recovered from the request id; if no pending entry matches,
                // the failure notification carries a null id.
                productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);
                }
                notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_FAILED, productId);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                break;
            case ALREADY_PURCHASED:
                Log.d(TAG, "User already owns requested");
                productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);

                    notification = NSNotification.notificationWithName(NOTIFICATION_RESTORE_SUCCEEDED, productId);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }
                // An already-owned product counts as success for the result text below, even
                // though no new receipt was processed.
                plainTextResult = "purchase_successful";
                break;
            case NOT_SUPPORTED:
                break;
        }

        // Builds a result string from the outcome, product id and price. Example: a success for
        // "sku_a" with a cached price of "$1.99" gives "purchase_successful sku_a 1.99".
        if (plainTextResult != null) {
            playtime = Float.toString(bfgManager.sharedInstance()
                    .currentPlaytime());
            productInformation = mProductInformation.get(productId);

            price = (productInformation != null) ? (String) productInformation
                    .get("price") : "";
            price = price.replace("$", "");

            resultCode = plainTextResult + " " + productId + " " + price;

            // build params
            Hashtable<String, String> purchaseParams = new Hashtable<String, String>();
            purchaseParams.put("Result", resultCode);
            purchaseParams.put("playtime", playtime);
        }
    }

    /**
     * Called when the last batch of purchase updates has been processed.
     * 
     * <p>
     * Listen on NOTIFICATION_RESTORE_COMPLETED to see when restore option is finished.
     * </p>
     */
    public void onPurchaseUpdatesLastBatchProcessed() {
        // Ends every restore at once by clearing the whole set, then posts restore-completed
        // whether or not each requested id was found.
        NSNotification notification;

        // kill the task
        mActiveRestores.clear();

        // post
        notification = NSNotification.notificationWithName(NOTIFICATION_RESTORE_COMPLETED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchase) {
        // Processes a restore response receipt by receipt. Entitlements and subscriptions are
        // removed from the pending restores, reported as restored and added to the inventory,
        // while consumables are skipped. A canceled receipt is reported as revoked, erased from
        // the inventory, and ends processing of the rest of the batch.
        NSNotification notification;

        PurchaseUpdatesResponse result = purchase;
        String userId = result.getUserData().getUserId();

        switch (result.getRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : result.getReceipts()) {
                    if (receipt.isCanceled()) {
                        // revoked purchase
                        notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_REVOKED, receipt.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                        // remove it
                        if (mInventory != null) {
                            mInventory.erasePurchase(receipt.getSku());
                        }

                        // stop processing the remaining receipts
                        break;
                    }

                    switch (receipt.getProductType()) {
                        case ENTITLED:
                        case SUBSCRIPTION:

                            // entitlement
                            String productId = receipt.getSku();

                            // List of SKUs still expected to be restored.
                            if (mActiveRestores.contains(productId)) {
                                // Removing only the matching id leaves other requested ids pending
                                // until the last batch clears the set.
                                mActiveRestores.remove(productId);
                            }

                            // restore of individual product succeeded.
                            notification = NSNotification.notificationWithName(NOTIFICATION_RESTORE_SUCCEEDED, productId);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                            // internally add these items to our inventory
                            AmazonPurchase inAppPurchase = createAmazonPurchaseFromReceipt(receipt, userId);

                            // store away
                            if (mInventory != null) {
                                mInventory.addPurchase(inAppPurchase);
                            }
                            break;

                        case CONSUMABLE:
                        default:
                            break;
                    }
                }
                break;
            case FAILED:
                // A failed response posts a single restore failure with no id and leaves the
                // pending restores untouched.
                notification = NSNotification.notificationWithName(NOTIFICATION_RESTORE_FAILED, null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                break;
            case NOT_SUPPORTED:
                break;
            default:
                break;
        }
    }

    // called once the store listener is registered
    public void onSdkAvailable() {
        // notify that we're ready to talk to IAP
        NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public boolean postCurrentInventory() {
        // Always reports success and posts nothing.
        return true;
    }

    @Override
    public Hashtable <String,Object>productInformation() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        }
        return productInformation(mDefaultProductId);
    }

    @Override
    public Hashtable <String,Object>productInformation(String productId) {
        // Looks up the exact key given, so the id must match the SKU string the store returned in
        // onProductInfoRetrieved.
        return mProductInformation.get(productId);
    }
    
    /**
     * Keeps only the product type, receipt id and SKU; the resulting text becomes the receipt
     * stored on the purchase record.
     */
    protected String receiptToJSON(	Receipt receipt) throws JSONException {
        JSONObject json	= new JSONObject();
        json.put("itemType", receipt.getProductType());
        json.put("receiptId", receipt.getReceiptId());
        json.put("sku", receipt.getSku());

        return json.toString();
    }

    @Override
    public void restorePurchase() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        }
        // A null default id is passed on as is, and the single-id form then does nothing.
        restorePurchase(mDefaultProductId);
    }

    @Override
    public void restorePurchase(String productId) {

        if (productId != null) {
            List<String> list = new ArrayList<String>();
            list.add(productId);
            restorePurchase(list);
        }

    }

    @Override
    public void restorePurchase(List<String>productIds) {

        // get out out of here if there's nothing to do
        if (productIds == null || productIds.size() == 0) {
            return ;
        }

        // are we already in restore mode?
        if (productIds != null) {
            // If any requested id is already being restored, the whole request is ignored and
            // nothing new starts. Example: with "sku_a" pending, a request for ["sku_a", "sku_b"]
            // returns without adding "sku_b".
            for (String productId: productIds) {
                if (mActiveRestores.contains(productId)) {
                    return;
                }
            }
        }

        // store away, this will be cleared when finished
        for (String productId: productIds) {
            // The ids stay pending until an entitlement receipt for them arrives or the last batch
            // clears the set. The observer used next is set only by startUsingService, so that
            // call must have run first.
            mActiveRestores.add(productId);
        }

        // start
        mObserver.initiatePurchaseUpdatesRequest(true);
    }

    @Override
    public void resumeUsingService() {
        // User data is requested only when no purchase is pending and the verification queue is
        // empty.
        if (mActivePurchases.size() == 0 && bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty()) {
            PurchasingService.getUserData();
        }
    }

    @Override
    public void retry() {
        // verification deems that we should retry, so do it
        bfgAmazonVerification.sharedInstance().retry();
    }

    @Override
    public void setCurrentUser(String userId) {
        // Setting the user always empties the inventory, even when the new id is null. Only a
        // non-null id is announced and saved to settings, where getCurrentUser can fall back on
        // it.
        mCurrentUserId = userId;

        // wipe inventory, as we are changing users
        if (mInventory != null) {
            mInventory.eraseAllPurchases();
        }

        // store away
        if (userId != null) {
            // notify user id is available.
            NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED, userId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            
            bfgSettings.set("iap_amzn_user_id", userId);
            bfgSettings.write();
        }        
    }

    /**
     * Stores the activity used when registering with the store.
     */
    @Override
    public void setupService(Activity activity) {
        // Only stores the activity; nothing is registered with the store until startUsingService
        // runs.
        this.mActivity = activity;
    }

    @Override
    public boolean startUsingService() {
        // Builds a fresh observer on each call and registers it with the store, then announces
        // readiness through the shared instance. That instance must be this Amazon class for the
        // cast to hold.
        mObserver = new bfgPurchasingObserver(mActivity);
        PurchasingService.registerListener(mActivity, mObserver);

        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();
        return true;
    }

    @Override
    public void stopUsingService() {
        // nothing to shutdown from the Observer-like interfaces
    }
}
