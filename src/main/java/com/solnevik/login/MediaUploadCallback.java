/*
 * Turns the Graph API response of a photo or video upload into exactly one Unity message on the
 * PottingMobile object, logging the error under this class's tag before it is reported.
 */
package com.solnevik.login;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;

/**
 * Reports a Facebook media upload to Unity: facebookUploadPhotoResult or facebookUploadVideoResult,
 * "0" when the upload succeeded, otherwise the error message.
 */
public class MediaUploadCallback implements GraphRequest.Callback {
    protected Context context;
    private final boolean isVideo;

    public MediaUploadCallback(Context context, boolean isVideo) {
        this.context = context;
        this.isVideo = isVideo;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        // The flag fixed at construction picks the Unity method, so one instance only ever reports
        // one media kind.
        String method = isVideo ? "facebookUploadVideoResult" : "facebookUploadPhotoResult";
        FacebookRequestError error = response.getError();
        if (error == null) {
            UnityPlayerBridge.sendMsg("PottingMobile", method, "0");
        } else {
            LogUtils.e("MediaUploadCallback", error.toString());
            // Unity gets the error message as text, so any value other than "0" means the upload
            // failed.
            UnityPlayerBridge.sendMsg("PottingMobile", method, error.getErrorMessage());
        }
    }
}
