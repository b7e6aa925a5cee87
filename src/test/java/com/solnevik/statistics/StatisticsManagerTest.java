/*
 * Drives StatisticsManager through its static entry points and checks what reaches the AppsFlyer,
 * Firebase and Facebook logs, the messages recorded by SdkHost and the test game server. Each test
 * starts from its own initStatistics call. Recorded events are read back with af, firebase and
 * facebook, which return the last event of a name, and with sent, which counts them. Server and
 * purchase paths finish later, so their results are polled with await and report until they appear
 * or about five seconds pass. Stored values such as the channel, the pending purchase and the ad
 * revenue total are read back from SPUtils.
 */
package com.solnevik.statistics;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.SdkHost;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import static org.junit.Assert.*;

public class StatisticsManagerTest extends SdkHost {
    /**
     * Label expected as the stored and reported channel when conversion data carries no
     * media_source.
     */
    private static final String ORGANIC = "\u81ea\u7136\u5b89\u88c5";
    /**
     * Purchase JSON for the validation tests; its orderId, purchaseToken and productId come back
     * in the messages, the server request and the failure event.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem1\",\"purchaseToken\":\"tok1\"}";

    @Before
    public void initStatistics() throws Exception {
        // AppsFlyerLib's validations list is cleared so that index 0 in the purchase test is the
        // call made there.
        AppsFlyerLib.validations.clear();
        // isUp is a private static field, so its value would carry over from the previous test; it
        // is reset to false before every initStatistics call.
        Field isUp = StatisticsManager.class.getDeclaredField("isUp");
        isUp.setAccessible(true);
        isUp.setBoolean(null, false);
        StatisticsManager.initStatistics(activity.getApplication(), "fb-1", "", "", "");
    }

    @After
    public void forgetConversionData() {
        // conversionData is static, so it is emptied to keep one test's conversion data out of the
        // next.
        StatisticsManager.conversionData = "";
    }

    @Test
    public void conversionDataStoresChannelAndReachesUnityAndServer() throws Exception {
        // media_source fb_ads becomes the stored CHANNEL, and the map, with versionName added,
        // goes to AppsFlyer, to the messages and to a data report whose context holds the channel
        // and whose af_data holds the raw fields.
        AppsFlyerLib.deliverConversionData(Map.of("media_source", "fb_ads", "campaign", "c9"));

        assertEquals("fb_ads", SPUtils.getInstance().getString("CHANNEL"));
        assertEquals("c9", JSON.parseObject(messages("ConversionData").get(0)).getString("campaign"));
        assertEquals("fb_ads", af("channel").get("channel"));
        assertEquals("fb_ads", af("conversionData").get("media_source"));
        assertEquals("0.1.5", af("conversionData").get("versionName"));
        JSONObject report = JSON.parseObject(report("conversionData"));
        assertEquals("fb_ads", report.getJSONObject("context").getString("channel"));
        assertEquals("c9", report.getJSONObject("af_data").getString("campaign"));
    }

    @Test
    public void conversionWithoutSourceStoresOrganicLabelAndFailureIsReportedOnce() {
        // Without media_source the organic label is stored and sent as the channel.
        AppsFlyerLib.deliverConversionData(Map.of("campaign", "c9"));
        assertEquals(ORGANIC, SPUtils.getInstance().getString("CHANNEL"));
        assertEquals(ORGANIC, af("conversionData").get("channel"));

        // Two failures arrive, but sent counts one conversionDataError over all three logs, and it
        // carries the first message, timeout, under Dataerror.
        AppsFlyerLib.deliverConversionFailure("timeout");
        AppsFlyerLib.deliverConversionFailure("again");
        assertEquals(1, sent("conversionDataError"));
        assertEquals("timeout", af("conversionDataError").get("Dataerror"));
    }

    @Test
    public void customEventsReachTheirSdks() {
        StatisticsManager.myCustomEvent("m1", "{\"a\":\"1\"}");
        StatisticsManager.customEvent("c1", "{\"b\":2}");
        StatisticsManager.customEventFirebase("f1", "{\"c\":\"3\"}");
        StatisticsManager.customEventFacebook("fb1", "{\"d\":\"4\"}");
        StatisticsManager.customEventAf("af1", "{\"e\":5}");
        StatisticsManager.customEventUm("um1", "{\"f\":\"6\"}");
        StatisticsManager.faceBookLogEvent("fl", 2.5, "{\"k\":\"v\"}");

        assertEquals("1", af("m1").get("a"));
        assertEquals("1", firebase("m1").getString("a"));
        assertEquals("1", facebook("m1").params.getString("a"));
        // The JSON number 2 reaches AppsFlyer as the Double 2.0 but Firebase and Facebook as the
        // string 2; af1's 5 likewise reads back as 5.0.
        assertEquals(2.0, af("c1").get("b"));
        assertEquals("2", firebase("c1").getString("b"));
        assertEquals("2", facebook("c1").params.getString("b"));
        // customEvent also adds clientuserid, the AppsFlyer UID for the activity.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), af("c1").get("clientuserid"));
        // A count of 1 over all three logs shows that each single-SDK variant reaches only its own
        // SDK.
        assertEquals(1, sent("f1"));
        assertEquals("3", firebase("f1").getString("c"));
        assertEquals(1, sent("fb1"));
        assertEquals("4", facebook("fb1").params.getString("d"));
        assertEquals(1, sent("af1"));
        assertEquals(5.0, af("af1").get("e"));
        // customEventUm reaches none of the three logs, yet it still becomes the previous_eventid
        // of the next event, fl.
        assertEquals(0, sent("um1"));
        assertEquals("um1", facebook("fl").params.getString("previous_eventid"));
        assertEquals(2.5, facebook("fl").valueToSum, 0);
        assertEquals("v", facebook("fl").params.getString("k"));
    }

    @Test
    public void commonParamsWinPreviousEventIdChainsAndMalformedJsonGoesOutAsDataError() {
        // A stored CHANNEL overrides a channel given in the event JSON.
        SPUtils.getInstance().put("CHANNEL", "fb_ads");
        StatisticsManager.customEvent("c1", "{\"channel\":\"mine\",\"previous_eventid\":\"x\"}");
        assertEquals("fb_ads", af("c1").get("channel"));
        assertEquals("fb_ads", firebase("c1").getString("channel"));
        // The caller's previous_eventid x is overwritten too; right after init the chain is still
        // empty.
        assertEquals("", firebase("c1").getString("previous_eventid"));

        StatisticsManager.myCustomEvent("m1", "{\"channel\":\"mine\",\"platform\":\"ios\"}");
        assertEquals("fb_ads", af("m1").get("channel"));
        assertEquals("Android", af("m1").get("platform"));
        // Each event, from either method, becomes the previous_eventid of the next one: c1, then
        // m1, then c2, then m2.
        assertEquals("c1", firebase("m1").getString("previous_eventid"));

        // Text that is not JSON goes out as is: customEvent puts it under Dataerror, myCustomEvent
        // under DataError, and the event still joins the previous_eventid chain.
        StatisticsManager.customEvent("c2", "oops");
        assertEquals("oops", af("c2").get("Dataerror"));
        assertEquals("oops", firebase("c2").getString("Dataerror"));
        assertEquals("m1", af("c2").get("previous_eventid"));

        StatisticsManager.myCustomEvent("m2", "oops");
        assertEquals("oops", af("m2").get("DataError"));
        assertEquals("oops", facebook("m2").params.getString("DataError"));
        assertEquals("c2", firebase("m2").getString("previous_eventid"));
    }

    @Test
    public void levelEventsReachAllSdks() {
        // AppsFlyer and Facebook share the um_plus_game_* names and game_level, while Firebase
        // uses level_start and level_name.
        StatisticsManager.startLevel("L1");
        assertEquals("L1", af("um_plus_game_startlevel").get("game_level"));
        assertEquals("L1", firebase("level_start").getString("level_name"));
        assertEquals("L1", facebook("um_plus_game_startlevel").params.getString("game_level"));

        StatisticsManager.finishLevel("L1");
        assertEquals("L1", af("um_plus_game_finishlevel").get("game_level"));
        assertEquals("L1", facebook("um_plus_game_finishlevel").params.getString("game_level"));
        assertEquals(1, firebase("level_end").getInt("success"));

        // failLevel also logs Firebase level_end, with success 0 and its level name; because
        // firebase returns the latest event of a name, these checks see L2 and not the finished
        // L1.
        StatisticsManager.failLevel("L2");
        assertEquals("L2", af("um_plus_game_faillevel").get("game_level"));
        assertEquals("L2", facebook("um_plus_game_faillevel").params.getString("game_level"));
        assertEquals("L2", firebase("level_end").getString("level_name"));
        assertEquals(0, firebase("level_end").getInt("success"));
    }

    @Test
    public void economyEventsReachTheirSdks() {
        // buy and both pay overloads all log um_plus_game_pay, so each assertion reads the latest
        // one.
        StatisticsManager.buy("sword", 2, 1.5);
        assertEquals("sword", af("um_plus_game_pay").get("game_item"));
        assertEquals(2, facebook("um_plus_game_pay").params.getInt("game_amount"));
        assertEquals("sword", firebase("spend_virtual_currency").getString("item_name"));

        StatisticsManager.pay(9.99, 100, 3);
        // AppsFlyer receives the cash as the string 9.99, while Facebook holds the coin count as a
        // double.
        assertEquals("9.99", af("um_plus_game_pay").get("game_cash"));
        assertEquals(100, facebook("um_plus_game_pay").params.getDouble("game_coin"), 0);

        StatisticsManager.pay(1.99, "gem", 5, 50, 2);
        assertEquals("gem", af("um_plus_game_pay").get("game_item"));
        assertEquals("1.99", af("um_plus_game_pay").get("game_cash"));

        StatisticsManager.use("potion", 1, 0.5);
        assertEquals("potion", af("um_plus_game_use").get("game_item"));
        assertEquals("potion", facebook("um_plus_game_use").params.getString("game_item"));
        assertEquals("potion", firebase("SPEND_VIRTUAL_PROPS").getString("item_name"));

        StatisticsManager.bonus(30, 4);
        // bonus sends the coin amount to AppsFlyer as the string of a double (30 becomes 30.0) and
        // to Facebook as a double; its second argument, 4, lands in Firebase under
        // virtual_currency_name.
        assertEquals("30.0", af("um_plus_game_bonus").get("game_coin"));
        assertEquals(30, facebook("um_plus_game_bonus").params.getDouble("game_coin"), 0);
        assertEquals(4, firebase("earn_virtual_currency").getInt("virtual_currency_name"));

        StatisticsManager.bonus("shield", 1, 2.0, 5);
        assertEquals("shield", af("um_plus_game_bonus").get("game_item"));
        assertEquals("shield", facebook("um_plus_game_bonus").params.getString("game_item"));
        assertEquals("shield", firebase("earn_virtual_currency").getString("item_name"));
    }

    @Test
    public void serverValidatedPurchaseReachesUnityAndTracksRevenue() throws Exception {
        // Validation goes through the test game server, so the results below are polled rather
        // than read at once.
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "EUR", "inapp", "act1");

        JSONObject unity = JSON.parseObject(awaitMessage("Validate"));
        assertEquals("GPA.1", unity.getString("orderId"));
        assertEquals(0, unity.getIntValue("orderstate"));
        JSONObject request = JSON.parseObject(awaitRequest("/api/UserGoogleValidate"));
        assertEquals("tok1", request.getString("paytoken"));
        // skutype 0 is what the server receives for the inapp type passed in.
        assertEquals(0, request.getIntValue("skutype"));
        assertEquals("act1", request.getString("actid"));
        Map<String, Object> revenue = await(() -> af("af_purchase"));
        // 4990000 micros is 4.99 EUR, and AppsFlyer gets 70 percent of it, 3.493, as a string.
        assertEquals("3.493", revenue.get("af_revenue"));
        assertEquals("EUR", revenue.get("af_currency"));
        // A successful validation leaves PurchaseObj empty; the failing case in another test keeps
        // the purchase there.
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
        // The payed data report on this path carries the full 4.99, not the 70 percent share.
        assertTrue(report("payed").contains("\"money\":4.99"));

        // The overload with an Activity and a price string ends in AppsFlyerLib's validations
        // list, whose elements 2 and 3 are the purchase JSON and the price.
        StatisticsManager.validateAndTrackInAppPurchase(activity, "key", "sig", PURCHASE, "4.99", "USD", new HashMap<>());
        assertEquals(PURCHASE, AppsFlyerLib.validations.get(0)[2]);
        assertEquals("4.99", AppsFlyerLib.validations.get(0)[3]);
    }

    @Test
    public void buyProductReportsSeventyPercentInDollarsOrMicros() throws Exception {
        // 4.99 × 0.7 = 3.493 is sent as a number to AppsFlyer, Facebook, Firebase and the payed
        // report.
        StatisticsManager.buyProduct(4.99, "gem1");
        assertEquals(3.493, af("af_purchase").get("af_revenue"));
        assertEquals(3.493, facebook("fb_mobile_purchase").valueToSum, 1e-9);
        assertEquals(3.493, firebase("purchase").getDouble("value"), 0);
        JSONObject payed = JSON.parseObject(report("payed"));
        assertEquals(3.493, payed.getJSONArray("events").getJSONObject(0).getJSONObject("labels").getDoubleValue("money"), 0);

        // The micros overload divides by a million first (4990000 → 4.99 → 3.493) but hands
        // AppsFlyer the share as a string, and passes the currency to Facebook and Firebase.
        StatisticsManager.buyProduct(4990000L, "gem2", "EUR");
        assertEquals("3.493", af("af_purchase").get("af_revenue"));
        assertEquals(3.493, facebook("fb_mobile_purchase").valueToSum, 1e-9);
        assertEquals("EUR", facebook("fb_mobile_purchase").params.getString("fb_currency"));
        assertEquals("EUR", firebase("purchase").getString("currency"));
    }

    @Test
    public void revenueIsTrackedOnlyForNewOrdersAndFailedValidationKeepsPurchase() throws Exception {
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "EUR", "inapp", "");
        await(() -> af("af_purchase"));
        // The same order validated again still yields a second Validate message, but af_purchase
        // stays at one over all three logs.
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "EUR", "inapp", "");
        // The probe returns null until two Validate messages exist, which keeps await polling.
        await(() -> messages("Validate").size() == 2 ? true : null);
        assertEquals(1, sent("af_purchase"));

        // URL_ROOT is pointed at a second server started under another name, and the test expects
        // validation of a new order there to fail.
        GameServer other = GameServer.start("other", SECRET);
        try {
            UrlConfig.URL_ROOT = other.url();
            String second = PURCHASE.replace("GPA.1", "GPA.2");
            StatisticsManager.validateAndTrackInAppPurchase("key", "sig", second, 990000L, "USD", "subs", "");
            // The failure is logged to AppsFlyer with the purchase's orderId and productId, and
            // the purchase stays stored in PurchaseObj.
            Map<String, Object> fail = await(() -> af("youloftpayuploadfail"));
            assertEquals("GPA.2", fail.get("orderid"));
            assertEquals("gem1", fail.get("skuid"));
            assertTrue(SPUtils.getInstance().getString("PurchaseObj").contains("GPA.2"));
        } finally {
            // The second server is stopped even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void adRevenueIsLoggedWithRunningTotal() {
        // Each ad_impression is logged as given and also adds its value to a stored
        // Total_Ads_Revenue, which is logged with the ad unit: 0.004 then 0.004 gives 0.008.
        logAdRevenue(0.004);
        assertEquals(0.004, firebase("ad_impression").getDouble("value"), 0);
        assertEquals("u1", firebase("Total_Ads_Revenue").getString("ad_unit"));
        assertEquals(0.004, firebase("Total_Ads_Revenue").getDouble("value"), 1e-9);
        logAdRevenue(0.004);
        assertEquals(0.008, firebase("Total_Ads_Revenue").getDouble("value"), 1e-6);
        // 0.008 has not passed the threshold, so no Total_Ads_Revenue_001 event is sent.
        assertEquals(0, sent("Total_Ads_Revenue_001"));
    }

    @Test
    public void adRevenueTotalRestartsAfterPassingThreshold() {
        // The total is stored as a float, so it is compared with a tolerance of 1e-6: 0.008f plus
        // 0.004 is about 0.012.
        SPUtils.getInstance().put("Total_Ads_Revenue", 0.008f);
        logAdRevenue(0.004);
        // 0.012 passes the threshold: it goes out as Total_Ads_Revenue_001 and the stored total
        // drops to 0, so the next 0.003 starts a new total.
        assertEquals(0.012, firebase("Total_Ads_Revenue_001").getDouble("value"), 1e-6);
        assertEquals(0, SPUtils.getInstance().getFloat("Total_Ads_Revenue"), 0);
        logAdRevenue(0.003);
        assertEquals(0.003, firebase("Total_Ads_Revenue").getDouble("value"), 1e-9);
        assertEquals(1, sent("Total_Ads_Revenue_001"));
    }

    /**
     * Logs one ad_impression through fireBaseCustomEvent with the given value and ad unit u1.
     */
    private static void logAdRevenue(double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putString("ad_unit", "u1");
        StatisticsManager.fireBaseCustomEvent("ad_impression", bundle);
    }

