/*
 * Static helpers that report on the device and install: network state, installed packages, the
 * installer store, locale country, screen density and size. They also give a cached device id,
 * string hashing and URL-encoding for building request values. The only shared state is the two
 * static fields. androidId is filled lazily by fetchAdvertisingId or getDeviceId. storeName is
 * overwritten on every isFromStore call, so it is meaningful only after that call.
 */
package com.melteVan.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * What the ad library reports about the device and the app install.
 */
public class DeviceInfo {

    // name of the store that installed the app, set by isFromStore
    public static String storeName;

    /**
     * Cached after the first non-null read. If the settings lookup returns null, it stays null and
     * is looked up again on the next call.
     */
    private static String androidId;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network, so the result
        // is false rather than an exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean canLoadData(Activity activity) {
        return !activity.isFinishing();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Null or empty names return false before the package manager is asked.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            // Flags of 0 request no extra details. Only whether the call throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // the device's resettable id (Settings.Secure.ANDROID_ID), kept for the click URLs
    public static void fetchAdvertisingId(Context context) {
        // The settings provider is queried only while the cache is still unset.
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static String getDeviceId(Context context) {
        fetchAdvertisingId(context);
        // Never returns null, because an unavailable id becomes the empty string.
        return androidId != null ? androidId : "";
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isFromStore(Context context) {
        // The package manager returns null when no installer is recorded for the app, which makes
        // the result false.
        storeName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return storeName != null;
    }

    public static String getCountry(Context context) {
        // Uses the first locale in the configuration's list. getCountry gives an empty string when
        // that locale has no region.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry();
    }

    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation, so a 1080 by 1920 portrait screen gives
        // "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives the connected network's type name, such as "WIFI" or "MOBILE". "NONE" covers a
        // missing service, no active network and a network that is not connected.
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    // the value's digest by the given algorithm (MD5, SHA-1), as lower-case hex
    public static String hash(String value, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(value.getBytes("UTF-8"))) {
                // %02x pads each byte to two lower-case digits, and a negative byte such as -1
                // prints as "ff". An MD5 result is therefore 32 characters and a SHA-1 result 40.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name yields the empty string instead of throwing.
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String encode(String value) {
        try {
            // Form-style encoding: "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static <T> ArrayList<T> removeAt(ArrayList<T> list, int index) {
        // An index that is negative or not below size leaves the list unchanged instead of
        // throwing. The same list object is returned after any in-place removal.
        if (index >= 0 && index < list.size()) {
            list.remove(index);
        }
        return list;
    }
}
