/*
 * Connects Unity Ads to AdController's hooks. loadAd initializes the SDK with the game id
 * parameter for types 2, 3 and 7, and SDK callbacks become ReadinessEvents on ReadinessEventBus
 * and "show", "reward" and "close" ActionEvents on ActionEventBus. The constructor registers this
 * object on ReadinessEventBus, so onAdEvent receives those readiness events and updates types 7, 2
 * and 3 when the event's placement matches getPlacementId. showAd and showRewardedAd follow one
 * path: show when ready, otherwise post a not-ready event.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.os.CountDownTimer;

import com.melteVan.CmsConfig;
import com.melteVan.ads.events.ActionEvent;
import com.melteVan.ads.events.ReadinessEvent;
import com.melteVan.core.bus.ActionEventBus;
import com.melteVan.core.bus.AdEventListener;
import com.melteVan.core.bus.ReadinessEventBus;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.placement.Placement;

import java.util.ArrayList;

public class UnityAdsController extends AdController implements AdEventListener {

    public UnityAdsController() {
        super();
        /**
         * REGISTER FOR CALLBACKS
         */
        ReadinessEventBus.getInstance().register(this);
    }

    @Override
    public void loadAd(final Activity act, int type) {
        super.loadAd(act, type);
        // parameter "151" holds the Unity game id
        if (getParameter("151").length() == 0) {
            // Without a game id the type is disabled, which posts an AdEventMessage for types
            // other than 2 and 7, and it is not marked loaded.
            setEnabled(type, false);
        } else {
            // Other types skip SDK initialization but are still marked loaded below.
            if (type == 3 || type == 2 || type == 7) {
                UnityAds.initialize(act, getParameter("151"), new IUnityAdsListener() {
                    @Override
                    public void onUnityAdsReady(String placementId) {
                        // The SDK default placement is cached the first time any placement becomes
                        // ready, so getPlacementId can fall back to it.
                        if (CmsConfig.defaultPlacement == null) {
                            CmsConfig.defaultPlacement = Placement.getDefaultPlacement();
                        }
                        ReadinessEvent event = new ReadinessEvent();
                        event.setPlacement(placementId);
                        event.setReady(true);
                        ReadinessEventBus.getInstance().post(event);
                    }

                    @Override
                    public void onUnityAdsStart(String placementId) {
                        notifyShow();
                    }

                    @Override
                    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                        // A reward event needs both a COMPLETED finish and rewardAllowed set true
                        // again after show cleared it.
                        if (finishState == UnityAds.FinishState.COMPLETED) {
                            if (CmsConfig.rewardAllowed) {
                                ActionEvent event = new ActionEvent();
                                event.setAction("reward");
                                ActionEventBus.getInstance().post(event);
                            }
                        }

                        // Close is posted for every finish state, including skipped or errored
                        // ads.
                        notifyClose();
                    }

                    @Override
                    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                        ReadinessEvent event = new ReadinessEvent();
                        // The error message is used as the placement, so onAdEvent reacts only if
                        // that text equals the current placement id, ignoring case.
                        event.setPlacement(message);
                        event.setReady(false);
                        ReadinessEventBus.getInstance().post(event);
                    }
                });
            }

            // Marked loaded right after initialize is called; readiness arrives later through the
            // listener.
            setLoaded(type, true);
        }
    }

    public void checkReadiness(final ArrayList<String> placements) {
        // Does nothing unless Unity is marked active in CmsConfig.
        if (CmsConfig.unityActive) {
            // Waits one second before polling; ticks come every 500 ms but onTick does nothing.
            CountDownTimer timer = new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // Posts the current isReady result for each requested placement, in list
                    // order.
                    for (int i = 0; i < placements.size(); i++) {
                        ReadinessEvent event = new ReadinessEvent();
                        event.setPlacement(placements.get(i));
                        event.setReady(UnityAds.isReady(placements.get(i)));
                        ReadinessEventBus.getInstance().post(event);
                    }

                    // Also reports the default placement, using the SDK's overall readiness rather
                    // than a per-placement check.
                    if (Placement.getDefaultPlacement() != null) {
                        ReadinessEvent event = new ReadinessEvent();
                        event.setPlacement(Placement.getDefaultPlacement());
                        event.setReady(UnityAds.isReady());
                        ReadinessEventBus.getInstance().post(event);
                    }
                }
            };

            timer.start();
        }
    }

    public void unregister() {
        ReadinessEventBus.getInstance().unregister(this);
    }

    @Override
    public void showAd(Activity act, String id) {
        super.showAd(act, id);
        // With no game id or a null activity, nothing is shown and no event is posted.
        if (getParameter("151").length() != 0) {
            if (act != null) {
                // Any exception from the SDK is caught and ignored, so no readiness event follows
                // in that case.
                try {
                    String placementId = getPlacementId();
                    if (UnityAds.isReady(placementId)) {
                        CmsConfig.rewardAllowed = false;
                        UnityAds.show(act, placementId);
                    } else {
                        ReadinessEvent event = new ReadinessEvent();
                        event.setPlacement(getPlacementId());
                        event.setReady(false);
                        ReadinessEventBus.getInstance().post(event);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void showRewardedAd(Activity act, String placement) {
        super.showRewardedAd(act, placement);
        // The placement argument does not choose what is shown; getPlacementId decides, exactly as
        // in showAd.
        if (getParameter("151").length() != 0) {
            if (act != null) {
                try {
                    String placementId = getPlacementId();
                    if (UnityAds.isReady(placementId)) {
                        CmsConfig.rewardAllowed = false;
                        UnityAds.show(act, placementId);
                    } else {
                        ReadinessEvent event = new ReadinessEvent();
                        event.setPlacement(getPlacementId());
                        event.setReady(false);
                        ReadinessEventBus.getInstance().post(event);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    // parameter "176" overrides the placement; otherwise the SDK default or a fixed fallback is used
    private String getPlacementId() {
        // For example, with "176" empty and no default cached, the result is "rewardedVideoZone";
        // once a default is cached, that default is returned instead.
        return getParameter("176").length() == 0 ? (CmsConfig.defaultPlacement != null ? CmsConfig.defaultPlacement : "rewardedVideoZone") : getParameter("176");
    }

    @Override
    public void onAdEvent(Object event) {
        if (event instanceof ReadinessEvent) {
            ReadinessEvent adEvent = (ReadinessEvent) event;
            // Events for any other placement are ignored.
            if (getPlacementId().equalsIgnoreCase(adEvent.getPlacement())) {
                // All three types get the same readiness; types 7 and 2 change silently, while
                // type 3 also posts an AdEventMessage through setEnabled.
                setEnabled(7, adEvent.isReady());
                setEnabled(2, adEvent.isReady());
                setEnabled(3, adEvent.isReady());
            }
        }
    }
}
