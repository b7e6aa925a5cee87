package com.solnevik.api;

import com.solnevik.core.utils.LogUtils;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Sends OkHttp's request and response log to LogUtils.
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        // Every line goes out at debug level, so LogUtils' switch silences it too.
        LogUtils.d("HttpLogInfo", message);
    }
}
