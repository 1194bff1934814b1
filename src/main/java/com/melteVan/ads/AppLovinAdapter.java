/*
 * Drives the AppLovin SDK for several AdController types. loadAd picks a loader by type number,
 * each loader reports through setLoaded, and the show methods render whatever ad object a loader
 * cached. Type 2 caches an interstitial-size ad in rewardAd and requests the next one after each
 * show. Type 6 caches one in interstitialAd, type 4 fills nativeAds with wrapped native ads, and
 * type 3 builds an incentivized interstitial that showAd shows. Interstitial and native loads race
 * a 7-second Timer, and every SDK call goes through the instance for sdkKey.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.melteVan.core.DeviceInfo;
import com.melteVan.core.events.TrackingBus;
import com.melteVan.models.events.AnalyticsEvent;
import com.melteVan.nativeads.AdSlots;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppLovinAdapter extends AdController {

    private AppLovinIncentivizedInterstitial incentivizedAd;
    private AppLovinInterstitialAdDialog interstitialDialog;
    private AppLovinAdVideoPlaybackListener videoListener;
    private AppLovinAdDisplayListener displayListener;
    /**
     * interstitialAd holds the type 6 ad and rewardAd the type 2 ad; both are kept after showing
     * and replaced only by the next successful load.
     */
    private AppLovinAd interstitialAd;
    private AppLovinAd rewardAd;
    private AppLovinAdLoadListener loadListener;
    /**
     * Null until loadAd sees a non-empty parameter "205"; a later empty value leaves the previous
     * key in place.
     */
    private String sdkKey = null;
    private AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings();
    /**
     * Native ads ready to hand out. loadNativeAds empties the list before each request, and
     * createAdView always hands out index 0.
     */
    private ArrayList<AdSlots> nativeAds = new ArrayList<AdSlots>();
    private Timer interstitialTimer;
    private Timer nativeTimer;
    /**
     * Count of native ads both requested and kept. Parameter "207" overrides it unless that
     * parameter is empty, "0" or unparsable, and once overridden it stays until the next valid
     * value.
     */
    private int nativeAdLimit = 10;
    /** Type 2 loads failed in a row, kept across the retries; a received ad resets it. */
    private int errorCount = 0;

    @Override
    public void loadAd(Activity activity, int type) {
        super.loadAd(activity, type);
        if (getParameter("205").length() > 0) {
            sdkKey = getParameter("205");
        }
        if (type == 2) {
            loadRewardedAd(activity);
        }
        else if (type == 4) { // Native
            loadNativeAds(activity);
        }
        else if (type == 6) {
            loadInterstitial(activity);
        }
        else if (type == 3)	{
            initIncentivized(activity);
        }
        // Every type is marked enabled, including numbers with no loader above.
        setEnabled(type, true);
    }

    private void initIncentivized(final Activity activity) {
        videoListener = new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                if (fullyWatched) {
                    //reward
                    AnalyticsEvent event = new AnalyticsEvent();
                    event.setName("reward");
                    TrackingBus.getInstance().track(event);
                }
            }
        };

        displayListener = new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                notifyShow();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                notifyClose();
                incentivizedAd.preload(loadListener);
            }
        };

        // The same loadListener serves every preload of the incentivized ad, so type 3 always
        // reflects the most recent attempt.
        loadListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                setLoaded(3, true);
            }

            @Override
            public void failedToReceiveAd(int i) {
                setLoaded(3, false);
            }
        };

        // Creates the incentivized ad from the SDK instance for sdkKey and starts the first
        // preload; calling loadAd with type 3 again replaces the listeners and the ad object.
        incentivizedAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(sdkKey, sdkSettings, activity));
        incentivizedAd.preload(loadListener);
    }

    private void loadInterstitial(Activity activity) {
        if (activity == null)
            return;
        // Cancelling any earlier timer first stops a stale timeout from reporting failure for this
        // new request.
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }

        interstitialTimer = new Timer();

        // Runs after 7000 ms. The getActive/setActive pair makes reporting one-shot: whichever of
        // timeout, success or failure runs first sets type 6, and the others do nothing while
        // getActive() stays true. If it is already true when loading starts, none of the three
        // reports anything.
        final TimerTask timeoutTask = new TimerTask() {
            public void run() {
                if (!getActive()) {
                    setActive(true);
                    setLoaded(6, false);
                }
            }
        };

        AppLovinSdk.getInstance(sdkKey, sdkSettings, activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // The callback stops the timer itself. A null ad therefore leaves type 6
                // unreported, because the timeout that would have reported it is gone.
                if (interstitialTimer != null) {
                    interstitialTimer.cancel();
                    interstitialTimer = null;
                }
                if (ad != null) {
                    interstitialAd = ad;
                    if (!getActive()) {
                        setActive(true);
                        setLoaded(6, true);
                    }
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (interstitialTimer != null) {
                    interstitialTimer.cancel();
                    interstitialTimer = null;
                }
                if (!getActive()) {
                    setActive(true);
                    setLoaded(6, false);
                }
            }
        });
        // Scheduling happens after loadNextAd returns; if a callback already ran and nulled
        // interstitialTimer, the null check skips scheduling.
        if (interstitialTimer != null && timeoutTask != null)
            interstitialTimer.schedule(timeoutTask, 7000);
    }

    private void loadRewardedAd(final Activity activity) {
        // A null activity sends no request and calls no setLoaded, so type 2 keeps its previous
        // state.
        if (activity != null)
            AppLovinSdk.getInstance(sdkKey, sdkSettings, activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

                @Override
                public void adReceived(AppLovinAd ad) {
                    if (ad != null) {
                        errorCount = 0;
                        rewardAd = ad;
                        setLoaded(2, true);
                    }
                }

                @Override
                public void failedToReceiveAd(int reason) {
                    setLoaded(2, false);
                    // Codes -102 and -103 always retry. Other codes first go through errorCount,
                    // and type 2 is marked not loaded before either path.
                    if (reason == -102 || reason == -103) {
                        loadRewardedAd(activity);
                    }
                    else {
                        errorCount++;
                        if (errorCount < 5) {
                            loadRewardedAd(activity);
                        }
                    }
                }
            });
    }

    private void loadNativeAds(Context context) {
        if (context == null)
            return;
        // Emptying first means ads from an earlier load are dropped even if this request fails.
        nativeAds.clear();
        if (nativeTimer != null) {
            nativeTimer.cancel();
            nativeTimer = null;
        }

        nativeTimer = new Timer();
        // No one-shot guard here: if success arrives after the 7000 ms timeout, setLoaded(4, true)
        // still runs afterwards.
        final TimerTask timeoutTask = new TimerTask() {
            public void run() {
                setLoaded(4, false);
            }
        };
        // Example: "5" requests and keeps five ads, while "abc" fails Integer.valueOf and falls
        // back to 10.
        if (getParameter("207").length() != 0 && !getParameter("207").equalsIgnoreCase("0")) {
            try {
                nativeAdLimit = Integer.valueOf(getParameter("207"));
            }
            catch (Exception e) {
                nativeAdLimit = 10;
            }
        }
        AppLovinSdk.getInstance(sdkKey, sdkSettings, context).getNativeAdService().loadNativeAds(nativeAdLimit, new AppLovinNativeAdLoadListener() {
            @Override
            public void onNativeAdsLoaded(List list) {
                // Once nativeAdLimit entries exist, further ads from the SDK are skipped. Each
                // wrapper gets sdkKey before the ad is bound.
                for (Object o : list) {
                    if (nativeAds.size() >= nativeAdLimit)
                        break;
                    com.melteVan.nativeads.AppLovinAd adSlots = new com.melteVan.nativeads.AppLovinAd();
                    adSlots.setSdkKey(sdkKey);
                    adSlots.bindAd((AppLovinNativeAd)o);
                    nativeAds.add(adSlots);
                }
                if (nativeTimer != null) {
                    nativeTimer.cancel();
                    nativeTimer = null;
                }
                // Reports loaded even when the SDK list was empty, so createAdView can still
                // return null after a success.
                setLoaded(4, true);
            }

            @Override
            public void onNativeAdsFailedToLoad(int i) {
                if (nativeTimer != null) {
                    nativeTimer.cancel();
                    nativeTimer = null;
                }
                setLoaded(4, false);
            }
        });
        if (nativeTimer != null && timeoutTask != null)
            nativeTimer.schedule(timeoutTask, 7000);
    }

    /**
     * Shows the loaded type 3 incentivized ad with its video and display listeners, if there is
     * one. Otherwise shows the type 2 ad cached in rewardAd in a fresh dialog, marks type 2
     * unloaded and immediately requests the next one. With no cached ad nothing is shown and no
     * reload starts, though a dialog and listener are still created.
     */
    @Override
    public void showAd(Activity activity, String placeId) {
        super.showAd(activity, placeId);
        if (incentivizedAd != null && isLoaded(3)) {
            incentivizedAd.show(activity, null, videoListener, displayListener);
            return;
        }

        interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(sdkKey, sdkSettings, activity), activity);
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                notifyShow();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                notifyClose();
            }
        });

        if (interstitialDialog != null && rewardAd != null) {
            setLoaded(2, false);
            // A non-empty parameter "206" is passed as the second argument to showAndRender;
            // otherwise the one-argument overload is used.
            if (getParameter("206").length() > 0) {
                interstitialDialog.showAndRender(rewardAd, getParameter("206"));
            }
            else {
                interstitialDialog.showAndRender(rewardAd);
            }
            loadRewardedAd(activity);
        }
    }

    /**
     * Renders interstitialAd from loadInterstitial; unlike showAd it neither clears a loaded flag
     * nor requests a replacement.
     */
    @Override
    public void showRewardedAd(Activity activity, String placeId) {
        super.showRewardedAd(activity, placeId);
        interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(sdkKey, sdkSettings, activity), activity);
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                notifyShow();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                notifyClose();
            }
        });
        if (interstitialDialog != null && interstitialAd != null) {
            if (getParameter("206").length() > 0) {
                interstitialDialog.showAndRender(interstitialAd, getParameter("206"));
            }
            else {
                interstitialDialog.showAndRender(interstitialAd);
            }
        }
    }

    /**
     * Behaves like showRewardedAd, building a dialog and rendering interstitialAd if one is
     * cached; dismissAd is what closes a showing dialog.
     */
    @Override
    public void hideAd(Activity activity, String placeId) {
        super.hideAd(activity, placeId);

        interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(sdkKey, sdkSettings, activity), activity);
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                notifyShow();
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                notifyClose();
            }
        });
        if (interstitialDialog != null && interstitialAd != null) {
            if (getParameter("206").length() > 0) {
                interstitialDialog.showAndRender(interstitialAd, getParameter("206"));
            }
            else {
                interstitialDialog.showAndRender(interstitialAd);
            }
        }
    }

    /**
     * Only the dialog from the latest show or hide call is reachable, since each of those calls
     * replaces interstitialDialog.
     */
    public void dismissAd() {
        if (interstitialDialog != null && interstitialDialog.isShowing()) {
            interstitialDialog.dismiss();
        }
    }

    @Override
    public AdSlots createAdView(Activity context, String placeId) {
        // Hands out the first native ad without removing it, so repeated calls return the same
        // object.
        return nativeAds.size() > 0 ? nativeAds.get(0) : null;
    }

    @Override
    public void initAd(Activity context, String placeId) {
        super.initAd(context, placeId);

        if (nativeAds.size() > 0) {
            for (int i = 0; i < nativeAds.size(); i++) {
                if (nativeAds.get(i).getPlacementId().equals(placeId)) {
                    nativeAds = DeviceInfo.removeAt(nativeAds, i);
                    break;
                }
            }
        }
    }
}
