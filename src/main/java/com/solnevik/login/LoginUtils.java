/*
 * Drives Facebook and Google sign-in and sign-out, Facebook gaming media uploads and the friend
 * finder, and reports results to Unity as UnityPlayerBridge messages to PottingMobile. A login
 * starts here with an activity. The SDK result then comes back through that activity's
 * onActivityResult, either into the shared callback manager or into getGoogleSignInCallback. Both
 * paths end in getLoginSuccess or getLoginError, which build the Unity JSON, record the last
 * signed-in ids in static fields and also notify the optional LoginCallBack. All state is static
 * and shared across calls.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.LoginCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.json.JSONException;

public class LoginUtils {
    private static final String TAG = "LoginUtils";
    /**
     * Shared by the Facebook login, the friend finder dialog and the host activities that forward
     * onActivityResult. It is created lazily by getCallbackManager or loginToFacebook.
     */
    private static CallbackManager callbackManager;
    /**
     * Request code for the Google sign-in intent. getGoogleSignInCallback ignores results that
     * carry any other code.
     */
    public static final int GOOGLE_SIGN_IN_CODE = 900541;
    /**
     * Optional listener that getLoginSuccess and getLoginError notify in addition to Unity. When
     * it is null, only Unity is told.
     */
    private static LoginCallBack mLoginCallBack;
    /**
     * Last ids recorded by getLoginSuccess for type 0 (Facebook), type 1 (Google) and type 2. Each
     * keeps its value until the next success of that type.
     */
    public static String facebookId;
    public static String googleId;
    public static String googleGameId;

    public static void setLoginCallBack(LoginCallBack loginCallBack) {
        mLoginCallBack = loginCallBack;
    }

    /**
     * Creates the manager on first use, so a host activity can forward results to it even before
     * any callback has been registered.
     */
    public static CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public static void uploadPhoto(Activity activity, String path) {
        File file = new File(path);
        Uri uriForFile;
        if (Build.VERSION.SDK_INT >= 24) {
            uriForFile = FileProvider.getUriForFile(activity, PackageUtils.getAppProcessName(activity) + ".provider", file);
        } else {
            uriForFile = Uri.fromFile(file);
        }
        uploadPhoto(activity, uriForFile);
    }

    public static void uploadVideo(Activity activity, String path) {
        File file = new File(path);
        Uri uriForFile;
        if (Build.VERSION.SDK_INT >= 24) {
            uriForFile = FileProvider.getUriForFile(activity, PackageUtils.getAppProcessName(activity) + ".provider", file);
        } else {
            uriForFile = Uri.fromFile(file);
        }
        uploadVideo(activity, uriForFile);
    }

    /**
     * Progress and success are reported through MediaUploadCallback. Only a file that can't be
     * opened is reported here, by sending the exception message to Unity as
     * facebookUploadPhotoResult.
     */
    public static void uploadPhoto(Activity activity, Uri imageUri) {
        GamingImageUploader uploader = new GamingImageUploader(activity);
        try {
            uploader.uploadToMediaLibrary("My Test Image", imageUri, true, new MediaUploadCallback(activity, false));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
            UnityPlayerBridge.sendMsg("PottingMobile", "facebookUploadPhotoResult", e.getMessage());
        }
    }


    /**
     * A progress bar is added over the content view and hidden by VideoUploadCallback when
     * progress reaches the maximum, or at once when the video can't be opened.
     */
    public static void uploadVideo(final Activity activity, Uri videoUri) {
        GamingVideoUploader uploader = new GamingVideoUploader(activity);
        ProgressBar progressBar = (ProgressBar) activity.getLayoutInflater().inflate(R.layout.solnevik_progressbar, null);
        ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(progressBar);
        try {
            uploader.uploadToMediaLibrary("My Test Video", videoUri, new VideoUploadCallback(activity, progressBar));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
            // The bar has already been added to the screen and no upload callback will run, so it
            // must be hidden here.
            progressBar.setVisibility(View.GONE);
            UnityPlayerBridge.sendMsg("PottingMobile", "facebookUploadVideoResult", e.getMessage());
        }
    }


    public static void openFriendFinderDeepLink(Activity activity) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The dialog opens only for a token from the gaming graph domain. With no token, or with
        // any other domain, nothing is shown and Unity gets no reply.
        if (accessToken != null && accessToken.getGraphDomain().equals("gaming")) {
            FriendFinderDialog playerFinderDialog = new FriendFinderDialog(activity);
            // Registered on the shared callback manager, so this callback fires only if the
            // hosting activity forwards onActivityResult to getCallbackManager(). Unity receives
            // "0" on close, "1" on cancel, or the exception text on error.
            playerFinderDialog.registerCallback(getCallbackManager(), new FacebookCallback<FriendFinderDialog.Result>() {
                public void onSuccess(FriendFinderDialog.Result result) {
                    LogUtils.e("Player Finder Dialog closed");
                    UnityPlayerBridge.sendMsg("PottingMobile", "facebookFriendFinderResult", "0");
                }

                public void onCancel() {
                    UnityPlayerBridge.sendMsg("PottingMobile", "facebookFriendFinderResult", "1");
                }

                public void onError(FacebookException exception) {
                    LogUtils.e("GamingServicesFBCallback", exception.toString());
                    UnityPlayerBridge.sendMsg("PottingMobile", "facebookFriendFinderResult", exception.toString());
                }
            });
            playerFinderDialog.show();
        }
    }

    /**
     * With a live token, revokes the app's permissions through a Graph DELETE on /me/permissions.
     * It then reports Code 200, or the Graph error code, to Unity as facebookLoginDeleteResult.
     */
    public static void loginOutToFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no live token there is nothing to revoke: Unity is sent Code -1 and a new Facebook
        // login starts in the SDK's own FacebookLoginActivity.
        if (accessToken == null || accessToken.isExpired()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Code", -1);
            jsonObject.put("Msg", "onCompleted");
            UnityPlayerBridge.sendMsg("PottingMobile", "facebookLoginDeleteResult", jsonObject.toJSONString());
            FacebookLoginActivity.jump(ApiManager.getContext());
        } else {
            // Runs asynchronously with the token read above, so its reply reaches Unity after this
            // method has returned.
            new GraphRequest(accessToken, "/me/permissions", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    JSONObject jsonObject = new JSONObject();
                    if (response.getError() == null) {
                        jsonObject.put("Code", 200);
                        jsonObject.put("Msg", "onCompleted");
                        UnityPlayerBridge.sendMsg("PottingMobile", "facebookLoginDeleteResult", jsonObject.toJSONString());
                        return;
                    }
                    FacebookRequestError error = response.getError();
                    // Unity tells success from failure only by Code: 200 means revoked, and
                    // anything else is the Graph error code.
                    jsonObject.put("Code", error.getErrorCode());
                    jsonObject.put("Msg", "onCompleted");
                    UnityPlayerBridge.sendMsg("PottingMobile", "facebookLoginDeleteResult", jsonObject.toJSONString());
                    Log.e("GraphRequest", "Error: " + error.getErrorMessage());
                }
            }).executeAsync();
        }
        // Clears the SDK login state in both branches. It runs right after the revoke request is
        // started, not after its reply.
        LoginManager.getInstance().logOut();
    }

    /**
     * Registers the login callback on LoginManager before starting the login, because the result
     * goes to whichever callback is registered when the host activity forwards onActivityResult to
     * the callback manager. Every outcome, whether success, cancel, error or a missing token, ends
     * by finishing the passed activity.
     */
    public static void loginToFacebook(final Activity activity) {
        // Same lazy creation as getCallbackManager. The host activity later forwards its results
        // to this same instance.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                // A missing token is reported as an error and the host activity finishes.
                if (loginResult == null || loginResult.getAccessToken() == null) {
                    LoginUtils.getLoginError("Facebook用户信息获取失败,loginResult is null", 0);
                    activity.finish();
                    return;
                }
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(org.json.JSONObject object, GraphResponse response) {
                        // The activity is finished only after the Graph profile request completes,
                        // not when the login itself succeeds. A failed request is a login error.
                        if (response.getError() != null) {
                            LoginUtils.getLoginError("Facebook用户信息获取失败" + response.getError().getErrorMessage(), 0);
                        } else {
                            LoginUtils.getLoginSuccess(object, 0);
                        }
                        activity.finish();
                    }
                });
                Bundle parameters = new Bundle();
                // getLoginSuccess reads id, name, email and the nested picture.data.url from this
                // reply. No token field is requested, so Token is sent to Unity as an empty string
                // for Facebook.
                parameters.putString("fields", "id,name,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }

            public void onCancel() {
                LogUtils.d("FacebookLogin", "取消登陆");
                LoginUtils.getLoginError("取消获取Facebook用户信息", 0);
                activity.finish();
            }

            public void onError(FacebookException exception) {
                LoginUtils.getLoginError("Facebook用户信息获取失败" + exception.getMessage(), 0);
                activity.finish();
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * Reports a failure with Code -1 and the given message. The type picks the Unity method: 0 is
     * loginUseFacebookDidComplete, 1 is loginUseGoogleDidComplete and 2 is loginGame. Any other
     * type skips Unity but still reaches the LoginCallBack, which gets the JSON text and the type
     * as a string such as "1".
     */
    public static void getLoginError(String msg, int type) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("Code", -1);
            json.put("Msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == 0) {
            UnityPlayerBridge.sendMsg("PottingMobile", "loginUseFacebookDidComplete", json.toString());
        } else if (type == 1) {
            UnityPlayerBridge.sendMsg("PottingMobile", "loginUseGoogleDidComplete", json.toString());
        }else if (type == 2) {
            UnityPlayerBridge.sendMsg("PottingMobile", "loginGame", json.toString());
        }
        if(mLoginCallBack != null) {
            mLoginCallBack.failed(json.toString(),String.valueOf(type));
        }
    }


    /**
     * Reads id, name, email and token with optString, so a missing key becomes an empty string
     * rather than an error. The picture source depends on type: Facebook nests it at
     * picture.data.url, while Google stores it as a flat "picture" value. The method then records
     * the id in the static field for that type, sends Code 200 to the matching Unity method and
     * notifies the LoginCallBack.
     */
    public static void getLoginSuccess(org.json.JSONObject object, int type) {
        String id = "";
        String name = "";
        String email = "";
        String token = "";
        String picture = "";
        try {
            id = object.optString("id");
            name = object.optString("name");
            email = object.optString("email");
            token = object.optString("token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type == 0) {
            try {
                org.json.JSONObject pictureJson = object.optJSONObject("picture");
                if (pictureJson != null) {
                    org.json.JSONObject dataJson = pictureJson.optJSONObject("data");
                    if (dataJson != null) {
                        picture = dataJson.optString("url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(type == 1){
            // getString turns the stored photo Uri into text. When the account has no photo,
            // putting null left no "picture" key, so a JSONException is caught and picture stays
            // empty.
            try{
                picture = object.getString("picture");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtils.d(LoginActivity.class.getSimpleName(), "id:" + id + "name:" + name + "email:" + email + "photo:" + picture);
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("UserID", id);
            json.put("UserName", name);
            json.put("UserEmail", email);
            json.put("PictureURL", picture);
            json.put("Token", token);
            json.put("Code", 200);
            // Type 2 gets no Msg key; the other fields are still sent.
            if (type == 0) {
                json.put("Msg", "Facebook用户信息获取成功");
            } else if (type == 1) {
                json.put("Msg", "Google用户信息获取成功");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == 0) {
            facebookId = id;
            UnityPlayerBridge.sendMsg("PottingMobile", "loginUseFacebookDidComplete", json.toString());
        } else if (type == 1) {
            googleId = id;
            UnityPlayerBridge.sendMsg("PottingMobile", "loginUseGoogleDidComplete", json.toString());
        }else if (type == 2) {
            googleGameId = id;
            // For type 2 the id is also saved under "GoogleGameManager" through the core utils
            // SPUtils, not the SPUtils class in the googlepay package.
            SPUtils.getInstance().put("GoogleGameManager",id);
            UnityPlayerBridge.sendMsg("PottingMobile", "loginGame", json.toString());
        }
        if(mLoginCallBack != null) {
            mLoginCallBack.success(json.toString(),String.valueOf(type));
        }
    }
    /**
     * Asks for email and profile only. The result must return to the activity's onActivityResult
     * with GOOGLE_SIGN_IN_CODE and be passed to getGoogleSignInCallback.
     */
    public static void loginToGoogle(Activity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }


    // 退出Google登录
    public static void loginOutToGoogle(Activity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        // The complete listener runs on success and failure alike, so Unity gets
        // "signOut"/"onComplete" either way. Passing the activity scopes the listener to that
        // activity's lifecycle.
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                LogUtils.d("loginOutToGoogle--");
                UnityPlayerBridge.sendMsg("PottingMobile", "signOut", "onComplete");
            }
        });
    }

    /**
     * Same flow as the one-argument version, but the given string is passed to requestIdToken, so
     * the returned account can carry an ID token.
     */
    public static void loginToGoogle(Activity activity,String token) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().requestIdToken(token).build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }

    /**
     * Acts only on GOOGLE_SIGN_IN_CODE; any other code returns without finishing the activity. For
     * a matching code, the outcome is reported as type 1, even for sign-ins started as type 3, and
     * the activity is then finished in every case.
     */
    public static void getGoogleSignInCallback(Activity activity,int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_SIGN_IN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled. Its status
                // code is logged and its message is sent as a Google login error.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    LogUtils.d(TAG, account.getEmail() + account.getDisplayName() + account.getId() + account.getPhotoUrl());
                    org.json.JSONObject jsonObject = new org.json.JSONObject();
                    try {
                        jsonObject.put("id", account.getId());
                        jsonObject.put("name", account.getDisplayName());
                        jsonObject.put("email", account.getEmail());
                        jsonObject.put("picture", account.getPhotoUrl());
                        // getIdToken is null unless an ID token was requested, as the two-argument
                        // loginToGoogle does. A null leaves no "token" key, so Token is sent
                        // empty.
                        jsonObject.put("token", account.getIdToken());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getLoginSuccess(jsonObject, 1);
                } else {
                    getLoginError("Google登录获取用户信息失败", 1);
                }
                activity.finish();
            } catch (ApiException e) {
                getLoginError("Google登录获取用户信息失败" + e.getMessage(), 1);
                LogUtils.e(TAG, "signInResult:failed code=" + e.getStatusCode());
                activity.finish();
            }
        }
    }
}
