/*
 * Stand-in for the AppLovin SDK class AppLovinAdService: plain, inert; no network.
 * loadNextAd answers adReceived on the main thread with a new ad, or, for an SDK instance with no
 * key, failedToReceiveAd with 204 (no fill).
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

    private final String sdkKey;

    AppLovinAdService(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sdkKey == null) {
                    listener.failedToReceiveAd(204);
                } else {
                    listener.adReceived(new AppLovinAd());
                }
            }
        });
    }
}
