/*
 * Loads, caches and shows Google Mobile Ads banner, interstitial, rewarded, rewarded interstitial
 * and app-open ads, and reports each ad event to the Unity side through sendMsg and to
 * StatisticsManager. initUnityAdSdk parses the ad unit lists from JSON. sdkInit then runs the
 * consent flow, and initAd starts the ads SDK at most once. Until initUnityAdSdk has set mActivity
 * and filled the unit lists, the load and show calls return early. Most work is posted to the main
 * looper, where loaded ads wait in rewardedAdHashMap, rewardedInterstitialAdHashMap and
 * mInterstitialAd until a show call takes them. autoLoad keeps those caches filled by repeating
 * the load calls every repeatTime milliseconds, and paid events from shown ads go to
 * StatisticsManager, AppsFlyer and ApiManager.dataReport.
 */
package com.solnevik.advert;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.code.advert.AppOpenManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.advert.callback.BannerAdListener;
import com.solnevik.advert.callback.InterstitialAdListener;
import com.solnevik.advert.callback.RewardedAdListener;
import com.solnevik.advert.callback.RewardedInterstitialAdListener;
import com.solnevik.api.ApiManager;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.AdvertisingIdClient;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.statistics.R;
import com.solnevik.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * One shared instance holds the per-format state, while the Activity, the refresh timers and the
 * app-open manager are static. Callers on other threads are safe to use because the public load
 * and show methods hand their work to the main looper before touching the caches.
 */
public class SolneVikAdManager {
    private static final String TAG = "SolneVikAdManager";

    /**
     * Logging switch for the whole SDK. It only forwards to LogUtils and holds no state here, so
     * it can be called before getInstance or initUnityAdSdk.
     */
    public static void setLogEnable(boolean logEnable) {
        LogUtils.setLogEnable(logEnable);
    }

    // banner index

    private int bannerIndex = 0;


    // 中插索引

    private int interstitialIndex = 0;

    /**
     * Set only by initUnityAdSdk and shared by every format. Nearly every public method checks it
     * for null first, and the static resume and pause hooks do nothing while it is unset.
     */
    public static Activity mActivity;
    /**
     * Cache age limit shared by rewarded video and rewarded interstitial loading. 1000 * 60 * 20
     * is 1,200,000 ms, so after 20 minutes without a load request even cached units are requested
     * again.
     */
    private static long maxValidateTime=1000*60*20;
    /**
     * Time of the most recent rewarded or rewarded interstitial load request. It starts at
     * class-load time, so the first 20 minutes after the class loads never count as stale.
     */
    private static long localTime= System.currentTimeMillis();
    /**
     * 1000 * 30, which is 30,000 ms.
     */
    private static long overTime=1000*30;
    /**
     * Delay between autoLoad rounds. The default 1000 * 120 is 120,000 ms, or two minutes, and
     * setRepeatTime replaces it. The new value takes effect at the next reschedule because the
     * runnable reads it each time.
     */
    private static long repeatTime=1000*120;
    /**
     * The one banner view. It is created and attached on the first loadAndShowBannerAd and is only
     * shown or hidden after that, never removed.
     */
    private AdView adView;

    //中插广告

    private InterstitialAd mInterstitialAd;
    /**
     * Created lazily inside getInstance under the class lock.
     */
    private static SolneVikAdManager instance=null;

    //激励广告
    private HashMap<String, RewardedAd> rewardedAdHashMap=new HashMap<String, RewardedAd>();
    /**
     * Maps a rewarded interstitial unit id to its loaded ad, and rewardedAdHashMap above follows
     * the same rule for rewarded video. A missing key means no load has finished. A null value
     * means the last load failed or the ad has been shown. A non-null value is ready to show.
     */
    private HashMap<String, RewardedInterstitialAd> rewardedInterstitialAdHashMap=new HashMap<String, RewardedInterstitialAd>();
    /**
     * Guards initAd. The consent flow can reach initAd up to three ways, and getAndSet lets only
     * the first call through for the life of the process.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);


    /**
     * Unit id lists start out null and are filled only by initUnityAdSdk. Each load and show path
     * checks them for null or empty before use.
     */
    private List<String> rewardedVideoAdUnits;
    private List<String> bannerAdUnits;
    private List<String> interstitialAdUnits;
    private List<String> rewardedInterstitialAdUnits;
    /**
     * App-open unit ids. fetchAd only ever uses the first entry.
     */
    private List<String> openIds;


    /**
     * Optional native callbacks. When one is null, events still go to Unity through sendMsg and to
     * StatisticsManager. Each setter replaces the earlier listener.
     */
    private BannerAdListener mBannerAdListener;
    private InterstitialAdListener mInterstitialAdListener;
    private RewardedAdListener mRewardedAdListener;
    private RewardedInterstitialAdListener mRewardedInterstitialAdListener;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private SolneVikAdManager() {
    }

    /**
     * The lock covers the null check and the creation, so two threads calling at once still get
     * the same instance.
     */
    public static SolneVikAdManager getInstance() {
        synchronized (SolneVikAdManager.class) {
            if (instance == null) {
                instance = new SolneVikAdManager();
            }
        }
        return instance;
    }
    /**
     * Builds a fresh Handler each time, but all of them share the main Looper. Posted runnables
     * therefore run one at a time on the UI thread, in the order they were posted.
     */
    private Handler getMainHandler(){
        return new Handler(Looper.getMainLooper());
    }
    /**
     * Time of the last hasRewardedVideo report sent to Unity. It throttles those reports to at
     * most one per second.
     */
    private static long hasVideoLocalTime=System.currentTimeMillis();

