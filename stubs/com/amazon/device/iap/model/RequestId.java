// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap.model); not the real SDK.
// Names one request to the store; its answer carries the same id.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String mId = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return mId;
    }
}
