package com.solnevik.zombiehunters;

/**
 * Автоматически сгенерированный класс BuildConfig.
 * Содержит APPLICATION_ID "com.solnevik.zombiehunters",
 * а также versionName и versionCode
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.solnevik.zombiehunters";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.5";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
}
