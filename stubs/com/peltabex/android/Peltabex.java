// Stand-in for the Peltabex marketing and analytics SDK (com.peltabex.android.Peltabex); not the real SDK.
package com.peltabex.android;

import android.content.Context;
import android.os.Bundle;

import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;

import java.util.Map;
import java.util.WeakHashMap;

/** Entry point: one PeltabexContext per application. */
public final class Peltabex {
    /** Extras key under which a Peltabex push notification carries its content name. */
    public static final String PUSH_MESSAGE_KEY = "peltabex_push_message";

    private static final Map<Context, PeltabexContext> sContexts = new WeakHashMap<Context, PeltabexContext>();

    private Peltabex() {
    }

    /** The application's context; an activity handed over counts as started, which begins a session. */
    public static synchronized PeltabexContext createContext(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PeltabexContext peltabex = sContexts.get(app);
        if (peltabex == null) {
            peltabex = new PeltabexContext(app);
            sContexts.put(app, peltabex);
        }
        peltabex.noteContext(context);
        return peltabex;
    }

    /** Callbacks hear of each session start; registered during a live session they hear of it at once. */
    public static void registerSessionCallbacks(PeltabexContext peltabex, PeltabexSessionCallbacks callbacks) {
        peltabex.addSessionCallbacks(callbacks);
    }

    /** Registers the application for Peltabex push messages. */
    public static void registerForPush(PeltabexContext peltabex) {
        peltabex.setPushRegistered();
    }

    /** Hands an opened push message over; false when the extras carry none or push is not registered. */
    public static boolean handlePush(PeltabexContext peltabex, Bundle extras) {
        if (extras == null || !extras.containsKey(PUSH_MESSAGE_KEY) || !peltabex.isPushRegistered()) {
            return false;
        }
        peltabex.pushOpened(extras.getString(PUSH_MESSAGE_KEY));
        return true;
    }
}
