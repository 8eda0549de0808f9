// Stand-in for the Peltabex marketing and analytics SDK (PeltabexBillboardHandlers); not the real SDK.
package com.peltabex.android.marketing;

import android.app.Activity;

import java.util.List;

public final class PeltabexBillboardHandlers {
    private PeltabexBillboardHandlers() {
    }

    /** Attaches content to its activity; detach, purchases and rewards are left to subclasses. */
    public static class DefaultHandler implements PeltabexBillboard.Handler {
        private final Activity mActivity;

        public DefaultHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public PeltabexBillboard.AttachParameters onAttach(String contentName) {
            return new PeltabexBillboard.AttachParameters(mActivity);
        }

        @Override
        public void onDetach() {
        }

        @Override
        public void onPurchases(List<PeltabexPurchase> purchases) {
        }

        @Override
        public void onRewards(List<PeltabexReward> rewards) {
        }
    }
}
