/*
 * Builds a Facebook share of one local photo and shows the share dialog from the given activity.
 * The dialog's callback is registered on the CallbackManager that LoginUtils returns. For the
 * share result to arrive, the host activity must pass its onActivityResult through this class's
 * onActivityResult.
 */
package com.solnevik.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.login.LoginUtils;

import java.io.File;

/**
 * Facebook photo share. The result goes to Unity as PottingMobile.facebookShareResult: "0" shared,
 * "1" cancelled, otherwise the error's message; the host activity then finishes.
 */
public class ShareUtil {
    private static final String TAG = "ShareUtil";

    public static void shareFbPhoto(final Activity activity, String path) {
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(path))).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // Registered before show so that the callback is already in place when the dialog's result
        // comes back.
        shareDialog.registerCallback(LoginUtils.getCallbackManager(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", "0");
                // Every one of the three outcomes finishes the activity that was passed in,
                // whatever the share result.
                activity.finish();
            }

            @Override
            public void onCancel() {
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", "1");
                activity.finish();
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.e(TAG, error.toString());
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", error.getMessage());
                activity.finish();
            }
        });
        shareDialog.show(content);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the manager, which hands each one to the callback registered
        // for its request code.
        LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
