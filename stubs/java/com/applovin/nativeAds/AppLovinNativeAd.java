/*
 * Stand-in for the AppLovin SDK class AppLovinNativeAd: plain, inert; no network.
 * The title is the SDK key it was loaded under and its number, the call to action "Open " and that
 * title; it has no images, no impression URL, and its click target opens nothing.
 */
package com.applovin.nativeAds;

import android.content.Context;

public class AppLovinNativeAd {

    private final String sdkKey;
    private final long adId;

    AppLovinNativeAd(String sdkKey, long adId) {
        this.sdkKey = sdkKey;
        this.adId = adId;
    }

    public long getAdId() {
        return adId;
    }

    public String getTitle() {
        return sdkKey + " " + adId;
    }

    public String getCtaText() {
        return "Open " + getTitle();
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public String getImpressionTrackingUrl() {
        return null;
    }

    public void launchClickTarget(Context context) {
    }
}
