/*
 * Stand-in for the AppLovin SDK interface AppLovinNativeAdLoadListener: plain, inert; no network.
 */
package com.applovin.nativeAds;

import java.util.List;

public interface AppLovinNativeAdLoadListener {

    void onNativeAdsLoaded(List list);

    void onNativeAdsFailedToLoad(int errorCode);
}
