// Stand-in for the AppsFlyer SDK: records events and purchase validations in memory, keeps one device id,
// and hands conversion data to the registered listener only when a test or the example delivers it.
package com.appsflyer;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    /** Every logEvent call: name and a copy of its values (null when none were given). */
    public static final List<Logged> events = new CopyOnWriteArrayList<>();
    /** Every validateAndLogInAppPurchase call: {publicKey, signature, purchaseData, price, currency, params copy}. */
    public static final List<Object[]> validations = new CopyOnWriteArrayList<>();
    /** The last registered listeners. */
    public static volatile AppsFlyerConversionListener conversionListener;
    public static volatile AppsFlyerInAppPurchaseValidatorListener validatorListener;

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static String uid;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Logged(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    /** Made on first use (install time and a random number, as the vendor's ids look) and kept. */
    public synchronized String getAppsFlyerUID(Context context) {
        // The id is held only in this process, so each launch makes a new one; the SDK keeps one
        // id for the life of the install.
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong() % 10000000000000000L);
        }
        return uid;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        validations.add(new Object[]{publicKey, signature, purchaseData, price, currency,
                additionalParameters == null ? null : new HashMap<>(additionalParameters)});
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /** Hook: the attribution service answers; calls the registered listener on this thread. */
    public static void deliverConversionData(Map<String, Object> data) {
        AppsFlyerConversionListener l = conversionListener;
        if (l != null) {
            l.onConversionDataSuccess(data);
        }
    }

    /** Hook: the attribution service fails; calls the registered listener on this thread. */
    public static void deliverConversionFailure(String error) {
        AppsFlyerConversionListener l = conversionListener;
        if (l != null) {
            l.onConversionDataFail(error);
        }
    }

    public static final class Logged {
        public final String name;
        public final Map<String, Object> values;

        Logged(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }
}