    /**
     * Reads the advertising id off the main thread, since the lookup blocks, and returns it to
     * Unity as onGetADID. Any exception is printed and nothing is sent.
     */
    public void getADID(Activity activity){

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    String adid=AdvertisingIdClient.getGoogleAdId(activity);
                    LogUtils.e(TAG,"adid:"+adid);

                    // sendMsg posts back to the main looper, so the Unity message goes out from
                    // the UI thread even though the lookup ran on the worker.
                    sendMsg("onGetADID",adid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The worker thread ends once the lookup is done.
        executor.shutdown();

    }


    /**
     * Entry point for setup: records the Activity, parses the unit id lists from jsonAds, then
     * starts the consent and SDK init chain through sdkInit. A null activity aborts before any
     * state changes.
     */
    public void initUnityAdSdk(Activity activity,String jsonAds,String appId) {


        if (activity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        mActivity = activity;
        // Drops every cached rewarded ad from an earlier init, so hasRewardedVideo reports false
        // until new loads finish.
        rewardedAdHashMap=new HashMap<String, RewardedAd>();
        // Parsing and sdkInit run on the activity's main looper, which means the unit lists are
        // still unset when this method returns. A load call made right after it can therefore find
        // them empty and return early.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{

                    // Gson maps the JSON onto the bean. A malformed string throws, and so does
                    // reading from a null bean, and the catch below handles both.
                    FireBaseConfigAdsBean bean=new Gson().fromJson(jsonAds,FireBaseConfigAdsBean.class);

                    // A list is replaced only when the new config has a non-empty list for it. A
                    // config that omits a format keeps the list from an earlier init rather than
                    // clearing it.
                    if(bean.getBannerIds()!=null&&!bean.getBannerIds().isEmpty()){
                        bannerAdUnits=new ArrayList<>();
                        bannerAdUnits.addAll(bean.getBannerIds());
                    }

                    if(bean.getInterstIds()!=null&&!bean.getInterstIds().isEmpty()){

                        interstitialAdUnits=new ArrayList<>();
                        interstitialAdUnits.addAll(bean.getInterstIds());
                        // The interstitial rotation restarts at the first unit of the new list,
                        // while bannerIndex keeps its old position.
                        interstitialIndex = 0;
                    }

                    if(bean.getVideoIds()!=null&&!bean.getVideoIds().isEmpty()){

                        rewardedVideoAdUnits=new ArrayList<>();
                        rewardedVideoAdUnits.addAll(bean.getVideoIds());
                    }

                    if(bean.getRewardedInterstitiaIds()!=null&&!bean.getRewardedInterstitiaIds().isEmpty()){

                        rewardedInterstitialAdUnits=new ArrayList<>();
                        rewardedInterstitialAdUnits.addAll(bean.getRewardedInterstitiaIds());
                    }
                    if(bean.getOpenIds()!=null&&!bean.getOpenIds().isEmpty()){

                        openIds=new ArrayList<>();
                        openIds.addAll(bean.getOpenIds());
                    }
                }catch (Exception e){
                    // A parse error leaves earlier lists in place and still falls through to
                    // sdkInit below.
                    e.printStackTrace();
                    LogUtils.e(TAG,"广告ID的json字符串错误");
                }

                // Every branch makes the same call, so sdkInit runs even when no unit list was
                // configured.
                if (rewardedVideoAdUnits != null && !rewardedVideoAdUnits.isEmpty()) {
                    sdkInit(activity,appId);
                } else if (bannerAdUnits != null && !bannerAdUnits.isEmpty()) {
                    sdkInit(activity,appId);
                } else if (interstitialAdUnits != null && !interstitialAdUnits.isEmpty()) {
                    sdkInit(activity,appId);
                } else {
                    sdkInit(activity,appId);
                }
            }

        });
    }


    public static void setRepeatTime(int repeat){
        // The argument is in seconds and is stored in milliseconds. A value of 60 gives 60,000 ms.
        repeatTime=repeat*1000L;
    }
    /**
     * Clears the stored consent state, so the next sdkInit asks again as for a new user. It does
     * nothing while mActivity is unset.
     */
    public void consentInformationReset() {
        if (mActivity == null) {
            LogUtils.e("mActivity is null");
            return;
        }
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        consentInformation.reset();

    }

    /**
     * Runs the consent flow and reaches initAd by up to three routes: the form is dismissed with
     * ads allowed, the consent update fails, or consent from an earlier session already allows
     * ads. The isMobileAdsInitializeCalled flag in initAd keeps the later routes from initialising
     * twice.
     */
    private void sdkInit(Activity activity,String unityAppId) {
        if (activity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        ConsentDebugSettings debugSettings = new ConsentDebugSettings
                .Builder(mActivity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId("1D3A137FBD373FCA9B6113FE5ACCD09F")
                .build();



        // Default request parameters carry no debug or age settings.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();


        // The same ConsentInformation object is read in the callbacks below and in the immediate
        // canRequestAds check at the end.
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        // Asynchronous: the listeners run later, so the canRequestAds check after this call sees
        // only the state left by a previous session.
        consentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                mActivity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError formError) {
                                        // A form error is only logged. The canRequestAds check
                                        // below still decides whether ads start.
                                        if (formError != null) {
                                            Log.e(TAG,String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                        }

                                        // When consent does not allow ads, this route skips initAd
                                        // and sets none of the partner privacy flags.
                                        if (consentInformation.canRequestAds()) {
                                            // Unity Ads reads the consent flag from MetaData, and
                                            // commit applies it.
                                            MetaData metaData = new MetaData(mActivity);
                                            metaData.set("privacy.consent", true); // Set GDPR as true
                                            metaData.commit(); //Update mediation partner with changed value
                                            // AppLovin gets user consent true and do-not-sell true
                                            // in the same step.
                                            AppLovinPrivacySettings.setHasUserConsent(true, mActivity);
                                            AppLovinPrivacySettings.setDoNotSell(true, mActivity);
                                            IronSource.setConsent(true);//   ironSource对于欧盟的个人数据 您必须在 IronSource.setConsent() 函数中传递一个布尔参数（true/ false）
                                            IronSource.setMetaData("do_not_sell", "true");
                                            // The Tapjoy privacy settings object is changed in
                                            // place, and the setters below apply to it.
                                            TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
                                            //If the current user is subject to GDPR, a value of true will tell Tapjoy to
                                            // send GDPR data to partners, and a value of false will tell Tapjoy
                                            // to not send GDPR data.
                                            privacyPolicy.setSubjectToGDPR(true);
                                            // The consent and US privacy strings are passed
                                            // exactly as given.
                                            privacyPolicy.setUserConsent("0");
                                            privacyPolicy.setUSPrivacy("1YYY");
                                            // First of the three initAd routes, reached once the
                                            // form is dismissed and ads are allowed.
                                            initAd(activity, unityAppId);
                                        }

                                    }
                                }
                        );
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // When the consent update fails, ads start anyway with whatever consent state
                    // already exists.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        initAd(activity, unityAppId);
                    }
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Lets ads start at once for a returning user, without waiting for the update
            // callback, and the callback's later initAd call is then ignored.
            initAd(activity, unityAppId);
        }
    }

    /**
     * One-time SDK start-up. It turns off the AppLovin creative debugger, initialises Google
     * Mobile Ads and creates the app-open manager that fetchAd and showAdIfAvailable depend on.
     */
    private void initAd(Activity activity, String unityAppId) {

        // getAndSet returns the old value, so only the first caller sees false and carries on. The
        // flag is set before any work runs, so a failure below would still block a retry.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        AppLovinSdk.getInstance(activity).getSettings().setCreativeDebuggerEnabled(false);


        // Called without a completion listener, so ads may be requested before all adapters report
        // ready.
        MobileAds.initialize(activity);
        // Stored in a static field, so fetchAd and showAdIfAvailable stay no-ops until this line
        // has run.
        appOpenManager = new AppOpenManager(activity.getApplication());

    }


    /**
     * Null until initAd runs. Both app-open methods check it inside their posted runnable, on the
     * main thread.
     */
    private static AppOpenManager appOpenManager;
    /**
     * Requests an app-open ad for the first configured open id. autoLoad calls this every round.
     */
    public void fetchAd() {

        // Checked on the calling thread before posting, so a missing config is logged at once.
        if(openIds==null||openIds.isEmpty()){
            LogUtils.e("openIds isEmpty ");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first configured open id is used. appOpenManager exists only after
                // initAd has run, so before consent nothing is fetched.
                if (appOpenManager == null) {
                    LogUtils.e(TAG,"open ads not initialized");
                    return;
                }
                appOpenManager.fetchAd(openIds.get(0));
            }
        });


    }

    /**
     * Asks the app-open manager to show a cached ad, if it has one. The null check runs on the
     * main thread, where initAd's assignment is also made.
     */
    public void showAdIfAvailable() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (appOpenManager == null) {
                    LogUtils.e(TAG,"open ads not initialized");
                    return;
                }
                appOpenManager.showAdIfAvailable();
            }
        });
    }


    /**
     * Loads one rewarded ad and records the outcome in rewardedAdHashMap under adUnitId. Success
     * stores the ad, and failure stores null, so the key exists either way. Results go to Unity,
     * StatisticsManager and the rewarded listener.
     */
    private void createAndLoadRewardedAd(String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();


        // Uses mActivity as the context, so it must not run before initUnityAdSdk.
        RewardedAd.load(mActivity, adUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        // Storing null keeps the key present, which makes the map non-empty even
                        // when every load fails. The per-unit checks in hasRewardedVideo still
                        // treat such a unit as not ready.
                        rewardedAdHashMap.put(adUnitId,null);
                        Log.d(TAG, "onRewardedVideoLoadFailure" + loadAdError.toString());
                        sendMsg("onRewardedVideoLoadFailure", loadAdError.toString());
                        // The statistics payload is built by string concatenation, so for unit u
                        // it is {"adUnitId":"u"}.
                        StatisticsManager.customEvent("onRewardedVideoLoadFailure","{\"adUnitId\":\""+adUnitId+"\"}");

                        if(mRewardedAdListener!=null){
                            mRewardedAdListener.onRewardedVideoLoadFailure(loadAdError.toString());
                        }

                    }

                    @Override
                    public void onAdLoaded(@NonNull final RewardedAd ad) {
                        // A newer load for the same unit replaces any ad cached earlier.
                        rewardedAdHashMap.put(adUnitId,ad);

                        sendMsg("onRewardedVideoLoadSuccess", adUnitId);
                        StatisticsManager.customEvent("onRewardedVideoLoadSuccess","{\"adUnitId\":\""+adUnitId+"\"}");
                        if(mRewardedAdListener!=null){
                            mRewardedAdListener.onRewardedVideoLoadSuccess();
                        }
                        LogUtils.d("onRewardedVideoLoadSuccess", adUnitId);
                        // This paid listener only logs. showRewardedVideoAd sets a reporting
                        // listener on the ad before it shows it.
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                Log.d("MyApp", String.format("Paid event of value %d microcents in currency %s of precision %s%n occurred for ad unit %s from ad network %s.",
                                        adValue.getValueMicros(),
                                        adValue.getCurrencyCode(),
                                        adValue.getPrecisionType(),
                                        ad.getAdUnitId(),
                                        ad.getResponseInfo().getMediationAdapterClassName()));
                            }
                        });
                    }
                });

    }


    /**
     * Creates the banner on first use, places it by gid, and on every call makes it visible and
     * requests a new ad. Listeners are set again each time, so only the latest ones stay active.
     */
    public void loadAndShowBannerAd(int gid, int top) {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        // Checked before posting, so a call with no banner ids never creates the view.
        if (bannerAdUnits == null || bannerAdUnits.isEmpty()) {
            LogUtils.e(TAG,"banner Id不能为空");
            return;
        }


        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first call creates the view. Later gid values have no effect because
                // the position is fixed here.
                if (adView == null) {
                    adView = new AdView(mActivity);
                    FrameLayout.LayoutParams adParams =
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // gid 0 to 6 pick a corner, edge centre or the screen centre. Any other value
                    // leaves the gravity at the LayoutParams default.
                    if (gid == 0) {
                        // left top
                        adParams.gravity = Gravity.START | Gravity.TOP;
                    } else if (gid == 1) {
                        // middle top
                        adParams.gravity = Gravity.TOP | Gravity.CENTER;
                    } else if (gid == 2) {
                        // right top
                        adParams.gravity = Gravity.END | Gravity.TOP;
                    } else if (gid == 3) {
                        // center
                        adParams.gravity = Gravity.CENTER;
                    } else if (gid == 4) {
                        // left bottom
                        adParams.gravity = Gravity.START | Gravity.BOTTOM;
                    } else if (gid == 5) {
                        // middle bottom
                        adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    } else if (gid == 6) {
                        // right bottom
                        adParams.gravity = Gravity.END | Gravity.BOTTOM;
                    }
                    // The view is added over the activity's content, so it floats above the game
                    // rather than taking space from it.
                    mActivity.addContentView(adView, adParams);
                    // Fixed standard banner size. getAdSize below computes an adaptive size but is
                    // not called here.
                    adView.setAdSize(AdSize.BANNER);
                    // The ad unit id is set only when the view is first created. Later calls
                    // reload that same view, while bannerIndex still advances. The statistics
                    // events name the view's own unit.
                    adView.setAdUnitId(bannerAdUnits.get(bannerIndex));
                }
                // Undoes hideBannerAd, which only sets GONE and keeps the view attached.
                adView.setVisibility(View.VISIBLE);
                // Captured once per call, so the listener events below carry the unit this view
                // was created with.
                String adUnitId = adView.getAdUnitId();
                AdRequest adRequest = new AdRequest.Builder().build();
                // Each call starts a new request on the same view, replacing the banner that was
                // showing.
                adView.loadAd(adRequest);
                // Wraps after the last unit. With 3 banner ids, successive calls move bannerIndex
                // 0, 1, 2, 0.
                bannerIndex++;
                if (bannerIndex == bannerAdUnits.size()) {
                    bannerIndex = 0;
                }


                // 统计广告收入上报
                adView.setOnPaidEventListener(new OnPaidEventListener() {
                    // Reports one banner impression's revenue to three places. The micro amount is
                    // divided by 1,000,000, so 1,500,000 micros becomes 1.5.
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        // Logged revenue need to transfer origin value into USD
                        Bundle extras = new Bundle();
// 广告收入金额
                        extras.putDouble("value", adValue.getValueMicros() / 1000000.0d);
                        extras.putString("currency", "USD");
                        extras.putInt("precisionType",adValue.getPrecisionType());
// 广告源
                        extras.putString("adNetwork", adView.getResponseInfo().getMediationAdapterClassName());
                        StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", extras);

                        // The AppsFlyer call below uses the currency reported by the ad, not the
                        // fixed label sent to StatisticsManager.
                        String currencyCode = adValue.getCurrencyCode();
                        int precision = adValue.getPrecisionType();
                        String unitid = adView.getAdUnitId();
                        String adSource = adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
                        String networkName = adView.getResponseInfo().getResponseExtras().getString("mediation_group_name");

                        // Extra AppsFlyer fields. Country, placement and payload are fixed
                        // strings, and unit, currency, type and precision come from this
                        // impression.
                        Map<String, String> additionalParams = new HashMap<>();
                        additionalParams.put("country", "US");
                        additionalParams.put("ad_unit", unitid);
                        additionalParams.put("event_revenue_currency", currencyCode);
                        additionalParams.put("ad_type", AppsFlyerAdNetworkEventType.BANNER.toString());
                        additionalParams.put("placement", "place");//这里写广告位置 如首页banner 购物车 detail等
                        additionalParams.put("ecpm_payload", "encrypt");
                        additionalParams.put("precision", String.valueOf(precision));

                        //MediationNetwork.googleadmob Currency.getInstance(currencyCode)后期在美国以外的地区这里的币种可能不是USD
                        AppsFlyerAdRevenue.logAdRevenue(adSource, MediationNetwork.googleadmob, Currency.getInstance(currencyCode),
                                adValue.getValueMicros() / 1000000.0d, additionalParams);

                        // adtype 0 tags banner revenue in the server report. Interstitial uses 1,
                        // rewarded 2 and rewarded interstitial 4.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("adtype", 0);
                        jsonObject.put("revenue", adValue.getValueMicros()/ 1000000.0d);//广告收入
                        // Reported under the view's own unit id, read when the event fires.
                        ApiManager.dataReport("adshow", unitid, "广告展现", jsonObject);

                    }
                });

                // A new listener replaces the one from the previous call, so banner events fire
                // once per load, not once per call made so far.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Unity receives an empty message, while StatisticsManager gets the unit
                        // id captured above.
                        sendMsg("onBannerLoaded", "");
                        StatisticsManager.customEvent("onBannerLoaded","{\"adUnitId\":\""+adUnitId+"\"}");
                        if(mBannerAdListener!=null){
                            mBannerAdListener.onBannerLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Unity receives the full LoadAdError text, while statistics record only
                        // the unit id.
                        sendMsg("onBannerFailed", loadAdError.toString());
                        StatisticsManager.customEvent("onBannerFailed","{\"adUnitId\":\""+adUnitId+"\"}");
                        if(mBannerAdListener!=null){
                            mBannerAdListener.onBannerFailed(loadAdError.toString());
                        }
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                        sendMsg("onBannerClicked", "");
                        StatisticsManager.customEvent("onBannerClicked","{\"adUnitId\":\""+adUnitId+"\"}");
                        if(mBannerAdListener!=null){
                            mBannerAdListener.onBannerClicked();
                        }

                    }

                    @Override
                    public void onAdClosed() {
                    }
                });



            }
        });


    }


    /**
     * All messages go to the Unity receiver "PottingMobile" through UnityPlayerBridge, posted on
     * the main looper so callbacks on any thread are delivered from the UI thread in the order
     * they were posted.
     */
    private void sendMsg(String methodName, final String msg) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                UnityPlayerBridge.sendMsg("PottingMobile", methodName, msg);
            }
        });


    }


    /**
     * Works out an anchored adaptive banner size from the screen width in dp. For example, 1080 px
     * at density 2.75 gives 392.7, which the int cast cuts to 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, which is the unit the adaptive size call expects.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }


    /**
     * Hides the banner without destroying it or stopping its requests. The next
     * loadAndShowBannerAd shows it again.
     */
    public void hideBannerAd() {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Replaces the banner listener. The new one is read when each event fires, so it also applies
     * to a banner that is already loading.
     */
    public void setBannerAdListener(BannerAdListener bannerAdListener) {

        this.mBannerAdListener = bannerAdListener;
    }

    /**
     * Loads one interstitial from the next unit in rotation into mInterstitialAd. It is called
     * directly, by autoLoad, after a show, and when a show finds nothing loaded.
     */
    public void loadInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        // Returns without logging, unlike the other formats.
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            return;
        }



        // Runs on the main thread, so interstitialIndex is only read and changed on that thread.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                try {
                    // The unit is picked before the index advances, so the callbacks below report
                    // the unit that was actually requested.
                    String adUnitId = interstitialAdUnits.get(interstitialIndex);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The result arrives later. A success replaces any interstitial still cached,
                    // and a failure clears it, so the most recent load always decides.
                    InterstitialAd.load(mActivity, adUnitId, adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    // The mInterstitialAd reference will be null until
                                    // an ad is loaded.
                                    mInterstitialAd = interstitialAd;
                                    Log.d(TAG, "onAdLoaded");

                                    sendMsg("onInterstitialLoaded", "");
                                    StatisticsManager.customEvent("onInterstitialLoaded","{\"adUnitId\":\""+adUnitId+"\"}");
                                    if(mInterstitialAdListener!=null){
                                        mInterstitialAdListener.onInterstitialLoaded();
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    Log.i(TAG, loadAdError.getMessage());
                                    // A failed load also drops an ad that loaded earlier and has
                                    // not been shown yet.
                                    mInterstitialAd = null;
                                    sendMsg("onInterstitialFailed", loadAdError.toString());
                                    StatisticsManager.customEvent("onInterstitialFailed","{\"adUnitId\":\""+adUnitId+"\"}");
                                    if(mInterstitialAdListener!=null){
                                        mInterstitialAdListener.onInterstitialFailed(loadAdError.toString());
                                    }
                                }
                            });
                    // Advances even when the load later fails. With 2 units, successive calls
                    // request units 0, 1, 0, 1.
                    interstitialIndex++;
                    if (interstitialIndex == interstitialAdUnits.size()) {
                        interstitialIndex = 0;
                    }
                } catch (Exception e) {
                    // Catches exceptions thrown while the load is issued. Failures after that
                    // arrive through onAdFailedToLoad instead.
                    e.printStackTrace();
                    sendMsg("onInterstitialFailed", e.getMessage());
                    StatisticsManager.customEvent("onInterstitialFailed","{\"adUnitId\":\""+interstitialAdUnits.get(interstitialIndex)+"\"}");
                }


            }
        });


    }


    /**
     * Shows the cached interstitial, or starts a load when none is ready. Each shown ad loads its
     * successor from onAdShowedFullScreenContent.
     */
    public void showInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG,mActivity.getString(R.string.no_interstitial));
            return;
        }

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // The ad is taken out of mInterstitialAd before it is shown, so a second call
                // loads the next one instead of showing this one again.
                if (mInterstitialAd != null) {
                    // The local copy is what the callbacks use, because mInterstitialAd may hold a
                    // newer ad by the time they fire.
                    final InterstitialAd interstitialAd = mInterstitialAd;
                    mInterstitialAd = null;
                    // Show callbacks are attached only now, just before showing, so they belong to
                    // this single impression.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            Log.d("TAG", "The ad was dismissed.");
                            sendMsg("onInterstitialDismissed", "");
                            StatisticsManager.customEvent("onInterstitialDismissed","{\"adUnitId\":\""+interstitialAd.getAdUnitId()+"\"}");
                            if(mInterstitialAdListener!=null){
                                mInterstitialAdListener.onInterstitialDismissed();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Called when fullscreen content failed to show.
                            Log.d("TAG", "The ad failed to show.");
                            // Unity gets no message on a failed show, and the ad has already been
                            // taken from mInterstitialAd. The next show call therefore starts a
                            // new load.
                            StatisticsManager.customEvent("onInterstitialFailedToShow","{\"adUnitId\":\""+interstitialAd.getAdUnitId()+"\"}");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.d("TAG", "The ad was shown.");
                            sendMsg("onInterstitialShown", "");
                            StatisticsManager.customEvent("onInterstitialShown","{\"adUnitId\":\""+interstitialAd.getAdUnitId()+"\"}");

                            if(mInterstitialAdListener!=null){
                                mInterstitialAdListener.onInterstitialShown();
                            }

                            // Loading the next ad begins as soon as this one appears, so the
                            // following one can be ready by the time the user closes it.
                            loadInterstitialAd();
                        }
                    });


                    // Same three revenue reports as the banner, with AppsFlyer ad type
                    // INTERSTITIAL and adtype 1.
                    interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            // Logged revenue need to transfer origin value into USD
                            Bundle extras = new Bundle();
