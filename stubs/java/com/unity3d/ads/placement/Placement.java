/*
 * Stand-in for the Unity Ads SDK class Placement: plain, inert; no network.
 * The default placement is named after the game id UnityAds was initialised with, null before.
 */
package com.unity3d.ads.placement;

public class Placement {

    private static String defaultPlacement;

    public static String getDefaultPlacement() {
        return defaultPlacement;
    }

    public static void setDefaultPlacement(String placementId) {
        defaultPlacement = placementId;
    }
}
