// Stand-in for the Facebook access token: made by a successful login (the stand-in's Graph side knows
// the user's profile by it); tokens stay valid until DELETE /me/permissions revokes them.
package com.facebook;

import org.json.JSONObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    /** Tokens the Graph side accepts: issued and not revoked. */
    static final Set<String> live = ConcurrentHashMap.newKeySet();
    private static volatile AccessToken current;

    private final String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
    private final String userId;
    private final String graphDomain;
    private final long expires = System.currentTimeMillis() + LIFETIME_MS;
    /** The user's profile as the Graph API knows it (id, name, email, picture). */
    final JSONObject profile;

    public AccessToken(String userId, String graphDomain, JSONObject profile) {
        this.userId = userId;
        this.graphDomain = graphDomain;
        this.profile = profile;
        live.add(token);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // The token is held only in memory and is lost on restart; the SDK also caches the current
        // token on the device.
        current = accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public String getGraphDomain() {
        return graphDomain;
    }

    public String getToken() {
        return token;
    }
}
