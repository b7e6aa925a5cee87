// Stand-in for the ironSource SDK: keeps the consent and meta data it is given and whether the app is resumed.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    public static volatile Boolean consent;
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();
    public static volatile boolean resumed;

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }
}
