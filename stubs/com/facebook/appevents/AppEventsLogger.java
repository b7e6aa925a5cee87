// Stand-in for Facebook App Events: records each logged event (name, value to sum, a copy of its bundle)
// in memory for builds and tests; nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** Every logged event, in order; a test reads and clears it. */
    public static final List<Logged> events = new CopyOnWriteArrayList<>();

    /** The documented name and currency parameter of logPurchase's event. */
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";

    /**
     * Empty here, so no event is recorded; the SDK logs an app activation event and tracks
     * sessions.
     */
    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Logged(eventName, null, copy(parameters)));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Logged(eventName, valueToSum, copy(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = copy(parameters);
        params.putString(EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        events.add(new Logged(EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), params));
    }

    private static Bundle copy(Bundle parameters) {
        return parameters == null ? new Bundle() : new Bundle(parameters);
    }

    public static final class Logged {
        public final String name;
        /** null when the event was logged without a value to sum. */
        public final Double valueToSum;
        public final Bundle params;

        Logged(String name, Double valueToSum, Bundle params) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.params = params;
        }
    }
}
