/*
 * Callbacks that follow one interstitial from load, through show, to dismissal.
 */
package com.solnevik.advert.callback;

public interface InterstitialAdListener {
    void onInterstitialLoaded();

    void onInterstitialFailed(String error);

    void onInterstitialShown();

    void onInterstitialDismissed();
}
