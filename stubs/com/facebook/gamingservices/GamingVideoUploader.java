// Stand-in for Facebook Gaming's video upload to the media library: reads the video through the
// ContentResolver in chunks, posting onProgress(bytes so far, total) to the main looper for each, then
// onCompleted with a GraphResponse without error.
package com.facebook.gamingservices;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GamingVideoUploader {
    static final int CHUNK = 1024;
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    /**
     * The caption is ignored and the video only gets read, never sent, whereas the real uploader
     * sends the video and its caption to the Graph API.
     */
    public void uploadToMediaLibrary(String caption, Uri videoUri,
                                     final GraphRequest.OnProgressCallback callback) throws FileNotFoundException {
        AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(videoUri, "r");
        if (afd == null) {
            throw new FileNotFoundException(String.valueOf(videoUri));
        }
        Handler main = new Handler(Looper.getMainLooper());
        try (InputStream in = afd.createInputStream()) {
            final long total = afd.getLength() >= 0 ? afd.getLength() : afd.getParcelFileDescriptor().getStatSize();
            byte[] buffer = new byte[CHUNK];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                read += n;
                final long current = read;
                main.post(() -> callback.onProgress(current, total));
            }
            if (read == 0) {
                main.post(() -> callback.onProgress(0, total));
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        main.post(() -> callback.onCompleted(new GraphResponse(null)));
    }
}
