// Stand-in internals (not an AdMob API): what the interstitial, rewarded, rewarded interstitial and
// app open stand-ins share. A load fills at once when the unit id is not empty; show plays the ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Fills synchronously on the caller's thread, or fails with code 1 when the unit id is empty. */
    protected static <T> void fill(String adUnitId, AdLoadCallback<T> callback, Function<String, T> make) {
        if (TextUtils.isEmpty(adUnitId)) {
            callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: the ad unit id is empty."));
        } else {
            // This answers inside load; the SDK loads over the network and answers later on the
            // main thread.
            callback.onAdLoaded(make.apply(adUnitId));
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    /** Showed (+ impression), paid event, reward (rewarded kinds), dismissed; a second show fails (code 1). */
    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback cb = callback;
        if (shown) {
            if (cb != null) {
                cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (cb != null) {
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
        }
        if (paidListener != null) {
            paidListener.onPaidEvent(MobileAds.paidValue);
        }
        if (rewardListener != null) {
            rewardListener.onUserEarnedReward(new RewardItem() {
            });
        }
        if (cb != null) {
            // This dismisses at once; the SDK waits until the user closes the ad.
            cb.onAdDismissedFullScreenContent();
        }
    }
}
