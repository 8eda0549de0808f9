// Stand-in for the Peltabex marketing and analytics SDK (PeltabexBillboard); not the real SDK.
package com.peltabex.android.marketing;

import android.app.Activity;

import com.peltabex.android.PeltabexContext;

import java.util.List;

/**
 * A place for marketing content of one scope. Content is shown through the handler (onAttach), may
 * hand over purchases and rewards while shown, and is detached when closed or when the billboard is
 * destroyed. A destroyed billboard shows nothing more.
 */
public class PeltabexBillboard {
    public interface Handler {
        AttachParameters onAttach(String contentName);
        void onDetach();
        void onPurchases(List<PeltabexPurchase> purchases);
        void onRewards(List<PeltabexReward> rewards);
    }

    /** Where shown content is attached. */
    public static class AttachParameters {
        private final Activity mActivity;

        public AttachParameters(Activity activity) {
            mActivity = activity;
        }

        public Activity getActivity() {
            return mActivity;
        }
    }

    private final String mScope;
    private final Handler mHandler;
    private String mShownContent;
    private boolean mDestroyed;

    protected PeltabexBillboard(PeltabexContext peltabex, String scope, Handler handler) {
        mScope = scope;
        mHandler = handler;
        synchronized (peltabex.getBillboards()) {
            peltabex.getBillboards().add(this);
        }
    }

    public static PeltabexBillboard create(PeltabexContext peltabex, String scope, Handler handler) {
        return new PeltabexBillboard(peltabex, scope, handler);
    }

    public String getScope() {
        return mScope;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public String getShownContent() {
        return mShownContent;
    }

    /** Shows content when nothing is shown and the handler gives a place to attach it. */
    public boolean showContent(String contentName) {
        if (mDestroyed || mShownContent != null) {
            return false;
        }
        AttachParameters params = mHandler.onAttach(contentName);
        if (params == null) {
            return false;
        }
        mShownContent = contentName;
        return true;
    }

    /** The user bought items from the shown content. */
    public void contentPurchased(List<PeltabexPurchase> purchases) {
        if (mShownContent != null) {
            mHandler.onPurchases(purchases);
        }
    }

    /** The shown content granted rewards. */
    public void contentRewarded(List<PeltabexReward> rewards) {
        if (mShownContent != null) {
            mHandler.onRewards(rewards);
        }
    }

    /** The shown content was closed. */
    public void closeContent() {
        if (mShownContent != null) {
            mShownContent = null;
            mHandler.onDetach();
        }
    }

    public void destroy() {
        closeContent();
        mDestroyed = true;
    }
}
