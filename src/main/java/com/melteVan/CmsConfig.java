package com.melteVan;

import android.app.Activity;

import com.lanveria.helpers.LoadingManager;
import com.melteVan.ads.AdColonyAdapter;
import com.melteVan.ads.AdController;
import com.melteVan.ads.BannerAd;
import com.melteVan.ads.ExitAd;
import com.melteVan.ads.InterstitialAd;
import com.melteVan.ads.UnityAdsController;
import com.melteVan.ads.events.AdEvent;
import com.melteVan.ads.placement.AdPlacementManager;
import com.melteVan.core.events.EventDispatcher;
import com.melteVan.core.events.EventListener;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.UrlAd;
import com.melteVan.network.CmsConfigHandler;
import com.melteVan.network.CountryHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * The app's entry to the ad library: loads the ad config, builds its placements (actions) and hands out their ads.
 */
public class CmsConfig {

    // the CMS server can be reached; without it CmsDataLoader.load reads only assets/cmsData.xml
    // (the copy cached in preferences is the fallback of a CMS fetch, which then does not run)
    public static boolean cmsAvailable = false;
    // own ads (providers 29, 31, 35) are created from the config
    public static boolean ownAdsEnabled = true;
    // providers poll the availability of their zones after loading
    public static boolean trackingEnabled = true;
    public static boolean unityActive = false;
    public static boolean rewardAllowed = false;
    // own banner and exit ads don't make the start interstitial ready
    public static boolean excludeProvidersOnStart = false;
    public static String defaultPlacement;

    private static CmsConfigHandler handler;
    private static boolean loadingShown = false;

    private static final EventListener adEventListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            if (loadingShown && event instanceof AdEvent
                    && "startInterstitialReady".equals(((AdEvent) event).getEventName())) {
                LoadingManager.getInstance().hide();
            }
        }
    };

    /**
     * Called by the app at start: loads the config, builds the placements and starts their providers loading.
     */
    public static void init(final Activity activity) {
        if (handler != null) {
            for (AdPlacementManager action : handler.getActions().values()) {
                action.unregister();
            }
        }
        EventDispatcher.getInstance().register(adEventListener);

        final CmsConfigHandler configHandler = new CmsConfigHandler(activity);
        handler = configHandler;
        if (cmsAvailable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new CountryHandler(activity).getCountry();
                    configHandler.loadOptions();
                    configHandler.loadAds();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlacements(activity, configHandler);
                        }
                    });
                }
            }).start();
        } else {
            configHandler.loadOptions();
            startPlacements(activity, configHandler);
        }
    }

    private static void startPlacements(Activity activity, CmsConfigHandler configHandler) {
        ArrayList<AdController> providers = new ArrayList<>();
        for (Map.Entry<String, AdPlacementManager> action : configHandler.getActions().entrySet()) {
            for (AdController provider : action.getValue().getAdapters().values()) {
                if (!providers.contains(provider)) {
                    providers.add(provider);
                    setOwnAds(provider, configHandler);
                }
            }
            action.getValue().loadAds(activity, action.getKey());
        }
        for (AdController provider : providers) {
            if (provider instanceof AdColonyAdapter) {
                ((AdColonyAdapter) provider).loadZones(activity, configHandler.getOptionValues());
            } else if (provider instanceof UnityAdsController) {
                unityActive = true;
                ((UnityAdsController) provider).checkReadiness(configHandler.getSecondaryValues());
            }
        }
    }

    // own-ad providers get the forced, cross-promotion and wb ads, in that order
    private static void setOwnAds(AdController provider, CmsConfigHandler configHandler) {
        ArrayList<UrlAd> ads = new ArrayList<>(configHandler.getForceAds());
        ads.addAll(configHandler.getCrossPromotionAds());
        ads.addAll(configHandler.getWbAds());
        if (provider instanceof BannerAd) {
            ((BannerAd) provider).setAds(ads);
        } else if (provider instanceof InterstitialAd) {
            ((InterstitialAd) provider).setAds(ads);
        } else if (provider instanceof ExitAd) {
            ((ExitAd) provider).setAds(ads);
        }
    }

    public static void onLoadingShown() {
        loadingShown = true;
    }

    public static void onLoadingDone() {
        loadingShown = false;
    }

    /**
     * Shows the full-screen ad of the action named like the screen, if its show counts allow it.
     */
    public static void showForScreen(Activity activity, String screenName) {
        AdPlacementManager action = getAction(screenName);
        if (action == null) {
            return;
        }
        if (action.getAdType() == 6) {
            action.showStartInterstitial(activity, screenName);
        } else if (action.getAdType() == 7) {
            action.showAdForced(activity, screenName);
        } else {
            action.showAd(activity, screenName);
        }
    }

    /**
     * The native ad that the action's providers hand out now, or null.
     */
    public static AdSlots getNativeAdSlot(Activity activity, String actionId) {
        AdPlacementManager action = getAction(actionId);
        return action != null ? action.getNativeAd(activity, actionId) : null;
    }

    /**
     * Reports a shown native ad to the providers of the native actions, which then hand out their next one.
     */
    public static void reportNativeAdShown(Activity activity, String placementId) {
        if (handler == null) {
            return;
        }
        for (AdPlacementManager action : handler.getActions().values()) {
            if (action.getAdType() == 4) {
                for (AdController provider : action.getAdapters().values()) {
                    provider.initAd(activity, placementId);
                }
            }
        }
    }

    private static AdPlacementManager getAction(String actionId) {
        return handler != null && actionId != null ? handler.getActions().get(actionId) : null;
    }
}
