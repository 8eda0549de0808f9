/*
 * startSetup binds the service once, and the helper counts as set up only when isBillingSupported
 * answers OK. Every later operation first checks that flag and the disposed flag. Purchase,
 * inventory and consume operations take one busy flag through flagStartAsync and give it back
 * through flagEndAsync. The purchase flow holds that flag until handleActivityResult sees its
 * request code. Inventory and consume work runs on its own thread, and posts its result to the
 * main-thread handler, which clears the busy flag before it calls the listener.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) for the app's one-time products: binds it
 * (startSetup), reads what the user owns and the products' details (queryInventoryAsync), starts the
 * store's buy screen (launchPurchaseFlow; the screen's answer arrives through handleActivityResult) and
 * consumes purchases (consumeAsync). Purchases count only when their signature holds under the store's
 * public key. One operation runs at a time: another one asked for meanwhile is refused with an
 * IllegalStateException. Listeners are called on the main thread.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    // the store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // this helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The negative codes never come from the store. They are made in this class for failures found
     * locally, such as a malformed bundle, a failed signature check or a missing token.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed to every service call, including isBillingSupported during setup.
     */
    static final int API_VERSION = 3;

    /**
     * Together with setPackage below, this makes the bind intent explicit, so only the Play Store
     * package's service is bound.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, GooglePurchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    protected final Context mContext;
    /**
     * Background threads post their results through this main-looper handler, so listeners and the
     * flagEndAsync of async operations run on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mSignatureBase64;

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only when isBillingSupported returns OK; dispose clears it, and checkSetupDone throws
     * while it is false.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    /**
     * True from flagStartAsync until flagEndAsync; mAsyncOperation holds the name shown in the
     * exception thrown when a second operation is refused.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    private int mRequestCode;
    /**
     * Non-null only while a buy screen started by launchPurchaseFlow awaits its answer;
     * handleActivityResult treats null as no flow pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx the app's context
     * @param base64PublicKey the store's public key for the app (Base64 of its X.509 form)
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Holding the application context lets the service binding outlive the activity that
        // created the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service; the listener hears whether in-app billing can be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        // A failed setup leaves mSetupDone false, so startSetup may be called again after a
        // refusal.
        if (mSetupDone)
        {
            throw new IllegalStateException("IabHelper is already set up.");
        }

        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed)
                {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try
                {
                    // asInterface yields null for a null binder, which is treated as billing
                    // unavailable without calling the service.
                    response = (mService == null) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }

                // Any other answer, including a remote exception, leaves the helper not set up,
                // and the listener receives that code with the failure message.
                if (response == BILLING_RESPONSE_RESULT_OK)
                {
                    mSetupDone = true;
                }
                if (listener != null)
                {
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not available."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try
        {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            // A SecurityException from bindService is handled like a refused bind.
            bound = false;
        }
        // When the bind fails, onServiceConnected never runs, so the listener is told here
        // instead, synchronously inside startSetup.
        if (!bound)
        {
            mServiceConn = null;
            if (listener != null)
            {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Unbinds the service; the helper can no longer be used.
     */
    public void dispose()
    {
        mSetupDone = false;
        if (mServiceConn != null)
        {
            // mServiceConn is non-null only after a successful bind, so unbindService is called
            // only for a binding that exists.
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mDisposed = true;
        mService = null;
        // Dropping the listener makes a later handleActivityResult return false. Pending
        // background results check mDisposed and skip their listeners.
        mPurchaseListener = null;
    }

    /**
     * Starts the store's buy screen for a product. Its answer must be handed to handleActivityResult.
     *
     * @param extraData the developer payload the store keeps with the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Both checks throw before anything is sent: the first when the helper is not set up or is
        // disposed, the second when another operation holds the busy flag.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        IabResult result;
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                result = new IabResult(response, "Unable to buy item");
            }
            else
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored only when the buy screen is about to
                // start. The busy flag stays set until handleActivityResult receives the answer.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The answer arrives in the activity's onActivityResult, which must pass it on to
                // handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }

        // On every failure path, the flag is released and the listener is called synchronously
        // with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null)
        {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the buy screen's answer.
     *
     * @return true if the result belonged to the purchase flow under way
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result with another request code, or one that arrives when no flow is pending (none
        // started, already answered, or disposed), is left to the caller and changes no state.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }

        // The listener is cleared and the busy flag released before the answer is examined. Every
        // outcome below therefore ends the flow, and a second delivery of the same result returns
        // false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        GooglePurchase purchase = null;
        if (data == null)
        {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        }
        else
        {
            // Extras without RESPONSE_CODE count as OK, so then resultCode alone decides.
            int response = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Example: RESULT_OK with response 0 but no signature gives -1006. RESULT_OK with
            // response 7 gives result 7, described as Item Already Owned.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            {
                if (purchaseData == null || dataSignature == null)
                {
                    result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature");
                }
                else if (!verifyPurchase(purchaseData, dataSignature))
                {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
                else
                {
                    try
                    {
                        purchase = new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    }
                    catch (JSONException e)
                    {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                // The store's own code is passed through to the listener.
                result = new IabResult(response, "Problem purchasing item.");
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // RESULT_CANCELED maps to -1005 whatever response code the extras hold.
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            }
            else
            {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }

        if (listener != null)
        {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Reads what the user owns and, when querySkuDetails, the details of the owned products and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        // The service calls block, so they run off the caller's thread; the busy flag stays set
        // until the posted runnable clears it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GoogleInventory inv = new GoogleInventory();
                IabResult result;
                try
                {
                    int response = queryPurchases(inv);
                    // Product details are asked for only when the owned-purchases query succeeded
                    // and querySkuDetails is true.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(inv, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }

                final IabResult finalResult = result;
                // On any failure the listener gets a null inventory, even when some pages of
                // purchases were read before the failure.
                final GoogleInventory finalInv = result.isSuccess() ? inv : null;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The busy flag is released even after dispose, but the listener is
                        // skipped once the helper is disposed.
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                        {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    /**
     * Consumes an owned purchase, so that it can be bought again.
     */
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        flagStartAsync("consume");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                String token = purchase.getToken();
                // GooglePurchase reads purchaseToken with optString, so an absent token is "" and
                // reports -1007 without calling the service.
                if (TextUtils.isEmpty(token))
                {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                }
                else
                {
                    try
                    {
                        // The store's code is returned as the result; for example, 8 means the
                        // item is not owned.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                    catch (RemoteException e)
                    {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }

                final IabResult finalResult = result;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                        {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    // the purchases the user owns, those whose signature holds
    private int queryPurchases(GoogleInventory inv) throws RemoteException, JSONException
    {
        // A null token asks for the first page. Each page may return a continuation token, and the
        // loop ends when that token is null or empty.
        String continueToken = null;
        do
        {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Missing lists, or lists of different lengths, stop the query with -1002. Purchases
            // from earlier pages stay in inv, but queryInventoryAsync then drops the inventory.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size())
            {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                // A purchase whose signature fails is logged and skipped; the query itself still
                // succeeds.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                {
                    inv.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                }
                else
                {
                    Log.w(TAG, "Purchase signature verification FAILED, purchase ignored: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continueToken));

        return BILLING_RESPONSE_RESULT_OK;
    }

    // the details of the owned products and of moreSkus
    private int querySkuDetails(GoogleInventory inv, List<String> moreSkus) throws RemoteException, JSONException
    {
        // Owned skus come first, then each sku of moreSkus not already present. For example, owned
        // [a] and moreSkus [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask for, the service is not called and the result is OK.
        if (skuList.isEmpty())
        {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return response;
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (responseList == null)
        {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : responseList)
        {
            // Each JSON string in the list becomes one SkuDetails in the inventory.
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // true when the signature of the purchase data holds under the store's public key (SHA1withRSA)
    boolean verifyPurchase(String signedData, String signature)
    {
        // An empty data, signature or key string fails at once, without any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
        {
            return false;
        }
        try
        {
            // The key is decoded from Base64 and rebuilt on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data's bytes use the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // Malformed Base64 throws IllegalArgumentException, and a bad key or signature throws
            // GeneralSecurityException; both mean not verified rather than an error passed on.
            return false;
        }
    }

    static int getResponseCodeFromBundle(Bundle b)
    {
        Object o = b.get("RESPONSE_CODE");
        if (o == null)
        {
            return BILLING_RESPONSE_RESULT_OK; // the store leaves it out when all went well
        }
        // Any Number gives its int value, for example Integer 7 gives 7; a value of another type
        // gives -1002.
        return (o instanceof Number) ? ((Number)o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    static int getResponseCodeFromIntent(Intent i)
    {
        Bundle extras = i.getExtras();
        // An intent without extras counts as OK.
        return (extras == null) ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    /** A readable name for a response code. */
    public static String getResponseDesc(int code)
    {
        // Known codes read as code:text, for example -1003 gives "-1003:Purchase signature
        // verification failed"; an unlisted code such as 5 gives "5:Unknown".
        switch (code)
        {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            default: return code + ":Unknown";
        }
    }

    private void checkNotDisposed()
    {
        if (mDisposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation)
    {
        checkNotDisposed();
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Stays true for the whole time a buy screen awaits its answer, not only while a background
     * thread runs.
     */
    boolean isAsyncInProgress()
    {
        return mAsyncInProgress;
    }

    void flagStartAsync(String operation)
    {
        // The exception names both the refused operation and the one holding the flag.
        if (mAsyncInProgress)
        {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Called from the posted runnable for inventory and consume, and directly on the failure paths
     * of launchPurchaseFlow and in handleActivityResult.
     */
    void flagEndAsync()
    {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
