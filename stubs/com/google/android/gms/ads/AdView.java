// Stand-in for AdMob's banner view: a real FrameLayout. loadAd answers on the main looper (as the SDK does),
// so listeners set right after loadAd still hear it: onAdLoaded, then the paid event when a paid listener is
// set (the banner's impression); onAdFailedToLoad code 1 when the unit id is empty. A click on the view
// (performClick) is the user clicking the ad: onAdClicked, onAdOpened.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null && responseInfo != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK, which throws IllegalStateException if size or unit id is unset
                // at loadAd, this reports a failed load and never checks the size.
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: the ad unit id is empty."));
                    }
                    return;
                }
                responseInfo = new ResponseInfo();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                if (paidListener != null) {
                    paidListener.onPaidEvent(MobileAds.paidValue);
                }
            }
        });
    }
}
