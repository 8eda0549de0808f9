// Stand-in for the Peltabex marketing and analytics SDK (PeltabexPushBillboard); not the real SDK.
package com.peltabex.android.googlepushservices;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.PeltabexBillboard;

/** A billboard for the content of an opened push message; it shows the pending one when created. */
public class PeltabexPushBillboard extends PeltabexBillboard {
    public static final String SCOPE = "push";

    private PeltabexPushBillboard(PeltabexContext peltabex, Handler handler) {
        super(peltabex, SCOPE, handler);
    }

    public static PeltabexBillboard create(PeltabexContext peltabex, Handler handler) {
        PeltabexPushBillboard billboard = new PeltabexPushBillboard(peltabex, handler);
        String content = peltabex.takePendingPushContent();
        if (content != null) {
            billboard.showContent(content);
        }
        return billboard;
    }
}
