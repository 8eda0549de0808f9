// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap); not the real SDK.
// The app's door to the store: each request is answered by AppstoreStandIn and the answer is handed to the
// registered PurchasingListener later, on the main looper, as the store answers asynchronously. It answers
// UNPAID: a purchase FAILS (see AppstoreStandIn).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    /** Whether purchases go to a sandbox store instead of the live one: this stand-in is one. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static volatile PurchasingListener sListener;

    private PurchasingService() {
    }

    /** The listener that gets the answers to every request made after this. */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /** Asks for the signed-in user: onUserDataResponse. */
    public static RequestId getUserData() {
        RequestId id = new RequestId();
        final UserDataResponse response = AppstoreStandIn.current().userData();
        deliver(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
        return id;
    }

    /** Asks for the catalogue entries of the skus: onProductDataResponse. */
    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        final ProductDataResponse response = AppstoreStandIn.current().productData(skus);
        deliver(new Runnable() {
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
        return id;
    }

    /** Asks the user to buy the sku: onPurchaseResponse. */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        final PurchaseResponse response = AppstoreStandIn.current().purchase(id, sku);
        deliver(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    /**
     * Asks for the user's receipts, from the first one when reset, else from where the last answer stopped:
     * onPurchaseUpdatesResponse.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        final PurchaseUpdatesResponse response = AppstoreStandIn.current().purchaseUpdates(id, reset);
        deliver(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    /** Tells the store the app has delivered what the receipt is for. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        AppstoreStandIn.current().fulfilled(receiptId, result);
    }

    private static void deliver(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sListener != null) {
                    answer.run();
                }
            }
        });
    }
}
