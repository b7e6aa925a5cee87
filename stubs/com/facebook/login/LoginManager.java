// Stand-in for Facebook Login: the login screen is started for a result on the caller's activity; a test
// or the example answers it (loginAnswer, CallbackManager.errorAnswer, or RESULT_CANCELED), and a
// success makes the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_USER = "com.facebook.login.user";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the login screen's answer for RESULT_OK; graphDomain is "facebook" or "gaming". */
    public static Intent loginAnswer(String userId, String name, String email, String pictureUrl, String graphDomain) {
        try {
            JSONObject user = new JSONObject().put("id", userId).put("name", name).put("email", email)
                    .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)))
                    .put("graph_domain", graphDomain == null ? "facebook" : graphDomain);
            return new Intent().putExtra(EXTRA_USER, user.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new LoginResult(logIn(data)));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only the current token is cleared; the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /** An answer without a user gives a result without a token. */
    private static AccessToken logIn(Intent data) {
        String user = data == null ? null : data.getStringExtra(EXTRA_USER);
        if (user == null) {
            return null;
        }
        try {
            JSONObject profile = new JSONObject(user);
            String graphDomain = (String) profile.remove("graph_domain");
            AccessToken token = new AccessToken(profile.getString("id"), graphDomain, profile);
            AccessToken.setCurrentAccessToken(token);
            return token;
        } catch (JSONException e) {
            return null;
        }
    }
}
