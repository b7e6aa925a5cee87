package com.solnevik.core.utils;

import android.content.Context;

/**
 * The device's Google advertising id. Blocks: call it off the main thread.
 */
public class AdvertisingIdClient {

    public static String getGoogleAdId(Context context) throws Exception {
        // Errors from Play services are thrown to the caller, not caught here.
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
