/*
 * Sends analytics events from the game layer to AppsFlyer, Firebase Analytics and Facebook App
 * Events, and adds a shared set of context fields to most of them. initStatistics has to run
 * first. It creates the Firebase handle and the Facebook logger kept in static fields, registers
 * an AppsFlyer attribution listener and caches the app version in SPUtils; until then the Firebase
 * and Facebook paths return early or log an error instead of sending. Most public methods build a
 * parameter map, log to AppsFlyer, and then call private helpers that turn the parameters into
 * Bundles for Firebase and Facebook. State shared across calls lives in SPUtils: the attribution
 * channel, the version strings, the last event name, a pending purchase record and a running ad
 * revenue total. The purchase methods also report to the backend through ApiManager and pass
 * validation results to Unity.
 */
package com.solnevik.statistics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.code.youloft.Constants;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Every method is static and there are no instance fields, so the object returned by getInstance
 * holds no state of its own; all state sits in static fields and SPUtils.
 */
public class StatisticsManager {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile StatisticsManager instance;
    /**
     * Set by initStatistics. Every Firebase helper checks it for null and logs an error instead of
     * sending when it is missing.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays null when initStatistics gets an empty Facebook id. Every Facebook helper then returns
     * early: the logUm_plus helpers do so silently, the others with an error log.
     */
    private static AppEventsLogger appEventsLogger;

    private static final String TAG = "PottingAndroid";

