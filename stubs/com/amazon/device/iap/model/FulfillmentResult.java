// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap.model); not the real SDK.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
