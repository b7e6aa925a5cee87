/*
 * Exercises PayUtil from launching a purchase through settling it, validating it with the game
 * server and reporting each step to Unity. Before each test the pay and query callbacks append
 * short lines to heard, and three products are listed: gem as in-app, vip and pro as
 * subscriptions. A launch completes as paid only after payNextLaunch; otherwise it ends unpaid.
 * Direct answers are read from the recorded messages per method, while server requests and the
 * Validate messages that follow them arrive later and are awaited.
 */
package com.solnevik.googlepay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.appsflyer.AppsFlyerLib;
import com.solnevik.SdkHost;
import com.solnevik.statistics.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PayUtilTest extends SdkHost {
    /**
     * Ordered log of every callback, so a test asserts both which callbacks ran and in which
     * order.
     */
    private final List<String> heard = new ArrayList<>();
    private final PayUtil pay = new PayUtil();

    @Before
    public void listenAndListProducts() {
        pay.setPayCallBack(new PayCallBack() {
            public void onPaySuccess(List<Purchase> list) {
                heard.add("paid " + list.get(0).getSkus().get(0));
            }

            public void onPayFail(String code) {
                heard.add("fail " + code);
            }

            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult result) {
                heard.add("settled " + purchase.getSkus().get(0));
            }
        });
        pay.setQueryPurchasesListener(new QueryPurchasesListener() {
            public void onSuccess(List<Purchase> list) {
                heard.add("owned " + list.size());
            }

            public void onNoData() {
                heard.add("none");
            }
        });
        // Prices are in micros, so 990000 is 0.99 USD and 4990000 is 4.99 EUR.
        BillingClient.listProduct("gem", PayUtil.INAPP, 990000, "USD");
        BillingClient.listProduct("vip", PayUtil.SUBS, 4990000, "EUR");
        BillingClient.listProduct("pro", PayUtil.SUBS, 9990000, "EUR");
    }

    @Test
    public void paidInAppPurchaseIsConsumedAndValidatedThroughTheServer() throws Exception {
        // Marks the next billing launch as paid, so InternalPay's flow reaches a purchase.
        BillingClient.payNextLaunch();
        pay.InternalPay(activity, "gem", PayUtil.INAPP, "act1");

        // Answer 1 means paid; the pay callback hears the purchase first, then its settlement.
        assertEquals(List.of("1"), messages("internalPayResult"));
        assertEquals(List.of("paid gem", "settled gem"), heard);
        JSONObject bought = JSON.parseObject(messages("acknowledgePurchase").get(0));
        // Without an account id argument, the purchase carries solnevik as its account id.
        assertEquals("solnevik", bought.getString("obfuscatedAccountId"));
        // The server request holds sku, skutype 0 for in-app, act1 as actid and the purchase
        // token; for a subscription skutype is 1.
        JSONObject sent = JSON.parseObject(awaitRequest("/api/UserGoogleValidate"));
        assertEquals(List.of("gem", "0", "act1", bought.getString("purchaseToken")), List.of(sent.getString("sku"),
                sent.getString("skutype"), sent.getString("actid"), sent.getString("paytoken")));
        // The server's reply reaches Unity as Validate with the same orderId and orderstate 1.
        JSONObject validated = JSON.parseObject(awaitMessage("Validate"));
        assertEquals(bought.getString("orderId"), validated.getString("orderId"));
        assertEquals(1, validated.getIntValue("orderstate"));
        // The in-app purchase was consumed, so no owned ones remain and Purchase answers empty.
        pay.queryPurchases(activity, PayUtil.INAPP);
        assertEquals(List.of(""), messages("Purchase"));
    }

    @Test
    public void unlistedProductAnswersErrorAndUnpaidLaunchAnswersCancelWithToast() {
        // An unlisted product fails with 0 before any purchase screen, so no toast appears.
        pay.InternalPay(activity, "nope", PayUtil.INAPP, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without payNextLaunch the launch ends unpaid, answering 2 and toasting the user-cancel
        // string.
        pay.InternalPay(activity, "gem", PayUtil.INAPP, "");

        assertEquals(List.of("0", "2"), messages("internalPayResult"));
        assertEquals(List.of("fail 0", "fail 2"), heard);
        assertEquals(activity.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        List<String> payFails = new ArrayList<>();
        // Each failure is also logged to AppsFlyer as PayFail with the product id and error code,
        // giving nope 0 and gem 2.
        for (AppsFlyerLib.Logged event : AppsFlyerLib.events) {
            if (event.name.equals("PayFail")) {
                payFails.add(event.values.get("projectId") + " " + event.values.get("errorMsg"));
            }
        }
        assertEquals(List.of("nope 0", "gem 2"), payFails);
    }

    @Test
    public void paidSubscriptionIsAcknowledgedAndBuyingItAgainAnswersZeroAndRechecksPurchases() throws Exception {
        BillingClient.payNextLaunch();
        // The six-argument overload passes an account id and profile id; acc7 comes back on the
        // purchase.
        pay.InternalPay(activity, "vip", PayUtil.SUBS, "", "acc7", "prof7");
        JSONObject bought = JSON.parseObject(messages("acknowledgePurchase").get(0));
        assertEquals("acc7", bought.getString("obfuscatedAccountId"));
        assertEquals("1", JSON.parseObject(awaitRequest("/api/UserGoogleValidate")).getString("skutype"));
        assertEquals(bought.getString("orderId"), JSON.parseObject(awaitMessage("Validate")).getString("orderId"));
        // A second subscription, bought outside PayUtil and left unacknowledged, for the recheck
        // below to find.
        buyUnsettled("pro", PayUtil.SUBS);
        // Clearing leaves only the answers to the repeat purchase for the assertions that follow.
        UnityPlayer.messages.clear();

        // Buying owned vip again answers 0 with an ITEM_ALREADY_OWNED toast, starts a subscription
        // recheck that finds pro and validates it, and the callback hears only one more fail 0.
        pay.InternalPay(activity, "vip", PayUtil.SUBS, "");
        assertEquals(List.of("0"), messages("internalPayResult"));
        assertEquals("ITEM_ALREADY_OWNED", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("subs"), messages("CheckPurchase"));
        assertEquals("pro", JSON.parseObject(awaitMessage("Validate")).getString("productId"));
        assertEquals(List.of("paid vip", "settled vip", "fail 0"), heard);
    }

    @Test
    public void checkPurchasesConsumesEveryUnsettledInAppPurchase() throws Exception {
        // coin is listed only for this test; each of the two unsettled in-app purchases gets its
        // own CheckPurchase answer.
        BillingClient.listProduct("coin", PayUtil.INAPP, 490000, "USD");
        buyUnsettled("gem", PayUtil.INAPP);
        buyUnsettled("coin", PayUtil.INAPP);
        pay.checkPurchases(activity, PayUtil.INAPP);

        assertEquals(List.of("inapp", "inapp"), messages("CheckPurchase"));
        // The two validations may finish in either order, so the first to arrive need only be one
        // of them.
        assertTrue(List.of("gem", "coin").contains(JSON.parseObject(awaitMessage("Validate")).getString("productId")));
        pay.queryPurchases(activity, PayUtil.INAPP);
        assertEquals(List.of(""), messages("Purchase"));
    }

    @Test
    public void queryPurchasesAnswersOwnedOnesAndHistoryAnswersEveryPurchase() throws Exception {
        // Queried before anything is bought: both answers are empty, and only the owned query
        // reaches the listener, as none.
        pay.queryPurchases(activity, PayUtil.SUBS);
        pay.queryHistoryPurchases(activity, PayUtil.INAPP);
        buyUnsettled("vip", PayUtil.SUBS);
        buyUnsettled("gem", PayUtil.INAPP);
        // After buying, the owned subscriptions list only vip, so the query filters by type, while
        // the in-app history lists gem. The owned query also acknowledges the unsettled vip, hence
        // settled vip before owned 1 and a vip validation.
        pay.queryPurchases(activity, PayUtil.SUBS);
        pay.queryHistoryPurchases(activity, PayUtil.INAPP);

        List<String> owned = messages("Purchase");
        assertEquals("", owned.get(0));
        JSONArray vip = JSON.parseArray(owned.get(1));
        assertEquals("vip", JSON.parseObject(vip.getString(0)).getString("productId"));
        assertEquals(1, vip.size());
        List<String> history = messages("HistoryPurchase");
        assertEquals("", history.get(0));
        assertEquals("gem", JSON.parseArray(history.get(1)).getJSONObject(0).getString("productId"));
        assertEquals(List.of("none", "settled vip", "owned 1"), heard);
        assertEquals("vip", JSON.parseObject(awaitMessage("Validate")).getString("productId"));
    }

    @Test
    public void querySkuDetailAnswersListedProductsOfBothTypesAndCachesThem() {
        // nope is unlisted and dropped; gem and vip are both found despite their different types,
        // in request order.
        pay.querySkuDetail(activity, "[\"gem\",\"vip\",\"nope\"]");

        String answer = messages("SkuDetail").get(0);
        JSONArray products = JSON.parseArray(answer);
        assertEquals(2, products.size());
        assertEquals("gem", products.getJSONObject(0).getString("productId"));
        assertEquals(4990000, products.getJSONObject(1).getLongValue("price_amount_micros"));
        // The same answer is cached in preferences under SkuDetail.
        assertEquals(answer, new SPUtils(activity).getString("SkuDetail", null));
    }

    @Test
    public void querySkuDetailWithoutIdsAnswersEmptyAtOnce() {
        // An empty id list answers empty at once and caches nothing.
        pay.querySkuDetail(activity, "");

        assertEquals(List.of(""), messages("SkuDetail"));
        assertNull(new SPUtils(activity).getString("SkuDetail", null));
    }

    /** A purchase the store made while the game was away: owned, not yet acknowledged. */
    private void buyUnsettled(String id, String type) {
        // A separate client with its own no-op listener, so PayUtil's callbacks never hear about
        // this purchase.
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, list) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
            }

            public void onBillingServiceDisconnected() {
            }
        });
        // Paid launch run after the details query returns; nothing acknowledges it, so it stays
        // owned and unsettled.
        BillingClient.payNextLaunch();
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of(id)).setType(type).build(),
                (result, list) -> store.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build()));
    }
}
