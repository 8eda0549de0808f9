package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user owns in a store and the details of the store's products, as last read. The game reads it
 * (bfgPurchase.getVolatileInventory); only the purchase code changes it.
 */
public abstract class PublicInventory
{
    protected final Map<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
    protected final Map<String, Purchase> mPurchaseMap = new Hashtable<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    public Set<String> getSkuDetailsKeySet()
    {
        return mSkuMap.keySet();
    }

    /** The owned purchase of a product, or null. */
    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku)
    {
        mPurchaseMap.remove(sku);
    }

    void eraseAllPurchases()
    {
        mPurchaseMap.clear();
    }
}
