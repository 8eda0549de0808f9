/*
 * Parses one store product's JSON once, in the constructor, into final fields and keeps the raw
 * text for toString. The item type comes from the caller and is stored apart from the JSON's own
 * "type". Only "productId" is required: a missing id or malformed JSON throws JSONException, while
 * any other absent key reads as an empty string.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's details, read from the JSON of Google Play's billing service: "productId", "type", "price",
 * "price_amount_micros", "price_currency_code", "title", "description".
 */
public class SkuDetails
{
    /**
     * Set by the caller; never compared with mType, which the JSON supplies.
     */
    private final String mItemType;
    private final String mJson;
    private final String mSku;
    private final String mType;
    private final String mPrice;
    /**
     * Kept as the JSON text, not parsed to a number; it is empty when the key is absent.
     */
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        // getString throws when "productId" is missing, so no details object exists without a
        // product id.
        mSku = o.getString("productId");
        // optString returns "" for an absent key, so these getters never return null.
        mType = o.optString("type");
        mPrice = o.optString("price");
        mPriceMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getType()
    {
        return mType;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public String toString()
    {
        // Prints the JSON as received, including keys this class does not read.
        return "SkuDetails:" + mJson;
    }
}
