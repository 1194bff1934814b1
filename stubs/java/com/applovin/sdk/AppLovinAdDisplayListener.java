/*
 * Stand-in for the AppLovin SDK interface AppLovinAdDisplayListener: plain, inert; no network.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
