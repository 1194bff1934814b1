/*
 * Stand-in for the AppLovin SDK class AppLovinNativeAdService: plain, inert; no network.
 * loadNativeAds answers onNativeAdsLoaded on the main thread with the number of ads asked for,
 * numbered from 1 under the SDK key the service belongs to.
 */
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AppLovinNativeAdService {

    private final String sdkKey;

    public AppLovinNativeAdService(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
                for (int i = 1; i <= count; i++) {
                    ads.add(new AppLovinNativeAd(sdkKey, i));
                }
                listener.onNativeAdsLoaded(ads);
            }
        });
    }
}
