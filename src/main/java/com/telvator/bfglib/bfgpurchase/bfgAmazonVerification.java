package com.telvator.bfglib.bfgpurchase;

import android.net.Uri;
import android.util.Log;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Verification of Amazon Appstore purchases by the publisher's purchase service (setting purchase_service).
 * A receipt the store hands over is checked on the device (the purchase under way, for the signed-in user),
 * then sent with its receipt id and user, which the service checks with the store; the service answers
 * {"receipts": ...} encrypted under one of the keys shared with the device (see bfgVerification.parseResponse).
 * A purchase whose answer did not arrive stays in the queue until retry sends it again; once verification
 * ends, the purchase is no longer under way.
 */
public class bfgAmazonVerification extends bfgVerification implements bfgURLConnectionListener
{
    private static final String TAG = "bfgAmazonVerification";

    static final String VERIFY_URL = "VAR_SERVER/3/amazon_verify.php?product_id=VAR_PID&price=VAR_PRICE&currency=VAR_CURRENCY&receipt=VAR_RECEIPT&receipt_id=VAR_RECEIPT_ID&user_id=VAR_USER&sandbox=VAR_SANDBOX";

    private static bfgAmazonVerification sharedInstance = null;

    private String mVerifyURL;
    private bfgURLConnection mConnection;
    private int mResponseCode;
    private String mResponseString;

    public static synchronized bfgAmazonVerification sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new bfgAmazonVerification();
        }
        return sharedInstance;
    }

    /**
     * Starts the purchase of a product: the store's purchase request, whose receipt comes back to onPurchaseFinished.
     */
    public void start(String pid)
    {
        bfgPurchase.sharedInstance().completePurchase(pid);
    }

    /**
     * A purchase the store reports as made: checked here, then sent to the purchase service.
     */
    public void onPurchaseFinished(AmazonPurchase purchase)
    {
        _current_purchase = purchase;
        _current_sku = purchase.getSku();
        _pid_to_server = purchase.getSku();

        if (!client_verification(purchase, "purchase_not_under_way"))
        {
            return;
        }

        setup();

        mVerifyURL = bfgUtils.standardizeGetURL("purchase_service", bfgGoogleVerification.PURCHASE_SERVER, VERIFY_URL
                .replace("VAR_PID", Uri.encode(purchase.getSku()))
                .replace("VAR_PRICE", Uri.encode(purchase.getPrice()))
                .replace("VAR_CURRENCY", Uri.encode(purchase.getCurrencyCode() != null ? purchase.getCurrencyCode() : ""))
                .replace("VAR_RECEIPT_ID", Uri.encode(purchase.getReceiptId()))
                .replace("VAR_RECEIPT", Uri.encode(purchase.getReceipt()))
                .replace("VAR_USER", Uri.encode(purchase.getUserId()))
                .replace("VAR_SANDBOX", purchase.isSandbox() ? "1" : "0"));

        sendVerification();
    }

    /**
     * True when no purchase is being verified or waits for a retry.
     */
    public boolean isVerificationQueueEmpty()
    {
        return !_verification_in_progress && _current_purchase == null;
    }

    /**
     * Sends the verification whose answer did not arrive once more.
     */
    @Override
    public void retry()
    {
        if (_current_purchase != null && !_verification_in_progress && mVerifyURL != null)
        {
            _retries_running = true;
            sendVerification();
        }
    }

    /**
     * The keys the purchase service's answer may be encrypted under, for this app and device: an answer under
     * key one, three or four verifies the purchase, one under key two refuses it. The purchase service derives
     * the same keys from the app and device (bundle_id, bfgudid) that the request names.
     */
    @Override
    protected void setup()
    {
        bfgCrypto crypto = new bfgCrypto();
        byte[] app = bfgUtils.getAppIdentifier().toLowerCase(Locale.getDefault()).getBytes();
        String udid = bfgUtils.bfgUDID();

        keyOne = crypto.genPublicKey(app, (udid + ":1").getBytes(), bfgConsts.CONST_BYTE_KEY);
        keyTwo = crypto.genPublicKey(app, (udid + ":2").getBytes(), bfgConsts.CONST_BYTE_KEY);
        keyThree = crypto.genPublicKey(app, (udid + ":3").getBytes(), bfgConsts.CONST_BYTE_KEY);
        keyFour = crypto.genPublicKey(app, (udid + ":4").getBytes(), bfgConsts.CONST_BYTE_KEY);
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

    private void sendVerification()
    {
        _verification_in_progress = true;
        mResponseCode = -1;
        mResponseString = null;
        sendVerificationStartedNotification(_pid_to_server);

        mConnection = new bfgURLConnection(mVerifyURL, this);
        mConnection.start();
    }

    @Override
    protected void _finishAndCleanup()
    {
        if (mConnection != null)
        {
            mConnection.cancelConnection();
            mConnection = null;
        }
        // the purchase is no longer under way: the product may be bought again
        if (_current_sku != null && bfgPurchase.sharedInstance() instanceof bfgPurchaseAmazon)
        {
            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).cancelPurchase(_current_sku);
        }
        _verification_in_progress = false;
        _retries_running = false;
        _current_purchase = null;
        _current_sku = null;
        _pid_to_server = null;
        mVerifyURL = null;
        for (byte[] key : new byte[][] { keyOne, keyTwo, keyThree, keyFour })
        {
            if (key != null)
            {
                Arrays.fill(key, (byte)0);
            }
        }
        keyOne = keyTwo = keyThree = keyFour = null;
    }

    // bfgURLConnectionListener: the purchase service's answer
    public void connection(bfgURLConnectionInterface con, int responseCode)
    {
        mResponseCode = responseCode;
    }

    public void connection(bfgURLConnectionInterface con, byte[] responseData)
    {
        _responseData = responseData;
    }

    public void connection(bfgURLConnectionInterface con, String responseString)
    {
        mResponseString = responseString;
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface con)
    {
        if (con != mConnection)
        {
            return;
        }
        mConnection = null;
        _verification_in_progress = false;

        if (mResponseCode < 200 || mResponseCode >= 300 || mResponseString == null)
        {
            // no answer: the purchase stays queued for retry
            Log.e(TAG, "Purchase service did not answer (" + mResponseCode + "); " + _pid_to_server + " waits for retry.");
            _retries_running = false;
            return;
        }

        if (!parseResponse(mResponseString))
        {
            // an answer under none of the keys verifies nothing
            Log.e(TAG, "Purchase service answer not understood; verification of " + _pid_to_server + " failed.");
            sendFinalNotifications(false);
        }
        _finishAndCleanup();
    }
}
