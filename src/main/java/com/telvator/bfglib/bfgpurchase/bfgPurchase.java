/*
 * Declares the abstract store-purchasing API that each store backend implements, together with the
 * notification names and setting keys the purchase code shares. One instance is kept in a volatile
 * static field that sharedInstance returns; that field is filled elsewhere, and sharedInstance
 * throws until it is. Callers set up and start the store service, fetch product information, and
 * check canStartPurchase before beginPurchase. Purchase, restore and product-information outcomes
 * come back through the named notifications rather than through return values.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply every store operation. The only behaviour defined here is the singleton lookup
 * and a default activity-result handler that declines every result.
 */
public abstract class bfgPurchase {
    /**
     * Identifies which store backend is in use; google, amazon and debug are the only kinds
     * listed.
     */
    public enum bfgStoreType {
        google,
        amazon,
        debug
    }

    /**
     * Notification names posted through the notification center. Each constant's value equals its
     * own name, so a listener can match either the constant or the literal string.
     */
    public static final String NOTIFICATION_PURCHASE_ASKUSER           = "NOTIFICATION_PURCHASE_ASKUSER";
    public static final String NOTIFICATION_PURCHASE_STARTED           = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_PURCHASE_CANCELLED         = "NOTIFICATION_PURCHASE_CANCELLED";
    public static final String NOTIFICATION_PURCHASE_FAILED            = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED         = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";
    public static final String NOTIFICATION_PURCHASE_NOTALLOWED        = "NOTIFICATION_PURCHASE_NOTALLOWED";
    public static final String NOTIFICATION_PURCHASE_REVOKED           = "NOTIFICATION_PURCHASE_REVOKED";
    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED          = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_RESTORE_COMPLETED          = "NOTIFICATION_RESTORE_COMPLETED";
    public static final String NOTIFICATION_RESTORE_FAILED             = "NOTIFICATION_RESTORE_FAILED";
    public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED   = "NOTIFICATION_BILLING_INITIALIZE_FAILED";
    public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED = "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED";
    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_FAILED = "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED";

    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";

    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY         = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    //! DO NOT MODIFY the kPurchaseKeyPrefix
    public static final String kPurchaseKeyPrefix                      = "PURCHASEKEY-";

    /**
     * Log tag shared by subclasses, which can see it because it is protected.
     */
    protected static final String TAG                   = "bfgPurchase";
    /**
     * Holds the one active store instance. It is volatile so a write made on one thread is seen by
     * sharedInstance on other threads, and it stays null until it is set elsewhere.
     */
    protected static volatile bfgPurchase g_sharedInstance = null;

    /***
     * Returns singleton object.
     * Example Java Code:
     * <pre>
     * bfgPurchase	singleton = bfgPurchase.sharedInstance();
     * </pre>
     * @return A singleton object.
     */
    public static bfgPurchase sharedInstance() throws IllegalStateException {
        // Fails fast instead of returning null, so callers never need a null check; the exception
        // tells them the manager setup call must come first.
        if (g_sharedInstance == null) {
            Log.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call  bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return g_sharedInstance;
    }

    /**
     * Used to pass activity results to android specific bfgPurchase
     * implementations.
     * 
     * @param requestCode from the called activity
     * @param resultCode from called activity
     * @param data from called activity
     * @return true if the result was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The default declines every result; a store implementation that launches its own activity
        // overrides this and returns true for the request codes it handles.
        return false;
    }

    // network service
    abstract public void setupService(Activity activity);
    abstract public void cleanupService();

    /**
     * Starts using the underlying store's service.
     *
     * @return true if the request to start using the store service was sent successfully;
     *         false otherwise.
     */
    abstract public boolean startUsingService();
    /**
     * In the Amazon subclass, startUsingService builds its observer from the activity passed to
     * setupService, so setupService must run first.
     */
    abstract public void resumeUsingService();
    abstract public void stopUsingService();

    // buy
    /**
     * Use this to find out if the user can purchase a specific product id using the
     * primary store you have configured.
     *
     * @return true if a purchase can be made.
     */
    abstract public boolean canStartPurchase();
    /**
     * The overloads without an id fall back to the app's default product id, and the id versions
     * take an explicit store SKU.
     */
    abstract public boolean canStartPurchase(String productId);
    /**
     * Uses the default product id specified for the app being used to purchase the
     * product for the user.
     *
     * @return true if the purchase process was started.
     */
    abstract public boolean beginPurchase();
    /**
     * True means only that the purchase flow was begun; whether it succeeded arrives later as one
     * of the purchase notifications.
     */
    abstract public boolean beginPurchase(String productId);
    abstract public void finishPurchase(String productId);
    abstract public void consumePurchase(String productId);
    /**
     * In the Amazon subclass, completePurchase is the step that actually sends the store purchase
     * request, after beginPurchase has handed the id to verification.
     */
    abstract public void completePurchase(String productId);
    /**
     * Sets the id of the current store user.
     *
     * @param userId the user id to use for purchases.
     */
    abstract public void setCurrentUser(String userId);

    /**
     * This call returns the current store user. Which authority
     * sets this value is defined by each concrete implementation of
     * this interface.
     *
     * @return user id for the object.
     */
    abstract public String getCurrentUser();

    /**
     * Defines which SKUs are consumable.
     *
     * @param typeOverrides the consumable SKUs
     */
    abstract public void defineConsumableSKUs(Set<String> typeOverrides);
    /**
     * Starts the restore process using the default product id.
     */
    abstract public void restorePurchase();
    /**
     * Restores report progress per product through the restore notifications rather than through a
     * return value.
     */
    abstract public void restorePurchase(String productId);
    abstract public void restorePurchase(List<String> productIds);
    /**
     * Initiates a product information request.
     */
    abstract public boolean acquireProductInformation();
    /**
     * The return value says whether a request was sent. The data arrives later and is then read
     * through productInformation.
     */
    abstract public boolean acquireProductInformation(String productId);
    abstract public boolean acquireProductInformation(List<String> productIds);
    /**
     * Post the <b>current</b> in app purchase inventory and expect a result.
     *
     * @return Should be true is completed successfully; false otherwise.
     */
    abstract public boolean postCurrentInventory();

    // the item information
    abstract public Hashtable <String,Object> productInformation();
    /**
     * Returns the cached information for a product, or null when none has arrived for that id.
     */
    abstract public Hashtable <String,Object> productInformation(String productId);

    /**
     * Display name of the store backend.
     */
    abstract public String getAppstoreName();

    /**
     * Example Java Code:
     * <pre>
     * PublicInventory INV = bfgPurchase.sharedInstance().getVolatileInventory();
     * </pre>
     *
     * @return A 'snapshot' inventory for the user, this should be taken with care as it could be altered by
     *     another process.
     */
    public abstract PublicInventory getVolatileInventory();
}
