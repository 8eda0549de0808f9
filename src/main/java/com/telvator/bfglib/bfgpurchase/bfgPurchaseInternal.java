package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The part of bfgPurchase that both stores share and the library (not the game) uses: choosing the store,
 * the cached product information, the current user and the store's reporting connection.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase
{
    /** The app's default product id (lowercased), from the setting iap_default_product_id. */
    protected String mDefaultProductId;

    /** The store user purchases are made for. */
    protected String mCurrentUserId = null;

    /** Product id -> its information (price, currency, title, description, ...), as the store gave it. */
    @SuppressWarnings("rawtypes")
    protected Hashtable<String, Hashtable> mProductInformation = new Hashtable<String, Hashtable>();

    /** A report to the publisher's services that the store has under way, cancelled when the service stops. */
    protected bfgURLConnection mReportingConnection = null;

    protected bfgPurchaseInternal()
    {
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null)
        {
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Makes the store named by the setting app_store the shared instance: "amazon" the Amazon Appstore,
     * anything else Google Play.
     */
    public static void initialize(String appstoreName)
    {
        if (appstoreName != null && appstoreName.toLowerCase(Locale.US).equals(bfgStoreType.amazon.name()))
        {
            g_sharedInstance = new bfgPurchaseAmazon();
        }
        else
        {
            if (appstoreName != null && !appstoreName.toLowerCase(Locale.US).equals(bfgStoreType.google.name()))
            {
                Log.w(TAG, "Unknown app_store " + appstoreName + ", using Google Play.");
            }
            g_sharedInstance = new bfgPurchaseGoogle();
        }
    }

    /**
     * Ends the store: its report is cancelled, its product information dropped, and it is no longer
     * the shared instance.
     */
    public void destroy()
    {
        if (mReportingConnection != null)
        {
            mReportingConnection.cancelConnection();
            mReportingConnection = null;
        }
        mProductInformation.clear();

        if (g_sharedInstance == this)
        {
            g_sharedInstance = null;
        }
    }

    @Override
    public String getCurrentUser()
    {
        return mCurrentUserId;
    }

    /**
     * Acquires the product information of the app's default product.
     */
    @Override
    public boolean acquireProductInformation()
    {
        if (mDefaultProductId == null)
        {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return acquireProductInformation(mDefaultProductId);
    }

    /** Asks the user to confirm the purchase of a product. */
    public abstract boolean _beginPurchase(String productId);

    /** The store's support page. */
    public abstract String getSupportURL();

    /** Retries what verification last failed to do. */
    public abstract void retry();

    // Amazon Appstore answers; only the Amazon store overrides them, other stores never get them.
    public void onProductInfoRetrieved(Product product)
    {
        Log.w(TAG, getAppstoreName() + " ignores Amazon product data.");
    }

    public void onPurchaseTaskComplete(PurchaseResponse response)
    {
        Log.w(TAG, getAppstoreName() + " ignores an Amazon purchase response.");
    }

    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response)
    {
        Log.w(TAG, getAppstoreName() + " ignores Amazon purchase updates.");
    }

    // bfgURLConnectionListener, for the store's reporting connection: its answer is not read; once it has
    // finished, it is no longer under way.
    public void connection(bfgURLConnectionInterface con, int responseCode)
    {
        if (responseCode < 200 || responseCode >= 300)
        {
            Log.w(TAG, "Purchase report answered " + responseCode);
        }
    }

    public void connection(bfgURLConnectionInterface con, byte[] responseData)
    {
    }

    public void connection(bfgURLConnectionInterface con, String responseString)
    {
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface con)
    {
        if (con == mReportingConnection)
        {
            mReportingConnection = null;
        }
    }
}
