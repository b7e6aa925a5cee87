/*
 * Reads facts about the app itself from its Context: the process name, the version name and code,
 * the label, and the locale's country. The two version lookups share getPackageInfo, and when that
 * lookup fails they return an empty name or code 0 instead of throwing.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * The application's own package facts.
 */
public class PackageUtils {

    /**
     * The application's process name; one the manifest leaves unnamed is the package name.
     */
    public static String getAppProcessName(Context context) {
        String processName = context.getApplicationInfo().processName;
        return processName == null ? context.getPackageName() : processName;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getCountryZipCode(Context context) {
        // Upper-cases with Locale.ROOT so the result does not follow the device language's casing
        // rules. A locale with no country gives an empty string.
        return context.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.ROOT);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 requests no optional sections, only the basic fields that hold the version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.toString());
            return null;
        }
    }
}
