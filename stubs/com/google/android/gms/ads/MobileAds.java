// Stand-in for the Google Mobile Ads SDK entry point: no ad server; loads fill locally (see AdView, FullScreenAd).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    /** Test hook: the value every paid event reports (0 micros USD until a test sets it). */
    public static volatile AdValue paidValue = new AdValue(0, "USD", 0L);

    public static void initialize(Context context) {
        // This only logs; the real call starts the SDK's initialization.
        Log.d("MobileAds", "initialize");
    }
}
