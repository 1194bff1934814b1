/*
 * Stand-in for the AppLovin SDK class AppLovinPostbackService: plain, inert; no network.
 * Nothing is sent, so the listener is never answered.
 */
package com.applovin.sdk;

public class AppLovinPostbackService {

    AppLovinPostbackService() {
    }

    public void dispatchPostbackAsync(String url, AppLovinPostbackListener listener) {
    }
}
