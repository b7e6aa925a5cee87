// Stand-in for AdMob's load error; code 1 (invalid request) when the unit id is empty.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
