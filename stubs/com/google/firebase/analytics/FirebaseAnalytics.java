// Stand-in for Firebase Analytics: records each logged event (name and a copy of its bundle) in memory
// for builds and tests; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    /** Every logEvent call: the name and a copy of the bundle as it was at the call. */
    public static final List<Logged> events = new CopyOnWriteArrayList<>();

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name and bundle are recorded exactly as given, with no checks, whereas the real SDK
     * drops events whose names break its rules, such as names longer than 40 characters.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new Logged(name, params == null ? null : new Bundle(params)));
    }

    public static final class Logged {
        public final String name;
        public final Bundle params;

        Logged(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String LOGIN = "login";
        public static final String LEVEL_START = "level_start";
        public static final String LEVEL_END = "level_end";
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String PURCHASE = "purchase";
    }

    public static class Param {
        public static final String METHOD = "method";
        public static final String LEVEL = "level";
        public static final String LEVEL_NAME = "level_name";
        public static final String SUCCESS = "success";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
        public static final String VALUE = "value";
        public static final String ITEM_NAME = "item_name";
        public static final String QUANTITY = "quantity";
        public static final String PRICE = "price";
        public static final String COUPON = "coupon";
        public static final String CURRENCY = "currency";
    }
}
