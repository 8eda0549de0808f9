// Stand-in for the Peltabex marketing and analytics SDK (PeltabexUserAttributes); not the real SDK.
package com.peltabex.android.analytics.provider;

import com.peltabex.android.PeltabexContext;

/** User attributes kept by the SDK for the application. */
public final class PeltabexUserAttributes {
    private PeltabexUserAttributes() {
    }

    public static void put(PeltabexContext peltabex, String key, String value) {
        synchronized (peltabex.getUserAttributes()) {
            peltabex.getUserAttributes().put(key, value);
        }
    }

    public static String getString(PeltabexContext peltabex, String key) {
        synchronized (peltabex.getUserAttributes()) {
            return peltabex.getUserAttributes().get(key);
        }
    }
}
