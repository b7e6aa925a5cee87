// Stand-in for the Graph API: answers in memory from the tokens logins made. GET /me gives the user's
// profile with just the asked "fields"; DELETE /me/permissions revokes the token. A request without a
// valid token fails with error 190. Callbacks are posted to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private GraphJSONObjectCallback meCallback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "/me", null, HttpMethod.GET, null);
        request.meCallback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The Graph side answers at once; the callback runs later on the main looper. */
    public void executeAsync() {
        final JSONObject body = new JSONObject();
        final GraphResponse response = new GraphResponse(answer(body));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (meCallback != null) {
                    meCallback.onCompleted(response.getError() == null ? body : null, response);
                } else if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private FacebookRequestError answer(JSONObject body) {
        if (accessToken == null || accessToken.isExpired() || !AccessToken.live.contains(accessToken.getToken())) {
            return new FacebookRequestError(FacebookRequestError.INVALID_TOKEN, "Error validating access token: the session is invalid.");
        }
        String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
        try {
            if (httpMethod == HttpMethod.DELETE && path.equals("/me/permissions")) {
                AccessToken.live.remove(accessToken.getToken());
                body.put("success", true);
                return null;
            }
            if (httpMethod == HttpMethod.GET && path.equals("/me")) {
                String fields = parameters == null ? null : parameters.getString("fields");
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    Object value = accessToken.profile.opt(field.trim());
                    if (value != null) {
                        body.put(field.trim(), value);
                    }
                }
                return null;
            }
        } catch (JSONException e) {
            return new FacebookRequestError(1, e.getMessage());
        }
        // Any method and path other than DELETE /me/permissions and GET /me fails here with code
        // 100, while the real Graph API serves many more endpoints.
        return new FacebookRequestError(100, "Unsupported " + httpMethod + " request to " + path);
    }
}
