/*
 * Stand-in for the AppLovin SDK interface AppLovinAdVideoPlaybackListener: plain, inert; no network.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {

    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
