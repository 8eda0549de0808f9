// Stand-in for the Peltabex marketing and analytics SDK (com.peltabex.android.PeltabexContext); not the real SDK.
package com.peltabex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.peltabex.android.analytics.event.PeltabexAnalyticsEvent;
import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;
import com.peltabex.android.marketing.PeltabexBillboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's state for one application: recorded events, user attributes, billboards, push messages and
 * sessions. A session starts when an activity starts while none is started, and ends when none is left.
 */
public class PeltabexContext {
    private final Context mApplicationContext;
    private final List<PeltabexAnalyticsEvent> mEvents = new ArrayList<PeltabexAnalyticsEvent>();
    private final Map<String, String> mUserAttributes = new HashMap<String, String>();
    private final List<PeltabexBillboard> mBillboards = new ArrayList<PeltabexBillboard>();
    private final List<PeltabexSessionCallbacks> mSessionCallbacks = new ArrayList<PeltabexSessionCallbacks>();
    private final List<String> mOpenedPushMessages = new ArrayList<String>();
    private String mPendingPushContent;
    private boolean mPushRegistered;
    private boolean mTracking;
    private int mStartedActivities;

    PeltabexContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    synchronized void noteContext(Context context) {
        if (mTracking) {
            return;
        }
        mTracking = true;
        if (mApplicationContext instanceof Application) {
            ((Application) mApplicationContext).registerActivityLifecycleCallbacks(new Lifecycle());
        }
        if (context instanceof Activity) {
            activityStarted();
        }
    }

    private void activityStarted() {
        List<PeltabexSessionCallbacks> callbacks = null;
        synchronized (this) {
            mStartedActivities++;
            if (mStartedActivities == 1) {
                callbacks = new ArrayList<PeltabexSessionCallbacks>(mSessionCallbacks);
            }
        }
        if (callbacks != null) {
            for (PeltabexSessionCallbacks cb : callbacks) {
                cb.onStart(this);
            }
        }
    }

    private synchronized void activityStopped() {
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
    }

    void addSessionCallbacks(PeltabexSessionCallbacks callbacks) {
        boolean live;
        synchronized (this) {
            if (mSessionCallbacks.contains(callbacks)) {
                return;
            }
            mSessionCallbacks.add(callbacks);
            live = mStartedActivities > 0;
        }
        if (live) {
            callbacks.onStart(this);
        }
    }

    synchronized void setPushRegistered() {
        mPushRegistered = true;
    }

    public synchronized boolean isPushRegistered() {
        return mPushRegistered;
    }

    synchronized void pushOpened(String contentName) {
        mOpenedPushMessages.add(contentName);
        mPendingPushContent = contentName;
    }

    /** The content of the last opened push message not yet shown; it is shown once. */
    public synchronized String takePendingPushContent() {
        String content = mPendingPushContent;
        mPendingPushContent = null;
        return content;
    }

    public synchronized List<String> getOpenedPushMessages() {
        return new ArrayList<String>(mOpenedPushMessages);
    }

    public List<PeltabexAnalyticsEvent> getRecordedEvents() {
        synchronized (mEvents) {
            return new ArrayList<PeltabexAnalyticsEvent>(mEvents);
        }
    }

    public void recordEvent(PeltabexAnalyticsEvent event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    public Map<String, String> getUserAttributes() {
        return mUserAttributes;
    }

    public List<PeltabexBillboard> getBillboards() {
        return mBillboards;
    }

    private class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity activity) { activityStarted(); }
        @Override public void onActivityStopped(Activity activity) { activityStopped(); }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
