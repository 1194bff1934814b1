/*
 * Stand-in for the AppLovin SDK interface AppLovinAdRewardListener: plain, inert; no network.
 * The stand-in grants no rewards, so it calls none of the listener's methods.
 */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
