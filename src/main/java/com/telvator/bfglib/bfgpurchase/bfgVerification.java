package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class bfgVerification.
 */
public abstract class bfgVerification
{

    /** The Constant TAG. */
    private static final String TAG = "bfgVerification";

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

    protected abstract void setup();
    protected abstract boolean client_verification(Purchase p, String error_code);
    protected abstract void retry();
    protected abstract void _finishAndCleanup();
}
