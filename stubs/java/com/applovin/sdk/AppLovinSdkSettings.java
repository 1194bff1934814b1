/*
 * Stand-in for the AppLovin SDK class AppLovinSdkSettings: plain, inert; no network.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
