/*
 * Stand-in for the Facebook Audience Network SDK interface InterstitialAdListener: plain, inert;
 * no network.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
