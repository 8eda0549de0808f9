// Stand-in for the Peltabex marketing and analytics SDK (PeltabexReward); not the real SDK.
package com.peltabex.android.marketing;

import org.json.JSONObject;

/** A reward granted by billboard content, with its signed receipt data. */
public class PeltabexReward {
    private final String mProduct;
    private final int mQuantity;
    private final JSONObject mSignatureData;

    public PeltabexReward(String product, int quantity, JSONObject signatureData) {
        mProduct = product;
        mQuantity = quantity;
        mSignatureData = signatureData;
    }

    public String getProduct() {
        return mProduct;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public JSONObject getSignatureData() {
        return mSignatureData;
    }
}
