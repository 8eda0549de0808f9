package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * The Class bfgVerification.
 */
public abstract class bfgVerification implements bfgURLConnectionListener
{

    /** The Constant TAG. */
    private static final String TAG = "bfgVerification";

    /** The purchase service used when the setting purchase_service names none. */
    static final String PURCHASE_SERVER = "https://sdkpurchase.telvator.com";

    protected String _pid_to_server = null; //used to track what product we should send to the server for verification.

    /** The _retries_running. */
    protected boolean _retries_running;

    /** The _server_tx_time. */
    protected String _server_tx_time;

    /** The key one. */
    protected byte keyOne[];

    /** The key two. */
    protected byte keyTwo[];

    /** The key three. */
    protected byte keyThree[];

    protected byte keyFour[];

    /** The _response data. */
    protected byte _responseData[];

    /** The _verification_in_progress. */
    protected boolean _verification_in_progress;

    /** The v mode. */
    protected int VMODE = 0;

    protected Purchase _current_purchase;
    protected String _current_sku;

    /** The verification request of the current purchase, before standardizeGetURL. */
    protected String mVerifyRequest;

    /** The connection to the purchase service, its response code and answer. */
    private bfgURLConnection mConnection;
    private int mResponseCode;
    private String mResponseString;

    /** The Constant NOTIFICATION_VERIFICATION_STARTED. */
    public static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";

    /** The Constant NOTIFICATION_VERIFICATION_SUCCEEDED. */
    public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";

    /** The Constant NOTIFICATION_VERIFICATION_FAILED. */
    public static final String NOTIFICATION_VERIFICATION_FAILED = "NOTIFICATION_VERIFICATION_FAILED";

    /**
     * Instantiates a new bfg verification.
     */
    public bfgVerification()
    {
        this._current_purchase = null;
        this._retries_running = false;
    }

    /**
     * Parses the response.
     *
     * @param responseString the response string
     * @return true, if successful
     */
    protected boolean parseResponse(String responseString)
    {
        boolean parsedOK = false;
        JSONObject myJObject = null;
        String receipt_data = null;


        try
        {
            myJObject = new JSONObject(responseString);
        }
        catch (JSONException te)
        {
        }

        if (myJObject != null)
        {
            try
            {
                receipt_data = myJObject.getString("receipts");
            }
            catch (JSONException e)
            {
            }
        }

        if (myJObject != null && receipt_data != null && keyOne != null && keyTwo != null && keyThree != null)
        {

            String k1_s = new String(keyOne);
            String k2_s = new String(keyTwo);
            String k3_s = new String(keyThree);
            String k4_s = new String(keyFour);


            byte[] rec_data = Base64.decode(receipt_data, Base64.DEFAULT);
            //the receipt data is encrypted, it only decrypts correctly if it was encrypted
            //with a key that is shared between the client and the server.

            if (bfgCrypto.decryptData(rec_data, k1_s.toCharArray()) != null)
            {
                sendFinalNotifications(true);
                parsedOK = true;
            }
            else if (bfgCrypto.decryptData(rec_data, k3_s.toCharArray()) != null)
            {
                sendFinalNotifications(true);
                parsedOK = true;
            }
            else if (bfgCrypto.decryptData(rec_data, k4_s.toCharArray()) != null)
            {
                sendFinalNotifications(true);
                parsedOK = true;
            }
            else
            {
                //data encrypted with key two reports a failed verification
                if (bfgCrypto.decryptData(rec_data, k2_s.toCharArray()) != null)
                {
                    sendFinalNotifications(false);
                    parsedOK = true;
                }
            }

        }

        return parsedOK;
    }

