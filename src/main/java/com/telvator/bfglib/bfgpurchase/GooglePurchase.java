/*
 * Reads the signed purchase JSON once, in the constructor, into fields that the getters then
 * return unchanged.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the purchase data the store signed, read into its fields.
 */
public class GooglePurchase extends Purchase
{
    private String mOrderId;
    private String mPackageName;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        // The sku is passed as null here and taken from the JSON below.
        super(itemType, null, jsonPurchaseInfo, signature);

        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required, and getString throws JSONException when it is missing, so
        // construction fails. The opt readers that follow fall back to "" for strings and 0 for
        // numbers when a key is absent.
        mSku = o.getString("productId");
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    /** The token the store consumes the purchase by. */
    public String getToken()
    {
        return mToken;
    }
}
