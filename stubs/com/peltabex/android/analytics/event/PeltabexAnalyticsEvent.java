// Stand-in for the Peltabex marketing and analytics SDK (analytics events); not the real SDK.
package com.peltabex.android.analytics.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An event recorded on a PeltabexContext: its type and its values. */
public abstract class PeltabexAnalyticsEvent {
    private final String mType;
    private final Map<String, Object> mValues;

    protected PeltabexAnalyticsEvent(String type, LinkedHashMap<String, Object> values) {
        mType = type;
        mValues = Collections.unmodifiableMap(values);
    }

    public String getType() {
        return mType;
    }

    public Map<String, Object> getValues() {
        return mValues;
    }
}
