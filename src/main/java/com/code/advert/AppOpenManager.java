/*
 * Keeps at most one app open ad loaded and shows it over the activity that the lifecycle callbacks
 * last saw come to the front. The constructor registers the instance for the application's
 * activity callbacks, and those callbacks keep currentActivity up to date. fetchAd stores the unit
 * id and starts a load unless an ad is already loading or loaded. showAdIfAvailable shows the
 * loaded ad, or starts a load for the stored id when no ad is ready. When the ad is dismissed or
 * fails to show, next clears it and loads a new one for the same unit, so a later show can find an
 * ad ready.
 */
package com.code.advert;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.core.utils.LogUtils;

/**
 * Loads and shows app open ads over the activity in front.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppOpenManager";

    private final Application application;
    private Activity currentActivity;
    private AppOpenAd appOpenAd;
    /**
     * Set before a load starts and cleared in both load callbacks. Together with appOpenAd, it
     * keeps fetchAd down to one request at a time.
     */
    private boolean isLoadingAd;
    /**
     * Set only when the SDK reports that the ad is on screen, not when show is called. It is
     * cleared in next.
     */
    private boolean isShowingAd;
    /**
     * The last unit id passed to fetchAd, stored even when that call starts no load. It stays null
     * until fetchAd is first called, and until then showAdIfAvailable cannot start a load.
     */
    private String adUnitId;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void fetchAd(String unitId) {
        adUnitId = unitId;
        if (isLoadingAd || appOpenAd != null) {
            LogUtils.d(TAG, "open ad already loading or loaded");
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(application, unitId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
                isLoadingAd = false;
                LogUtils.d(TAG, "open ad loaded: " + unitId);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                isLoadingAd = false;
                LogUtils.e(TAG, "open ad failed to load: " + loadAdError);
            }
        });
    }

    public void showAdIfAvailable() {
        if (isShowingAd) {
            LogUtils.d(TAG, "open ad already showing");
            return;
        }
        if (appOpenAd == null) {
            LogUtils.d(TAG, "no open ad loaded");
            if (adUnitId != null) {
                fetchAd(adUnitId);
            }
            return;
        }
        // A local copy lets each callback and next act on the ad that was shown, whatever
        // appOpenAd holds later.
        final AppOpenAd ad = appOpenAd;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
                LogUtils.d(TAG, "open ad showed: " + ad.getAdUnitId());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                LogUtils.e(TAG, "open ad failed to show: " + adError);
                next(ad);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                LogUtils.d(TAG, "open ad dismissed: " + ad.getAdUnitId());
                next(ad);
            }
        });
        // The manager is made after the game activity has resumed, so until the next
        // lifecycle change the SDK's activity is the one in front.
        ad.show(currentActivity != null ? currentActivity : SolneVikAdManager.mActivity);
    }

    // Drops the used ad and loads the next one for its unit.
    private void next(AppOpenAd ad) {
        appOpenAd = null;
        isShowingAd = false;
        // Reloads with the used ad's own unit id, and fetchAd also writes that id into adUnitId.
        fetchAd(ad.getAdUnitId());
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the field only when the activity being destroyed is the one stored, so an
        // activity that has already replaced it is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
