/*
 * Stand-in for the Unity Ads SDK class UnityAds: plain, inert; no network.
 * initialize loads the game's ads: from then on every placement is ready, and the listener hears
 * onUnityAdsReady for the default placement (the game id and "Video") on the main thread. show
 * of a ready placement answers onUnityAdsStart and then onUnityAdsFinish with COMPLETED.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.placement.Placement;

public class UnityAds {

    public enum FinishState {
        COMPLETED
    }

    public enum UnityAdsError {
    }

    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        Placement.setDefaultPlacement(gameId + "Video");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsReady(Placement.getDefaultPlacement());
            }
        });
    }

    public static boolean isReady() {
        return isReady(Placement.getDefaultPlacement());
    }

    public static boolean isReady(String placementId) {
        return listener != null && placementId != null;
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
