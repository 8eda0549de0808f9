// Stand-in for the Peltabex marketing and analytics SDK (PeltabexPurchase); not the real SDK.
package com.peltabex.android.marketing;

/** A product and quantity the user chose to buy from billboard content. */
public class PeltabexPurchase {
    private final String mProduct;
    private final int mQuantity;

    public PeltabexPurchase(String product, int quantity) {
        mProduct = product;
        mQuantity = quantity;
    }

    public String getProduct() {
        return mProduct;
    }

    public int getQuantity() {
        return mQuantity;
    }
}
