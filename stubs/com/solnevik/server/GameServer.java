// Stand-in for the game's servers (the api, cms and log hosts) on this machine: checks signs, logs users in,
// validates orders with the Play Billing stand-in's store (uploadstate 0 only the first time an order is seen),
// and answers other calls with their own fields, encrypted as the client reads them.
package com.solnevik.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
    /** Paths whose data is encrypted with the token's first 4 chars + the secret's first 4. */
    private static final Set<String> TOKEN_KEYED =
            Set.of("ChannelpayOrder", "UserSync", "UserSyncStream", "UserGetUserRank", "KeyData");
    /** Paths whose answer the client hands on to Unity as it comes: their data is not encrypted. */
    private static final Set<String> PLAIN =
            Set.of("UserHeartbeat", "UserUploadScore", "ChannelpayGetAppVersion", "feedback", "FeedbackAddExtraData");

    /** Every request as {path, body}, in arrival order. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();

    private final String gameId;
    private final String secret;
    private final HttpServer server;
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final Map<String, String> userIds = new ConcurrentHashMap<>();   // markid|type -> userid
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // userid -> last token issued
    private final Set<String> orders = ConcurrentHashMap.newKeySet();        // order ids seen

    private GameServer(String gameId, String secret) throws IOException {
        this.gameId = gameId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GameServer start(String gameId, String secret) {
        try {
            return new GameServer(gameId, secret);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Root URL, for UrlConfig.URL_ROOT, URL_CMS and URL_LOG. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new String[]{path, body});
        System.out.println("GameServer " + path + " " + body);
        String answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), JSON.parseObject(body)).toJSONString();
        } catch (Exception e) {
            answer = error("bad request: " + e).toJSONString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject answer(String name, JSONObject body) throws Exception {
        if (name.equals("CheckParameter") || name.equals("datareport")) {
            return ok(null);
        }
        if (body.containsKey("sign")
                && (!gameId.equals(body.getString("gameid")) || !sign(body).equals(body.getString("sign")))) {
            return error("sign error");
        }
        if (name.equals("UserLogin")) {
            String userId = userIds.computeIfAbsent(body.getString("markid") + "|" + body.getString("type"),
                    k -> String.valueOf(nextUserId.getAndIncrement()));
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(userId, token);
            JSONObject data = new JSONObject();
            data.put("userid", userId);
            data.put("tokenid", token);
            return ok(data);    // the client reads UserLogin's data as plain JSON
        }
        JSONObject data = body;    // the request's own fields
        if (name.equals("GoogleValidate") || name.equals("UserGoogleValidate")) {
            data.put("uploadstate", orders.add(body.getString("gporderid")) ? 0 : 1);
            data.put("orderstate", BillingClient.sold(body.getString("paytoken"), body.getString("sku")) ? 1 : 0);
        }
        if (PLAIN.contains(name)) {
            return ok(data);
        }
        String key = secret.substring(0, 8);
        if (TOKEN_KEYED.contains(name)) {
            String token = name.equals("KeyData") ? tokens.get(body.getString("Userid")) : body.getString("token");
            if (token == null) {
                return error("token error");
            }
            key = token.substring(0, 4) + secret.substring(0, 4);
        }
        return ok(encrypt(key, data.toJSONString()));
    }

    private String sign(JSONObject body) throws Exception {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!e.getKey().equals("sign")) {
                values.add(String.valueOf(e.getValue()));
            }
        }
        values.add(secret);
        Collections.sort(values);
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(String.join("&", values).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Base64 of DES/CBC/PKCS5Padding, the key's 8 bytes as key and IV. */
    private static String encrypt(String key, String text) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject ok(Object data) {
        JSONObject o = new JSONObject();
        o.put("code", 200);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    private static JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        o.put("code", -1);
        o.put("msg", msg);
        return o;
    }
}
