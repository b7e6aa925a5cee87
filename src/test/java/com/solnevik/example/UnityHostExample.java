package com.solnevik.example;

import android.app.Activity;
import android.os.Looper;

import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.server.GameServer;
import com.solnevik.statistics.StatisticsManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's start: does the Unity host's part (an activity, then the static entry points) against
 * the game-server stand-in on this machine. The Unity messages print as they come. Not a test:
 * run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start("g1", "secret99");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ApiManager.init(activity, "g1", "secret99", true);
            // All three URL roots point at the local server, so the login, sync and statistics
            // calls below all reach it.
            UrlConfig.URL_ROOT = server.url();
            UrlConfig.URL_CMS = server.url();
            UrlConfig.URL_LOG = server.url();
            StatisticsManager.initStatistics(activity.getApplication(), "fb-1", "", "", "");

            ApiManager.userLogin("device-1", 0, "Ann", "");
            // waitForMessage never fails. If the answer has not come after about 10 s, the run
            // goes on anyway.
            waitForMessage("UserLogin");
            ApiManager.userSync("{\"lv\":3}", 2);
            waitForMessage("UserSync");

            SolneVikAdManager ads = SolneVikAdManager.getInstance();
            ads.initUnityAdSdk(activity, "{\"videoIds\":[\"v1\"]}", "u1");
            // Runs the work the ad calls posted to the main looper, which Robolectric does not run
            // by itself.
            idle();
            ads.loadRewardedVideoAd();
            idle();
            ads.showRewardedVideoAd();
            idle();
        } finally {
            // Gives requests still on OkHttp's threads time to finish before the server goes away.
            Thread.sleep(500);
            server.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unity's answers to server calls arrive on OkHttp's threads. */
    private static void waitForMessage(String method) throws InterruptedException {
        // 100 checks 100 ms apart, about 10 s in all; then it returns quietly.
        for (int i = 0; i < 100; i++) {
            for (String[] message : UnityPlayer.messages) {
                // The second field of each message is the Unity method name.
                if (message[1].equals(method)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
    }
}
