// Stand-in for the Peltabex marketing and analytics SDK (PeltabexMonetizationIapEvent); not the real SDK.
package com.peltabex.android.analytics.event.monetization;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.event.PeltabexAnalyticsEvent;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/** An in-app purchase: store, product bundle, local and USD price, quantity, currency and product. */
public class PeltabexMonetizationIapEvent extends PeltabexAnalyticsEvent {
    private PeltabexMonetizationIapEvent(LinkedHashMap<String, Object> values) {
        super("monetization_iap", values);
    }

    public static Builder createBuilder(String store, JSONObject bundle, double price, double priceUSD,
            int quantity, String currency, String product) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("store", store);
        values.put("bundle", bundle);
        values.put("price", price);
        values.put("priceUSD", priceUSD);
        values.put("quantity", quantity);
        values.put("currency", currency);
        values.put("product", product);
        return new Builder(values);
    }

    public static class Builder {
        private final LinkedHashMap<String, Object> mValues;

        private Builder(LinkedHashMap<String, Object> values) {
            mValues = values;
        }

        public PeltabexMonetizationIapEvent record(PeltabexContext peltabex) {
            PeltabexMonetizationIapEvent event = new PeltabexMonetizationIapEvent(new LinkedHashMap<String, Object>(mValues));
            peltabex.recordEvent(event);
            return event;
        }
    }
}
