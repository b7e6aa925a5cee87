// Stand-in for Facebook Gaming's friend finder: the screen is started for a result on the activity; a
// test or the example answers it (RESULT_OK, RESULT_CANCELED or CallbackManager.errorAnswer).
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class FriendFinderDialog {
    public static final int REQUEST_CODE = 64213;
    public static final String ACTION_FRIEND_FINDER = "com.facebook.gamingservices.FRIEND_FINDER";
    private final Activity activity;

    public FriendFinderDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result());
    }

    public void show() {
        activity.startActivityForResult(new Intent(ACTION_FRIEND_FINDER), REQUEST_CODE);
    }

    public static class Result {
    }
}
