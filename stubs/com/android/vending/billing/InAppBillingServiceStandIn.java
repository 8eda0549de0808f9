// Stand-in for Google Play's in-app billing service and its buy screen; not the real SDK.
// It answers UNPAID: a buy ends without a purchase. Only a subclass in the tests may pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingServiceStandIn extends Service {
    /** What a client binds with, and the name the service answers under. */
    public static final Intent BIND_INTENT =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    public static final ComponentName NAME =
            new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());

    static final int BILLING_OK = 0, BILLING_ERROR = 6, BILLING_ITEM_NOT_OWNED = 8;

    private static KeyPair sKeys;
    static InAppBillingServiceStandIn sRunning;

    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>(); // sku -> purchase data

    /** The key pair the store signs purchases with (one per process). */
    static synchronized KeyPair keys() {
        if (sKeys == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                sKeys = gen.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeys;
    }

    /** The store's public key as apps are given it: Base64 of its X.509 encoding. */
    public static String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    /**
     * Adds a product to the store's catalogue: its details as the service gives them, JSON with "productId" and
     * any of "price", "price_amount_micros", "price_currency_code", "title", "description".
     */
    public void putProduct(String detailsJson) throws JSONException {
        JSONObject o = new JSONObject(detailsJson);
        o.put("type", "inapp");
        mCatalogue.put(o.getString("productId"), o);
    }

    /** Whether buys are paid: never here. */
    protected boolean pays() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion >= 3 && "inapp".equals(type)) ? BILLING_OK : 3;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mCatalogue.containsKey(sku)) {
                    details.add(mCatalogue.get(sku).toString());
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            if (!mCatalogue.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", 4); // item unavailable
                return b;
            }
            if (mOwned.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", 7); // already owned
                return b;
            }
            Intent buy = new Intent(InAppBillingServiceStandIn.this, BuyActivity.class)
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("payload", developerPayload)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            b.putInt("RESPONSE_CODE", BILLING_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (JSONObject p : mOwned.values()) {
                items.add(p.optString("productId"));
                data.add(p.toString());
                signatures.add(sign(p.toString()));
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, JSONObject> e : mOwned.entrySet()) {
                if (e.getValue().optString("purchaseToken").equals(purchaseToken)) {
                    mOwned.remove(e.getKey());
                    return BILLING_OK;
                }
            }
            return BILLING_ITEM_NOT_OWNED;
        }
    };

    static String sign(String data) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys().getPrivate());
            s.update(data.getBytes());
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's buy screen: ends at once with the store's answer as its result. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent();
            InAppBillingServiceStandIn store = sRunning;
            if (store == null || !store.pays()) {
                result.putExtra("RESPONSE_CODE", BILLING_ERROR); // not paid
                setResult(Activity.RESULT_OK, result);
            } else {
                try {
                    JSONObject p = new JSONObject();
                    p.put("orderId", "standin." + UUID.randomUUID());
                    p.put("packageName", getIntent().getStringExtra("packageName"));
                    p.put("productId", getIntent().getStringExtra("sku"));
                    p.put("purchaseTime", System.currentTimeMillis());
                    p.put("purchaseState", 0);
                    p.put("developerPayload", getIntent().getStringExtra("payload"));
                    p.put("purchaseToken", UUID.randomUUID().toString());
                    synchronized (store.mBinder) { // the binder's calls come from other threads
                        store.mOwned.put(p.getString("productId"), p);
                    }
                    result.putExtra("RESPONSE_CODE", BILLING_OK);
                    result.putExtra("INAPP_PURCHASE_DATA", p.toString());
                    result.putExtra("INAPP_DATA_SIGNATURE", sign(p.toString()));
                    setResult(Activity.RESULT_OK, result);
                } catch (JSONException e) {
                    result.putExtra("RESPONSE_CODE", BILLING_ERROR);
                    setResult(Activity.RESULT_OK, result);
                }
            }
            finish();
        }
    }
}
