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
 * Verification of Google Play purchases by the publisher's purchase service (setting purchase_service).
 * A purchase the store reports is checked on the device (product and developer payload), then sent with
 * its signed data; the service answers {"receipts": ...} encrypted under one of the keys shared with the
 * device (see bfgVerification.parseResponse). A purchase whose answer did not arrive stays in the queue
 * until retry sends it again.
 */
public class bfgGoogleVerification extends bfgVerification implements bfgURLConnectionListener
{
    private static final String TAG = "bfgGoogleVerification";

    static final String PURCHASE_SERVER = "https://sdkpurchase.telvator.com";
    static final String VERIFY_URL = "VAR_SERVER/3/google_verify.php?product_id=VAR_PID&price=VAR_PRICE&price_micros=VAR_MICROS&currency=VAR_CURRENCY&receipt=VAR_RECEIPT&signature=VAR_SIGNATURE";

    private static bfgGoogleVerification sharedInstance = null;

    private String mExpectedPayload;
    private String mVerifyRequest;
    private bfgURLConnection mConnection;
    private int mResponseCode;
    private String mResponseString;

    public static synchronized bfgGoogleVerification sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new bfgGoogleVerification();
        }
        return sharedInstance;
    }

    /**
     * Starts the purchase of a product: the store's purchase flow, whose result comes back to onPurchaseFinished.
     */
    public void start(String pid)
    {
        bfgPurchase.sharedInstance().completePurchase(pid);
    }

    /**
     * A purchase the store reports as made: checked here, then sent to the purchase service.
     */
    public void onPurchaseFinished(GooglePurchase purchase, String price, String priceMicros, String currencyCode, String expectedDeveloperPayload)
    {
        _current_purchase = purchase;
        _current_sku = purchase.getSku();
        _pid_to_server = purchase.getSku();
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
        if (_current_purchase != null && !_verification_in_progress && mVerifyRequest != null)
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

    // sends the request to the purchase service as the settings name it now, with the keys of this device
    private void sendVerification()
    {
        setup();
        _verification_in_progress = true;
        mResponseCode = -1;
        mResponseString = null;
        sendVerificationStartedNotification(_pid_to_server);

        mConnection = new bfgURLConnection(bfgUtils.standardizeGetURL("purchase_service", PURCHASE_SERVER, mVerifyRequest), this);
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
        _verification_in_progress = false;
        _retries_running = false;
        _current_purchase = null;
        _current_sku = null;
        _pid_to_server = null;
        mExpectedPayload = null;
        mVerifyRequest = null;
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