    /**
     * Values of the last AppsFlyer event with this name, or null if none; taking the last matters
     * because several tests log one name more than once.
     */
    private static Map<String, Object> af(String name) {
        Map<String, Object> last = null;
        for (AppsFlyerLib.Logged e : AppsFlyerLib.events) if (e.name.equals(name)) last = e.values;
        return last;
    }

    /**
     * Same scan as af over the Firebase log, returning the params Bundle.
     */
    private static Bundle firebase(String name) {
        Bundle last = null;
        for (FirebaseAnalytics.Logged e : FirebaseAnalytics.events) if (e.name.equals(name)) last = e.params;
        return last;
    }

    /**
     * Returns the whole logged entry, because tests also read its valueToSum.
     */
    private static AppEventsLogger.Logged facebook(String name) {
        AppEventsLogger.Logged last = null;
        for (AppEventsLogger.Logged e : AppEventsLogger.events) if (e.name.equals(name)) last = e;
        return last;
    }

    /** Events of this name across AppsFlyer, Firebase and Facebook. */
    private static long sent(String name) {
        // A result of 0 shows that none of the three logs holds the name.
        return AppsFlyerLib.events.stream().filter(e -> e.name.equals(name)).count()
                + FirebaseAnalytics.events.stream().filter(e -> e.name.equals(name)).count()
                + AppEventsLogger.events.stream().filter(e -> e.name.equals(name)).count();
    }

    /**
     * Polls for the body of the earliest datareport request whose JSON has this event_key; each
     * request is a path and a body.
     */
    private String report(String key) throws InterruptedException {
        return await(() -> server.requests.stream()
                .filter(r -> r[0].equals(UrlConfig.datareport) && r[1].contains("\"event_key\":\"" + key + "\""))
                .map(r -> r[1]).findFirst().orElse(null));
    }

    /**
     * Retries the probe up to 100 times, 50 ms apart (about 5 seconds), and treats null as not yet
     * arrived.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T found = probe.get();
            if (found != null) return found;
            Thread.sleep(50);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("nothing arrived");
        return null;
    }
}
