package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.ProductType;

/**
 * The Amazon Appstore inventory: its purchases are AmazonPurchases, made from the store's receipts.
 */
public class AmazonInventory extends PublicInventory
{
    /**
     * Takes the purchase of a consumable product out of the inventory, as it is used up.
     *
     * @return false when no purchase of the product is owned or it is not consumable
     */
    boolean eraseConsumablePurchase(String sku)
    {
        Purchase purchase = getPurchase(sku);
        if (purchase == null || !ProductType.CONSUMABLE.toString().equals(purchase.getItemType()))
        {
            return false;
        }
        erasePurchase(sku);
        return true;
    }
}
