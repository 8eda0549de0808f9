// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): the Appstore behind PurchasingService, with
// its signed-in user, its catalogue and the user's receipts; not the real SDK. It answers UNPAID: the user never
// pays, so every purchase FAILS. Only a test may make it paid: a subclass in src/test that overrides pays(),
// handed to use().
package com.amazon.device.iap;

import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppstoreStandIn {
    /**
     * The store's data, read by this path (from the working directory):
     * {"user": the signed-in user's id, "products": [{"sku", "type" (a ProductType), "price", "title", "description"}]}.
     * Without it no user is signed in and nothing is sold.
     */
    public static final String CATALOGUE = "stubs/com/amazon/device/iap/catalogue.json";

    /** At most this many receipts go in one answer to getPurchaseUpdates; more come in further batches. */
    static final int BATCH_SIZE = 2;

    private static AppstoreStandIn sCurrent;

    private String mUser;
    private final Map<String, Product> mCatalogue = new HashMap<String, Product>();
    private final List<Receipt> mReceipts = new ArrayList<Receipt>();
    private final Set<String> mFulfilled = new HashSet<String>();
    private int mNextUpdate = 0;

    public AppstoreStandIn() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
            mUser = data.optString("user", null);
            JSONArray products = data.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                mCatalogue.put(p.getString("sku"), new Product(p.getString("sku"), ProductType.valueOf(p.getString("type")),
                        p.getString("price"), p.getString("title"), p.getString("description")));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AppstoreStandIn", "No store data at " + CATALOGUE + ": " + e);
        }
    }

    /** The store PurchasingService talks to from now on. */
    public static synchronized void use(AppstoreStandIn appstore) {
        sCurrent = appstore;
    }

    static synchronized AppstoreStandIn current() {
        if (sCurrent == null) {
            sCurrent = new AppstoreStandIn();
        }
        return sCurrent;
    }

    /** Whether the user pays for the sku they asked to buy: never. */
    protected boolean pays(String sku) {
        return false;
    }

    /** The user's receipts, oldest first: what they have paid for. */
    protected List<Receipt> receipts() {
        return mReceipts;
    }

    synchronized UserDataResponse userData() {
        if (mUser == null) {
            return new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null);
        }
        return new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(mUser));
    }

    synchronized ProductDataResponse productData(Set<String> skus) {
        Map<String, Product> found = new HashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (mCatalogue.containsKey(sku)) {
                found.put(sku, mCatalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        return new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
    }

    synchronized PurchaseResponse purchase(RequestId id, String sku) {
        if (mUser == null) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, null);
        }
        UserData user = new UserData(mUser);
        Product product = mCatalogue.get(sku);
        if (product == null) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
        }
        if (product.getProductType() != ProductType.CONSUMABLE) {
            for (Receipt r : receipts()) {
                if (r.getSku().equals(sku) && !r.isCanceled()) {
                    return new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, null);
                }
            }
        }
        if (!pays(sku)) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null);
        }
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
        mReceipts.add(receipt);
        return new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
    }

    /** The next batch of receipts (from the first when reset); consumables already fulfilled are left out. */
    synchronized PurchaseUpdatesResponse purchaseUpdates(RequestId id, boolean reset) {
        List<Receipt> batch = new ArrayList<Receipt>();
        if (mUser == null) {
            return new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, batch, false);
        }
        List<Receipt> all = receipts();
        if (reset) {
            mNextUpdate = 0;
        }
        while (mNextUpdate < all.size() && batch.size() < BATCH_SIZE) {
            Receipt r = all.get(mNextUpdate++);
            if (r.getProductType() != ProductType.CONSUMABLE || !mFulfilled.contains(r.getReceiptId())) {
                batch.add(r);
            }
        }
        return new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData(mUser),
                batch, mNextUpdate < all.size());
    }

    synchronized void fulfilled(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            mFulfilled.add(receiptId);
        }
    }
}
