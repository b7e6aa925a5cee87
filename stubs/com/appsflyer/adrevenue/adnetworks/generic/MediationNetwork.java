// Stand-in for the AppsFlyer ad revenue connector's mediation networks (the one the SDK names).
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    googleadmob
}
