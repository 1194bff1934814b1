/*
 * Stand-in for the AppLovin SDK interface AppLovinPostbackListener: plain, inert; no network.
 */
package com.applovin.sdk;

public interface AppLovinPostbackListener {

    void onPostbackSuccess(String url);

    void onPostbackFailure(String url, int errorCode);
}
