/*
 * Each request for an inventory query, consume or purchase flow is wrapped in a Runnable and
 * passed to request. The request runs at once if the helper is idle and nothing is waiting.
 * Otherwise it joins a FIFO queue of at most queueSize entries. When the superclass flags an async
 * operation's end, flagEndAsync posts runNext to mHandler, which starts the head of the queue if
 * the helper is still idle. dispose empties the queue so nothing waiting starts afterwards.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * An IabHelper that queues an operation asked for while another one runs, instead of refusing it; the
 * queued ones run in order as each operation ends. Only when the queue already holds queueSize operations
 * is a request refused (IllegalStateException).
 */
public class bfgIabHelper extends IabHelper
{
    /**
     * Maximum number of waiting requests. With 0, every request made while one runs throws. With
     * 2, the third waiting request throws.
     */
    private final int mQueueSize;
    private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();

    public bfgIabHelper(Context ctx, String base64PublicKey, int queueSize)
    {
        super(ctx, base64PublicKey);
        mQueueSize = queueSize;
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        request(new Runnable()
        {
            @Override
            public void run()
            {
                // Calls the superclass directly, so a queued operation that runs does not go
                // through request again and cannot queue itself twice.
                bfgIabHelper.super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
            }
        });
    }

    @Override
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener)
    {
        request(new Runnable()
        {
            @Override
            public void run()
            {
                bfgIabHelper.super.consumeAsync(purchase, listener);
            }
        });
    }

    @Override
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData)
    {
        request(new Runnable()
        {
            @Override
            public void run()
            {
                bfgIabHelper.super.launchPurchaseFlow(act, sku, requestCode, listener, extraData);
            }
        });
    }

    @Override
    public void dispose()
    {
        // Cleared before the superclass disposes, so a later end of an async operation finds
        // nothing to start.
        mQueue.clear();
        super.dispose();
    }

    @Override
    void flagEndAsync()
    {
        super.flagEndAsync();
        if (!mQueue.isEmpty())
        {
            // Posting defers the next start until the ending operation's flagEndAsync call has
            // returned.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    runNext();
                }
            });
        }
    }

    // runs the request now when nothing runs or waits, else queues it
    private void request(Runnable operation)
    {
        // Checking the queue as well as the in-progress flag stops a new request from overtaking
        // waiting ones. This matters in the gap between an operation ending and the posted runNext
        // running.
        if (!isAsyncInProgress() && mQueue.isEmpty())
        {
            operation.run();
        }
        else if (mQueue.size() < mQueueSize)
        {
            mQueue.add(operation);
        }
        else
        {
            throw new IllegalStateException("IAB request queue is full (" + mQueueSize + " requests waiting).");
        }
    }

    private void runNext()
    {
        // Re-checked because another request may have started before the posted call ran. In that
        // case the head waits for that operation's end.
        if (!isAsyncInProgress() && !mQueue.isEmpty())
        {
            // Starts only one operation; the next one follows its own flagEndAsync.
            mQueue.removeFirst().run();
        }
    }
}
