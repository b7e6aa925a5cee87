/*
 * Tests ApiManager's server calls against the local game server set up by SdkHost. Checks cover
 * the request bodies the server recorded, the JSON answer each call sends to Unity under its own
 * method name, and NetCallBack results gathered through futures. Calls that need a user get one
 * through login, which stores the user id and token in SPUtils; without them those calls send only
 * LoginStatus. Sign errors, non-JSON bodies and a stopped server are checked as failure codes in
 * the Unity answer.
 */
package com.solnevik.api;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solnevik.SdkHost;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.SPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApiManagerTest extends SdkHost {

    /**
     * Logs a device in and returns the user id from the UserLogin answer; later calls use the
     * stored id and token.
     */
    private String login() throws Exception {
        ApiManager.userLogin("device-1", 0, "Ann", "");
        return answer("UserLogin").getJSONObject("data").getString("userid");
    }

    /**
     * Waits for the first Unity message for the method and requires code 200, putting the full
     * answer in the failure text.
     */
    private static JSONObject answer(String method) throws Exception {
        JSONObject answer = JSON.parseObject(awaitMessage(method));
        assertEquals(method + " " + answer, 200, answer.getIntValue("code"));
        return answer;
    }

    private static JSONObject data(String method) throws Exception {
        return answer(method).getJSONObject("data");
    }

    /**
     * Adapts a future to NetCallBack; a failure completes it with "failed " plus the message, so
     * both outcomes can be told apart as one string.
     */
    private static NetCallBack into(CompletableFuture<String> result) {
        return new NetCallBack() {
            public void success(String s) {
                result.complete(s);
            }

            public void failed(String s) {
                result.complete("failed " + s);
            }
        };
    }

    /**
     * Five-second bound, so a callback that never arrives fails the test instead of hanging it.
     */
    private static String await(CompletableFuture<String> result) throws Exception {
        return result.get(5, TimeUnit.SECONDS);
    }

    private long requestsTo(String path) {
        return server.requests.stream().filter(r -> r[0].equals(path)).count();
    }

    @Test
    public void startUpKeepsFirstActivityReadsPlayServicesAndRestoresLoginForHeartbeat() throws Exception {
        // An empty game id or a null activity makes init throw NullPointerException.
        assertThrows(NullPointerException.class, () -> ApiManager.init(activity, "", SECRET, true));
        assertThrows(NullPointerException.class, () -> ApiManager.init(null, GAME_ID, SECRET, true));

        // With the stored activity cleared, setContext keeps the first activity and ignores later
        // ones.
        clearStatic(ApiManager.class, "mActivity");
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ApiManager.setContext(activity);
        ApiManager.setContext(other);
        assertSame(activity, ApiManager.getContext());

        // Answers 1 before the Play services package is installed on the shadow package manager,
        // and 0 after.
        assertEquals(1, ApiManager.isGooglePlayServicesAvailable());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertEquals(0, ApiManager.isGooglePlayServicesAvailable());

        // init reads back a stored user id and token, so the heartbeat is sent as that user
        // without a login.
        SPUtils.getInstance().put("USER_ID", "u7");
        SPUtils.getInstance().put("TOKEN", "tok12345");
        ApiManager.init(activity, GAME_ID, SECRET, true);
        // Pointed at the server again after init, as SdkHost does.
        UrlConfig.URL_ROOT = server.url();
        ApiManager.userHeartbeat();
        JSONObject beat = JSON.parseObject(awaitRequest("/api/UserHeartbeat"));
        assertEquals("u7", beat.getString("userid"));
        assertEquals("tok12345", beat.getString("token"));
        answer("UserHeartbeat");
    }

    @Test
    public void userLoginStoresUserAndReportsIt() throws Exception {
        ApiManager.userLogin("device-1", 0, "Ann", "");
        JSONObject user = data("UserLogin");
        // Login stores the id and token from the answer. It also sends a loginin data report and a
        // KeyData request for that user.
        assertEquals(user.getString("userid"), SPUtils.getInstance().getString("USER_ID"));
        assertEquals(user.getString("tokenid"), SPUtils.getInstance().getString("TOKEN"));
        JSONObject sent = JSON.parseObject(awaitRequest("/api/UserLogin"));
        assertEquals("device-1", sent.getString("markid"));
        assertEquals("Ann", sent.getString("name"));

        JSONObject report = JSON.parseObject(awaitRequest("/api/datareport"));
        assertEquals("loginin", report.getJSONArray("events").getJSONObject(0).getString("event_key"));
        assertEquals(user.getString("userid"), report.getJSONObject("context").getString("user_id"));
        assertEquals("account", report.getJSONObject("context").getString("account_type"));
        assertEquals(user.getString("userid"), JSON.parseObject(awaitRequest("/api/KeyData")).getString("Userid"));
    }

    @Test
    public void loggedInCallsAnswerUnityWithTheServersData() throws Exception {
        String userId = login();
        CompletableFuture<String> order = new CompletableFuture<>();
        // The calls run together, and each answer is matched by its Unity method name, so the
        // order of replies does not matter.
        ApiManager.userSync("{\"lv\":3}", 2);
        ApiManager.userSyncStream("{\"lv\":4}", 5);
        ApiManager.userUploadScore(120, "best", "r1");
        ApiManager.userGetUserRank("r1");
        ApiManager.channelPayOrder(1, "gem");
        // The overload with a callback returns its answer through the future rather than relying
        // on a Unity message.
        ApiManager.channelPayOrder(2, "coin", into(order));
        ApiManager.gameInfoUpload("{\"lv\":\"9\"}");

        JSONObject sync = data("UserSync");
        assertEquals("{\"lv\":3}", sync.getString("archive"));
        assertEquals(2, sync.getIntValue("archiveVersion"));
        assertEquals(userId, sync.getString("userid"));
        assertEquals(5, data("UserSyncStream").getIntValue("archiveVersion"));
        answer("UserUploadScore");
        assertEquals(120, JSON.parseObject(awaitRequest("/api/UserUploadScore")).getIntValue("score"));
        assertEquals("r1", data("UserGetUserRank").getString("rankingid"));
        assertEquals("gem", data("ChannelpayOrder").getString("goodsid"));
        JSONObject coin = JSON.parseObject(await(order));
        assertEquals(200, coin.getIntValue("code"));
        assertEquals("coin", coin.getJSONObject("data").getString("goodsid"));
        // The game info JSON object is sent as key=value text: {"lv":"9"} becomes lv=9.
        assertEquals("lv=9", data("GamekeyinfoUpload").getString("infodata"));
    }

    @Test
    public void callsThatNeedLoginAskForItAndPostNothing() throws Exception {
        CompletableFuture<String> order = new CompletableFuture<>();
        ApiManager.userSync("{}", 1);
        ApiManager.userSyncStream("{}", 1);
        ApiManager.userHeartbeat();
        ApiManager.userUploadScore(1, "", "r1");
        ApiManager.userGetUserRank("r1");
        ApiManager.channelPayOrder(1, "gem");
        ApiManager.channelPayOrder(1, "gem", into(order));
        ApiManager.gameInfoUpload("{}");

        // Eight calls give seven LoginStatus "0" messages, while the callback gets the
        // login-required failure text.
        assertEquals(Collections.nCopies(7, "0"), messages("LoginStatus"));
        assertEquals("failed 请先登录", await(order));
        // Allows 200 ms for any late request before checking that none reached the server.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void storeConfigRedeemActivitiesAndNoticesAnswerUnity() throws Exception {
        CompletableFuture<String> redeem = new CompletableFuture<>();
        ApiManager.channelPayGetAppVersion("gp");
        ApiManager.configSync("1.2", 7);
        ApiManager.Serverinfo();
        // dedeemConsume answers both its callback and Unity's DedeemConsume method with the same
        // redeem code.
        ApiManager.dedeemConsume("c1", into(redeem));
        ApiManager.redeemConsume("c2", "gp");
        ApiManager.redeemUserConsume("c3", "gp", "u9");
        ApiManager.getActivitiesWithChannel("gp", "en");
        ApiManager.gameAnoncementsWithChannel("gp", "1.2", "de");

        answer("ChannelpayGetAppVersion");
        assertEquals("gp", JSON.parseObject(awaitRequest("/api/ChannelpayGetAppVersion")).getString("channel"));
        assertEquals(7, data("ConfigSync").getIntValue("lastVer"));
        assertEquals(GAME_ID, data("Serverinfo").getString("gameid"));
        assertEquals("c1", data("DedeemConsume").getString("redeemcode"));
        assertEquals("c1", JSON.parseObject(await(redeem)).getJSONObject("data").getString("redeemcode"));
        assertEquals("c2", data("RedeemConsume").getString("redeemcode"));
        JSONObject user = data("RedeemUserConsume");
        assertEquals("u9", user.getString("clientid"));
        assertEquals("c3", user.getString("redeemcode"));
        assertEquals("en", data("GetActivitiesWithChannel").getString("language"));
        assertEquals("1.2", data("GameAnoncementsWithChannel").getString("version"));
    }

    @Test
    public void feedbackNeedsEveryFieldAndSendsExtraData() throws Exception {
        // A submission with an empty message is rejected locally with a text message to Unity and
        // posts nothing.
        ApiManager.feedbackSubmit("", "a@b.c", "doc");
        assertEquals(Collections.singletonList("用户未填写信息"), messages("feedbackSubmit"));

        CompletableFuture<String> extra = new CompletableFuture<>();
        ApiManager.feedbackSubmit("too slow", "a@b.c", "doc");
        // Extra data is sent as a JSON string under the content field and must parse back to the
        // same object.
        String extraData = "{\"level\":\"12\",\"hero\":\"ranger\",\"gold\":\"3400\"}";
        ApiManager.feedbackAddExtraData(extraData, into(extra));
        answer("feedBackSubmitComplected");
        assertEquals(200, JSON.parseObject(await(extra)).getIntValue("code"));
        JSONObject sent = JSON.parseObject(awaitRequest("/api/feedback"));
        assertEquals("too slow", sent.getString("msg"));
        assertEquals("5", sent.getString("appVer"));
        assertEquals(JSON.parseObject(extraData),
                JSON.parseObject(JSON.parseObject(awaitRequest("/api/FeedbackAddExtraData")).getString("content")));
        // Only the complete submission reached /api/feedback.
        assertEquals(1, requestsTo("/api/feedback"));
    }

    @Test
    public void purchaseValidationAnswersAndStoredPurchaseIsSentFiveSecondsLater() throws Exception {
        PurchaseBean bean = new PurchaseBean();
        bean.setOrderId("GPA.1");
        bean.setProductId("gem");
        bean.setPurchaseToken("pt1");
        PurchaseObj obj = new PurchaseObj();
        obj.setPurchaseBean(bean);
        obj.setPrice(4990000);
        // A purchase saved as JSON under PurchaseObj is sent again by ReUpPurchaseData after a 5 s
        // delay on the main looper. Nothing is posted at 4.9 s, even after 200 ms for network
        // threads.
        SPUtils.getInstance().put("PurchaseObj", JSONObject.toJSON(obj).toString());
        ApiManager.ReUpPurchaseData();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        JSONObject validated = JSON.parseObject(awaitMessage("Validate"));
        assertEquals("GPA.1", validated.getString("orderId"));
        assertEquals(0, validated.getIntValue("orderstate"));
        // Once validated, the stored purchase entry is emptied so it is not sent again.
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
        assertEquals("pt1", JSON.parseObject(awaitRequest("/api/UserGoogleValidate")).getString("paytoken"));

        CompletableFuture<String> again = new CompletableFuture<>();
        // Two overloads are called: one with a null callback whose answer goes to Unity, one with
        // a callback. GPA.1 was already validated by the re-upload above, so it answers
        // uploadstate 1, while the new GPA.2 answers 0.
        ApiManager.googleValidate("pt2", "GPA.2", "coin", "0.99", 0, null);
        ApiManager.googleValidate("pt1", "GPA.1", "gem", 0, "", into(again));
        JSONObject first = data("GoogleValidate");
        assertEquals("GPA.2", first.getString("gporderid"));
        assertEquals(0, first.getIntValue("uploadstate"));
        assertEquals(1, JSON.parseObject(await(again)).getIntValue("uploadstate"));
    }

    @Test
    public void reportsCarryStoredChannelAndManifestIds() throws Exception {
        // The channel stored under CHANNEL goes into each data report's context with the game id.
        // The labels are taken from the JSON string argument.
        SPUtils.getInstance().put("CHANNEL", "facebook");
        ApiManager.dataReport("lv_up", "3", "level", "{\"lv\":\"3\"}");
        ApiManager.keyData("u5");
        ApiManager.CheckParameter("fb1", "ads", "um", "pg");

        JSONObject report = JSON.parseObject(awaitRequest("/api/datareport"));
        JSONObject event = report.getJSONArray("events").getJSONObject(0);
        assertEquals("lv_up", event.getString("event_key"));
        assertEquals("3", event.getJSONObject("labels").getString("lv"));
        assertEquals("facebook", report.getJSONObject("context").getString("channel"));
        assertEquals(GAME_ID, report.getJSONObject("context").getString("game_id"));
        assertEquals("u5", JSON.parseObject(awaitRequest("/api/KeyData")).getString("Userid"));
        JSONObject check = JSON.parseObject(awaitRequest("/api/CheckParameter"));
        assertEquals("fb1", check.getString("fb_id"));
        assertEquals(GAME_ID, check.getString("Gameid"));
        // google_game_id is only checked to be non-empty.
        assertTrue(check.getString("google_game_id").length() > 0);
    }

    @Test
    public void signErrorNonJsonAndStoppedServerReachUnityAsFailures() throws Exception {
        // With the wrong secret the server answers code -1 "sign error", which reaches Unity
        // unchanged.
        ApiManager.init(activity, GAME_ID, "wrong-secret", true);
        UrlConfig.URL_ROOT = server.url();
        ApiManager.Serverinfo();
        JSONObject signError = JSON.parseObject(awaitMessage("Serverinfo"));
        assertEquals(-1, signError.getIntValue("code"));
        assertEquals("sign error", signError.getString("msg"));

        // A second server on a free port answers every path with a non-JSON body. The SDK passes
        // this to Unity as code -200 with the raw text in data.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        try {
            UrlConfig.URL_ROOT = "http://127.0.0.1:" + notJson.getAddress().getPort();
            ApiManager.configSync("1.2", 7);
            JSONObject garbled = JSON.parseObject(awaitMessage("ConfigSync"));
            assertEquals(-200, garbled.getIntValue("code"));
            assertEquals("not json", garbled.getString("data"));
        } finally {
            notJson.stop(0);
        }

        UrlConfig.URL_ROOT = server.url();
        // With the server stopped the request cannot connect, which also reaches Unity as code
        // -200.
        server.stop();
        ApiManager.redeemConsume("c2", "gp");
        assertEquals(-200, JSON.parseObject(awaitMessage("RedeemConsume")).getIntValue("code"));
    }
}
