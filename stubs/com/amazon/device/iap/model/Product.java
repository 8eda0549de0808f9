// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap.model); not the real SDK.
// A catalogue entry of the store.
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        mSku = sku;
        mProductType = productType;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    /** The price as the store shows it, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
