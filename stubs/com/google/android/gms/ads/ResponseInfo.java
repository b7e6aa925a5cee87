// Stand-in for AdMob's response info: every fill comes from the AdMob network itself, one response id per load.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded = new AdapterResponseInfo("AdMob Network");

    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    /** No mediation group is used, so the extras are empty. */
    public Bundle getResponseExtras() {
        return new Bundle();
    }

    @Override
    public String toString() {
        return "{\"Response ID\":\"" + responseId + "\",\"Mediation Adapter Class Name\":\""
                + getMediationAdapterClassName() + "\",\"Ad Source Name\":\"" + loaded.getAdSourceName() + "\"}";
    }
}
