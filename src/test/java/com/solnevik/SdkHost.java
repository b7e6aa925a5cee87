package com.solnevik;

import android.app.Activity;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.google.GoogleGameManager;
import com.solnevik.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the SDK as the Unity host does: a real activity, ApiManager.init, and the server URLs
 * pointed at the game-server stand-in on 127.0.0.1. Static state of the SDK singletons and of the
 * stand-ins is cleared before each test, since it outlives Robolectric's per-test reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {
    protected static final String GAME_ID = "g1";
    protected static final String SECRET = "secret99";

    protected GameServer server;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        // Nulling these static fields makes getInstance build fresh objects instead of ones tied
        // to an earlier test's activity.
        clearStatic(SolneVikAdManager.class, "instance");
        clearStatic(SolneVikAdManager.class, "mActivity");
        clearStatic(GoogleGameManager.class, "instance");
        // The recorded calls are kept in static lists, so each test starts with none.
        UnityPlayer.messages.clear();
        FirebaseAnalytics.events.clear();
        AppsFlyerLib.events.clear();
        AppsFlyerAdRevenue.revenues.clear();
        AppEventsLogger.events.clear();
        AccessToken.setCurrentAccessToken(null);
        PlayGames.reset();
        BillingClient.reset();
        server = GameServer.start(GAME_ID, SECRET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consent is reset before init, so every test asks for it afresh.
        UserMessagingPlatform.getConsentInformation(activity).reset();
        ApiManager.init(activity, GAME_ID, SECRET, true);
        // Assigned after ApiManager.init, so any URLs init sets are replaced by the server's.
        UrlConfig.URL_ROOT = server.url();
        UrlConfig.URL_CMS = server.url();
        UrlConfig.URL_LOG = server.url();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Sets a static field to null. Throws NoSuchFieldException if the name doesn't exist.
     */
    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is posted to the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message Unity got for this method, in order. */
    protected static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // Index 1 holds the method and index 2 the message; only the method is matched.
            if (message[1].equals(method)) {
                found.add(message[2]);
            }
        }
        return found;
    }

    /** The first message Unity gets for this method; server answers arrive on OkHttp's threads. */
    protected static String awaitMessage(String method) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. Each round idles the main looper so
        // callbacks posted back from network threads run.
        for (int i = 0; i < 100; i++) {
            idle();
            List<String> found = messages(method);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so this return never runs.
        fail("Unity got no " + method);
        return null;
    }

    /** The body of the first request the server got at this path. */
    protected String awaitRequest(String path) throws InterruptedException {
        // Same five-second budget, but it only reads what the server recorded, so the looper isn't
        // idled.
        for (int i = 0; i < 100; i++) {
            for (String[] request : server.requests) {
                if (request[0].equals(path)) {
                    return request[1];
                }
            }
            Thread.sleep(50);
        }
        fail("the server got no " + path);
        return null;
    }
}
