package com.telvator.bfglib.bfgpurchase;

/**
 * An Amazon Appstore purchase: the store's receipt for a product, with the receipt id and the user who bought
 * it. Amazon does not sign its receipts; the purchase service checks the receipt id and user with the store.
 */
public class AmazonPurchase extends Purchase
{
    private final String mReceiptId;
    private final String mUserId;
    private final boolean mSandbox;
    private String mReceipt = "";

    /**
     * @param itemType the product type (ENTITLED, CONSUMABLE, SUBSCRIPTION)
     * @param originalJson the store's receipt as it gave it
     * @param sandbox whether the store library runs in sandbox mode
     */
    public AmazonPurchase(String itemType, String originalJson, String sku, String receiptId, String userId, boolean sandbox, String currencyCode)
    {
        super(itemType, sku, originalJson, null);
        mReceiptId = receiptId;
        mUserId = userId;
        mSandbox = sandbox;
        mCurrencyCode = currencyCode;
    }

    public String getReceiptId()
    {
        return mReceiptId;
    }

    /** The store user who bought it. */
    public String getUserId()
    {
        return mUserId;
    }

    public boolean isSandbox()
    {
        return mSandbox;
    }

    /** The receipt as it is sent for verification (JSON of its type, receipt id and sku). */
    public String getReceipt()
    {
        return mReceipt;
    }

    public void setReceipt(String receipt)
    {
        mReceipt = receipt;
    }
}
