// Stand-in for the Peltabex marketing and analytics SDK (PeltabexMilestoneEvent); not the real SDK.
package com.peltabex.android.analytics.event.milestone;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.event.PeltabexAnalyticsEvent;

import java.util.LinkedHashMap;

/** A milestone reached in the game, named by its scope. */
public class PeltabexMilestoneEvent extends PeltabexAnalyticsEvent {
    private PeltabexMilestoneEvent(LinkedHashMap<String, Object> values) {
        super("milestone", values);
    }

    public static Builder createBuilder(String scope) {
        return new Builder(scope);
    }

    public static class Builder {
        private final String mScope;

        private Builder(String scope) {
            mScope = scope;
        }

        public PeltabexMilestoneEvent record(PeltabexContext peltabex) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            values.put("scope", mScope);
            PeltabexMilestoneEvent event = new PeltabexMilestoneEvent(values);
            peltabex.recordEvent(event);
            return event;
        }
    }
}
