/*
 * Stand-in for the AppLovin SDK type AppLovinAd (a loaded full-screen ad): plain, inert; no network.
 */
package com.applovin.sdk;

public class AppLovinAd {

    public AppLovinAd() {
    }
}
