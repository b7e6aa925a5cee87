/*
 * Runs in-app purchases through the Play Billing library and reports each outcome in three ways:
 * to an object named by UNITY_OBJECT through UnityPlayerBridge, to optional Java callbacks, and as
 * StatisticsManager events. A purchase starts in InternalPay, which opens a fresh BillingClient;
 * launchBillingFlow then looks up the product and launches the flow. The result comes back to
 * purchasesUpdatedListener, and handlePurchase acknowledges a subscription or consumes a one-time
 * product, then reports its price through a second, short-lived client. Each public query method
 * replaces the shared billingClient field with its own connection, and most also replace the
 * activity field. mSkuId and mSkuType, set by InternalPay, are read later by the listener, so a
 * result is read with the latest InternalPay arguments.
 */
package com.solnevik.googlepay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.statistics.R;
import com.solnevik.statistics.StatisticsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PayUtil {
    private static final String TAG = PayUtil.class.getSimpleName();
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Target of every UnityPlayerBridge.sendMsg call in this class. The method names used on it
     * are internalPayResult, Purchase, HistoryPurchase, SkuDetail, acknowledgePurchase and
     * CheckPurchase.
     */
    private static final String UNITY_OBJECT = "PottingMobile";
    private static final String SKU_DETAIL = "SkuDetail";
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
    /**
     * Passed as the last argument of the statistics tracking call for each purchase. Only
     * InternalPay sets it, so purchases reported after queryPurchases or checkPurchases carry the
     * actid of the last InternalPay, or the initial value.
     */
    private String actId = "";
    /**
     * Result codes sent as the internalPayResult payload and to PayCallBack.onPayFail: "-1" when
     * billing setup failed, "0" for any other failure, "1" on success, "2" when the user
     * cancelled, "3" for an unavailable product, and "4" for an already-owned product as reported
     * by the product lookup.
     */
    private static final String NO_SERVICE = "-1";
    private static final String ERROR = "0";
    private static final String OK = "1";
    private static final String USER_CANCEL = "2";
    private static final String ITEM_UNAVAILABLE = "3";
    private static final String ITEM_ALREADY_OWNED = "4";
    /**
     * Optional listener that gets the raw Purchase list on success, one of the string codes on
     * failure, and each purchase once it has been acknowledged or consumed.
     */
    private PayCallBack mPayCallBack;

    /**
     * Notified only by queryPurchases: with the list when one or more purchases exist, or through
     * onNoData otherwise.
     */
    private QueryPurchasesListener mQueryPurchasesListener;

    /**
     * Product id and type from the latest InternalPay call. The update listener uses mSkuType to
     * choose between acknowledging and consuming, and mSkuId for the PayFail event.
     */
    private String mSkuId;
    private String mSkuType;

    /**
     * A null argument is ignored, so once set, the callback cannot be cleared through this method.
     */
    public void setPayCallBack(PayCallBack payCallBack) {
        if(payCallBack!=null) {
            this.mPayCallBack = payCallBack;
        }
    }


    /**
     * Accepts null, which turns off queryPurchases notifications.
     */
    public void setQueryPurchasesListener(QueryPurchasesListener listener) {
        this.mQueryPurchasesListener = listener;
    }

    /**
     * Attaches "solnevik" as both the account id and the profile id of the billing flow.
     */
    public void InternalPay(Activity activity, String skuId, String skuType, String actid) {
        InternalPay(activity, skuId, skuType, actid, "solnevik", "solnevik");
    }

    /**
     * Gets every purchase result from the clients built in this class, since all of them register
     * this same listener. On OK it reports success first, then acknowledges or consumes each
     * purchase by mSkuType.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // An OK code with a null list falls through to the final else and is reported as the
            // generic failure "0".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && list != null) {
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", OK);
                if (mPayCallBack != null)
                    mPayCallBack.onPaySuccess(list);

                // The connection stays open on this path; handlePurchase uses the shared
                // billingClient for its acknowledge or consume call.
                for (Purchase purchase : list) {
                    LogUtils.e("onPurchasesUpdated");
                    handlePurchase(mSkuType, purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Cancellation is the only failure reported as "2". Besides the bridge and the
                // callback, it shows a toast, closes the connection and records a PayFail event
                // with the product id.
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", USER_CANCEL);
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(USER_CANCEL);

                // activity here is the field set by the last InternalPay or query call, not a
                // parameter.
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, activity.getString(R.string.user_cancel), Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--USER_CANCELED");
                JSONObject json = new JSONObject();
                json.put("projectId", mSkuId);
                json.put("errorMsg", USER_CANCEL);
                sendEvent("PayFail", json.toJSONString());
            }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An already-owned result from the purchase screen is reported as the generic "0"
                // here, not "4". After closing the connection, it reconnects through
                // checkPurchases to settle any unacknowledged purchase of mSkuType.
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(ERROR);
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, "ITEM_ALREADY_OWNED", Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--ITEM_ALREADY_OWNED");
                // endConnect runs first because it acts on whatever billingClient holds. Called
                // after this line, it would target the new client that checkPurchases builds.
                checkPurchases(activity, mSkuType);
                JSONObject json = new JSONObject();
                json.put("projectId", mSkuId);
                json.put("errorMsg", ERROR);
                sendEvent("PayFail", json.toJSONString());
            } else{
                // Covers every other response code, including OK with a null list. It shows the
                // pay_error toast and records PayFail with "0".
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(ERROR);
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, activity.getString(R.string.pay_error), Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--PayFail");
                JSONObject json = new JSONObject();
                json.put("projectId", mSkuId);
                json.put("errorMsg", ERROR);
                sendEvent("PayFail", json.toJSONString());
            }
        }
    };


    /**
     * Only logs the outcome. InternalPay ignores the returned flag and uses the call as a log
     * line.
     */
    private boolean isNotNullActivity(Activity activity) {
        if (activity == null) {
            LogUtils.e("activity is null");
            return false;
        }
        Log.d("SolneVik", "activity is not null");
        return true;
    }


    /**
     * Starts one purchase: it checks the input, stores the product and actid for the listener,
     * replaces the client, and hands over to launchBillingFlow once setup succeeds. The outcome
     * arrives later in purchasesUpdatedListener, not as a return value.
     */
    public void InternalPay(Activity activity, String skuId, String skuType, String actid, String accountId, String profileId) {
        this.activity = activity;
        // The activity field is assigned before this check, so a rejected call still replaces it,
        // and a rejected call sends nothing to the bridge or the callback. skuId and skuType must
        // be non-null, since isEmpty is called on them.
        if (activity == null || skuId.isEmpty() || skuType.isEmpty()) {
            LogUtils.e(TAG, "初始化参数异常");
            return;
        }
        actId = actid;
        isNotNullActivity(activity);
        mSkuId = skuId;
        mSkuType = skuType;
        // Closes any earlier client that is still ready before the field is overwritten; the log
        // text is only a label.
        if (billingClient != null)
            endConnect("InternalPay billingClient=null");
        // Every client in this class enables pending purchases. A pending purchase then arrives in
        // a non-PURCHASED state, and handlePurchase does not settle it.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode()
                            == BillingClient.BillingResponseCode.OK) {
                        // The feature check only logs; the flow goes on with the SkuDetails calls
                        // either way.
                        Log.d(TAG, "Device supports product details");
                    } else {
                        Log.e(TAG, "Device does not support product details");
                    }
                    // accountId and profileId are passed through to the flow params, and skuType
                    // picks which product type the lookup searches.
                    launchBillingFlow(skuId, skuType, accountId, profileId);
                } else {
                    LogUtils.e(TAG, billingResult.getDebugMessage());
                    // A setup failure is reported as "-1"; no PayFail event is recorded on this
                    // path.
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", NO_SERVICE);
                    if (mPayCallBack != null)
                        mPayCallBack.onPayFail(NO_SERVICE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });
        // Records CallPay as soon as startConnection returns, before setup has finished. For
        // example, skuId coin_100 gives {"projectId":"coin_100"}.
        sendEvent("CallPay", "{\"projectId\":\"" + skuId + "\"}");
    }

    /**
     * Reconnects with a new client and passes each unacknowledged purchase of skuType to
     * handleCheckPurchase; acknowledged ones are left alone.
     */
    public void checkPurchases(Activity activity, String skuType) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        LogUtils.d(TAG, list.toString());
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                // handleCheckPurchase checks the purchase state again, so a
                                // pending purchase that passes this test is still not settled.
                                if (!list.get(i).isAcknowledged())
                                    handleCheckPurchase(skuType, list.get(i));
                            }
                        } else {
                            endConnect("checkPurchases");
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Lists current purchases of skuType, settles each one through handlePurchase and sends all of
     * them to the bridge as "Purchase". The empty case sends "" and closes the connection.
     */
    public void queryPurchases(Activity activity, String skuType) {
        this.activity = activity;
        LogUtils.e("st queryPurchases");
        billingClient = BillingClient.newBuilder(this.activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        LogUtils.e("onQueryPurchasesResponse");
                        List<String> history = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                // Each entry is the raw purchase JSON text, collected whether or
                                // not the purchase was already acknowledged.
                                history.add(list.get(i).getOriginalJson());
                                LogUtils.e("for queryPurchases");
                                // Only PURCHASED, unacknowledged entries are acknowledged or
                                // consumed here; for the others, handlePurchase calls endConnect
                                // instead.
                                handlePurchase(skuType, list.get(i));
                            }
                            // org.json wraps each string as a JSON string value, so two purchases
                            // give an array of two quoted, escaped strings such as
                            // ["{\"a\":1}","{...}"]. listToJson, by contrast, embeds objects
                            // unquoted.
                            JSONArray array = new JSONArray(history);
                            LogUtils.d(TAG, array.toString());
                            LogUtils.e("sendMsg Purchase");
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", array.toString());
                            LogUtils.e("sendMsg Purchase end");
                            // The listener gets the same list before the asynchronous acknowledge
                            // or consume calls started above have answered.
                            if (mQueryPurchasesListener != null)
                                mQueryPurchasesListener.onSuccess(list);
                        } else {
                            // Covers both a null list and an empty one.
                            if (mQueryPurchasesListener != null)
                                mQueryPurchasesListener.onNoData();
                            LogUtils.e("sendMsg Purchase");
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", "");
                            LogUtils.e("sendMsg Purchase end");
                            endConnect("queryPurchases null");
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Sends every purchase-history record of skuType to the bridge as "HistoryPurchase", joined by
     * listToJson. Unlike the other entry points, it leaves the activity field unchanged.
     */
    public void queryHistoryPurchases(Activity activity, String skuType) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                        List<String> json = new ArrayList<>();
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                json.add(list.get(i).getOriginalJson());
                            }
                            // Records {"a":1} and {"b":2} become [{"a":1},{"b":2}]. An empty list
                            // gives "", the same as the null case.
                            String result = listToJson(json);
                            LogUtils.d(TAG, result);
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", result);
                        } else {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", "");
                        }
                    }
                });
                endConnect("queryHistoryPurchases");
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /**
     * Looks up the given ids first as one-time products, then as subscriptions. It sends the
     * combined details to the bridge as "SkuDetail" and caches the same string through SPUtils
     * under that key.
     */
    public void querySkuDetail(Activity activity, String skuIdsJson) {
        this.activity = activity;
        if (activity == null) {
            LogUtils.e(TAG, "初始化参数异常");
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            return;
        }
        // An empty id list and a null activity both send "", so these early returns still answer
        // SkuDetail.
        if (TextUtils.isEmpty(skuIdsJson)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            LogUtils.e(TAG, "查询ID不能为空");
            return;
        }
        Gson gson = new Gson();
        // skuIdsJson must be a JSON array of strings: ["coin_100","vip_month"] becomes a
        // two-element list, while malformed or non-array JSON makes Gson throw before any
        // connection is made.
        List<String> skuIds = gson.fromJson(skuIdsJson, new TypeToken<List<String>>() {
        }.getType());
        // Shared by both nested callbacks. The second query starts only after the first answers,
        // so results append in order: one-time products first, then subscriptions.
        List<String> json = new ArrayList<>();
        billingClient = BillingClient.newBuilder(this.activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only an OK setup starts the lookups; otherwise this call sends no SkuDetail
                // message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // The same builder is reused for the SUBS query below with the same ids, so an
                    // id found under neither type adds nothing.
                    params.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        //所有的查询都是异步调用的，这里保证有回调
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                            // A failed INAPP lookup is treated like an empty one, and the SUBS
                            // lookup still runs.
                            if (list != null && list.size() > 0) {
                                for (SkuDetails skuDetails : list) {
                                    json.add(skuDetails.getOriginalJson());
                                }
                            }
                            //InApp 商品查询完毕查询Sub商品

                            //设置查询的 商品id 和商品类型
                            params.setSkusList(skuIds).setType(BillingClient.SkuType.SUBS);
                            //再次进行查询 订阅类型的商品信息
                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                //所有的查询都是异步调用的，这里保证有回调
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                                    if (list != null && list.size() > 0) {
                                        for (SkuDetails skuDetails : list) {
                                            json.add(skuDetails.getOriginalJson());
                                        }
                                    }
                                    String msg = listToJson(json);
                                    LogUtils.d("SKU", msg);
                                    // msg is "" when neither query returned details, and the
                                    // cached value is overwritten with it as well.
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, msg);
                                    // Uses the activity field, which a later call may have
                                    // replaced by the time this callback runs.
                                    SPUtils spUtils = new SPUtils(PayUtil.this.activity);
                                    spUtils.putString(SKU_DETAIL, msg);
                                    endConnect("querySkuDetail");
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });
    }

    /**
     * Looks up the single product of skuType and launches the purchase screen for it. The purchase
     * result goes to purchasesUpdatedListener; lookup failures are reported here with "4", "3" or
     * "0" plus a PayFail event.
     */
    private void launchBillingFlow(String skuId, String skuType, String accountId, String profileId) {
        List<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);

        SkuDetailsParams.Builder productParams = SkuDetailsParams.newBuilder();
        productParams.setSkusList(skuIds).setType(skuType);
        billingClient.querySkuDetailsAsync(productParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                    for (SkuDetails skuDetails : list) {
                        // Only a details entry whose id equals skuId launches the flow.
                        if (skuDetails.getSku().equals(skuId)) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                    .setObfuscatedAccountId(accountId).setObfuscatedProfileId(profileId)
                                    .build();
                            // Uses the activity field set by InternalPay; the outcome reaches
                            // purchasesUpdatedListener.
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // This branch is the only place "4" is sent. An already-owned error from the
                    // purchase screen itself reaches the update listener and is reported as "0".
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_ALREADY_OWNED);
                    if (mPayCallBack != null)
                        mPayCallBack.onPayFail(ITEM_ALREADY_OWNED);
                    JSONObject json = new JSONObject();
                    json.put("projectId", skuId);
                    json.put("errorMsg", ITEM_ALREADY_OWNED);
                    sendEvent("PayFail", json.toJSONString());
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_UNAVAILABLE);
                    if (mPayCallBack != null)
                        mPayCallBack.onPayFail(ITEM_UNAVAILABLE);
                    JSONObject json = new JSONObject();
                    json.put("projectId", skuId);
                    json.put("errorMsg", ITEM_UNAVAILABLE);
                    sendEvent("PayFail", json.toJSONString());
                } else {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                    LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                    if (mPayCallBack != null)
                        mPayCallBack.onPayFail(ERROR);
                    JSONObject json = new JSONObject();
                    json.put("projectId", skuId);
                    json.put("errorMsg", ERROR);
                    sendEvent("PayFail", json.toJSONString());
                }
            }
        });
    }


    /**
     * Settles one purchase after a purchase or a query. Only a PURCHASED, unacknowledged purchase
     * is acknowledged (subs) or consumed (inapp) on the shared client. On success the callback and
     * bridge are told, and handlePurchase(Purchase, String) reports the price. Every other state
     * closes the connection.
     */
    private void handlePurchase(String skuType, Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                //Acknowledge or consume the purchase
                if (!TextUtils.isEmpty(skuType)) {
                    // Matching uses the exact strings "subs" and "inapp". Any other non-empty type
                    // does neither, yet the success event below is still recorded.
                    if (skuType.equals(SUBS)) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        // Only an OK result notifies the callback, sends
                                        // acknowledgePurchase with the purchase JSON and starts
                                        // price tracking.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            if (mPayCallBack != null)
                                                mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                                            LogUtils.d("pay", purchase.getOriginalJson());
                                            handlePurchase(purchase, SUBS);
                                        }
                                    }
                                });
                    } else if (skuType.equals(INAPP)) {
                        // Consume the in-app purchase.
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // Consuming lets a one-time product be bought again. A consumed purchase
                        // also counts as acknowledged, so the same callback method is used as for
                        // subscriptions.
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (mPayCallBack != null)
                                        mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                                    LogUtils.d("pay", purchase.getOriginalJson());
                                    // Here tracking starts before the bridge message, the reverse
                                    // of the subscription branch. Both run only after an OK
                                    // consume.
                                    handlePurchase(purchase, INAPP);
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                                }
                            }
                        });
                    }
                } else {
                    endConnect("handlePurchase skuType");
                }
                // Recorded as soon as an unacknowledged PURCHASED purchase is seen, before the
                // acknowledge or consume call answers. getSkus() prints as a list, for example
                // [coin_100].
                sendEvent("youloftpaysuccess", "{\"projectId\":\"" + purchase.getSkus().toString() + "\"}");
            } else {
                endConnect("handlePurchase !isAcknowledged");
            }

        } else {
            endConnect("handlePurchase getPurchaseState");
        }
    }

    /**
     * Closes the shared billingClient if it is connected and does nothing otherwise. billingClient
     * must already be built, since isReady is called without a null check.
     */
    private void endConnect(String msg) {
        LogUtils.e("endConnect " + msg);
        if (billingClient.isReady()) {
            billingClient.endConnection();
            LogUtils.e("endConnect end " + msg);
        }
    }

    /**
     * Reports the price of a settled purchase. A separate local client looks up the purchase's
     * products of the given type and passes each one's price and currency, with the signed
     * purchase data, to validateAndTrackInAppPurchase, then closes itself.
     */
    private void handlePurchase(Purchase purchase, String type) {
        // A null activity is only logged; the builder below still receives it.
        if (activity == null)
            LogUtils.e("activity null");
        if (purchasesUpdatedListener == null) LogUtils.e("purchasesUpdatedListener null");
        // This local client shadows the field, so endConnect calls elsewhere cannot close it while
        // its lookup runs.
        BillingClient billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Query the purchased product's details to report its price
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // type picks the product type of the lookup; INAPP and SUBS are the values
                    // handled.
                    if (type.equals(INAPP)) {
                        params.setSkusList(purchase.getSkus()).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            //所有的查询都是异步调用的，这里保证有回调
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        // For a one-product purchase this runs once.
                                        // getPriceAmountMicros counts millionths, so 0.99 in the
                                        // store currency is passed as 990000.
                                        validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY, purchase.getSignature(), purchase.getOriginalJson()
                                                , skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), INAPP);
                                    }

                                }
                                // Closed here whatever the lookup returned, so each tracking pass
                                // uses exactly one connection.
                                billingClient.endConnection();
                            }
                        });
                    }

                    if (type.equals(SUBS)) {
                        params.setSkusList(purchase.getSkus()).setType(BillingClient.SkuType.SUBS);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            //所有的查询都是异步调用的，这里保证有回调
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY, purchase.getSignature(), purchase.getOriginalJson()
                                                , skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), SUBS);
                                    }
                                }
                                billingClient.endConnection();
                            }
                        });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * 利用反射调用StatisticsManager的打点事件。
     */
    public static void validateAndTrackInAppPurchase(String actId, String base64Key, String signature, String purchaseData,
                                                     long realPrice, String currencyCode,
                                                     String productType) {
        // Resolves StatisticsManager.validateAndTrackInAppPurchase by name at runtime. The four
        // caught reflection exceptions are printed and not rethrown; that includes one thrown
        // inside the target, which arrives wrapped as InvocationTargetException.
        try {
            Class<?> aClass = Class.forName("com.solnevik.statistics.StatisticsManager");
            Method method = aClass.getMethod("validateAndTrackInAppPurchase",
                    String.class,
                    String.class,
                    String.class,
                    long.class,
                    String.class,
                    String.class,
                    String.class);
            // The null target means a static call. Arguments follow the target's order, with actId
            // moved last: key, signature, purchase JSON, price in micros, currency, product type,
            // actId.
            method.invoke(null, base64Key,
                    signature,
                    purchaseData,
                    realPrice, currencyCode,
                    productType, actId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the tracking call above, this calls StatisticsManager directly.
     */
    public static void sendEvent(String eventId, String eventValue) {
        StatisticsManager.customEvent(eventId, eventValue);
    }

    /**
     * Variant of handlePurchase used by checkPurchases. It acknowledges or consumes on the shared
     * client, then, whatever the result code, sends "CheckPurchase" with the type and starts price
     * tracking. It does not call PayCallBack, record the success event or close the connection.
     */
    private void handleCheckPurchase(String skuType, Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                //Acknowledge or consume the purchase
                if (!TextUtils.isEmpty(skuType)) {
                    if (skuType.equals(SUBS)) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        // The payload is just "subs", not the purchase JSON.
                                        UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", SUBS);
                                        handlePurchase(purchase, SUBS);
                                    }
                                });
                    } else if (skuType.equals(INAPP)) {
                        // Consume the in-app purchase.
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", INAPP);
                                handlePurchase(purchase, INAPP);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Joins already-serialized JSON strings into an array without quoting them. A null or empty
     * list returns "", not "[]".
     */
    private String listToJson(List<String> list) {
        if (list == null || list.size() == 0)
            return "";
        StringBuilder result = new StringBuilder();
        result.append("[");
        if (list.size() > 0) {
            for (String item : list) {
                result.append(item);
                result.append(",");
            }
            // Replaces the comma left after the last item with the closing bracket, so "[x,y,"
            // becomes "[x,y]".
            result.setCharAt(result.length() - 1, ']');
        } else {
            result.append("]");
        }
        return result.toString();
    }
}