    protected void sendFinalNotifications(boolean success)
    {
        sendVerificationNotification(success, _pid_to_server);

        if (VMODE != 1)
        {
            if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle &&
                    ((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._consumableSKUs.contains(_pid_to_server))
            {
                //consumable Google SKUs are consumed instead of posting the purchase notifications
                if( !success )
                {
                    // on failure, take the sku out of the jailed list
                    ((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._jailedSKUs.remove(_pid_to_server);
                }

                bfgPurchase.sharedInstance().consumePurchase(_pid_to_server);
            }
            else
            {
                sendPurchaseNotification(success, _pid_to_server);
                sendPurchaseNotificationWithReceipt(success, _current_purchase);
            }
        }

        _current_purchase = null;
        _pid_to_server = null;
    }

    /**
     * Send purchase notification.
     *
     * @param success the success
     * @param pid the pid
     */
    protected void sendPurchaseNotification(boolean success, String pid)
    {
        if(NSNotificationCenter.defaultCenter() != null)
        {
            NSNotification n = NSNotification.notificationWithName((success) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED",pid);
            NSNotificationCenter.defaultCenter().postNotification(n, 0);
        }
    }

    protected void sendPurchaseNotificationWithReceipt(boolean success, Purchase receipt)
    {
        if(NSNotificationCenter.defaultCenter() != null && success)
        {
            NSNotification n = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT",receipt);
            NSNotificationCenter.defaultCenter().postNotification(n, 0);
        }
    }

    /**
     * Send verification notification.
     *
     * @param success the success
     * @param pid the pid
     */
    protected void sendVerificationNotification(boolean success, String pid)
    {
        if(NSNotificationCenter.defaultCenter() != null)
        {
            NSNotification n = NSNotification.notificationWithName((success) ? NOTIFICATION_VERIFICATION_SUCCEEDED : NOTIFICATION_VERIFICATION_FAILED,pid);
            NSNotificationCenter.defaultCenter().postNotification(n, 0);
        }
    }


    /**
     * Send notification that we are starting a new attempt
     * @param pid
     */
    protected void sendVerificationStartedNotification(String pid)
    {
        if(NSNotificationCenter.defaultCenter() != null)
        {
            NSNotification n = NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED,pid);
            NSNotificationCenter.defaultCenter().postNotification(n, 0);
        }
    }

    /**
     * Stores the server transaction time.
     *
     * @param servTxTime the server transaction time
     */
    protected void storeServerTime(String servTxTime)
    {
        int st_i;
        this._server_tx_time = servTxTime;
        st_i = Integer.parseInt(_server_tx_time);
        //we will keep the server time 10 mins early
        st_i -= (10 * 60);
        _server_tx_time = Integer.toString(st_i);
    }

    /**
     * Sets the vMode.
     */
    public void setVMode()
    {
        String known_vmode = bfgSettings.getString("vmode","not_set");
        bfgCrypto vbc = new bfgCrypto();
        String compute_vmode = new String(vbc.genVmodeOne(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));

        if(known_vmode.equals(compute_vmode))
        {
            //we are in mode 1 !
            VMODE = 1;
            return;
        }

        //do it for vmode 2
        compute_vmode = new String(vbc.genVmodeTwo(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));

        if(known_vmode.equals(compute_vmode))
        {
            //we are in mode 2 !
            VMODE = 2;
            return;
        }

        //do it for vmode 3
        compute_vmode = new String(vbc.genVmodeThree(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));

        if(known_vmode.equals(compute_vmode))
        {
            //we are in mode 3 !
            VMODE = 3;
            return;
        }

    }

    /**
     * Starts the purchase of a product: the store's purchase request, whose result comes back to the
     * subclass's onPurchaseFinished.
     *
     * @param pid the product id
     */
    public void start(String pid)
    {
        _pid_to_server = pid;
        bfgPurchase.sharedInstance().completePurchase(pid);
    }

    /**
     * True when no purchase is being verified or waits for a retry.
     */
    public boolean isVerificationQueueEmpty()
    {
        return !_verification_in_progress && _current_purchase == null;
    }

    /**
     * The keys the purchase service's answer may be encrypted under, for this app and device: an answer under
     * key one, three or four verifies the purchase, one under key two refuses it. The purchase service derives
     * the same keys from the app and device (bundle_id, bfgudid) that the request names.
     */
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

    protected abstract boolean client_verification(Purchase p, String error_code);

    /**
     * Sends the verification whose answer did not arrive once more.
     */
    public void retry()
    {
        if (_current_purchase != null && !_verification_in_progress && mVerifyRequest != null)
        {
            _retries_running = true;
            sendVerification();
        }
    }

    /**
     * Sends the request to the purchase service as the settings name it now, with the keys of this device.
     */
    protected void sendVerification()
    {
        setup();
        _verification_in_progress = true;
        mResponseCode = -1;
        mResponseString = null;
        sendVerificationStartedNotification(_pid_to_server);

        mConnection = new bfgURLConnection(bfgUtils.standardizeGetURL("purchase_service", PURCHASE_SERVER, mVerifyRequest), this);
        mConnection.start();
    }

    /**
     * Ends the verification of the current purchase: its connection is cancelled, the queue emptied and the
     * keys wiped.
     */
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

    /** bfgURLConnectionListener: the response code of the purchase service. */
    public void connection(bfgURLConnectionInterface con, int responseCode)
    {
        mResponseCode = responseCode;
    }

    /** bfgURLConnectionListener: the answer of the purchase service, as bytes. */
    public void connection(bfgURLConnectionInterface con, byte[] responseData)
    {
        _responseData = responseData;
    }

    /** bfgURLConnectionListener: the answer of the purchase service, as text. */
    public void connection(bfgURLConnectionInterface con, String responseString)
    {
        mResponseString = responseString;
    }

    /**
     * bfgURLConnectionListener: the answer is complete. Without one the purchase stays queued for retry;
     * otherwise the verification ends.
     */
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
