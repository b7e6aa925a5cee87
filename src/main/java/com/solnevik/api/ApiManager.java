/*
 * Wraps a game backend's HTTP JSON API for an Android game, whose engine side gets results through
 * UnityPlayerBridge.sendMsg. init stores the activity, game id and secret, builds the shared
 * OkHttp client and restores a saved user id and token, and most other calls depend on that state.
 * Most endpoint methods build a JSON body and add nonce, timestamp, game id and an MD5 signature
 * through getParamsList and getParamsJsonObject. post sends the body and reports a normalized
 * OkBean on an OkHttp worker thread. Successful payloads are often decrypted by getJsonDec with a
 * key cut from the token and/or the secret, then passed to an optional NetCallBack and to the
 * Unity object.
 */
package com.solnevik.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.config.OkBean;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.callbcak.OkNetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.AdvertisingIdClient;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.PhoneUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.StatisticsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Every member is static, so one game id, secret, user session, activity and HTTP client are
 * shared by the whole process.
 */
public class ApiManager {

    private static final String TAG = "ApiManager";
    /**
     * init replaces this client with one that has timeouts and logging, so this plain default only
     * matters for requests made before init.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Media type of every request body that post builds.
     */
    public static final MediaType OKJSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Set by init, or by setContext only while it is still null. It is read for package info,
     * device data and AppsFlyer ids, and getContext throws while it is null.
     */
    private static Activity mActivity;
    /**
     * Empty until init. It is sent as gameid in every signed body and is also one of the hashed
     * values, so changing it between building and sending a body would break the signature.
     */
    public static String mGameId;
    /**
     * This value is never put in a request body. It is one of the values hashed by getParamsList,
     * and it supplies decrypt key characters in getJsonDec, so the secret-only key needs at least
     * eight characters.
     */
    private static String mGameSecret;
    /**
     * Restored from the stored USER_ID by init and replaced by a successful userLogin. Methods
     * that need a session send LoginStatus 0 to Unity, or fail the callback, and stop when this or
     * mToken is empty.
     */
    public static String mUserId;
    /**
     * Paired with mUserId. Its first four characters start the key that getJsonDec uses when auth
     * is true, so those decrypts need a token of at least four characters.
     */
    private static String mToken;
    private static String mChannel;
    /**
     * Reported in the dataReport context. It starts as guest and becomes account after a
     * successful userLogin in this process; it is not persisted, so a session restored by init
     * still reports guest.
     */
    private static String account_type="guest";

    /**
     * Filled in the background by initAdid. Until that lookup finishes, or if it throws, keyData
     * and dataReport send the empty string.
     */
    private static String adid="";

    /**
     * Name of the Unity object that receives the sendMsg calls of the endpoint methods;
     * ReUpPurchaseData sends to a different object name.
     */
    public static final String UNITY_OBJECT = "PottingMobileServices";

    /**
     * Must run before the other calls. It throws NullPointerException when the activity, game id
     * or secret is missing, picks the API root from isDebug, builds the shared client and loads
     * the saved session. initAdid is started last, so its background task already sees mActivity
     * assigned.
     */
    public static void init(Activity activity, String gameId, String gameSecret, boolean isDebug) {
        if (TextUtils.isEmpty(gameId)||TextUtils.isEmpty(gameSecret)|| activity ==null){
            throw new NullPointerException("初始化参数有空");
        }
        mActivity =activity;
        if (isDebug){
            UrlConfig.URL_ROOT="https://test-api.example";
        }else {
            UrlConfig.URL_ROOT="https://api.example";
        }
        // Logs full request and response bodies through HttpLogger. Because it is added as a
        // network interceptor, it sees requests as sent, including the ov and av headers that post
        // adds.
        HttpLoggingInterceptor loggingInterceptor=new HttpLoggingInterceptor(new HttpLogger());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Connect, read and write are each capped at 15 seconds. A request that runs past any of
        // them ends in post's onFailure branch, which reports code -200.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(loggingInterceptor)
                .build();
        mGameId = gameId;
        mGameSecret = gameSecret;
        // These keys are the ones userLogin writes, so a user who logged in on an earlier launch
        // has a session without logging in again.
        mUserId = SPUtils.getInstance().getString("USER_ID");
        mToken = SPUtils.getInstance().getString("TOKEN");
        // Kept after the mActivity assignment because the background lookup reads mActivity.
        initAdid();
    }

    
    
