/*
 * Drives the com.facebook.ads SDK for five AdController types, all using parameter "120" as the
 * placement id. Type 2 preloads an interstitial that reloads itself after each dismissal and is
 * shown by showAd. Type 6 loads an interstitial shown by hideAd, and type 1 builds a banner
 * returned from createLayout. Type 4 keeps wrapped native ads that createAdView hands out and
 * initAd consumes, and type 3 loads a rewarded video. Types 6, 1 and 4 race a 7-second Timer that
 * reports failure, and an empty parameter "120" makes every loader report not loaded at once.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.melteVan.R;
import com.melteVan.core.events.TrackingBus;
import com.melteVan.models.events.AnalyticsEvent;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.nativeads.FacebookAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FacebookAdapter extends AdController {

    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitialAd;
    /**
     * The type 2 interstitial; its listener reloads it after dismissal and after errors, so the
     * one object is reused across shows.
     */
    private InterstitialAd preloadedInterstitial;
    private ArrayList<AdSlots> nativeAds = new ArrayList<AdSlots>();
    private AdView bannerView;
    /**
     * Timeouts for pending loads.
     */
    private Timer interstitialTimer;
    private Timer nativeTimer;
    private Timer bannerTimer;

    /**
     * Only types 1, 2, 3, 4 and 6 are loaded and enabled; any other number is ignored and stays
     * disabled.
     */
    @Override
    public void loadAd(Activity context, int type) {
        super.loadAd(context, type);
        if (type == 2) {
            preloadInterstitial(context);
            setEnabled(type, true);
        }
        else if (type == 6) {
            loadInterstitialAd(context);
            setEnabled(type, true);
        }
        else if (type == 1) {
            loadBanner(context);
            setEnabled(type, true);
        }
        else if (type == 4) {
            loadNativeAd(context);
            setEnabled(type, true);
        }
        else if (type == 3) {
            loadRewardedVideo(context);
            setEnabled(type, true);
        }
    }

    private void loadRewardedVideo(final Activity context) {
        // A missing placement id reports type 3 as not loaded right away. A null context instead
        // returns silently and leaves the state unchanged; the other loaders follow the same
        // pattern.
        if (getParameter("120").length() == 0) {
            setLoaded(3, false);
            return;
        }
        if (context == null)
            return;
        // Each call replaces rewardedVideoAd and its listener, dropping the previous instance.
        rewardedVideoAd = new RewardedVideoAd(context, getParameter("120"));
        rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                setLoaded(3, false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                setLoaded(3, true);
            }

            @Override
            public void onAdClicked(Ad ad) { }

            @Override
            public void onLoggingImpression(Ad ad) {
                // For rewarded video the impression callback, not a display callback, is what
                // triggers notifyShow.
                notifyShow();
            }

            @Override
            public void onRewardedVideoCompleted() {
                AnalyticsEvent event = new AnalyticsEvent();
                event.setName("reward");
                TrackingBus.getInstance().track(event);
            }

            @Override
            public void onRewardedVideoClosed() {
                // The next video starts loading before notifyClose, so a replacement is already on
                // its way when listeners hear of the close.
                if (rewardedVideoAd != null) {
                    rewardedVideoAd.loadAd();
                }
                notifyClose();
            }
        });
        rewardedVideoAd.loadAd();
    }

    private void loadNativeAd(final Activity context) {
        if (getParameter("120").length() == 0) {
            setLoaded(4, false);
            return;
        }
        if (context == null)
            return;
        // Clears ads from earlier loads; each call requests a single NativeAd.
        nativeAds.clear();
        if (nativeTimer != null) {
            nativeTimer.cancel();
            nativeTimer = null;
        }

        nativeTimer = new Timer();

        final TimerTask timeoutTask = new TimerTask() {
            public void run() {
                setLoaded(4, false);
            }
        };
        final NativeAd nativeAd = new NativeAd(context, getParameter("120"));
        nativeAd.setAdListener(new AdListener() {
            // Keeps the wrapper built in onAdLoaded so click tracking can read its placement id;
            // clicks before a load are ignored.
            private FacebookAd facebookAd;

            @Override
            public void onError(Ad ad, AdError adError) {
                if (nativeTimer != null) {
                    nativeTimer.cancel();
                    nativeTimer = null;
                }
                setLoaded(4, false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null)
                    return;
                // Unregistering first detaches the ad from any previously registered view before
                // FacebookAd binds it.
                nativeAd.unregisterView();
                facebookAd = new FacebookAd();
                facebookAd.bindAd(nativeAd);
                nativeAds.add(facebookAd);
                if (nativeTimer != null) {
                    nativeTimer.cancel();
                    nativeTimer = null;
                }
                // If the timeout already fired and reported failure, this later success overrides
                // it with true.
                setLoaded(4, true);
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (facebookAd == null)
                    return;
                AnalyticsEvent event = new AnalyticsEvent();
                event.setName("nativeADClick");
                event.setPlacementId(facebookAd.getPlacementId());
                TrackingBus.getInstance().track(event);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();

        // Scheduled only if a callback has not already cleared the timer during loadAd.
        if (nativeTimer != null && timeoutTask != null)
            nativeTimer.schedule(timeoutTask, 7000);
    }

    private void loadInterstitialAd(final Activity context) {
        if (getParameter("120").length() == 0) {
            setLoaded(6, false);
            return;
        }
        if (context == null)
            return;

        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }

        interstitialTimer = new Timer();

        // One-shot guard through getActive/setActive: the first of timeout, error or load to run
        // sets type 6, and the rest do nothing while getActive() stays true.
        final TimerTask timeoutTask = new TimerTask() {
            public void run() {
                if (!getActive()) {
                    setActive(true);
                    setLoaded(6, false);
                }
            }
        };

        interstitialAd = new InterstitialAd(context, getParameter("120"));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                notifyShow();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                notifyClose();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (interstitialTimer != null) {
                    interstitialTimer.cancel();
                    interstitialTimer = null;
                }
                if (!getActive()) {
                    setActive(true);
                    setLoaded(6, false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!getActive()) {
                    setActive(true);
                    setLoaded(6, true);
                }
                if (interstitialTimer != null) {
                    interstitialTimer.cancel();
                    interstitialTimer = null;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();

        if (interstitialTimer != null && timeoutTask != null)
            interstitialTimer.schedule(timeoutTask, 7000);
    }

    private void preloadInterstitial(final Activity context) {
        if (getParameter("120").length() == 0) {
            setLoaded(2, false);
            return;
        }
        if (context == null)
            return;
        preloadedInterstitial = new InterstitialAd(context, getParameter("120"));
        preloadedInterstitial.setAdListener(new InterstitialAdListener() {
            // Counts errors other than code 1000. Errors one to four each retry, and the fifth
            // leaves the ad unloaded. The count resets only on dismissal, not on a successful
            // load.
            int errorCount = 0;

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                notifyShow();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (preloadedInterstitial != null) {
                    preloadedInterstitial.loadAd();
                }
                errorCount = 0;
                notifyClose();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                setLoaded(2, false);
                // Code 1000 always retries without touching errorCount, so those retries have no
                // limit.
                if (adError != null && adError.getErrorCode() == 1000) {
                    if (preloadedInterstitial != null) {
                        preloadedInterstitial.loadAd();
                    }
                }
                else {
                    errorCount++;
                    if (errorCount < 5 && preloadedInterstitial != null) {
                        preloadedInterstitial.loadAd();
                    }
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                setLoaded(2, true);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        preloadedInterstitial.loadAd();
    }

    private void loadBanner(final Activity context) {
        if (getParameter("120").length() == 0) {
            setLoaded(1, false);
            return;
        }
        if (context == null)
            return;

        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

        bannerTimer = new Timer();

        // No one-shot guard: a banner that loads after the 7000 ms timeout still reports true.
        final TimerTask timeoutTask = new TimerTask() {
            public void run() {
                setLoaded(1, false);
            }
        };

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            // Uses BANNER_HEIGHT_90 when the isTablet resource is true and BANNER_HEIGHT_50
            // otherwise, built on the application context. Each call replaces bannerView; a view
            // already handed out by createLayout is not removed from its parent here.
            bannerView = new AdView(context.getApplicationContext(), getParameter("120"), AdSize.BANNER_HEIGHT_90);
        }
        else {
            bannerView = new AdView(context.getApplicationContext(), getParameter("120"), AdSize.BANNER_HEIGHT_50);
        }

        bannerView.setAdListener(new AdListener() {

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (bannerTimer != null) {
                    bannerTimer.cancel();
                    bannerTimer = null;
                }
                setLoaded(1, false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (bannerTimer != null) {
                    bannerTimer.cancel();
                    bannerTimer = null;
                }
                setLoaded(1, true);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click marks the banner unloaded and reloads the same view, which reports
                // loaded again through onAdLoaded.
                setLoaded(1, false);
                bannerView.loadAd();
            }
        });

        bannerView.loadAd();

        if (bannerTimer != null && timeoutTask != null)
            bannerTimer.schedule(timeoutTask, 7000);
    }

    /**
     * Drops every native ad whose placement id equals placeId, using the iterator so removal
     * during the scan is allowed. Once the list is empty, type 4 is marked unloaded and a new
     * native load starts; example: [A with placeId] becomes empty and triggers loadNativeAd.
     */
    @Override
    public void initAd(Activity context, String placeId) {
        super.initAd(context, placeId);
        Iterator<AdSlots> i = nativeAds.iterator();
        while (i.hasNext()) {
            AdSlots e = i.next();
            if (e.getPlacementId().equals(placeId)) {
                i.remove();
            }
        }
        if (nativeAds.size() == 0) {
            setLoaded(4, false);
            loadNativeAd(context);
        }
    }

    @Override
    public AdSlots createAdView(Activity context, String placeId) {
        // Returns the first native ad without removing it; initAd with its placement id is what
        // removes it.
        return nativeAds.size() > 0 ? nativeAds.get(0) : null;
    }

    @Override
    public void showAd(Activity activity, String placeId) {
        super.showAd(activity, placeId);

        // Marks type 2 unloaded before showing; the listener reloads on dismissal and reports
        // loaded again when that load finishes.
        if (preloadedInterstitial != null && preloadedInterstitial.isAdLoaded()) {
            setLoaded(2, false);
            preloadedInterstitial.show();
        }
    }

    @Override
    public void showRewardedAd(Activity activity, String placeId) {
        super.showRewardedAd(activity, placeId);
    }

    @Override
    public void hideAd(Activity activity, String placeId) {
        super.hideAd(activity, placeId);
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public ViewGroup createLayout(Activity activity, String placeId) {

        // A null or finishing activity gets no view and starts no load.
        if (activity == null || activity.isFinishing()) { return null; }

        if (bannerView != null) {
            // The view must leave its previous parent before it can be added elsewhere, since
            // Android throws when a view that already has a parent is added again.
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }

            // If type 1 is not enabled, loadBanner replaces bannerView with a new, still-loading
            // view, and that new view is what gets returned.
            if (!isEnabled(1)) {
                loadBanner(activity);
            }
            return bannerView;
        }
        else {
            // With no banner yet, the caller gets null now and must call again after type 1
            // reports loaded.
            setLoaded(1, false);
            loadBanner(activity);
            return null;
        }
    }
}
