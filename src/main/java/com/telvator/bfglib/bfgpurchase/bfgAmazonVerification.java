package com.telvator.bfglib.bfgpurchase;

import android.net.Uri;
import android.util.Log;

/**
 * Verification of Amazon Appstore purchases by the publisher's purchase service (setting purchase_service).
 * A receipt the store hands over is checked on the device (the purchase under way, for the signed-in user),
 * then sent with its receipt id and user, which the service checks with the store; the service answers
 * {"receipts": ...} encrypted under one of the keys shared with the device (see bfgVerification.parseResponse).
 * A purchase whose answer did not arrive stays in the queue until retry sends it again; once verification
 * ends, the purchase is no longer under way.
 */
public class bfgAmazonVerification extends bfgVerification
{
    private static final String TAG = "bfgAmazonVerification";

    static final String VERIFY_URL = "VAR_SERVER/3/amazon_verify.php?product_id=VAR_PID&price=VAR_PRICE&currency=VAR_CURRENCY&receipt=VAR_RECEIPT&receipt_id=VAR_RECEIPT_ID&user_id=VAR_USER&sandbox=VAR_SANDBOX";

    private static bfgAmazonVerification sharedInstance = null;

    public static synchronized bfgAmazonVerification sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new bfgAmazonVerification();
        }
        return sharedInstance;
    }

    /**
     * A purchase the store reports as made: checked here, then sent to the purchase service.
     */
    public void onPurchaseFinished(AmazonPurchase purchase)
    {
        _current_purchase = purchase;
        _current_sku = purchase.getSku();

        if (!client_verification(purchase, "purchase_not_under_way"))
        {
            return;
        }

        mVerifyRequest = VERIFY_URL
                .replace("VAR_PID", Uri.encode(purchase.getSku()))
                .replace("VAR_PRICE", Uri.encode(purchase.getPrice()))
                .replace("VAR_CURRENCY", Uri.encode(purchase.getCurrencyCode() != null ? purchase.getCurrencyCode() : ""))
                .replace("VAR_RECEIPT_ID", Uri.encode(purchase.getReceiptId()))
                .replace("VAR_RECEIPT", Uri.encode(purchase.getReceipt()))
                .replace("VAR_USER", Uri.encode(purchase.getUserId()))
                .replace("VAR_SANDBOX", purchase.isSandbox() ? "1" : "0");

        sendVerification();
    }

    /**
     * Checks on the device that the receipt is for the purchase under way and was bought by the signed-in
     * user; when not, its verification fails at once.
     *
     * @param error_code the reason logged when the check fails
     */
    @Override
    protected boolean client_verification(Purchase p, String error_code)
    {
        AmazonPurchase ap = (AmazonPurchase)p;
        bfgPurchase store = bfgPurchase.sharedInstance();
        if (ap != null && ap.getSku().equals(_pid_to_server) && ap.getUserId() != null
                && ap.getUserId().equals(store.getCurrentUser())
                && store instanceof bfgPurchaseAmazon && ((bfgPurchaseAmazon)store).isPurchaseActive(ap.getSku()))
        {
            return true;
        }

        Log.e(TAG, "Purchase failed the device check (" + error_code + "): " + p);
        sendFinalNotifications(false);
        _finishAndCleanup();
        return false;
    }

    /**
     * Ends the verification as bfgVerification does, and the purchase of its product at the store.
     */
    @Override
    protected void _finishAndCleanup()
    {
        // the purchase is no longer under way: the product may be bought again
        if (_current_sku != null && bfgPurchase.sharedInstance() instanceof bfgPurchaseAmazon)
        {
            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).cancelPurchase(_current_sku);
        }
        super._finishAndCleanup();
    }
}
