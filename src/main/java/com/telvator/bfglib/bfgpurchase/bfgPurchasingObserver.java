/*
 * Receives Amazon Appstore in-app purchasing callbacks and hands each response to its own
 * AsyncTask, so the handling runs off the UI thread. A successful user data response stores the
 * user as the current user on the shared bfgPurchase instance, then asks for purchase updates from
 * the start. Purchase updates for any other user are dropped. ENTITLED and CONSUMABLE receipts are
 * reported fulfilled, and further batches are requested while more remain. A purchase made under a
 * different user switches the current user and restarts the updates. The casts assume the shared
 * bfgPurchase instance is a bfgPurchaseAmazon.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the PurchasingListener interface that handles the
 * response from the Amazon Appstore. This Observer uses different
 * styles of AsyncTasks to perform the work necessary to handle the response
 * from the Amazon Appstore.
 * The AsyncTasks insure that the work done will occur off the UI thread.
 */
public class bfgPurchasingObserver implements PurchasingListener
{
    private static final String TAG = "bfgPurchasingObserver";

    /**
     * The Activity used for getting SharedPreferences.
     */
    private final Activity mActivity;

    /**
     * Tracks PurchaseUpdates request ids; an id is removed once its
     * response has been received.
     */
    private Set<String> mUnfiltertedPurchaseUpdateRequests;

    /**
     * Creates a new bfgPurchasingObserver for the given Activity.
     *
     * @param activity the Activity to use when retrieving
     * SharedPreferences.
     */
    public bfgPurchasingObserver(final Activity activity)
    {
        mActivity = activity;
        // Wrapped in a synchronized set because it is read and changed from the AsyncTask
        // background threads, not from the thread that built the observer.
        mUnfiltertedPurchaseUpdateRequests =
                Collections.synchronizedSet(new HashSet<String>());
    }

    private SharedPreferences getSharedPreferencesForCurrentUser()
    {
        // The preferences file is named after the current user string, so each Amazon user gets
        // separate stored data; the current user must be set before this is called.
        final String currentUser =
                bfgPurchase.sharedInstance().getCurrentUser();
        return mActivity.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Convenience method to initiate the sending of a PurchaseUpdatesRequest.
     *
     * @param reset whether or not the item data should be reset when
     * retrieving purchase updates.
     */
    public void initiatePurchaseUpdatesRequest(final boolean reset)
    {
        // With reset true the store returns the purchase history from the beginning; with false it
        // continues from where the previous updates response stopped, which is how the batches
        // below are chained.
        PurchasingService.getPurchaseUpdates(reset);
    }

    /**
     * Use this data to authenticate the buyer.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response)
    {
        new UserDataResponseAsyncTask().execute(response);
    }

    /**
     * Use this data to render your product page.
     */
    public void onProductDataResponse(final ProductDataResponse response)
    {
        new ProductDataAsyncTask().execute(response);
    }

    /**
     * Use this data to deliver content to the buyer and
     * call notifyFulfillment.
     */
    public void onPurchaseResponse(final PurchaseResponse response)
    {
        new PurchaseAsyncTask().execute(response);
    }

    /**
     * Use this data to deliver content to the buyer and
     * call notifyFulfillment for every unfulfilled receipt
     * in the response.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    /**
     * Process user data response.
     */
    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final UserDataResponse... params)
        {

            boolean initiatePurchaseUpdatesRequest = false;
            // Only the first argument is read, since each callback executes its task with exactly
            // one response.
            final UserDataResponse response = params[0];

            // Only SUCCESSFUL sets the flag; FAILED and NOT_SUPPORTED return false, so no updates
            // request follows.
            switch (response.getRequestStatus())
            {
                case SUCCESSFUL:
                    final UserData userData = response.getUserData();
                    // The user id is kept as UserData.toString(), and the update and purchase
                    // tasks compare against that same string, so every site must build it the same
                    // way.
                    final String data = userData.toString();
                    bfgPurchase.sharedInstance().setCurrentUser(data);
                    initiatePurchaseUpdatesRequest = true;
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }
            return initiatePurchaseUpdatesRequest;
        }