// 广告收入金额
                            extras.putDouble("value", adValue.getValueMicros() / 1000000.0d);
                            extras.putString("currency", "USD");
                            extras.putInt("precisionType",adValue.getPrecisionType());
// 广告源
                            extras.putString("adNetwork", interstitialAd.getResponseInfo().getMediationAdapterClassName());
                            StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", extras);

                            String currencyCode = adValue.getCurrencyCode();
                            int precision = adValue.getPrecisionType();
                            String unitid = interstitialAd.getAdUnitId();
                            String adSource = interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
                            String networkName = interstitialAd.getResponseInfo().getResponseExtras().getString("mediation_group_name");

                            Map<String, String> additionalParams = new HashMap<>();
                            additionalParams.put("country", "US");
                            additionalParams.put("event_revenue_currency",currencyCode);
                            additionalParams.put("ad_unit",unitid);
                            additionalParams.put("ad_type",AppsFlyerAdNetworkEventType.INTERSTITIAL.toString());
                            additionalParams.put("placement", "place");//这里写广告位置 如首页banner 购物车 detail等
                            additionalParams.put("ecpm_payload", "encrypt");
                            additionalParams.put("precision", String.valueOf(precision));

                            //MediationNetwork.googleadmob Currency.getInstance(currencyCode)后期在美国以外的地区这里的币种可能不是USD
                            AppsFlyerAdRevenue.logAdRevenue(adSource, MediationNetwork.googleadmob, Currency.getInstance(currencyCode),
                                    adValue.getValueMicros() / 1000000.0d, additionalParams);


                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("adtype", 1);
                            jsonObject.put("revenue", adValue.getValueMicros() / 1000000.0d);//广告收入
                            ApiManager.dataReport("adshow", unitid, "广告展现", jsonObject);

                        }
                    });

                    // Shown over mActivity, the Activity recorded at init.
                    interstitialAd.show(mActivity);
                } else {
                    Log.d(TAG, "The interstitial wasn't loaded yet.");
                    // Starts a load so that a later call can succeed. Nothing is shown on this
                    // call.
                    loadInterstitialAd();
                }
            }
        });

    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {

        this.mInterstitialAdListener = interstitialAdListener;
    }

    /**
     * Requests every configured rewarded unit that is not cached, following the staleness rule in
     * autoLoadRewardedVideoAd.
     */
    public void loadRewardedVideoAd() {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        // The checks above also run again inside the posted runnable of autoLoadRewardedVideoAd.
        autoLoadRewardedVideoAd();

    }

    /**
     * Loads one rewarded unit by id when nothing is cached for it. The id need not be in
     * rewardedVideoAdUnits, but it must be non-empty.
     */
    public void loadRewardedVideoAd(final String id) {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        // The map is only replaced, never set to null, so this check does not trip in the code
        // shown.
        if(rewardedAdHashMap==null){
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A stored null, left by a failed load or an ad already shown, also counts as
                // missing and triggers a new load.
                if(rewardedAdHashMap.get(id)==null){
                    createAndLoadRewardedAd(id);
                }
            }
        });

    }
    /**
     * Reports whether any configured rewarded unit has a loaded ad. It also sends Unity a per-unit
     * readiness map, at most once per second.
     */
    public boolean hasRewardedVideo() {
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            return false;
        }


        // Empty means no load has finished since initUnityAdSdk replaced the map.
        if (rewardedAdHashMap.isEmpty()) {
            return false;
        }
        // For units a and b with only b loaded, the JSON sent is {"a":false,"b":true}.
        org.json.JSONObject idHash = new org.json.JSONObject();
        for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
            // A unit counts as ready when its own entry is non-null. Failed loads store null
            // values.
            if (rewardedAdHashMap.get(rewardedVideoAdUnits.get(i)) != null) {
                try {
                    idHash.put(rewardedVideoAdUnits.get(i), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    idHash.put(rewardedVideoAdUnits.get(i), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Throttled to one message per second. Calls 400 ms apart return fresh results, but only
        // the first sends the map.
        if (System.currentTimeMillis() - hasVideoLocalTime > 1000) {
            sendMsg("hasRewardedVideo", idHash.toString());
            hasVideoLocalTime = System.currentTimeMillis();
        }


        // This returns true for the first configured unit that passes the same non-null rule used
        // to build idHash above.
        for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
            if (rewardedAdHashMap.get(rewardedVideoAdUnits.get(i)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when this id maps to a loaded ad. A missing key and a stored null both give false.
     */
    public boolean hasRewardedVideo(String id) {
        if(rewardedAdHashMap==null){
            return false;
        }
        // A size check on a HashMap is never negative, so this is an empty check.
        if (rewardedAdHashMap.size() <= 0) {

            return false;
        }
        if (rewardedAdHashMap.get(id) != null) {
            return true;
        } else {

            return false;
        }

    }

    /**
     * Same rule as hasRewardedVideo(String), applied to the rewarded interstitial cache.
     */
    public boolean hasRewardedInterstitial(String id) {
        if(rewardedInterstitialAdHashMap==null){
            return false;
        }
        if (rewardedInterstitialAdHashMap.size() <= 0) {

            return false;
        }
        if (rewardedInterstitialAdHashMap.get(id) != null) {
            return true;
        } else {

            return false;
        }

    }


    /**
     * Shows the first configured rewarded unit, in list order, that has a loaded ad. When none is
     * ready it silently does nothing.
     */
    public void showRewardedVideoAd() {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                LogUtils.d("播放视频---------------");
                if (mActivity == null) {
                    LogUtils.e(TAG,"activity 不能为空");
                    return;
                }
                if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
                    LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
                    return;
                }



                // Also stops here when the map is empty, before any unit is checked.
                if (rewardedAdHashMap==null||rewardedAdHashMap.size() <= 0) {
                    LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
                    return;
                }
                    // Break makes sure only one ad is requested to show, even when several units
                    // are ready.
                    for (String id :rewardedVideoAdUnits) {
                        if (hasRewardedVideo(id)) {
                            showRewardedVideoAd(id);
                            break;
                        }

                    }



            }
        });

    }


    /**
     * Shows the cached rewarded ad for adUnitID. Its slot is cleared and reloaded 3 seconds after
     * the ad appears, and the reward is reported through sendMsg, StatisticsManager and the
     * listener.
     */
    public void showRewardedVideoAd(final String adUnitID) {
        LogUtils.d("播放视频---------------" + adUnitID);
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Read inside the posted runnable, on the main thread, so a load that finished in
                // the meantime is seen.
                if (rewardedAdHashMap.isEmpty()) {
                    return;
                }
                // When no ad is loaded for this unit, nothing is shown and no message is sent.
                final RewardedAd rewardedAd = rewardedAdHashMap.get(adUnitID);
                if (rewardedAd == null) {
                    // The ad wasn't ready to be shown.

                    LogUtils.e("The rewarded ad wasn't ready yet.");
                    return;

                }
                // 统计广告收入上报
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    // Adds a "cry" field holding the currency to the AppsFlyer parameters.
                    // Otherwise it matches the other formats, with type REWARDED and adtype 2.
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        Bundle extras = new Bundle();
// 广告收入金额
                        extras.putDouble("value", adValue.getValueMicros() / 1000000.0d);
                        extras.putString("currency", "USD");
                        extras.putInt("precisionType",adValue.getPrecisionType());
// 广告源
                        extras.putString("adNetwork", rewardedAd.getResponseInfo().getMediationAdapterClassName());
                        StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", extras);

                        String currencyCode = adValue.getCurrencyCode();
                        int precision = adValue.getPrecisionType();
                        String unitid = rewardedAd.getAdUnitId();
                        String adSource = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
                        String networkName = rewardedAd.getResponseInfo().getResponseExtras().getString("mediation_group_name");

                        Map<String, String> additionalParams = new HashMap<>();
                        additionalParams.put("country", "US");
                        additionalParams.put("event_revenue_currency",currencyCode);
                        additionalParams.put("ad_unit",unitid);
                        additionalParams.put("ad_type",AppsFlyerAdNetworkEventType.REWARDED.toString());
                        additionalParams.put("placement", "place");//这里写广告位置 如首页banner 购物车 detail等
                        additionalParams.put("ecpm_payload", "encrypt");
                        additionalParams.put("precision", String.valueOf(precision));
                        additionalParams.put("cry", currencyCode);

                        //MediationNetwork.googleadmob Currency.getInstance(currencyCode)后期在美国以外的地区这里的币种可能不是USD
                        AppsFlyerAdRevenue.logAdRevenue(adSource, MediationNetwork.googleadmob, Currency.getInstance(currencyCode),
                                adValue.getValueMicros() / 1000000.0d, additionalParams);


                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("adtype", 2);
                        jsonObject.put("revenue", adValue.getValueMicros() / 1000000.0d);//广告收入
                        // Uses the adUnitID argument here instead of the ad's own id, and the two
                        // match because the ad was looked up by that key.
                        ApiManager.dataReport("adshow", adUnitID, "广告展现", jsonObject);
                    }

                });


                // Set just before show, so these callbacks cover this one impression.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        sendMsg("onRewardedVideoStarted", adUnitID);
                        StatisticsManager.customEvent("onRewardedVideoStarted", "{\"adUnitId\":\"" + adUnitID + "\"}");

                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoStarted();
                        }
                        // Clearing on show rather than on dismissal stops a second
                        // showRewardedVideoAd from reusing an ad that is already on screen.
                        rewardedAdHashMap.put(adUnitID,null);
                        // The Handler is bound to the Looper of the thread running this callback.
                        // After 3,000 ms it loads a fresh ad into the slot just cleared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createAndLoadRewardedAd(adUnitID);
                            }
                        },3000);
                        // Logs an AppsFlyer view event with no values for every rewarded ad shown.
                        AppsFlyerLib.getInstance().logEvent(mActivity,"af_ad_view",null);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Called when ad fails to show.
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        sendMsg("onRewardedVideoPlaybackError", adError.toString());
                        StatisticsManager.customEvent("onRewardedVideoPlaybackError", "{\"adUnitId\":\"" + adUnitID + "\"}");

                        if (mRewardedAdListener != null) {
                            // A show failure is passed to the listener as a load failure, because
                            // the listener has no separate show-error method.
                            mRewardedAdListener.onRewardedVideoLoadFailure(adError.toString());

                        }
                        // Only the slot is cleared on this path. The 3-second reload is scheduled
                        // on a successful show, so a failed unit stays empty until another load
                        // call.
                        rewardedAdHashMap.put(adUnitID, null);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        LogUtils.d("onRewardedAdClosed");
                        // Nothing is reloaded on dismissal, since the reload was already scheduled
                        // when the ad appeared.
                        sendMsg("onRewardedVideoClosed", adUnitID);
                        StatisticsManager.customEvent("onRewardedVideoClosed", "{\"adUnitId\":\"" + adUnitID + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoClosed();
                        }
                    }
                });
                // The reward callback is separate from dismissal, so a user who closes early gets
                // onRewardedVideoClosed without onRewardedVideoCompleted.
                rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        // Handle the reward.
                        sendMsg("onRewardedVideoCompleted", adUnitID);
                        LogUtils.d(adUnitID);
                        StatisticsManager.customEvent("onRewardedVideoCompleted", "{\"sourceId\":\"" + adUnitID + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoCompleted();
                        }
                        // The response info goes to StatisticsManager as a string, and only when
                        // it exists.
                        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                        if (responseInfo != null) {
                            StatisticsManager.customEventAf("admobAddata", responseInfo.toString());
                        }
                    }

                });
            }
        });


    }




    public void setRewardedAdListener(RewardedAdListener rewardedAdListener) {

        this.mRewardedAdListener = rewardedAdListener;
    }

    public void setRewardedInterstitialAdListener(RewardedInterstitialAdListener rewardedInterstitialAdListener) {

        this.mRewardedInterstitialAdListener = rewardedInterstitialAdListener;
    }

    /**
     * Requests rewarded interstitials for every configured unit that has no cached ad, or for all
     * units once the shared 20-minute limit has passed.
     */
    public void loadRewardedInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG,"未配置激励插屏广告");
            return;
        }

        // The checks run again inside the runnable because the config may change before it
        // executes.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                if (mActivity == null) {
                    LogUtils.e(TAG,"activity 不能为空");
                    return;
                }
                if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
                    LogUtils.e(TAG,"未配置激励插屏广告");
                    return;
                }
                LogUtils.d(TAG,"开始自动检查是否存在已经缓存好的激励插屏广告");
                // Shares localTime with rewarded video. A video load resets the clock for
                // interstitials too, and the reverse, so one format's activity delays the other's
                // refresh.
                boolean isRefresh = System.currentTimeMillis() - SolneVikAdManager.localTime > maxValidateTime;
                LogUtils.d(TAG,"开始自动缓存激励插屏广告");
                for (int i = 0; i < rewardedInterstitialAdUnits.size(); i++) {
                    final String adUnit=rewardedInterstitialAdUnits.get(i);
                    RewardedInterstitialAd ri = rewardedInterstitialAdHashMap.get(adUnit);
                    // A cached ad is skipped only while the data is fresh. A null slot or a stale
                    // clock always leads to a new request.
                    if (ri != null && !isRefresh) {
                        continue;
                    }else{
                        // Updated inside the loop, but isRefresh was computed before it, so every
                        // unit in this pass is still treated as stale.
                        localTime = System.currentTimeMillis();
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // The result arrives later. Success stores the ad, and failure stores null
                        // under the same unit.
                        RewardedInterstitialAd.load(mActivity, adUnit,
                                adRequest, new RewardedInterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                                        // The mRewardedAd reference will be null until
                                        // an ad is loaded.
                                        rewardedInterstitialAdHashMap.put(adUnit,ad);
                                        Log.d(TAG, "onRewardedInterstitialAdLoaded");
                                        sendMsg("rewardedInterstitialDidLoadAd", adUnit);
                                        if(mRewardedInterstitialAdListener!=null){
                                            mRewardedInterstitialAdListener.onAdLoaded();
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        Log.e(TAG, "onRewardedInterstitialAdFailedToLoad");
                                        sendMsg("rewardedInterstitialDidFailToLoadWithMsg", loadAdError.getMessage());
                                        if(mRewardedInterstitialAdListener!=null){
                                            mRewardedInterstitialAdListener.onAdFailedToLoad(loadAdError);
                                        }
                                        // Unlike the rewarded video path, this failure sends no
                                        // StatisticsManager event, only the Unity message and the
                                        // listener call.
                                        rewardedInterstitialAdHashMap.put(adUnit,null);
                                    }
                                });
                    }
                }
            }
        });


    }

    /**
     * Shows the first configured rewarded interstitial that is loaded. The slot is cleared when
     * the ad is dismissed or fails, and a new load starts only after dismissal.
     */
    public void showRewardedInterstitialAd() {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                LogUtils.d("播放激励插屏---------------");
                if (mActivity == null) {
                    LogUtils.e(TAG,"activity 不能为空");
                    return;
                }
                if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
                    LogUtils.e(TAG,"未配置激励插屏");
                    return;
                }

                // An empty map means no load has finished, so there is nothing to try.
                if (rewardedInterstitialAdHashMap==null||rewardedInterstitialAdHashMap.isEmpty()) {
                    LogUtils.e(TAG,"无缓存激励插屏");
                    return;
                }
                // hasRewardedInterstitial filters the units, and the first unit that passes is
                // shown, then the loop stops.
                for (final String id : rewardedInterstitialAdUnits) {
                    if (!hasRewardedInterstitial(id)) {
                        continue;
                    } else {
                        // Already checked non-null by hasRewardedInterstitial, and the extra null
                        // check below repeats that guard.
                        final RewardedInterstitialAd rewardedInterstitialAd = rewardedInterstitialAdHashMap.get(id);
                        if (rewardedInterstitialAd != null) {
                            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    sendMsg("rewardedInterstitialAdDidFailToPlayWithMsg", adError.getMessage());
                                    if(mRewardedInterstitialAdListener!=null){
                                        mRewardedInterstitialAdListener.onAdFailedToShowFullScreenContent(adError);
                                    }
                                    // A failed show clears the slot without reloading, so this
                                    // unit waits for the next load call.
                                    rewardedInterstitialAdHashMap.put(id,null);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    sendMsg("rewardedInterstitialDidAppear", id);
                                    if(mRewardedInterstitialAdListener!=null){
                                        mRewardedInterstitialAdListener.onAdShowedFullScreenContent();
                                    }

                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    sendMsg("rewardedInterstitialDidDisappear", id);
                                    if(mRewardedInterstitialAdListener!=null){
                                        mRewardedInterstitialAdListener.onAdDismissedFullScreenContent();
                                    }
                                    // The slot is cleared only when the ad is dismissed, so until
                                    // then a second show call could pick the same ad again.
                                    rewardedInterstitialAdHashMap.put(id,null);
                                    // Requests every empty unit again, including the one just
                                    // cleared.
                                    loadRewardedInterstitialAd();

                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();

                                }
                            });
                            rewardedInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(@NonNull AdValue adValue) {
                                    // Logged revenue need to transfer origin value into USD

                                    Bundle extras = new Bundle();
// 广告收入金额
                                    extras.putDouble("value", adValue.getValueMicros() / 1000000.0d);
                                    extras.putString("currency", "USD");
                                    extras.putInt("precisionType",adValue.getPrecisionType());
// 广告源
                                    extras.putString("adNetwork", rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName());
                                    StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", extras);
                                    // On top of the common revenue reports, this format sends an
                                    // AppsFlyer in-app event with USD as the currency and revenue
                                    // in units. For example, 250,000 micros becomes 0.25.
                                    Map<String, Object> eventValues = new HashMap<String, Object>();
                                    eventValues.put(AFInAppEventParameterName.CURRENCY, "USD");
                                    eventValues.put(AFInAppEventParameterName.REVENUE, adValue.getValueMicros() / 1000000.0d);
                                    AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "solnevik_adshow_pagevideo", eventValues);

                                    String currencyCode = adValue.getCurrencyCode();
                                    int precision=adValue.getPrecisionType();
                                    String unitid =rewardedInterstitialAd.getAdUnitId();
                                    String adSource = rewardedInterstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
                                    String networkName = rewardedInterstitialAd.getResponseInfo().getResponseExtras().getString("mediation_group_name");

                                    Map<String, String> additionalParams = new HashMap<>();
                                    additionalParams.put("country", "US");
                                    additionalParams.put("event_revenue_currency",currencyCode);
                                    additionalParams.put("ad_unit",unitid);
                                    additionalParams.put("ad_type","rewardedInterstitialAd");
                                    additionalParams.put("placement", "place");//这里写广告位置 如首页banner 购物车 detail等
                                    additionalParams.put("ecpm_payload", "encrypt");
                                    additionalParams.put("precision", String.valueOf(precision));

                                    //MediationNetwork.googleadmob Currency.getInstance(currencyCode)后期在美国以外的地区这里的币种可能不是USD
                                    AppsFlyerAdRevenue.logAdRevenue(adSource, MediationNetwork.googleadmob, Currency.getInstance(currencyCode),
                                            adValue.getValueMicros() / 1000000.0d, additionalParams);



                                    JSONObject jsonObject = new JSONObject();
                                    // adtype 4 marks rewarded interstitial revenue in the server
                                    // report.
                                    jsonObject.put("adtype", 4);
                                    jsonObject.put("revenue", adValue.getValueMicros() / 1000000.0d);//广告收入
                                    ApiManager.dataReport("adshow", rewardedInterstitialAd.getAdUnitId(), "广告展现", jsonObject);

                                }
                            });
                            // Reward events go to Unity with the unit id and to the listener with
                            // the reward item, separately from show and dismiss.
                            rewardedInterstitialAd.show(mActivity, new OnUserEarnedRewardListener() {

                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    sendMsg("rewardedInterstitialAdShouldReward", id);
                                    if(mRewardedInterstitialAdListener!=null){
                                        mRewardedInterstitialAdListener.onUserEarnedReward(rewardItem);
                                    }
                                }
                            });
                        }
                        // Leaves the loop after the first ready unit, whether or not the null
                        // check above passed.
                        break;
                    }

                }


            }
        });

    }


    /**
     * Starts a repeating refill loop: rewarded video, rewarded interstitial, interstitial and
     * app-open loads every repeatTime ms, with the first round running at once.
     */
    public void autoLoad() {
        if (mActivity == null) {
            LogUtils.e(TAG,"activity 不能为空");
            return;
        }
        // The Handler binds to the calling thread's Looper, so autoLoad must be called from a
        // thread that has one, such as the main thread.
        mHandler = new Handler();

        // 每隔 repeatTime 重复缓存各类广告
        runnable = new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoAdUnits != null && !rewardedVideoAdUnits.isEmpty()) {
                    autoLoadRewardedVideoAd();
                } else {
                    LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
                }
                if (rewardedInterstitialAdUnits != null && !rewardedInterstitialAdUnits.isEmpty()) {
                    loadRewardedInterstitialAd();
                }
                if (interstitialAdUnits != null && !interstitialAdUnits.isEmpty()) {
                    loadInterstitialAd();
                } else {
                    LogUtils.e(TAG,mActivity.getString(R.string.no_interstitial));
                }

                if (openIds != null && !openIds.isEmpty()) {
                    fetchAd();
                } else {
                    LogUtils.e(TAG,"未配置open广告");
                }

                // The runnable schedules itself again at the end of each round, so the loop runs
                // until the process ends. Each round reads the current repeatTime.
                mHandler.postDelayed(runnable, repeatTime);

            }
        };
        // A delay of 0 queues the first round instead of running it inside this call.
        mHandler.postDelayed(runnable, 0);


    }
    // 自动加载广告缓存task
    private Handler mHandler;

    /**
     * The loop's runnable. It is a field so that the runnable can post itself again.
     */
    private Runnable runnable;

    /**
     * Requests every configured rewarded unit that has no cached ad. After 20 minutes with no load
     * request, it reloads all of them, including ads that are still cached.
     */
    private void autoLoadRewardedVideoAd() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    LogUtils.e(TAG,"activity 不能为空");
                    return;
                }
                if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
                    LogUtils.e(TAG,mActivity.getString(R.string.no_rewarded_video));
                    return;
                }
                LogUtils.d(TAG,"开始自动检查是否存在已经缓存好的视频广告");
                // For example, when the last request was 25 minutes ago, 25 is more than 20, so
                // every unit is reloaded this pass.
                boolean isRefresh = System.currentTimeMillis() - SolneVikAdManager.localTime > maxValidateTime;
                LogUtils.d(TAG,"开始自动缓存视频广告");
                for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
                    RewardedAd rewardedAd = rewardedAdHashMap.get(rewardedVideoAdUnits.get(i));
                    if (rewardedAd != null && !isRefresh) {
                        continue;
                    } else {
                        // Each request resets the shared clock, which also postpones the next
                        // forced rewarded interstitial refresh.
                        localTime = System.currentTimeMillis();
                        createAndLoadRewardedAd(rewardedVideoAdUnits.get(i));
                    }
                }
            }
        });

    }


    /**
     * Resume hook. It forwards resume to IronSource and sends an "active" report, and does nothing
     * until initUnityAdSdk has set mActivity.
     */
    public static void onMopubResume() {

        if (mActivity == null) {
            return;
        }
        IronSource.onResume(mActivity);
        ApiManager.dataReport("active", "", "active", new JSONObject());

    }


    /**
     * Pause hook, the counterpart of onMopubResume. It forwards pause to IronSource and reports
     * "inactive", and also returns early while mActivity is unset.
     */
    public static void onMopubPause() {
        if (mActivity == null) {
            return;
        }
        IronSource.onPause(mActivity);
        ApiManager.dataReport("inactive", "", "inactive", new JSONObject());
    }


}
