/*
 * Adds a progress display to the video upload callback. Each progress report sets the bar to the
 * whole percentage done and hides the bar once current reaches max.
 */
package com.solnevik.login;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.GraphRequest;
import com.solnevik.core.utils.LogUtils;

public class VideoUploadCallback extends MediaUploadCallback implements GraphRequest.OnProgressCallback {
    private ProgressBar progressBar;

    public VideoUploadCallback(Context context, ProgressBar progressBar) {
        super(context, true);
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(long current, long max) {
        // Rounds the completed fraction to a whole percent; for example, a current of 512 with a
        // max of 2048 gives 25.
        int percent = (int) Math.round((double) current / max * 100.0d);
        progressBar.setProgress(percent);
        LogUtils.e(current + "---" + max);
        if (current >= max) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