    /**
     * The first null test skips the lock once the object exists. The second test, inside the lock,
     * stops two racing threads from each creating an object.
     */
    public static StatisticsManager getInstance() {
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Call once with the Application. Facebook setup depends on faceBookStatisticsId, while
     * Firebase, AppsFlyer ad revenue and the conversion listener are set up in every case.
     * oneSignalStatisticsId is only written to the log.
     */
    public static void initStatistics(Application context, String faceBookStatisticsId, String oneSignalStatisticsId, String btracerId, String realtimeNettyKey) {
        LogUtils.d(TAG, "faceBookStatisticsId:" + faceBookStatisticsId);
        // With an empty or null id the Facebook SDK is not touched and appEventsLogger keeps its
        // earlier value, which is null on the first call. The id is set before sdkInitialize so
        // that initialization runs with it. newLogger then creates the logger that every Facebook
        // helper uses.
        if (!TextUtils.isEmpty(faceBookStatisticsId)) {
            FacebookSdk.setApplicationId(faceBookStatisticsId);
            FacebookSdk.sdkInitialize(context);
            AppEventsLogger.activateApp(context);
            appEventsLogger = AppEventsLogger.newLogger(context);
            LogUtils.i(TAG, faceBookStatisticsId);
        }

        // Obtained unconditionally, so Firebase events work even without a Facebook id.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // AppsFlyer calls these methods back with attribution results. The success path records
        // the install channel, which getCommonParams and getCommonBundle attach to later events.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                for (String attrName : data.keySet()) {
                    LogUtils.d(TAG, "onInstallConversionDataLoaded: " + attrName + " = " + data.get(attrName));
                }

                // Without media_source, CHANNEL gets the fixed label meaning organic install.
                // CHANNEL is overwritten on every successful callback either way.
                Object p = data.get("media_source");
                if (p != null) {
                    SPUtils.getInstance().put("CHANNEL", p.toString());
                } else {
                    SPUtils.getInstance().put("CHANNEL", "自然安装");
                }

                // p is used as it is here, so a missing media_source produces {"channel":"null"}
                // in this event, while CHANNEL holds the organic label.
                myCustomEvent("channel", "{\"channel\":\"" + p + "\"}");
                // The same attribution map is serialised four more times: for an AppsFlyer-only
                // event, for the log, for Unity and for conversionData.
                customEventAf("conversionData", new Gson().toJson(data));
                LogUtils.d("conversionData", new Gson().toJson(data));
                UnityPlayerBridge.sendMsg("PottingMobile", "ConversionData", new Gson().toJson(data));
                // Keeps the latest attribution JSON in the public static field, which stays an
                // empty string until this callback runs.
                conversionData = new Gson().toJson(data);

                // Tells the backend that attribution arrived, passing empty strings for the other
                // three arguments.
                ApiManager.dataReport("conversionData", "", "", "");
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                // isUp is a static flag held in memory and nothing here sets it back to false, so
                // at most one conversionDataError event goes out per process.
                LogUtils.d(TAG, errorMessage);
                // report the failure only once
                if (!isUp) {
                    customEventAf("conversionDataError", errorMessage);
                    isUp = true;
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    LogUtils.d(TAG, "onAppOpenAttribution: " + attrName + " = " + attributionData.get(attrName));
                }
                // App-open attribution goes to all three SDKs through myCustomEvent, which parses
                // the JSON of the string map back into parameters.
                myCustomEvent("onAppOpenAttributionData", new Gson().toJson(attributionData));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogUtils.d(TAG, "onAttributionFailure" + errorMessage);
            }
        };

        // Failures while initialising ad revenue are printed and swallowed, so the listener
        // registration below still runs.
        AppsFlyerAdRevenue.Builder builder = new AppsFlyerAdRevenue.Builder(context);
        try {
            AppsFlyerAdRevenue.initialize(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener registered here is the only code in this class that writes CHANNEL.
        AppsFlyerLib.getInstance().registerConversionListener(context, conversionListener);
        LogUtils.i(TAG, oneSignalStatisticsId);
        // Stored as strings because getCommonParams and getCommonBundle read them back from
        // SPUtils on every event. Before this runs they fall back to empty strings.
        SPUtils.getInstance().put("version_code", String.valueOf(PackageUtils.getVersionCode(context)));
        SPUtils.getInstance().put("version_name", PackageUtils.getVersionName(context));

        LogUtils.d(TAG, "" + PackageUtils.getVersionName(context));
        LogUtils.d(TAG, "" + PackageUtils.getVersionCode(context));
    }

    /**
     * Sends one event to all three SDKs from a JSON object string. It does not use
     * getCommonParams, so the AppsFlyer event lacks previous_eventid, clientuserid and the version
     * fields. The Firebase and Facebook copies still get everything except clientuserid from
     * getCommonBundle.
     */
    public static void myCustomEvent(String eventName, String json) {

        // Until ApiManager has a context, events are dropped silently; the AppsFlyer call below
        // needs that context.
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> paramsAf = new HashMap<>();
        Map<String, String> paramsFb = new HashMap<>();
        // The same JSON is parsed twice. Values keep their types for AppsFlyer (numbers become
        // Double under Gson's default) and are turned into strings for the Firebase and Facebook
        // Bundles. Example: {"level":3} gives level=3.0 for AppsFlyer and level="3" for the other
        // two.
        try {
            paramsAf = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
            paramsFb = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            // If the first parse throws, both maps are still the empty HashMaps from above and
            // hold only DataError. An object value such as {"a":{"b":1}} passes the first parse
            // but fails the string parse, so paramsAf keeps a plus DataError while paramsFb holds
            // only DataError. The key is spelled DataError here and Dataerror in the other
            // methods.
            paramsAf.put("DataError", json);
            paramsFb.put("DataError", json);
        }

        // Added after parsing, so these keys replace any keys of the same name in the caller's
        // JSON.
        paramsAf.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        paramsAf.put("platform", "Android");
        paramsAf.put("pottingMobSDKVersion", "2.8.0");
        paramsFb.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        paramsFb.put("platform", "Android");
        paramsFb.put("pottingMobSDKVersion", "2.8.0");
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, paramsAf);
        fireBaseCustomEvent(eventName, paramsFb);
        faceBookCustomEvent(eventName, paramsFb);

        // Saved last, so the next event's previous_eventid names this event, while the events just
        // sent carried the name of the one before.
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + json);
    }


    /**
     * General path to all three SDKs. An empty eventValues is allowed and yields an event with
     * only the common parameters; an empty eventName drops the event.
     */
    public static void customEvent(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> map = new HashMap<>();
        Map<String, Object> mAfMap = new HashMap<>();
        // Same double parse as in myCustomEvent. A caught failure adds Dataerror holding the raw
        // string.
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                map = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
                mAfMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                mAfMap.put("Dataerror", eventValues);
                // These null checks cover Gson returning null, which it does for input such as the
                // JSON literal null; without them putAll below would throw.
                if (map == null) {
                    map = new HashMap<>();
                }
                map.put("Dataerror", eventValues);
            }
        }
        if (map == null) {
            map = new HashMap<>();
        }
        // Common parameters go in last and replace caller keys of the same name. For example, a
        // channel key in the caller's JSON is replaced by the stored CHANNEL.
        map.putAll(getCommonParams());
        if (mAfMap == null) {
            mAfMap = new HashMap<>();
        }
        mAfMap.putAll(getCommonParams());

        // AppsFlyer gets the Object map and Firebase and Facebook get the string map. Each of
        // those helpers adds getCommonBundle on top.
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, mAfMap);
        fireBaseCustomEvent(eventName, map);
        faceBookCustomEvent(eventName, map);

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);

    }

    /**
     * Sends a Facebook event whose amount is passed as the value to sum, with parameters taken
     * from a JSON string. It does not check ApiManager.getContext() as the customEvent family
     * does.
     */
    public static void faceBookLogEvent(String name, double amount, String eventValues) {
        Map<String, String> map = new HashMap<>();
        Bundle bundle = new Bundle();


        if (!TextUtils.isEmpty(eventValues)) {
            try {
                map = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                map.put("Dataerror", eventValues);
            }
        }


        // String entries become Bundle strings. getCommonBundle is merged afterwards, so its keys
        // replace caller keys of the same name.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());

        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(name, amount, bundle);
    }

    /**
     * Firebase-only variant of customEvent with the same parsing and common parameters. It still
     * updates previous_eventid, so the next event on any SDK names this one.
     */
    public static void customEventFirebase(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                map = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                map.put("Dataerror", eventValues);
            }
        }
        if (map == null) {
            map = new HashMap<>();
        }
        map.putAll(getCommonParams());

        fireBaseCustomEvent(eventName, map);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * Facebook-only variant. getCommonParams is merged here and faceBookCustomEvent then adds
     * getCommonBundle, so keys that appear in both are written twice and the Bundle values win.
     */
    public static void customEventFacebook(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                map = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                map.put("Dataerror", eventValues);
            }
        }
        if (map == null) {
            map = new HashMap<>();
        }
        map.putAll(getCommonParams());
        faceBookCustomEvent(eventName, map);

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }


    /**
     * AppsFlyer-only variant. Values keep their JSON types, so numbers arrive as Double and nested
     * objects as maps.
     */
    public static void customEventAf(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, Object> mAfMap = new HashMap<>();

        if (!TextUtils.isEmpty(eventValues)) {
            try {
                mAfMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                mAfMap.put("Dataerror", eventValues);
            }
        }
        if (mAfMap == null) {
            mAfMap = new HashMap<>();
        }
        mAfMap.putAll(getCommonParams());

        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, mAfMap);

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * Parses and merges like the other variants but passes the map to none of the SDKs. Its
     * effects are updating previous_eventid and writing the log line.
     */
    public static void customEventUm(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                map = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                map.put("Dataerror", eventValues);
            }
        }
        if (map == null) {
            map = new HashMap<>();
        }
        map.putAll(getCommonParams());

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * Logs a level start to AppsFlyer as um_plus_game_startlevel, to Firebase as LEVEL_START and
     * to Facebook under the um_plus name. The AppsFlyer call is wrapped, so an exception there
     * does not stop the Firebase and Facebook calls.
     */
    public static void startLevel(String level) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, String> mCustomParams = new HashMap<>();
        mCustomParams.put("game_level", level);
        mCustomParams.putAll(getCommonParams());

        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_level", level);
        mParams.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_startlevel", mParams);
            // previous_eventid is updated only when the AppsFlyer call returns normally.
            savePreviousEventId("um_plus_game_startlevel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "startLevel:" + level);
        setFireBaseLevelStart(level);
        logUm_plus_game_startlevelEvent(level);
    }

    /**
     * Same flow as startLevel. Firebase gets LEVEL_END with success set to 1.
     */
    public static void finishLevel(String level) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_level", level);
        mParams.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_finishlevel", mParams);
            savePreviousEventId("um_plus_game_finishlevel");
            LogUtils.i(TAG, "finishLevel:" + level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_finishlevelEvent(level);
        setFireBaseLevelEnd(level, 1);
    }

    /**
     * Mirrors finishLevel. Firebase gets the same LEVEL_END event with success 0, so on Firebase
     * the success flag alone tells a failed level from a finished one.
     */
    public static void failLevel(String level) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_level", level);
        mParams.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_faillevel", mParams);
            savePreviousEventId("um_plus_game_faillevel");
            LogUtils.i(TAG, "failLevel:" + level);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_faillevelEvent(level);
        setFireBaseLevelEnd(level, 0);

    }

    /**
     * Records spending on an item. AppsFlyer gets amount and price as strings under
     * um_plus_game_pay, Facebook gets them as int and double under the same name, and Firebase
     * gets SPEND_VIRTUAL_CURRENCY. Example: buy("sword", 2, 1.5) sends game_amount="2" and
     * game_price="1.5" to AppsFlyer.
     */
    public static void buy(String item, int amount, double price) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_item", item);
        mParams.put("game_amount", String.valueOf(amount));
        mParams.put("game_price", String.valueOf(price));
        mParams.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", mParams);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "buy" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_payEvent(item, amount, price);
        fireBaseBuy(item, amount, price);
    }

    /**
     * Cash-and-coin variant. It shares the um_plus_game_pay name with buy, so only the parameter
     * set (game_cash and game_coin versus game_item and game_price) separates the two. Firebase is
     * not called here.
     */
    public static void pay(double cash, double coin, int source) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_cash", String.valueOf(cash));
        mParams.put("game_source", String.valueOf(source));
        mParams.put("game_coin", String.valueOf(coin));
        mParams.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", mParams);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "pay" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_payEvent(cash, source, coin);
    }

    /**
     * Combined variant that reports to AppsFlyer only, with no Facebook or Firebase call.
     */
    public static void pay(double cash, String item, int amount, double coin, int source) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_cash", String.valueOf(cash));
        mParams.put("game_source", String.valueOf(source));
        mParams.put("game_item", item);
        mParams.put("game_amount", String.valueOf(amount));
        mParams.put("game_coin", String.valueOf(coin));
        mParams.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", mParams);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "pay" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 商品购买
     *
     * @param price 价格
     */
    public static void buyProduct(double price, String skuId) {
        if (ApiManager.getContext() == null) {
            return;
        }
        // Revenue reported everywhere below is the price times 0.7, so 10.0 gives 7.0. Passing the
        // product through String.valueOf into BigDecimal and back to double leaves it unchanged.
        BigDecimal netPrice = new BigDecimal(String.valueOf(price * 0.7));
        double taxPrice = netPrice.doubleValue();
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("af_revenue", taxPrice);
        mParams.put("af_currency", "USD");
        mParams.put("af_content_type", skuId);
        mParams.putAll(getCommonParams());
        try {
            // AppsFlyer receives af_revenue as a double here, while the long overload sends a
            // string.
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "af_purchase", mParams);
            // Stores buyProduct rather than the af_purchase event name, so the next event's
            // previous_eventid reads buyProduct.
            savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "eventName:" + "af_purchase" + "  eventValues:" + mParams);
        // Facebook logs a standard purchase and Firebase a PURCHASE event, both with the reduced
        // amount and the fixed currency USD.
        logUm_plus_game_payEvent(taxPrice, "USD");
        fireBasePay(taxPrice, "USD");

        // The backend report also carries the reduced amount, while validateAndTrackInAppPurchase
        // reports the gross price.
        JSONObject payObj = new JSONObject();
        payObj.put("money", taxPrice);
        payObj.put("currency", "USD");
        ApiManager.dataReport("payed", skuId, "内购", payObj);
    }

    /**
     * Applies the 0.7 factor and then divides the long price by 1,000,000. It sends no backend
     * report. Example: 2000000 gives 1400000.0, then 1.4, which AppsFlyer receives as the string
     * "1.4".
     */
    public static void buyProduct(long price, String skuId, String currency) {
        if (ApiManager.getContext() == null) {
            return;
        }
        // BigDecimal also accepts the exponent form that String.valueOf prints for doubles of 10^7
        // and above. Dividing by a power of ten always terminates, so divide without a MathContext
        // does not throw here.
        BigDecimal netMicros = new BigDecimal(String.valueOf(price * 0.7));
        BigDecimal netPrice = netMicros.divide(BigDecimal.valueOf(1000000));


        // toPlainString keeps the string that AppsFlyer receives out of scientific notation.
        String taxPrice = netPrice.toPlainString();
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("af_revenue", taxPrice);
        mParams.put("af_currency", currency);
        mParams.put("af_content_type", skuId);
        mParams.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "af_purchase", mParams);
            savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "eventName:" + "af_purchase" + "  eventValues:" + mParams);
        // Facebook and Firebase get the net amount as a double, with the caller's currency.
        logUm_plus_game_payEvent(netPrice.doubleValue(), currency);
        fireBasePay(netPrice.doubleValue(), currency);
    }

    /**
     * Validates a Google Play purchase with the backend and reports it. The purchase record is
     * saved to SPUtils under PurchaseObj before the request and cleared only on success. On
     * success Unity gets the purchase JSON with orderstate added, and an uploadstate of 0 triggers
     * revenue tracking through buyProduct(long, ...). The backend payed report at the end is sent
     * at once, without waiting for the validation result.
     */
    public static void validateAndTrackInAppPurchase(String publicKey, String signature, String purchaseData,
                                                     long value, String currency, String productType, String actId) {
        Log.e(TAG, "validateAndTrackInAppPurchasecurrency=" + currency);
        // fastjson maps purchaseData onto PurchaseBean. A null result ends the method before
        // anything is stored or sent.
        PurchaseBean purchaseBean = JSONObject.parseObject(purchaseData, PurchaseBean.class);
        if (purchaseBean == null) {
            return;
        }
        // productType becomes an int for the backend: inapp gives 0, subs gives 1, and anything
        // else stays -1.
        int type = -1;
        if (TextUtils.equals("inapp", productType)) {
            type = 0;
        }
        if (TextUtils.equals("subs", productType)) {
            type = 1;
        }
        PurchaseObj obj = new PurchaseObj();
        obj.setPublicKey(publicKey);
        obj.setSignature(signature);
        obj.setPurchaseData(purchaseData);
        obj.setPrice(value);
        obj.setCurrency(currency);
        obj.setPurchaseBean(purchaseBean);
        obj.setType(type);
        obj.setActId(actId);
        // The whole record, including publicKey and signature, is serialised with fastjson and
        // stored before the network call.
        SPUtils.getInstance().put("PurchaseObj", JSONObject.toJSON(obj).toString());
        ApiManager.googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(),
                purchaseBean.getProductId(), type, actId, new NetCallBack() {
                    @Override
                    public void success(String response) {
                        // Cleared first, before the response is parsed below.
                        SPUtils.getInstance().put("PurchaseObj", "");
                        // The currency captured from the outer call falls back to USD for revenue
                        // tracking. The backend report below uses the raw value, which may be
                        // empty.
                        String currencyCode = currency;
                        if (TextUtils.isEmpty(currencyCode)) {
                            currencyCode = "USD";
                        }

                        // The response has to be a JSON object; uploadstate and orderstate are
                        // read from it.
                        JSONObject responseObj = JSON.parseObject(response);
                        Integer uploadState = responseObj.getInteger("uploadstate");


                        // purchaseData is parsed again as a plain object, so Unity receives the
                        // original fields with orderstate added.
                        JSONObject callbackJson = JSON.parseObject(purchaseData);
                        callbackJson.put("orderstate", responseObj.getInteger("orderstate"));

                        UnityPlayerBridge.sendMsg("PottingMobile", "Validate", callbackJson.toJSONString());

                        // Revenue reaches the SDKs only when uploadstate is 0; any other value
                        // skips buyProduct.
                        if (uploadState == 0) {
                            buyProduct(value, purchaseBean.getProductId(), currencyCode);
                        }
                    }

                    @Override
                    public void failed(String errMsg) {

                        // On failure the stored PurchaseObj stays in SPUtils, and a
                        // youloftpayuploadfail event with the product id, order id and current
                        // user id goes to all three SDKs.
                        JSONObject eventObj = new JSONObject();
                        eventObj.put("skuid", purchaseBean.getProductId());
                        eventObj.put("orderid", purchaseBean.getOrderId());
                        eventObj.put("userid", ApiManager.mUserId);
                        customEvent("youloftpayuploadfail", eventObj.toJSONString());
                    }
                });

        JSONObject payObj = new JSONObject();
        // Gross price is value divided by 1,000,000 without the 0.7 factor, so 1990000 gives 1.99.
        // This runs right after googleValidate starts, before its callback.
        BigDecimal grossMicros = new BigDecimal(String.valueOf(value));
        BigDecimal grossPrice = grossMicros.divide(BigDecimal.valueOf(1000000));
        payObj.put("money", grossPrice);
        payObj.put("currency", currency);
        ApiManager.dataReport("payed", purchaseBean.getProductId(), "内购", payObj);
    }

    /**
     * @param ctx                  上下文
     * @param publicKey            谷歌后台配置的合法密钥
     * @param signature            购买的签名数据
     * @param purchaseData         购买的数据结构
     * @param price                商品总价格
     * @param currency             实际货币信息
     * @param additionalParameters 附加参数
     */
    public static void validateAndTrackInAppPurchase(Context ctx, String publicKey, String signature,
                                                     String purchaseData,
                                                     String price,
                                                     String currency,
                                                     HashMap<String, String> additionalParameters) {

        // Hands validation straight to AppsFlyer. The listener is registered afterwards and only
        // writes the result to the log. This path makes no backend call and sends no Unity
        // message.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(ctx, publicKey, signature, purchaseData, price, currency, additionalParameters);
        AppsFlyerLib.getInstance().registerValidatorListener(ctx, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LogUtils.d(TAG, "Purchase validated successfully");
            }

            @Override
            public void onValidateInAppFailure(String error) {
                LogUtils.d(TAG, "onValidateInAppFailure called: " + error);
            }
        });
    }

    /**
     * Records using up an item: AppsFlyer gets um_plus_game_use with string values, Facebook gets
     * typed values, and Firebase gets the custom SPEND_VIRTUAL_PROPS event.
     */
    public static void use(String item, int amount, double price) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_item", item);
        mParams.put("game_amount", String.valueOf(amount));
        mParams.put("game_price", String.valueOf(price));
        mParams.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_use", mParams);
            savePreviousEventId("um_plus_game_use");
            LogUtils.i(TAG, "use" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_useEvent(item, amount, price);
        fireBaseUse(item, amount, price);

    }

    /**
     * Coin reward. source goes to AppsFlyer as a string, to Facebook as an int, and to Firebase as
     * VIRTUAL_CURRENCY_NAME, which therefore holds a number.
     */
    public static void bonus(double coin, int source) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_source", String.valueOf(source));
        mParams.put("game_coin", String.valueOf(coin));
        mParams.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_bonus", mParams);
            savePreviousEventId("um_plus_game_bonus");
            LogUtils.i(TAG, "bonus" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_bonusEvent(coin, source);
        setFireBaseEarnVirtualMoney(coin, source);
    }

    /**
     * Item reward. It shares um_plus_game_bonus and Firebase's EARN_VIRTUAL_CURRENCY with the coin
     * variant, so the events are told apart only by which parameters are present.
     */
    public static void bonus(String item, int amount, double price, int source) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("game_item", item);
        mParams.put("game_amount", String.valueOf(amount));
        mParams.put("game_price", String.valueOf(price));
        mParams.put("game_source", String.valueOf(source));
        mParams.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_bonus", mParams);
            savePreviousEventId("um_plus_game_bonus");
            LogUtils.i(TAG, "bonus" + mParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_bonusEvent(item, amount, price, source);
        setFireBaseEarnVirtualProduct(item, amount, price, source);
    }

    private static void setFireBasePlayerLevel(int pLevel) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL, String.valueOf(pLevel));
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
    }

    private static void onFireBasePlayerSignIn(String isSignSucc, String pUserId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, isSignSucc);
        params.putString("userId", pUserId);
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    /*Firebase*/

    private static void setFireBaseLevelStart(String pLevelName) {
        // Like the other Firebase helpers, this builds its Bundle before the null check and merges
        // getCommonBundle last, so the common keys replace keys of the same name.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL_NAME, pLevelName);
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }


    private static void setFireBaseLevelEnd(String pLevelName, int pSuccess) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL_NAME, pLevelName);
        // Success is an int: finishLevel passes 1 and failLevel passes 0.
        params.putInt(FirebaseAnalytics.Param.SUCCESS, pSuccess);
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, params);
    }


    private static void setFireBaseEarnVirtualMoney(double pValue, int pVirtualCurrencyName) {
        Bundle params = new Bundle();
        // The source code goes in as an int under VIRTUAL_CURRENCY_NAME.
        params.putInt(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, pVirtualCurrencyName);
        params.putDouble(FirebaseAnalytics.Param.VALUE, pValue);
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, params);
    }


    private static void setFireBaseEarnVirtualProduct(String pItemName, int pQuantity, double pPrice, int pVirtualCurrencyName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, pItemName);
        params.putInt(FirebaseAnalytics.Param.QUANTITY, pQuantity);
        params.putDouble(FirebaseAnalytics.Param.PRICE, pPrice);
        params.putInt(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, pVirtualCurrencyName);
        params.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, params);
    }

    /*FireBase 购买*/
    private static void fireBaseBuy(String pItemName, int pQuantity, double pPrice) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, pItemName);
        params.putInt(FirebaseAnalytics.Param.QUANTITY, pQuantity);
        params.putDouble(FirebaseAnalytics.Param.PRICE, pPrice);
        params.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        // buy maps to Firebase's SPEND_VIRTUAL_CURRENCY with item, quantity and price.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);
    }

    private static void fireBasePay(double pValue, String pCurrency) {
        Bundle params = new Bundle();
        // COUPON is always sent as an empty string.
        params.putString(FirebaseAnalytics.Param.COUPON, "");

        params.putString(FirebaseAnalytics.Param.CURRENCY, pCurrency);
        try {
            params.putDouble(FirebaseAnalytics.Param.VALUE, pValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();

        }
        params.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }

    private static void fireBaseBuy(String pItemId, String pCurrency, String pContentType, String pValue) {
        if (null == mFirebaseAnalytics) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        Bundle params = new Bundle();
        params.putString("af_revenue", pValue);
        params.putString("af_currency", pCurrency);
        params.putString("af_content_type", pContentType);
        params.putString("af_content_id", pItemId);
        params.putAll(getCommonBundle());
        mFirebaseAnalytics.logEvent("af_purchase", params);
    }

    /*FireBase  使用*/
    private static void fireBaseUse(String pItemName, int pQuantity, double pPrice) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, pItemName);
        params.putInt(FirebaseAnalytics.Param.QUANTITY, pQuantity);
        params.putDouble(FirebaseAnalytics.Param.PRICE, pPrice);
        params.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("SPEND_VIRTUAL_PROPS", params);
    }


    /**
     * Turns the string map into a Bundle for the JSON-based custom event paths. getCommonBundle
     * then replaces matching keys.
     */
    private static void fireBaseCustomEvent(String eventName, Map<String, String> customMap) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> entry : customMap.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        params.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, params);
    }


    /**
     * Set by onConversionDataFail.
     */
    private static boolean isUp = false;
    /**
     * In-memory copy of the running ad revenue total. Each call builds on the value persisted in
     * SPUtils under the same name, not on this field.
     */
    private static double Total_Ads_Revenue = 0;//总的广告收入

    /**
     * Public entry for ad revenue events. It first logs the caller's Bundle unchanged, then adds
     * that Bundle's value to the stored running total and logs Total_Ads_Revenue with the total.
     * The caller's Bundle is changed in place, so after the call its value key holds the total.
     */
    public static void fireBaseCustomEvent(String eventName, Bundle bundle) {
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        // The total is read and written as a float, which limits precision. A Bundle without value
        // adds 0.0. Example: a stored 0.25 and a value of 0.5 give 0.75.
        Total_Ads_Revenue = bundle.getDouble("value") + SPUtils.getInstance().getFloat("Total_Ads_Revenue");
        bundle.putDouble("value", Total_Ads_Revenue);
        mFirebaseAnalytics.logEvent("Total_Ads_Revenue", bundle);
        // Once the total passes Constants.adrevenue, Total_Ads_Revenue_001 is logged with that
        // total and the counter restarts at 0, which is the value saved; the amount above the
        // threshold is not carried over.
        if (Total_Ads_Revenue > Constants.adrevenue) {
            mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
            Total_Ads_Revenue = 0;
        }
        SPUtils.getInstance().put("Total_Ads_Revenue", (float) Total_Ads_Revenue);
    }

    /*关卡开始*/
    private static void logUm_plus_game_startlevelEvent(String pGameLevel) {
        // The logUm_plus helpers send to Facebook only and return silently without a logger, while
        // faceBookCustomEvent logs an error.
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_level", pGameLevel);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_startlevel", params);
    }

    /*关卡完成*/
    private static void logUm_plus_game_finishlevelEvent(String pGameLevel) {
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_level", pGameLevel);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_finishlevel", params);
    }

    /*关卡失败*/
    private static void logUm_plus_game_faillevelEvent(String pGameLevel) {
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_level", pGameLevel);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_faillevel", params);
    }

    /*记录用户虚拟货币付费的行为*/
    private static void logUm_plus_game_payEvent(String pItem, int pAmount, double pPrice) {
        // Item overload, used by buy. It reaches Facebook under the same um_plus_game_pay name as
        // the cash overload below.
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_item", pItem);
        params.putInt("game_amount", pAmount);
        params.putDouble("game_price", pPrice);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", params);
    }

    /*记录用户法币付费的行为*/
    private static void logUm_plus_game_payEvent(double pCash, int pSource, double pCoin) {
        // Cash overload, used by pay(double, double, int).
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putDouble("game_cash", pCash);
        params.putInt("game_source", pSource);
        params.putDouble("game_coin", pCoin);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", params);
    }

    /*记录用户法币付费的行为*/
    //使用facebook的标准方法
    private static void logUm_plus_game_payEvent(double pCash, String valueToSum) {
        if (appEventsLogger == null) return;
        try {
            // new BigDecimal(double) keeps the exact binary value, so 7.0 stays 7 but 1.4 arrives
            // as a value slightly below 1.4.
            BigDecimal logCash = new BigDecimal(pCash);
            // valueToSum holds the currency code here. An unknown or null code throws, and the
            // catch drops the purchase event.
            Currency currency = Currency.getInstance(valueToSum);
            Bundle params = new Bundle();
            params.putAll(getCommonBundle());
            appEventsLogger.logPurchase(logCash, currency, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logUm_plus_game_buyEvent(String pItemId, String pCurrency, String pContentType, String pValue) {
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("af_revenue", pValue);
        params.putString("af_currency", pCurrency);
        params.putString("af_content_type", pContentType);
        params.putString("af_content_id", pItemId);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("af_purchase", params);
    }

    /*记录用户虚拟货币消耗的行为*/
    public static void logUm_plus_game_useEvent(String pItem, int pAmount, double pPrice) {
        // Public, unlike the other helpers. It sends um_plus_game_use to Facebook with typed
        // values.
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_item", pItem);
        params.putInt("game_amount", pAmount);
        params.putDouble("game_price", pPrice);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_use", params);
    }


    /*记录用户虚拟货币所得的行为*/
    private static void logUm_plus_game_bonusEvent(double pCoin, int pSource) {
        // Coin bonus on Facebook, with the coin as a double and the source as an int.
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putDouble("game_coin", pCoin);
        params.putInt("game_source", pSource);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", params);
    }

    private static void logUm_plus_game_bonusEvent(String pItem, int pAmount, double pPrice, int pSource) {
        if (appEventsLogger == null) return;
        Bundle params = new Bundle();
        params.putString("game_item", pItem);
        params.putInt("game_amount", pAmount);
        params.putDouble("game_price", pPrice);
        params.putInt("game_source", pSource);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", params);
    }

    /**
     * Used by the JSON-based custom event paths. The logger check comes after the Bundle is built,
     * so a missing logger leads only to an error log.
     */
    private static void faceBookCustomEvent(String eventName, Map<String, String> customMap) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> entry : customMap.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        params.putAll(getCommonBundle());
        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(eventName, params);
    }

    /**
     * Most sending methods overwrite this after logging. The result is a one-event history that
     * getCommonParams and getCommonBundle attach to the next event.
     */
    private static void savePreviousEventId(String eventId) {
        SPUtils.getInstance().put("previous_eventid", eventId);
    }

    private static String getPreviousEventId() {
        return SPUtils.getInstance().getString("previous_eventid");
    }

    /**
     * Builds a new map on each call. getPreviousEventId is read twice, once for the map and once
     * for the debug log.
     */
    private static Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("previous_eventid", getPreviousEventId());
        params.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        params.put("platform", "Android");
        params.put("pottingMobSDKVersion", "2.8.0");

        String userId = ApiManager.mUserId;
        // When ApiManager.mUserId is empty, clientuserid falls back to the AppsFlyer id for the
        // ApiManager context, so events still carry an id.
        if (TextUtils.isEmpty(userId)) {
            userId = AppsFlyerLib.getInstance().getAppsFlyerUID(ApiManager.getContext());
        }
        params.put("clientuserid", userId);
        params.put("versionName", SPUtils.getInstance().getString("version_name", ""));
        params.put("versionCode", SPUtils.getInstance().getString("version_code", ""));
        LogUtils.d("PreviousEventID", getPreviousEventId());
        return params;
    }

    /**
     * Bundle counterpart of getCommonParams, without clientuserid. The Firebase and Facebook
     * helpers merge it into their Bundles.
     */
    private static Bundle getCommonBundle() {
        Bundle params = new Bundle();
        params.putString("previous_eventid", getPreviousEventId());
        params.putString("channel", SPUtils.getInstance().getString("CHANNEL"));
        params.putString("platform", "Android");
        params.putString("pottingMobSDKVersion", "2.8.0");
        params.putString("versionName", SPUtils.getInstance().getString("version_name", ""));
        params.putString("versionCode", SPUtils.getInstance().getString("version_code", ""));
        return params;
    }

    /**
     * Latest attribution payload as JSON, written by onConversionDataSuccess. It stays empty until
     * that callback runs.
     */
    public static String conversionData = "";

}
