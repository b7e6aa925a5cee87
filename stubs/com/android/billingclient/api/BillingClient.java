// Stand-in for the Play Billing library: an in-memory store (one per process) for builds and tests.
// A test or the example lists the catalogue and lets the user pay; listeners run at once on the caller's thread.
// The game-server stand-in asks it (sold) whether a purchase token is one it sold.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {
    // The store: products by id, and every purchase ever made, in order.
    private static final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();
    private static final List<Order> orders = new ArrayList<>();
    private static final Random random = new Random();
    private static boolean payNext;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        return new Builder(context);
    }

    /** Test hook: lists a product (or replaces the one with that id) in the store's catalogue. */
    public static synchronized void listProduct(String id, String type, long priceMicros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("productId", id);
        product.put("type", type);
        product.put("price", format.format(priceMicros / 1e6));
        product.put("price_amount_micros", priceMicros);
        product.put("price_currency_code", currency);
        product.put("title", id);
        product.put("description", id);
        catalogue.put(id, product);
    }

    /** Test hook: the user pays at the next launch that reaches the payment sheet (else they cancel). */
    public static synchronized void payNextLaunch() {
        payNext = true;
    }

    /** For the game server: whether the store sold this product under this token (owned or consumed since). */
    public static synchronized boolean sold(String purchaseToken, String productId) {
        for (Order order : orders) {
            if (order.data.get("purchaseToken").equals(purchaseToken) && order.data.get("productId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Test hook: empties the catalogue and forgets every purchase. */
    public static synchronized void reset() {
        catalogue.clear();
        orders.clear();
        payNext = false;
    }

    /**
     * Never calls onBillingServiceDisconnected, unlike Play Billing, which does when the
     * connection is lost.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(ok());
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return disconnected();
        return FeatureType.PRODUCT_DETAILS.equals(feature) ? ok()
                : result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature: " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String id : new LinkedHashSet<>(params.skusList)) {
                Map<String, Object> product = catalogue.get(id);
                if (product != null && product.get("type").equals(params.type)) {
                    list.add(new SkuDetails(json(product)));
                }
            }
        }
        listener.onSkuDetailsResponse(ok(), list);
    }

    /** Answers through the PurchasesUpdatedListener; returns OK when the payment sheet was shown. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        String id = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> list = null;
        synchronized (BillingClient.class) {
            Map<String, Object> product = catalogue.get(id);
            if (product == null) {
                result = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available: " + id);
            } else if (ownedOrder(id) != null) {
                result = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + id);
            } else if (!payNext) {
                result = result(BillingResponseCode.USER_CANCELED, "User canceled");
            } else {
                payNext = false;
                Order order = new Order((String) product.get("type"), newPurchase(id, params));
                orders.add(order);
                list = Collections.singletonList(order.purchase());
                result = ok();
            }
        }
        listener.onPurchasesUpdated(result, list);
        return list != null || result.getResponseCode() == BillingResponseCode.USER_CANCELED ? ok() : result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            return;
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Order order : orders) {
                if (order.owned && order.type.equals(params.productType)) list.add(order.purchase());
            }
        }
        listener.onQueryPurchasesResponse(ok(), list);
    }

    /**
     * Lists every order of the type, repeats included, unlike Play Billing, which gives the most
     * recent purchase per product.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Order order : orders) {
                if (order.type.equals(skuType)) list.add(new PurchaseHistoryRecord(json(order.data)));
            }
        }
        listener.onPurchaseHistoryResponse(ok(), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(ready ? settle(params.purchaseToken, true) : disconnected(), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(ready ? settle(params.purchaseToken, false) : disconnected());
    }

    // Acknowledges an owned purchase; consuming also acknowledges it (as Play does) and ends ownership.
    private static synchronized BillingResult settle(String token, boolean consume) {
        for (Order order : orders) {
            if (order.owned && order.data.get("purchaseToken").equals(token)) {
                order.data.put("acknowledged", true);
                if (consume) order.owned = false;
                return ok();
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned: " + token);
    }

    private static Order ownedOrder(String id) {
        for (Order order : orders) {
            if (order.owned && order.data.get("productId").equals(id)) return order;
        }
        return null;
    }

    private Map<String, Object> newPurchase(String id, BillingFlowParams params) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), orders.size()));
        json.put("packageName", context.getPackageName());
        json.put("productId", id);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("quantity", 1);
        json.put("acknowledged", false);
        if (!TextUtils.isEmpty(params.obfuscatedAccountId)) json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        if (!TextUtils.isEmpty(params.obfuscatedProfileId)) json.put("obfuscatedProfileId", params.obfuscatedProfileId);
        return json;
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String json(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.of(code, message);
    }

    private static final class Order {
        final String type;
        final Map<String, Object> data;
        boolean owned = true;

        Order(String type, Map<String, Object> data) {
            this.type = type;
            this.data = data;
        }

        // Made from the store's current JSON, so it shows the state at query time; empty signature (no key is made).
        Purchase purchase() {
            return new Purchase(json(data), "");
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // The store never leaves a purchase pending.
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
