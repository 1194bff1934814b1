/*
 * Stand-in for the AppLovin SDK class AppLovinAdSize: plain, inert; no network.
 */
package com.applovin.sdk;

public class AppLovinAdSize {

    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
