// Stand-in for the Facebook share screen: reads each photo through the ContentResolver, as a share posts it
// (one that can't be read fails the share through the callback's onError, and no screen opens), then is started
// for a result on the activity with the photos' Uris (EXTRA_PHOTOS); a test or the example answers it
// (RESULT_OK, RESULT_CANCELED or CallbackManager.errorAnswer).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_PHOTOS = "photos";
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(SharePhotoContent content) {
        ArrayList<Uri> photos = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) {
            try (InputStream in = activity.getContentResolver().openInputStream(photo.getImageUrl())) {
                if (in == null) {
                    throw new FileNotFoundException(String.valueOf(photo.getImageUrl()));
                }
                in.readAllBytes();
            } catch (IOException e) {
                callback.onError(new FacebookException("Unable to read the photo " + photo.getImageUrl()));
                return;
            }
            photos.add(photo.getImageUrl());
        }
        activity.startActivityForResult(new Intent(ACTION_SHARE).putParcelableArrayListExtra(EXTRA_PHOTOS, photos), REQUEST_CODE);
    }
}
