/*
 * Tests SolneVikAdManager through the SdkHost setup. Each test builds a fresh singleton with a
 * JSON list of unit ids, drives loads and shows, then runs the main looper so posted work
 * completes. It then checks what reached Unity, the Firebase events, the AppsFlyer revenues, the
 * log tags, the AdViews under the content view and the data reports at the local game server.
 * Partner consent flags and static manager settings outlive a test, so they are cleared before
 * each test and put back after it.
 */
package com.solnevik.advert;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.solnevik.SdkHost;
import com.solnevik.statistics.StatisticsManager;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static android.view.Gravity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SolneVikAdManagerTest extends SdkHost {
    /**
     * The manager under test; each call to init replaces it with a new instance.
     */
    private SolneVikAdManager ads;

    @Before
    public void setUpAds() {
        // Statistics are set up again with the application and four empty strings before each
        // test, ahead of the lifecycle and revenue tests that look for data reports.
        StatisticsManager.initStatistics(activity.getApplication(), "", "", "", "");
        // Consent values are static on these partner classes, so they are cleared here; the
        // start-up test can then see that init alone set them.
        MetaData.committed.clear();
        AppLovinPrivacySettings.hasUserConsent = null;
        IronSource.consent = null;
        IronSource.resumed = false;
        Tapjoy.getPrivacyPolicy().usPrivacy = null;
    }

    @After
    public void restoreAds() {
        // Restores the statics some tests change to the values the others expect: a 120 s
        // auto-load interval, logging on and a zero paid value.
        SolneVikAdManager.setRepeatTime(120);
        SolneVikAdManager.setLogEnable(true);
        MobileAds.paidValue = new AdValue(0, "USD", 0L);
    }

    /**
     * Clears the singleton so getInstance builds a new manager, initialises it with the ids JSON
     * (single-quoted, which fastjson accepts), and runs the main looper. This lets the consent
     * request and ad start-up posted there finish before the test goes on.
     */
    private SolneVikAdManager init(String json) throws Exception {
        clearStatic(SolneVikAdManager.class, "instance");
        ads = SolneVikAdManager.getInstance();
        ads.initUnityAdSdk(activity, json, "u1");
        idle();
        return ads;
    }

    /**
     * Advances the main looper's clock by the given span, running the delayed tasks that fall due
     * in it, such as auto-load repeats and reloads.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Messages Robolectric captured for one log tag, oldest first.
     */
    private static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    /**
     * The adUnitId parameter of each Firebase event with this name, in logged order; it shows
     * which unit each load used.
     */
    private static List<String> eventUnits(String event) {
        List<String> found = new ArrayList<>();
        for (FirebaseAnalytics.Logged logged : FirebaseAnalytics.events) {
            if (logged.name.equals(event)) {
                found.add(logged.params.getString("adUnitId"));
            }
        }
        return found;
    }

    /**
     * Only AdViews that are direct children of the activity's content view are found.
     */
    private List<AdView> banners() {
        List<AdView> found = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                found.add((AdView) content.getChildAt(i));
            }
        }
        return found;
    }

    /**
     * Sets a private static long of the manager by reflection; the tests use it to move stored
     * timestamps back so time-gated checks pass at once.
     */
    private static void setStatic(String name, long value) throws Exception {
        Field field = SolneVikAdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The labels of the data report the server got for this event key and value. */
    private JSONObject report(String key, String value) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because reports are sent on
        // network threads. Only the first event of each report body is compared.
        for (int i = 0; i < 100; i++) {
            for (String[] request : server.requests) {
                if (request[0].equals("/api/datareport")) {
                    JSONObject event = JSON.parseObject(request[1]).getJSONArray("events").getJSONObject(0);
                    if (event.getString("event_key").equals(key) && event.getString("event_value").equals(value)) {
                        return event.getJSONObject("labels");
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("the server got no " + key + " " + value);
        return null;
    }

    @Test
    public void startUpAsksConsentThenStartsAdsWithPartnerConsent() throws Exception {
        init("{'videoIds':['v1']}");
        List<String> order = new ArrayList<>();
        // Keeps only the relative order of the consent and MobileAds log lines: consent must be
        // resolved before the ads SDK starts.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UserMessagingPlatform") || item.tag.equals("MobileAds")) {
                order.add(item.tag);
            }
        }
        assertEquals(List.of("UserMessagingPlatform", "MobileAds"), order);
        // The consent given is passed on to each mediation partner, and to Tapjoy as a US privacy
        // string.
        assertEquals(true, MetaData.committed.get("privacy.consent"));
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(true, IronSource.consent);
        assertEquals("1YYY", Tapjoy.getPrivacyPolicy().usPrivacy);

        // With no open ad units configured, fetchAd writes the "openIds isEmpty" line only while
        // logging is enabled.
        SolneVikAdManager.setLogEnable(false);
        ads.fetchAd();
        assertFalse(logs("SolneVik").contains("openIds isEmpty "));
        SolneVikAdManager.setLogEnable(true);
        ads.fetchAd();
        assertTrue(logs("SolneVik").contains("openIds isEmpty "));
    }

    @Test
    public void consentIsAskedOnceAdsStartOnceAndResetAsksAgain() throws Exception {
        init("{'interstIds':['i1']}");
        // A second init with unparsable JSON on the same manager keeps the i1 list and does not
        // start MobileAds again: the load below still uses i1 and only one MobileAds line exists.
        ads.initUnityAdSdk(activity, "{bad", "u1");
        idle();
        ads.loadInterstitialAd();
        idle();
        assertEquals(List.of("i1"), eventUnits("onInterstitialLoaded"));
        assertEquals(1, logs("MobileAds").size());

        // A new manager starts MobileAds again but reuses the consent already given, so consent
        // has been asked only once.
        init("{}");
        assertEquals(2, logs("MobileAds").size());
        assertEquals(1, logs("UserMessagingPlatform").size());

        // Resetting consent removes permission to request ads, so the next init asks for consent
        // again, giving two consent log lines and a third MobileAds start.
        ads.consentInformationReset();
        assertFalse(UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
        init("{}");
        assertEquals(2, logs("UserMessagingPlatform").size());
        assertEquals(3, logs("MobileAds").size());
    }

    @Test
    public void bannerLoadsIntoTheGameViewAndHides() throws Exception {
        // onBannerLoaded reaches Unity with an empty message, and the banner is attached to the
        // content view as visible.
        init("{'bannerIds':['b1']}").loadAndShowBannerAd(5, 0);
        idle();
        assertEquals(List.of(""), messages("onBannerLoaded"));
        AdView banner = banners().get(0);
        assertEquals("b1", banner.getAdUnitId());
        assertEquals(View.VISIBLE, banner.getVisibility());

        ads.hideBannerAd();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerViewIsMadeOnceWithTheGidGravityAndEventsNameItsUnit() throws Exception {
        // Showing again after hiding reuses the one AdView. Its gravity stays the one from gid 0
        // (START|TOP) rather than gid 6, and the second load again names b1, not b2.
        init("{'bannerIds':['b1','b2']}").loadAndShowBannerAd(0, 0);
        idle();
        ads.hideBannerAd();
        ads.loadAndShowBannerAd(6, 0);
        idle();
        assertEquals(1, banners().size());
        assertEquals(View.VISIBLE, banners().get(0).getVisibility());
        assertEquals(START | TOP, ((FrameLayout.LayoutParams) banners().get(0).getLayoutParams()).gravity);
        assertEquals(List.of("b1", "b1"), eventUnits("onBannerLoaded"));

        // Expected gravity per gid: 0 top-start, 1 top-centre, 2 top-end, 3 centre, 4
        // bottom-start, 5 bottom-centre, 6 bottom-end.
        int[] gravity = {START | TOP, TOP | CENTER, END | TOP, CENTER, START | BOTTOM, BOTTOM | CENTER, END | BOTTOM};
        // Each init makes a new manager that adds its own AdView, while earlier views stay in the
        // content view. The view for gid therefore sits at index gid, after the gid 0 banner from
        // above.
        for (int gid = 1; gid < 7; gid++) {
            init("{'bannerIds':['b1']}").loadAndShowBannerAd(gid, 0);
            idle();
            View banner = banners().get(gid);
            assertEquals(gravity[gid], ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        }
    }

    @Test
    public void interstitialLoadsShowsAndLoadsTheNext() throws Exception {
        init("{'interstIds':['i1']}").loadInterstitialAd();
        idle();
        assertEquals(List.of(""), messages("onInterstitialLoaded"));
        ads.showInterstitialAd();
        idle();
        assertEquals(List.of(""), messages("onInterstitialShown"));
        assertEquals(List.of(""), messages("onInterstitialDismissed"));
        // Dismissing the shown interstitial loads the next one, so Unity gets a second
        // onInterstitialLoaded.
        assertEquals(2, messages("onInterstitialLoaded").size());
    }

    @Test
    public void interstitialUnitsGoRoundAndShowingWithoutAnAdLoadsOne() throws Exception {
        // Showing with nothing loaded sends no onInterstitialShown and loads instead, giving the
        // first i1 below.
        init("{'interstIds':['i1','i2']}").showInterstitialAd();
        idle();
        assertTrue(messages("onInterstitialShown").isEmpty());
        ads.loadInterstitialAd();
        idle();
        ads.loadInterstitialAd();
        idle();
        // Three loads over two units go round: i1, i2, then i1 again.
        assertEquals(List.of("i1", "i2", "i1"), eventUnits("onInterstitialLoaded"));
        ads.initUnityAdSdk(activity, "{'interstIds':['i3']}", "u1");    // a shorter list starts at its first unit
        idle();

        ads.showInterstitialAd();
        ads.showInterstitialAd();    // while the next one loads: loads, doesn't show the shown one again
        idle();
        assertEquals(1, messages("onInterstitialShown").size());
        assertTrue(eventUnits("onInterstitialFailedToShow").isEmpty());
        // One i3 load follows the dismissal of the shown ad. The other comes from the second show
        // finding no ad ready, which loads rather than failing to show.
        assertEquals(List.of("i1", "i2", "i1", "i3", "i3"), eventUnits("onInterstitialLoaded"));
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        init("{'videoIds':['v1']}").loadRewardedVideoAd();
        idle();
        // Rewarded video messages to Unity carry the unit id.
        assertEquals(List.of("v1"), messages("onRewardedVideoLoadSuccess"));
        assertTrue(ads.hasRewardedVideo());
        ads.showRewardedVideoAd();
        idle();
        assertEquals(List.of("v1"), messages("onRewardedVideoStarted"));
        assertEquals(List.of("v1"), messages("onRewardedVideoCompleted"));
        assertEquals(List.of("v1"), messages("onRewardedVideoClosed"));
    }

    @Test
    public void rewardedUnitStatesFollowLoadsAndAShownUnitReloadsAfterThreeSeconds() throws Exception {
        // The list holds an empty id. Loading it fails with a message containing "Code":1, while
        // v3 loads.
        init("{'videoIds':['v1','','v3']}").loadRewardedVideoAd("");
        ads.loadRewardedVideoAd("v3");
        idle();
        assertTrue(messages("onRewardedVideoLoadFailure").get(0).contains("\"Code\":1"));
        assertFalse(ads.hasRewardedVideo(""));
        assertFalse(ads.hasRewardedVideo("v1"));
        // The no-argument check is throttled by a stored time; zeroing hasVideoLocalTime lets it
        // run now. It returns true because one unit is loaded, and posts a JSON map of every
        // unit's state in list order.
        setStatic("hasVideoLocalTime", 0);
        assertTrue(ads.hasRewardedVideo());
        idle();
        assertEquals(List.of("{\"v1\":false,\"\":false,\"v3\":true}"), messages("hasRewardedVideo"));

        // Showing v3 twice before idling starts it once and raises no playback error for the
        // second call.
        ads.showRewardedVideoAd("v3");
        ads.showRewardedVideoAd("v3");
        idle();
        assertEquals(List.of("v3"), messages("onRewardedVideoStarted"));
        assertTrue(messages("onRewardedVideoPlaybackError").isEmpty());
        assertFalse(ads.hasRewardedVideo("v3"));
        // The shown unit stays unavailable for 2 s and reloads at 3 s, its second load success.
        idleFor(2);
        assertFalse(ads.hasRewardedVideo("v3"));
        idleFor(1);
        assertTrue(ads.hasRewardedVideo("v3"));
        assertEquals(List.of("v3", "v3"), messages("onRewardedVideoLoadSuccess"));
    }

    @Test
    public void rewardedInterstitialShowsRewardsAndReloads() throws Exception {
        // Rewarded interstitial ids are read from the key spelled rewardedInterstitiaIds.
        init("{'rewardedInterstitiaIds':['r1']}").loadRewardedInterstitialAd();
        idle();
        assertEquals(List.of("r1"), messages("rewardedInterstitialDidLoadAd"));
        assertTrue(ads.hasRewardedInterstitial("r1"));
        ads.showRewardedInterstitialAd();
        idle();
        assertEquals(List.of("r1"), messages("rewardedInterstitialDidAppear"));
        assertEquals(List.of("r1"), messages("rewardedInterstitialAdShouldReward"));
        assertEquals(List.of("r1"), messages("rewardedInterstitialDidDisappear"));
        // Closing the ad reloads the same unit, so it is available again straight after.
        assertEquals(List.of("r1", "r1"), messages("rewardedInterstitialDidLoadAd"));
        assertTrue(ads.hasRewardedInterstitial("r1"));
    }

    @Test
    public void rewardedInterstitialReloadsAfterTwentyMinutes() throws Exception {
        init("{'rewardedInterstitiaIds':['r1']}").loadRewardedInterstitialAd();
        idle();
        ads.loadRewardedInterstitialAd();
        idle();
        // A second load soon after the first is skipped while the stored localTime is under twenty
        // minutes old.
        assertEquals(1, messages("rewardedInterstitialDidLoadAd").size());
        // Moving localTime back 20 min 1 s makes the next load go through.
        setStatic("localTime", System.currentTimeMillis() - Duration.ofMinutes(20).plusSeconds(1).toMillis());
        ads.loadRewardedInterstitialAd();
        idle();
        assertEquals(2, messages("rewardedInterstitialDidLoadAd").size());
    }

    @Test
    public void appOpenAdShowsAndTheNextLoads() throws Exception {
        init("{'openIds':['o1']}").fetchAd();
        idle();
        ads.showAdIfAvailable();
        idle();
        // The AppOpenManager log traces each step; dismissing the shown ad fetches the next one
        // from the same unit.
        assertEquals(List.of("open ad loaded: o1", "open ad showed: o1", "open ad dismissed: o1", "open ad loaded: o1"),
                logs("AppOpenManager"));
    }

    @Test
    public void autoLoadLoadsEveryKindAndRepeats() throws Exception {
        // autoLoad loads every configured kind at once, then repeats on the interval; after 120 s
        // only the interstitial count is checked.
        init("{'videoIds':['v1'],'interstIds':['i1'],'rewardedInterstitiaIds':['r1'],'openIds':['o1']}").autoLoad();
        idle();
        assertEquals(List.of("v1"), messages("onRewardedVideoLoadSuccess"));
        assertEquals(List.of("r1"), messages("rewardedInterstitialDidLoadAd"));
        assertEquals(1, messages("onInterstitialLoaded").size());
        assertEquals(List.of("open ad loaded: o1"), logs("AppOpenManager"));
        idleFor(120);
        assertEquals(2, messages("onInterstitialLoaded").size());
    }

    @Test
    public void setRepeatTimeSetsTheAutoLoadIntervalInSecondsWithoutOverflow() throws Exception {
        // With a 60 s interval there is no second load at 59 s, and it comes at 60 s.
        SolneVikAdManager.setRepeatTime(60);
        init("{'interstIds':['i1']}").autoLoad();
        idle();
        idleFor(59);
        assertEquals(1, messages("onInterstitialLoaded").size());
        idleFor(1);
        assertEquals(2, messages("onInterstitialLoaded").size());
        // In int milliseconds, 4,294,968 × 1000 = 4,294,968,000 would wrap to 704 ms and fire many
        // loads in the 61 s idled. Exactly one more load, from the repeat due at 60 s, shows no
        // short interval took effect.
        SolneVikAdManager.setRepeatTime(4_294_968);
        idleFor(60);
        idleFor(1);
        assertEquals(3, messages("onInterstitialLoaded").size());
    }

    @Test
    public void getAdidSendsTheDeviceAdIdToUnity() throws Exception {
        // Reads the advertising id on a worker thread, as the client library does not allow the
        // main thread, to compare with what the manager sends.
        String id = Executors.newSingleThreadExecutor()
                .submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()).get();
        SolneVikAdManager.getInstance().getADID(activity);
        // The id is sent from another thread, so the message is polled for.
        assertEquals(id, awaitMessage("onGetADID"));
    }

    @Test
    public void lifecycleReportsActiveAndInactiveOnceStarted() throws Exception {
        // Before init, resume does nothing. After init it resumes IronSource and sends an "active"
        // report, and pause sends "inactive".
        SolneVikAdManager.onMopubResume();
        assertFalse(IronSource.resumed);
        init("{}");
        SolneVikAdManager.onMopubResume();
        assertTrue(IronSource.resumed);
        report("active", "");
        SolneVikAdManager.onMopubPause();
        assertFalse(IronSource.resumed);
        report("inactive", "");
    }

    @Test
    public void paidEventsReportRevenueWithTheAdTypeAndShownUnit() throws Exception {
        // Every paid event carries 2,500,000 micros, which the sinks below see as 2.5.
        MobileAds.paidValue = new AdValue(0, "USD", 2_500_000L);
        init("{'bannerIds':['b1'],'interstIds':['i1','i2'],'videoIds':['v1'],'rewardedInterstitiaIds':['r1']}")
                .loadAndShowBannerAd(0, 0);
        ads.initUnityAdSdk(activity, "{'bannerIds':['b2']}", "u1");    // a new banner list while b1 loads
        // The two interstitial loads use i1 then i2, so the ad shown is i2.
        ads.loadInterstitialAd();
        ads.loadInterstitialAd();
        ads.loadRewardedVideoAd();
        ads.loadRewardedInterstitialAd();
        idle();
        ads.showInterstitialAd();
        ads.showRewardedVideoAd();
        ads.showRewardedInterstitialAd();
        idle();

        List<String> types = new ArrayList<>();
        for (Object[] revenue : AppsFlyerAdRevenue.revenues) {
            assertEquals(2.5, (Double) revenue[3], 0);
            types.add(((Map<?, ?>) revenue[4]).get("ad_type") + " " + ((Map<?, ?>) revenue[4]).get("ad_unit"));
        }
        Collections.sort(types);
        // Each shown ad reports revenue once, with the ad type and the unit it came from. The
        // banner reports b1 although the list changed to b2 while it loaded.
        assertEquals(List.of("BANNER b1", "INTERSTITIAL i2", "REWARDED v1", "rewardedInterstitialAd r1"), types);
        int firebase = 0;
        for (FirebaseAnalytics.Logged logged : FirebaseAnalytics.events) {
            if (logged.name.equals("Ad_Impression_Revenue")) {
                assertEquals(2.5, logged.params.getDouble("value"), 0);
                firebase++;
            }
        }
        assertEquals(4, firebase);
        // Report label adtype codes: 0 banner, 1 interstitial, 2 rewarded video, 4 rewarded
        // interstitial.
        String[][] shown = {{"b1", "0"}, {"i2", "1"}, {"v1", "2"}, {"r1", "4"}};
        for (String[] unit : shown) {
            JSONObject labels = report("adshow", unit[0]);
            assertEquals(unit[1], labels.getString("adtype"));
            assertEquals(2.5, labels.getDoubleValue("revenue"), 0);
        }
    }
}