    /**
     * Returns the Google Play services ConnectionResult code, where 0 (SUCCESS) means the services
     * are usable. The check runs twice, once for the log line and once for the returned value. It
     * throws through getContext when no activity has been supplied.
     */
    public static int isGooglePlayServicesAvailable(){
        LogUtils.e("isGooglePlayServicesAvailable--"+GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()));
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    }
    /**
     * Sends parameter as a JSON POST and reports through netCallBack with an OkBean whose data is
     * a JSONObject: the server's object when the body parses, otherwise a local object with code
     * -200 and data holding the call description or the raw body. OkHttp runs these callbacks on
     * its worker thread, so every OnResult below, and the Unity messages it sends, runs off the UI
     * thread.
     */
    private static void post(String httpUrl, String parameter, OkNetCallBack netCallBack) {
        RequestBody body = RequestBody.create(parameter, OKJSON);
        // ov carries the Android release string and av the app's version name on every request.
        Request request = new Request.Builder().url(httpUrl).post(body)
                .addHeader("ov", Build.VERSION.RELEASE)
                .addHeader("av",PackageUtils.getVersionName(mActivity))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers network errors and timeouts. data holds the call's description, while the
                // exception message only goes to the log.
                OkBean okBean = new OkBean();
                JSONObject dataObj = new JSONObject();
                dataObj.put("code", -200);
                dataObj.put("data", call.toString());

                okBean.setData(dataObj);
                okBean.setSucceed(false);
                netCallBack.OnResult(okBean);
                LogUtils.e(call.toString() +e.getMessage() +"-->"+ httpUrl);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check. For a non-200 status it is discarded
                // and only the call description is returned.
                String data = response.body().string();

                if (response.code() == 200) {

                    try {
                        JSONObject obj = JSON.parseObject(data);
                        OkBean okBean = new OkBean();
                        okBean.setData(obj);
                        // succeed is set only when the parsed body's code field is 200. Any other
                        // server code leaves the flag as OkBean starts it, while data still holds
                        // the server's object, so callers forward its code and message.
                        if (obj.getIntValue("code") == 200) {
                            okBean.setSucceed(true);
                        }
                        netCallBack.OnResult(okBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached when the body is not a JSON object or reading its code throws.
                        // The raw body text is kept as data so it can still be inspected.
                        OkBean okBean = new OkBean();
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("code", -200);
                        dataObj.put("data", data);

                        okBean.setData(dataObj);
                        okBean.setSucceed(false);
                        netCallBack.OnResult(okBean);
                        LogUtils.e(call.toString() +"-->"+ httpUrl);
                    }
                } else {
                    // The HTTP status was not 200; the result has the same shape as a network
                    // failure.
                    OkBean okBean = new OkBean();
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("code", -200);
                    dataObj.put("data", call.toString());

                    okBean.setData(dataObj);
                    okBean.setSucceed(false);
                    netCallBack.OnResult(okBean);
                    LogUtils.e(call.toString()+"-->" + httpUrl);
                }
            }
        });
    }

    private static void initAdid() {
        // A single-thread executor made just for this call runs the advertising-id lookup off the
        // calling thread. shutdown right after execute lets the queued task finish and then
        // releases the thread.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure only prints the stack trace and leaves adid at its previous value.
                    adid = AdvertisingIdClient.getGoogleAdId(mActivity);
                    LogUtils.e(TAG,"adid:"+adid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        singleThreadExecutor.shutdown();

    }

    /**
     * 重新上传购买信息
     */
    public static void ReUpPurchaseData() {
        // Retries a purchase whose validation data was stored under PurchaseObj. new Handler()
        // binds to the calling thread's Looper, so this must be called from a thread that has one,
        // normally the main thread; the work starts 5000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String str = SPUtils.getInstance().getString("PurchaseObj");
                LogUtils.e("purchaseString",str);
                // When the stored string does not yield an object with a purchase bean, nothing is
                // sent, so calling this with nothing pending does nothing.
                PurchaseObj purchaseObj = JSON.parseObject(str, PurchaseObj.class);
                if (purchaseObj != null && purchaseObj.getPurchaseBean() != null) {
                    PurchaseBean purchaseBean = purchaseObj.getPurchaseBean();
                    long price = purchaseObj.getPrice();
                    String currency = purchaseObj.getCurrency();
                    // Uses the callback overload of googleValidate, whose success value is the
                    // decrypted payload's data field as text; that text must contain uploadstate
                    // and orderstate.
                    googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(), purchaseBean.getProductId(), purchaseObj.getType(), purchaseObj.getActId(), new NetCallBack() {
                        @Override
                        public void success(String s) {
                            // The stored entry is cleared on success, so a later call will not
                            // validate this purchase again. On failure the entry is left in place,
                            // so the next call retries it.
                            SPUtils.getInstance().put("PurchaseObj", "");
                            String currencyCode = currency;
                            if (TextUtils.isEmpty(currencyCode)) {
                                // USD is used when the stored purchase record has no currency.
                                currencyCode = "USD";
                            }
                            JSONObject json = JSON.parseObject(s);
                            Integer uploadstate = json.getInteger("uploadstate");
                            // Round-trips the bean through fastjson to get a mutable JSONObject,
                            // then adds the server's orderstate before handing it to the
                            // PottingMobile object's Validate method.
                            JSONObject purchaseJson = JSON.parseObject(JSON.toJSON(purchaseBean).toString());
                            purchaseJson.put("orderstate", json.getInteger("orderstate"));
                            UnityPlayerBridge.sendMsg("PottingMobile", "Validate", purchaseJson.toJSONString());

                            // The purchase statistic is recorded only when the server reports
                            // uploadstate 0; any other value skips it, so the purchase is not
                            // counted twice.
                            if (0 == uploadstate) {
                                StatisticsManager.buyProduct(price, purchaseBean.getProductId(), currencyCode);
                            }
                        }

                        @Override
                        public void failed(String s) {
                            // Records the failed re-upload as a custom event with sku, order and
                            // user ids; the stored entry stays for a later retry.
                            JSONObject eventData = new JSONObject();
                            eventData.put("skuid", purchaseBean.getProductId());
                            eventData.put("orderid", purchaseBean.getOrderId());
                            eventData.put("userid", mUserId);
                            StatisticsManager.customEvent("youloftpayuploadfail", eventData.toJSONString());
                        }
                    });
                }
            }
        },5000);
    }


    /**
     * Throws instead of returning null, so callers fail right away when neither init nor
     * setContext has supplied an activity.
     */
    public static Activity getContext() {
        if (mActivity == null) {
            throw new NullPointerException("初始化activity为空");
        }
        return mActivity;
    }
    /**
     * Only fills an empty slot. Once init or an earlier call has set an activity, later activities
     * passed here are ignored.
     */
    public static void setContext(Activity activity){
        if (mActivity ==null){
            mActivity =activity;
        }
    }

    /**
     * Posts the user's linked identifiers to the CMS host without nonce or signature. On success
     * the reply is decrypted with the token-based key and the result dropped, so the call only
     * uploads. It relies on mToken already being set, which userLogin does before calling it.
     */
    public static void keyData(String userId) {
        JSONObject jobj = new JSONObject();
        jobj.put("Userid", userId);
        jobj.put("Googlegameid", LoginUtils.googleGameId);
        jobj.put("Googleloginid", LoginUtils.googleId);
        jobj.put("Appsflyerid", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
        jobj.put("Facebookid", LoginUtils.facebookId);
        jobj.put("Googleadid", adid);
        post(UrlConfig.URL_CMS + "/api/KeyData", jobj.toJSONString(), new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    getJsonDec(okBean,true);
                }
            }
        });
    }

    /**
     * Creates a pay order for a channel and goods id and reports only to Unity: LoginStatus 0
     * without a session, otherwise ChannelpayOrder with the decrypted reply or the failure data.
     * The channel is signed as its decimal text, matching the integer placed in the body.
     */
    public static void channelPayOrder(int channel, String goodsId) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        // With needToken true, the signature also covers the session's user id and token, which
        // are added to the body below.
        List<String> paramsList = getParamsList(true,String.valueOf(channel),goodsId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel",channel);
        jsonObject.put("goodsid",goodsId);
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject = getParamsJsonObject(jsonObject,paramsList).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,true);

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", dec.toString());

                } else {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", okBean.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Builds an eight-character key and decrypts the response's data string with MD5Util.decrypt,
     * then wraps the result as code 200 plus data. With auth true the key is the first four
     * characters of the token followed by the first four of the secret: token ABCDwxyz and secret
     * EFGHstuv give ABCDEFGH. With auth false it is the secret's first eight characters, EFGHstuv.
     * Shorter values make substring throw.
     */
    private static JSONObject getJsonDec(OkBean okBean,boolean auth) {
        String key =auth?mToken.substring(0, 4)+mGameSecret.substring(0, 4):mGameSecret.substring(0, 8);
        String outData = MD5Util.decrypt(key, okBean.getData().getString("data"));

        JSONObject dataObj = new JSONObject();
        dataObj.put("code", 200);
        // JSON.parse accepts any JSON value, so data may be an object, an array or a scalar,
        // depending on the decrypted text.
        dataObj.put("data", JSON.parse(outData));
        LogUtils.d(dataObj.toString());
        return dataObj;
    }

    /**
     * Same request as the Unity overload, but it reports only through netCallBack: failed with a
     * message when there is no session, success with the decrypted object as text. A null callback
     * is allowed and just skips reporting.
     */
    public static void channelPayOrder(int channel, String goodsId, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            if (netCallBack!=null)   netCallBack.failed("请先登录");
            return;
        }
        List<String> paramsList = getParamsList(true,String.valueOf(channel),goodsId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel",channel);
        jsonObject.put("goodsid",goodsId);
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject=getParamsJsonObject(jsonObject,paramsList).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,true);
                    LogUtils.d(dec.toString());
                    if (netCallBack!=null)   netCallBack.success(dec.toJSONString());
                } else {
                    if (netCallBack!=null)  netCallBack.failed(okBean.getData().toJSONString());
                    LogUtils.e(okBean.getData().toString());
                }

            }
        });
    }

    /**
     * 获取商店版本信息
     *
     * @param channelID
     */
    public static void channelPayGetAppVersion(String channelID) {
        // Delegates with no callback; the Unity message is still sent.
        channelPayGetAppVersion(channelID, null);
    }

    /**
     * Queries store version info for a channel without a user session. The reply is not decrypted
     * and is forwarded as received to both the callback and Unity, on success and failure alike.
     */
    public static void channelPayGetAppVersion(String channelID, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel",channelID);
        // String.valueOf turns a null channelID into the text null in the signature, while the
        // body field stays null.
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, String.valueOf(channelID))).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayGetAppVersion, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    if (netCallBack!=null)
                        netCallBack.success(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion", okBean.getData().toJSONString());
                } else {
                    if (netCallBack!=null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion", okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void configSync(String appVer, int lastVer) {
        // Delegates with no callback; Unity still receives ConfigSync.
        configSync(appVer, lastVer, null);
    }

    /**
     * Fetches config changes for an app version and the last known config version. It is not tied
     * to a session, so the reply is decrypted with the secret-only key. lastVer is signed as its
     * decimal text, so 12 is signed as 12.
     */
    public static void configSync(String appVer, int lastVer, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appVer",appVer);
        jsonObject.put("lastVer",lastVer);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, appVer, String.valueOf(lastVer))).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ConfigSync, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);

                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", dec.toString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", okBean.getData().toJSONString());
                }
            }
        });

    }


    /**
     * Redeems a code with no channel or user. Unity gets DedeemConsume before the optional
     * callback runs, and successes are decrypted with the secret-only key.
     */
    public static void dedeemConsume(String redeemCode, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("redeemcode",redeemCode);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, redeemCode)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.DedeemConsume, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", dec.toString());
                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void userLogin(String markId, int type, String name, String iconUrl) {
        // Delegates with no callback; Unity still receives UserLogin.
        userLogin(markId, type, name, iconUrl, null);
    }

    /**
     * Logs in with an identity marker and type, stores the returned session and reports UserLogin.
     * Unlike most calls, the reply's data field is parsed as plain JSON text rather than
     * decrypted, and it must contain userid and tokenid.
     */
    public static void userLogin(String markId, int type, String name, String iconUrl, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        // All four login values are signed, so name and iconUrl must not be null: Collections.sort
        // in getParamsList cannot compare null elements.
        List<String> paramsList = getParamsList(false,String.valueOf(type), markId, name, iconUrl);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("markid", markId);
        jsonObject.put("type", type);
        jsonObject.put("name", name);
        jsonObject.put("icon", iconUrl);
        String jobject = getParamsJsonObject(jsonObject,paramsList).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserLogin, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject jobj = JSON.parseObject(okBean.getData().getString("data"));
                    // The session fields are updated and persisted before keyData runs, because
                    // keyData's decrypt builds its key from the new token. The stored values are
                    // what init restores on the next launch.
                    mUserId = jobj.getString("userid");
                    mToken = jobj.getString("tokenid");
                    SPUtils.getInstance().put("USER_ID", mUserId);
                    SPUtils.getInstance().put("TOKEN", mToken);
                    account_type="account";
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("code", 200);
                    dataObj.put("data", jobj);
                    LogUtils.d(dataObj.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", dataObj.toString());
                    // Reports a loginin event with the user id as its value and an empty labels
                    // object; account_type is already account at this point.
                    dataReport("loginin", mUserId, "登录",new JSONObject());
                    keyData(mUserId);
                    if (netCallBack != null)
                        netCallBack.success(dataObj.toJSONString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", okBean.getData().toJSONString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void userSync(String archive, int version) {
        // Delegates with no callback; Unity still receives UserSync.
        userSync(archive,version,null);
    }
    /**
     * Uploads a save archive with its version for the logged-in user. The archive text itself is
     * one of the signed values, so the signature depends on its exact content. The reply is
     * decrypted with the token-based key.
     */
    public static void userSync(String archive, int version, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archive",archive);
        jsonObject.put("archiveVersion",version);
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(true, archive, String.valueOf(version))).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserSync, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {

                    JSONObject dec = getJsonDec(okBean,true);

                    LogUtils.d(dec.toString());
                    if (netCallBack != null)
                        netCallBack.success(dec.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", okBean.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Builds the same signature that getParamsList(true, archive, version) would produce, but
     * inline, then posts to the stream endpoint; results go only to Unity.
     */
    @Deprecated
    public static void userSyncStream(String archive, int version) {

        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        // The timestamp is whole seconds cut to int, while the nonce is the millisecond count as
        // text: 1000123 ms gives nonce 1000123 and timestamp 1000.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(System.currentTimeMillis());
        List<String> list = new ArrayList<>();

        list.add(archive);
        list.add(String.valueOf(version));
        list.add(mUserId);
        list.add(mToken);
        list.add(nonce);
        list.add(String.valueOf(timestamp));
        list.add(mGameId);
        list.add(mGameSecret);
        // Values are sorted as strings before joining, so the hash does not depend on the order
        // they were added in.
        Collections.sort(list);
        String s = MD5Util.listToString(list, '&');

        String md5String = MD5Util.getMD5String(s);

        JSONObject jobject = new JSONObject();
        jobject.put("archive", archive);
        jobject.put("archiveVersion", version);
        jobject.put("userid", mUserId);
        jobject.put("token", mToken);
        jobject.put("nonce", nonce);
        jobject.put("timestamp", timestamp);
        jobject.put("gameid", mGameId);
        jobject.put("sign", md5String);
        String jobj = jobject.toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserSyncStream, jobj, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {

                    JSONObject dec = getJsonDec(okBean,true);

                    LogUtils.d(dec.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void userHeartbeat() {
        // Delegates with no callback; Unity still receives UserHeartbeat.
        userHeartbeat(null);
    }

    /**
     * Keeps the session alive with only the common values, user id and token signed. The reply is
     * not decrypted and goes to the callback and Unity as received.
     */
    public static void userHeartbeat(NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(true)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserHeartbeat, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", okBean.getData().toString());
                } else {
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toString());
                    LogUtils.d(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", okBean.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Delegates with no callback; Unity still receives UserUploadScore.
     */
    public static void userUploadScore(int score, String info, String rankId) {
        userUploadScore(score, info, rankId, null);
    }

    /**
     * The score is signed as its decimal text, and info and rankId must not be null for the
     * signature sort. The reply is forwarded without decrypting.
     */
    public static void userUploadScore(int score, String info, String rankId, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("score",score);
        jsonObject.put("info",info);
        jsonObject.put("rankingid",rankId);
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(true, String.valueOf(score), info, rankId)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserUploadScore, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", okBean.getData().toJSONString());
                } else {
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    LogUtils.d(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void userGetUserRank(String rankId) {
        userGetUserRank(rankId, null);
    }

    /**
     * Reads the user's position in a ranking. The reply is decrypted with the token-based key
     * before it reaches the callback and Unity.
     */
    public static void userGetUserRank(String rankId, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rankingid",rankId);
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(true, rankId)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserGetUserRank, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,true);
                    LogUtils.d(dec.toString());

                    if (netCallBack != null)
                        netCallBack.success(dec.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank", dec.toString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank", okBean.getData().toJSONString());

                }
            }
        });
    }

    public static void feedbackSubmit(String content, String contact, String documentInfo) {
        // Delegates with no callback; Unity still receives the messages.
        feedbackSubmit(content, contact, documentInfo, null);

    }

    /**
     * Unlike most endpoints, a missing init or an empty field does not throw: it sends an
     * explanatory text to Unity's feedbackSubmit method and returns. Success and failure both
     * reach Unity as feedBackSubmitComplected.
     */
    public static void feedbackSubmit(String content, String contact, String documentInfo, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }
        if (TextUtils.isEmpty(content)||TextUtils.isEmpty(contact)||TextUtils.isEmpty(documentInfo)){
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "用户未填写信息");
            LogUtils.e("反馈信息不完整");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg",content);
        jsonObject.put("contact",contact);
        jsonObject.put("documentinfo",documentInfo);
        jsonObject.put("appVer",String.valueOf(PackageUtils.getVersionCode(mActivity)));
        jsonObject.put("device",android.os.Build.BRAND+android.os.Build.MODEL);
        jsonObject.put("countryCode",PackageUtils.getCountryZipCode(mActivity));
        // Identifies the sender by user id, else by the AppsFlyer id, else by an empty string, so
        // the field is never null and can be signed.
        String clientUserId = mUserId;
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId ="";
        }
        jsonObject.put("clientuserid",clientUserId);

        // The signed list recomputes each value placed in the body. A change to a body field must
        // be made here too, or the signature will no longer cover what is sent.
        List<String> paramsList = getParamsList(false, content, contact, documentInfo, String.valueOf(PackageUtils.getVersionCode(mActivity)), android.os.Build.BRAND + android.os.Build.MODEL, PackageUtils.getCountryZipCode(mActivity),clientUserId);
        String jobject = getParamsJsonObject(jsonObject,paramsList).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.feedback, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.success(okBean.getData().toString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", okBean.getData().toJSONString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                }
            }
        });

    }

    /**
     * Attaches extra JSON to feedback. When not initialized, the notice goes to Unity under
     * feedbackSubmit; otherwise results go only to the callback.
     */
    public static void feedbackAddExtraData(String extraData, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }
        // extraData must be JSON object text. It is re-serialized by fastjson, and the signature
        // uses that re-serialized text read back from the body, so the sign covers exactly the
        // text that is sent.
        JSONObject object = JSON.parseObject(extraData);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content",object.toJSONString());


        String clientUserId = mUserId;
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId ="";
        }
        jsonObject.put("clientuserid",clientUserId);
        List<String> paramsList = getParamsList(false, jsonObject.getString("content"),clientUserId);
        String jobject = getParamsJsonObject(jsonObject,paramsList).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.FeedbackAddExtraData, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(okBean.getData().toString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                }
            }
        });
    }

    public static void getActivitiesWithChannel(String channelID, String lang) {
        // Delegates with no callback; Unity still receives GetActivitiesWithChannel.
        getActivitiesWithChannel(channelID, lang, null);
    }

    /**
     * Lists activities for a channel and language. Both values are signed, and successes are
     * decrypted with the secret-only key.
     */
    public static void getActivitiesWithChannel(String channelID, String lang, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channelID);
        jsonObject.put("language", lang);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, channelID, lang)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.getActivitiesWithChannel, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", okBean.getData().toJSONString());

                }

            }
        });
    }

    public static void gameAnoncementsWithChannel(String channel, String version, String lang) {
        // Delegates with no callback; Unity still receives GameAnoncementsWithChannel.
        gameAnoncementsWithChannel(channel, version, lang, null);
    }

    /**
     * Sign values are passed as channel, version, lang while the body adds them in another order;
     * sorting in getParamsList makes that difference irrelevant.
     */
    public static void gameAnoncementsWithChannel(String channel, String version, String lang, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("language", lang);
        jsonObject.put("version", version);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, channel, version, lang)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.gameAnoncementsWithChannel, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec =getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", okBean.getData().toJSONString());

                }

            }
        });

    }

    public static void redeemConsume(String redeemCode, String channel) {
        // Delegates with no callback; Unity still receives RedeemConsume.
        redeemConsume(redeemCode, channel, null);
    }

    /**
     * Redeems a code on a given channel without a user session. Successes are decrypted with the
     * secret-only key.
     */
    public static void redeemConsume(String redeemCode, String channel, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("redeemcode", redeemCode);
        String jobject = getParamsJsonObject(jsonObject, getParamsList(false, channel, redeemCode)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.RedeemConsume, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec =getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());
                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", okBean.getData().toJSONString());

                }
            }
        });
    }

    public static void redeemUserConsume(String redeemCode, String channel, String userId) {
        // Delegates with no callback; Unity still receives RedeemUserConsume.
        redeemUserConsume(redeemCode, channel, userId, null);
    }

    /**
     * Redeems a code for an explicitly given user id, sent as clientid instead of the session's
     * user id, so no login check is made.
     */
    public static void redeemUserConsume(String redeemCode, String channel, String userId, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientid", userId);
        jsonObject.put("channel", channel);
        jsonObject.put("redeemcode", redeemCode);
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false, channel, userId, redeemCode)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.RedeemUserConsume, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    if (netCallBack != null)
                        netCallBack.success(dec.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", okBean.getData().toJSONString());

                }
            }
        });
    }

    /**
     * Validates a Play purchase that carries a price and reports only to Unity's GoogleValidate.
     * The package name is taken from the activity and is both sent and signed.
     */
    public static void googleValidate(String payToken, String googleOrderid, String skuId, String price, int skuType, String actId) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        // A null actId becomes empty so it can be signed; other null arguments would still fail
        // the signature sort.
        if (actId==null) actId="";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("paytoken",payToken);
        jsonObject.put("gporderid",googleOrderid);
        jsonObject.put("packagename",mActivity.getPackageName());
        jsonObject.put("sku",skuId);
        jsonObject.put("price",price);
        jsonObject.put("skutype",skuType);
        jsonObject.put("actid",actId);
        String jobject = getParamsJsonObject(jsonObject, getParamsList(false, payToken, googleOrderid, mActivity.getPackageName(), skuId, price, String.valueOf(skuType), actId)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.GoogleValidate, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", okBean.getData().toJSONString());
                }
            }
        });
    }






    /**
     * Sends the app's configured third-party ids to the CMS host, unsigned; the reply is only
     * logged.
     */
    public static void CheckParameter(String facebook_id, String ad_ids,String umeng_id,String pangleId){
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        String google_game_id = "";
        String admob_id = "";
        String facebookToken  = "";
        try {
            // Reads three ids from the manifest's meta-data. If the package lookup fails they stay
            // empty strings.
            PackageManager packageManager = mActivity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(mActivity.getPackageName(),  PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            google_game_id = bundle.getString("com.google.android.gms.games.APP_ID");
            admob_id = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
            facebookToken = bundle.getString("com.facebook.sdk.ClientToken");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject jobject = new JSONObject();
        jobject.put("Gameid", mGameId);
        jobject.put("package_name", PackageUtils.getAppProcessName(mActivity));
        jobject.put("fb_id", facebook_id);
        jobject.put("facebookToken", facebookToken);
        jobject.put("admob_id", admob_id);
        jobject.put("google_game_id", google_game_id);
        jobject.put("ad_ids", ad_ids);
        jobject.put("umeng_id", umeng_id);
        jobject.put("pangleId", pangleId);
        jobject.put("sdk_version", "2.8.0");
        String objectJson = jobject.toJSONString();
        post(UrlConfig.URL_CMS + "/api/CheckParameter", objectJson, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                LogUtils.d(okBean.getData().toString());
            }
        });

    }

    public static void Serverinfo(){
        // Delegates with no callback; Unity still receives Serverinfo.
        Serverinfo(null);
    }

    /**
     * Signs only the common values, so the body holds just nonce, timestamp, gameid and sign. The
     * reply is decrypted with the secret-only key.
     */
    public static void Serverinfo(NetCallBack netCallBack){
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        String jobject = getParamsJsonObject(jsonObject,getParamsList(false)).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.Serverinfo, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    if (netCallBack != null)
                        netCallBack.success(dec.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", dec.toString());
                } else {
                    LogUtils.d(okBean.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(okBean.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", okBean.getData().toJSONString());
                }
            }
        });
    }
    /**
     * The validation variant used by ReUpPurchaseData. Empty or null inputs become empty strings,
     * the sender falls back from user id to AppsFlyer id, and results go only to netCallBack. The
     * callback is called without a null check, so callers must supply one. Success passes just the
     * decrypted data field as text.
     */
    public static void googleValidate(String payToken, String googleOrderid, String skuId, int skuType, String actId,NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }

        payToken =TextUtils.isEmpty(payToken)?"":payToken;
        googleOrderid =TextUtils.isEmpty(googleOrderid)?"":googleOrderid;
        skuId =TextUtils.isEmpty(skuId)?"":skuId;
        actId =TextUtils.isEmpty(actId)?"":actId;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("paytoken",payToken);
        jsonObject.put("gporderid",googleOrderid);
        jsonObject.put("packagename",mActivity.getPackageName());
        jsonObject.put("sku",skuId);
        jsonObject.put("actid",actId);
        String clientUserId = mUserId;
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(clientUserId)){
            clientUserId ="";
        }
        jsonObject.put("clientuserid",clientUserId);
        jsonObject.put("skutype",skuType);
        String jobject = getParamsJsonObject(jsonObject, getParamsList(false, payToken, googleOrderid, mActivity.getPackageName(), skuId, clientUserId, String.valueOf(skuType), actId)).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserGoogleValidate, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    // getString turns the decrypted value back into text, so an object comes out
                    // as its JSON string.
                    String data = dec.getString("data");
                    netCallBack.success(data);
                } else {
                    LogUtils.e(okBean.getData().toString());
                    netCallBack.failed(okBean.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Converts labels to text so both overloads share one path; the string overload parses it back
     * into an object.
     */
    public static void dataReport(String eventKey,String value,String remark,JSONObject labels){
        dataReport(eventKey, value,remark, labels.toString());
    }
    /**
     * Sends one analytics event with a device and app context block to the log host, unsigned; the
     * result is only logged. labels must be JSON object text.
     */
    public static void dataReport(String eventKey,String value,String remark,String labels){
        if (TextUtils.isEmpty(mGameId)||TextUtils.isEmpty(mGameSecret)){
            throw new NullPointerException("初始化参数有空");
        }
        JSONObject jObject = new JSONObject();
        JSONObject lObject = new JSONObject();
        lObject.put("event_key", eventKey);
        lObject.put("event_value", value);
        lObject.put("event_value_remark",remark);
        lObject.put("labels",JSON.parseObject(labels));
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(lObject);

        JSONObject contextObject = new JSONObject();
        contextObject.put("device_id", PhoneUtils.getANDROID(mActivity));
        contextObject.put("region", PhoneUtils.getCountry(mActivity));
        contextObject.put("access", PhoneUtils.getNetworkState(mActivity));
        contextObject.put("os_version", android.os.Build.VERSION.RELEASE);
        contextObject.put("device_model", android.os.Build.BRAND+" "+android.os.Build.MODEL);
        contextObject.put("resolution", PhoneUtils.getResolution(mActivity));
        contextObject.put("timezone", PhoneUtils.getTimeZone());
        contextObject.put("timezone_name", TimeZone.getDefault().getID());
        contextObject.put("carrier", PhoneUtils.getSimOperatorByMnc());
        contextObject.put("sdk_version", "2.8.0");
        contextObject.put("display_name", PackageUtils.getAppName(mActivity));
        contextObject.put("sdk_type", "lg_sdk");
        contextObject.put("mac_path", PhoneUtils.getMacFromHardware(mActivity));
        contextObject.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        // Shows whether userLogin has succeeded during this process.
        contextObject.put("account_type",account_type);
        contextObject.put("language", PhoneUtils.getLanguage(mActivity));
        contextObject.put("os", "Android");
        contextObject.put("openud_id", "");
        contextObject.put("package", PackageUtils.getAppProcessName(mActivity));
        contextObject.put("app_version", PackageUtils.getVersionName(mActivity));
        contextObject.put("imei", "");
        contextObject.put("google_ad_id", adid);
        contextObject.put("af_id", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
        contextObject.put("android_id", PhoneUtils.getANDROID(mActivity));
        contextObject.put("user_id", mUserId);
        contextObject.put("game_id", mGameId);
        jObject.put("events", jsonArray);
        jObject.put("context", contextObject);
        jObject.put("magic_tag", "app_log");
        JSONObject af_data = new JSONObject();
        // Attribution data from StatisticsManager is added when present; otherwise an empty object
        // keeps af_data in the payload.
        if (!TextUtils.isEmpty(StatisticsManager.conversionData)){
            af_data = JSON.parseObject(StatisticsManager.conversionData);
        }
        jObject.put("af_data",af_data);
        post(UrlConfig.URL_LOG+UrlConfig.datareport, jObject.toJSONString(), new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                LogUtils.d(okBean.getData().toString());
            }

        });

    }

    /**
     * Uploads key game info as a flattened key=value string. Only mGameId is checked here, not the
     * secret.
     */
    public static void gameInfoUpload(String strGameData) {
        if (TextUtils.isEmpty(mGameId)){
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        Map<String, String> tempMap = null;
        // Empty input leaves tempMap null and the info string empty.
        if (!TextUtils.isEmpty(strGameData))

            /**
             * json 转 Map
             */
            tempMap = new Gson().fromJson(strGameData, new TypeToken<Map<String, String>>() {
            }.getType());

        StringBuffer sbParam = new StringBuffer();
        if (tempMap != null && tempMap.size() > 0) {
            Set<Map.Entry<String, String>> entries = tempMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                // Appends key=value& for each entry, then drops the final &, in the map's
                // iteration order: lv 3 and gold 50 become lv=3&gold=50.
                sbParam.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
            sbParam.deleteCharAt(sbParam.length() - 1);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("infodata",sbParam.toString());
        jsonObject.put("userid",mUserId);
        jsonObject.put("token",mToken);

        // The flattened string is signed together with the session values, but the reply is
        // decrypted with the secret-only key.
        String jobject = getParamsJsonObject(jsonObject, getParamsList(true, sbParam.toString())).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.GamekeyinfoUpload, jobject, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean okBean) {
                if (okBean.isSucceed()) {
                    JSONObject dec = getJsonDec(okBean,false);
                    LogUtils.d(dec.toString());

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload", dec.toString());
                } else {
                    LogUtils.e(okBean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload", okBean.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 获取通用鉴权参数
     * @param needToken 是否需要用户信息 userId、token
     * @param strings 需要签名的参数数组
     * @return
     *  * [0] nonce <br>
     *  * [1] timestamp <br>
     *  * [2] sign <br>
     */
    public static List<String> getParamsList(boolean needToken, String... strings) {
        // Signs the given values plus, when needToken is true, the user id and token, then a fresh
        // nonce, timestamp, game id and secret. Example: values 10 and 9, no token, game id g,
        // secret s, at 1000123 ms give the nonce 1000123 and timestamp 1000. After sorting, 10,
        // 1000, 1000123, 9, g and s are joined by MD5Util.listToString with '&' and hashed with
        // getMD5String.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(System.currentTimeMillis());
        List<String> list = new ArrayList<>(Arrays.asList(strings));
        if (needToken){
            list.add(mUserId);
            list.add(mToken);
        }
        list.add(nonce);
        list.add(String.valueOf(timestamp));
        list.add(mGameId);
        list.add(mGameSecret);
        // String sort compares character by character, so 10 comes before 9. Every element must be
        // non-null, or the sort throws.
        Collections.sort(list);
        String s = MD5Util.listToString(list, '&');
        String md5String = MD5Util.getMD5String(s);

        // Returns nonce, timestamp and sign in that order, and getParamsJsonObject reads them by
        // these positions. The secret is hashed but is never part of the result.
        List<String> outList = new ArrayList<>();
        outList.add(nonce);
        outList.add(String.valueOf(timestamp));
        outList.add(md5String);
        return outList;
    }

    /**
     * Adds the common fields to the given body, changing and returning it; a null body yields a
     * new object. The timestamp is stored as a number, parsed back from the list, and gameid is
     * the current mGameId.
     */
    public static JSONObject getParamsJsonObject(JSONObject jsonObject, List<String> paramsList) {
        if (jsonObject == null)
            jsonObject = new JSONObject();
        jsonObject.put("nonce", paramsList.get(0));
        jsonObject.put("timestamp", Integer.valueOf(paramsList.get(1)));
        jsonObject.put("gameid", mGameId);
        jsonObject.put("sign", paramsList.get(2));
        return jsonObject;

    }



}
