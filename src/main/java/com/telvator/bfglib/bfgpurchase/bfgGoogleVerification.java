package com.telvator.bfglib.bfgpurchase;

import android.net.Uri;
import android.util.Log;

/**
 * Verification of Google Play purchases by the publisher's purchase service (setting purchase_service).
 * A purchase the store reports is checked on the device (product and developer payload), then sent with
 * its signed data; the service answers {"receipts": ...} encrypted under one of the keys shared with the
 * device (see bfgVerification.parseResponse). A purchase whose answer did not arrive stays in the queue
 * until retry sends it again.
 */
public class bfgGoogleVerification extends bfgVerification
{
    private static final String TAG = "bfgGoogleVerification";

    static final String VERIFY_URL = "VAR_SERVER/3/google_verify.php?product_id=VAR_PID&price=VAR_PRICE&price_micros=VAR_MICROS&currency=VAR_CURRENCY&receipt=VAR_RECEIPT&signature=VAR_SIGNATURE";

    private static bfgGoogleVerification sharedInstance = null;

    private String mExpectedPayload;

    public static synchronized bfgGoogleVerification sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new bfgGoogleVerification();
        }
        return sharedInstance;
    }

    /**
     * A purchase the store reports as made: checked here, then sent to the purchase service.
     */
    public void onPurchaseFinished(GooglePurchase purchase, String price, String priceMicros, String currencyCode, String expectedDeveloperPayload)
    {
        _current_purchase = purchase;
        _current_sku = purchase.getSku();
        mExpectedPayload = expectedDeveloperPayload;
        purchase.setPrice(price);
        purchase.setCurrencyCode(currencyCode);

        if (!client_verification(purchase, "developer_payload_mismatch"))
        {
            return;
        }

        mVerifyRequest = VERIFY_URL
                .replace("VAR_PID", Uri.encode(purchase.getSku()))
                .replace("VAR_PRICE", Uri.encode(price != null ? price : ""))
                .replace("VAR_MICROS", Uri.encode(priceMicros != null ? priceMicros : ""))
                .replace("VAR_CURRENCY", Uri.encode(currencyCode != null ? currencyCode : ""))
                .replace("VAR_RECEIPT", Uri.encode(purchase.getOriginalJson()))
                .replace("VAR_SIGNATURE", Uri.encode(purchase.getSignature()));

        sendVerification();
    }

    /**
     * Checks on the device that the purchase is the one under way and carries the developer payload it was
     * started with; when not, its verification fails at once.
     *
     * @param error_code the reason logged when the check fails
     */
    @Override
    protected boolean client_verification(Purchase p, String error_code)
    {
        GooglePurchase gp = (GooglePurchase)p;
        if (gp != null && gp.getSku().equals(_pid_to_server) && gp.getDeveloperPayload().equals(mExpectedPayload))
        {
            return true;
        }

        Log.e(TAG, "Purchase failed the device check (" + error_code + "): " + p);
        sendFinalNotifications(false);
        _finishAndCleanup();
        return false;
    }

    /**
     * Ends the verification as bfgVerification does, and forgets the expected developer payload.
     */
    @Override
    protected void _finishAndCleanup()
    {
        super._finishAndCleanup();
        mExpectedPayload = null;
    }
}
