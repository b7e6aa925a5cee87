// Stand-in for the AppsFlyer ad revenue connector's ad formats (those the SDK names).
package com.appsflyer.adrevenue.adnetworks;

public enum AppsFlyerAdNetworkEventType {
    BANNER, INTERSTITIAL, REWARDED
}
