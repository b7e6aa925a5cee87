/*
 * Static readers of device and locale facts that are sent with the server reports, and each one
 * returns a String. Most of them use the Context passed in, but getSimOperatorByMnc takes the
 * context that ApiManager holds. Failures map to fixed fallbacks: "NONE" when there is no network,
 * an empty string when there is no telephony service, and a placeholder MAC address.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.solnevik.api.ApiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Device facts sent with the server reports.
 */
public class PhoneUtils {

    public static String getANDROID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * "WIFI", "MOBILE" or "NONE".
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled the same way as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by "*", for example "1080*2340".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * The default time zone's offset, such as "GMT+08:00".
     */
    public static String getTimeZone() {
        // getRawOffset leaves out daylight saving, so the result is always the standard offset.
        // Dividing the milliseconds by 60000 gives minutes.
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        // The sign is taken before abs so that minutes / 60 and minutes % 60 are both
        // non-negative. For example, -330 minutes gives "GMT-05:30".
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    public static String getSimOperatorByMnc() {
        TelephonyManager manager = (TelephonyManager) ApiManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // An empty string stands in for a missing telephony service.
        return manager == null ? "" : manager.getSimOperatorName();
    }

    /**
     * wlan0's hardware address, or "02:00:00:00:00:00" when there is none to read.
     */
    public static String getMacFromHardware(Context context) {
        try {
            // Returns the address of the first interface named wlan0 that reports a hardware
            // address, and skips every other interface.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Writes each byte as two upper-case hex digits and a colon. For example,
                    // bytes 0x0A and 0x1B give "0A:1B:" before the trailing colon is removed.
                    sb.append(String.format("%02X:", b));
                }
                // Without this guard, an empty address would leave sb empty and deleteCharAt(-1)
                // would throw.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        // Also returned when listing the interfaces throws, after the error has been logged.
        return "02:00:00:00:00:00";
    }
}