        @Override
        protected void onPostExecute(final Boolean initiatePurchaseUpdatesRequest)
        {
            super.onPostExecute(initiatePurchaseUpdatesRequest);

            // onPostExecute runs on the UI thread, so the full-history updates request is issued
            // from there once the user is known.
            if (initiatePurchaseUpdatesRequest)
            {
                initiatePurchaseUpdatesRequest(true);
            }
        }
    }

    /**
     * Process product data response.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void>
    {
        @Override
        protected Void doInBackground(final ProductDataResponse... params)
        {
            final ProductDataResponse response = params[0];

            switch (response.getRequestStatus())
            {
                case NOT_SUPPORTED:
                    // Unavailable SKUs are only logged; the returned products are still forwarded
                    // below.
                    for (final String s : response.getUnavailableSkus())
                    {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                    // falls through to report the product data as well

                case SUCCESSFUL:
                    // A FAILED status matches no case, so no product reaches bfgPurchaseAmazon and
                    // the task just returns null.
                    final Map<String, Product> products = response.getProductData();
                    Product product;
                    for (final String key : products.keySet())
                    {
                        product = products.get(key);
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                product.getTitle(),
                                product.getProductType(),
                                product.getSku(),
                                product.getPrice(),
                                product.getDescription()));

                        //Add code here to store data about the product if needed.
                    }
                    break;
            }
            return null;
        }
    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final PurchaseUpdatesResponse... params)
        {
            boolean successful = false;
            final PurchaseUpdatesResponse response = params[0];
            // The current user is read once, before the checks, so a user change made by another
            // task during this run is not seen here.
            final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();

            if (response.getUserData() == null)
            {
                Log.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            }

            // ignore responses that belong to a different user
            if (!response.getUserData().toString().equals(currentUser))
            {
                return false;
            }

            // The request id is removed whether or not it was tracked, and the response is
            // processed either way.
            final String requestId = response.getRequestId().toString();
            if (mUnfiltertedPurchaseUpdateRequests.contains(requestId))
            {
                mUnfiltertedPurchaseUpdateRequests.remove(requestId);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(response);


            // The completion callback just above runs for every status, FAILED included; only
            // SUCCESSFUL goes on to handle receipts.
            switch (response.getRequestStatus())
            {
                case SUCCESSFUL:
                    for (final Receipt receipt : response.getReceipts())
                    {
                        switch (receipt.getProductType())
                        {
                            // ENTITLED and CONSUMABLE receipts are both reported FULFILLED; other
                            // product types get no fulfillment call but are still passed to
                            // printReceipt.
                            case ENTITLED:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                                        FulfillmentResult.FULFILLED);
                                break;
                            case CONSUMABLE:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                                        FulfillmentResult.FULFILLED);
                                break;
                            default:
                                break;
                        }
                        printReceipt(receipt);
                    }
                    /*
                     * Request the next batch of purchase updates
                     * if it has more updates.
                     */
                    if (response.hasMore())
                    {
                        // The next batch comes back through onPurchaseUpdatesResponse as a new
                        // task, so a history of three batches takes three responses;
                        // onPurchaseUpdatesLastBatchProcessed is called only after the one where
                        // hasMore is false.
                        initiatePurchaseUpdatesRequest(false);
                    }
                    else
                    {
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
                    }
                    // True only for a SUCCESSFUL status; early returns for a missing or different
                    // user give false.
                    successful = true;
                    break;

                case FAILED:
                    break;

                case NOT_SUPPORTED:
                    break;
            }
            return successful;
        }

        @Override
        protected void onPostExecute(final Boolean successful)
        {
            super.onPostExecute(successful);


            if (successful)
            {
            }
        }
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final PurchaseResponse... params)
        {
            boolean initiatePurchaseUpdatesRequest = false;
            final PurchaseResponse response = params[0];
            final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
            // With no Amazon user signed in, the response is not forwarded to bfgPurchaseAmazon at
            // all.
            if (response.getUserData() == null)
            {
                Log.d(TAG, "No user currently logged into the Amazon client.");
                return initiatePurchaseUpdatesRequest;
            }

            // Unlike the updates task, a different user is adopted rather than ignored. A
            // full-history updates request starts at once from the background thread, and this
            // purchase is still processed afterwards.
            if (!response.getUserData().toString().equals(currentUser))
            {
                bfgPurchase.sharedInstance().setCurrentUser(response.getUserData().toString());
                initiatePurchaseUpdatesRequest(true);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(response);

            switch (response.getRequestStatus())
            {
                case SUCCESSFUL:
                    // The receipt is fulfilled directly here, and the flag is also set so that an
                    // updates request can follow the purchase.
                    printReceipt(response.getReceipt());
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    initiatePurchaseUpdatesRequest = true;
                    break;

                // An item the user already owns is not fulfilled again here; it only sets the flag
                // for an updates request.
                case ALREADY_PURCHASED:
                    initiatePurchaseUpdatesRequest = true;
                    break;

                case INVALID_SKU:
                    break;

                case FAILED:
                    break;
                case NOT_SUPPORTED:
                    break;
            }

            return initiatePurchaseUpdatesRequest;
        }

        @Override
        protected void onPostExecute(Boolean intiatePurchaseUpdatesRequest) {
            super.onPostExecute(intiatePurchaseUpdatesRequest);

            if (intiatePurchaseUpdatesRequest)
            {
            }
        }
    }

    private void printReceipt(final Receipt receipt) {
    }
}
