package com.solnevik.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnevik.api.ApiManager;

/**
 * The SDK's own preferences file. The file is looked up in ApiManager's application context on
 * every call, so no context is kept here; every write commits at once.
 */
public class SPUtils {
    private static final String NAME = "solnevik_sdk";
    private static final SPUtils instance = new SPUtils();

    public static SPUtils getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        // Looked up on each call, so ApiManager must hold its context before the first one.
        return ApiManager.getContext().getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public float getFloat(String key) {
        // A missing key reads as 0.
        return sp().getFloat(key, 0f);
    }

    public void put(String key, String value) {
        // commit writes at once and blocks the calling thread until it finishes.
        sp().edit().putString(key, value).commit();
    }

    public void put(String key, float value) {
        sp().edit().putFloat(key, value).commit();
    }
}
