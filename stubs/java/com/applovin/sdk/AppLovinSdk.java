/*
 * Stand-in for the AppLovin SDK class AppLovinSdk: plain, inert; no network.
 * One instance per SDK key, handing out its ad, native ad and postback services.
 */
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.HashMap;

public class AppLovinSdk {

    private static final HashMap<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    private final AppLovinAdService adService;
    private final AppLovinNativeAdService nativeAdService;
    private final AppLovinPostbackService postbackService = new AppLovinPostbackService();

    private AppLovinSdk(String sdkKey) {
        adService = new AppLovinAdService(sdkKey);
        nativeAdService = new AppLovinNativeAdService(sdkKey);
    }

    /**
     * The settings and context are ignored here. The real SDK sets itself up from the context.
     */
    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public AppLovinNativeAdService getNativeAdService() {
        return nativeAdService;
    }

    public AppLovinPostbackService getPostbackService() {
        return postbackService;
    }
}
