// Stand-in for the Peltabex marketing and analytics SDK (PeltabexSessionCallbacks); not the real SDK.
package com.peltabex.android.analytics.session;

import com.peltabex.android.PeltabexContext;

/** Told when a Peltabex session starts. */
public interface PeltabexSessionCallbacks {
    void onStart(PeltabexContext peltabex);
}
