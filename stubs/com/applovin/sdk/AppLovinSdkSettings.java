// Stand-in for AppLovin's SDK settings: keeps the value it is given (null until set).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public volatile Boolean creativeDebuggerEnabled;

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }
}
