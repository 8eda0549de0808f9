// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap.model); not the real SDK.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;
    private final Set<String> mUnavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        mRequestStatus = requestStatus;
        mProductData = productData;
        mUnavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    /** sku -> catalogue entry, for the asked skus the store sells. */
    public Map<String, Product> getProductData() {
        return mProductData;
    }

    /** The asked skus the store does not sell. */
    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
