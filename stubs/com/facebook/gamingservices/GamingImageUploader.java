// Stand-in for Facebook Gaming's image upload to the media library: reads the image through the
// ContentResolver, then answers a GraphResponse without error on the main looper.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GamingImageUploader {
    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri imageUri, boolean shouldLaunchMediaDialog,
                                     final GraphRequest.Callback callback) throws FileNotFoundException {
        // shouldLaunchMediaDialog is ignored here; the SDK opens the media dialog after the upload
        // when it is true.
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(imageUri));
        }
        try (InputStream image = in) {
            image.readAllBytes();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(null)));
    }
}
