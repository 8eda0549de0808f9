package com.telvator.bfglib.bfgpurchase;

/**
 * A purchase as a store reported it: the product bought and the store's record of it (its receipt data and,
 * where the store signs it, the signature). Each store extends it with what its own records hold; the game
 * gets it with NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT.
 */
public abstract class Purchase
{
    protected String mItemType;
    protected String mSku;
    protected String mOriginalJson;
    protected String mSignature;
    protected String mPrice = "";
    protected String mCurrencyCode = "";

    protected Purchase(String itemType, String sku, String originalJson, String signature)
    {
        mItemType = itemType;
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getSku()
    {
        return mSku;
    }

    /** The store's record of the purchase, as it gave it. */
    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public void setPrice(String price)
    {
        mPrice = price;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode)
    {
        mCurrencyCode = currencyCode;
    }

    @Override
    public String toString()
    {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
