package com.telvator.bfglib.bfgpurchase;

/**
 * The Google Play inventory: its purchases are GooglePurchases.
 */
public class GoogleInventory extends PublicInventory
{
    @Override
    public GooglePurchase getPurchase(String sku)
    {
        return (GooglePurchase)super.getPurchase(sku);
    }
}
