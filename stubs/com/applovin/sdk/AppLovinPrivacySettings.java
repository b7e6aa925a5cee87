// Stand-in for AppLovin's privacy settings: keeps the values it is given (null until set).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static volatile Boolean hasUserConsent;
    public static volatile Boolean doNotSell;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
