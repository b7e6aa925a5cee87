// Stand-in for the AppsFlyer ad revenue connector: records each logged ad revenue in memory.
package com.appsflyer.adrevenue;

import android.app.Application;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerAdRevenue {
    /** Every logAdRevenue call: {monetizationNetwork, MediationNetwork, Currency, Double revenue, params copy}. */
    public static final List<Object[]> revenues = new CopyOnWriteArrayList<>();
    /** The instance given to initialize (null before). */
    public static volatile AppsFlyerAdRevenue initialized;

    final Application application;

    AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        initialized = adRevenue;
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency,
                                    double revenue, Map<String, String> params) {
        revenues.add(new Object[]{monetizationNetwork, mediationNetwork, currency, revenue,
                params == null ? null : new HashMap<>(params)});
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
