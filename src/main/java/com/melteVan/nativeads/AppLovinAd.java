/*
 * Adapts an AppLovin native ad to AdSlots, and bindAd copies the ad's id, text and image URLs into
 * the base slots. The click binders send an impression postback through the SDK and then wire
 * views to the ad's own click target. setSdkKey and bindAd must run before bindClick or
 * bindClicks, which return early while no ad is bound.
 */
package com.melteVan.nativeads;

import android.app.Activity;
import android.view.View;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinPostbackService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.melteVan.helpers.analytics.AnalyticsDispatcher;
import com.melteVan.models.events.AnalyticsEvent;

import java.util.List;

public class AppLovinAd extends  AdSlots{

    private AppLovinNativeAd appLovinAd;
    /**
     * Set only in the postback success callback, so until that callback runs, every bind sends
     * another postback.
     */
    private boolean impressionTracked = false;

    private String sdkKey;

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void bindAd(AppLovinNativeAd ad) {
        appLovinAd = ad;
        // Prefixed with "A", while FacebookAd uses "F", so placement ids from the two networks
        // stay distinct.
        setPlacementId("A"+ appLovinAd.getAdId());

        setTitle(appLovinAd.getTitle());
        setCtaText(appLovinAd.getCtaText());

        // Only non-empty URLs become images, so an ad without an icon adds nothing and currentIcon
        // may return null.
        if (appLovinAd.getIconUrl() != null && appLovinAd.getIconUrl().length() > 0) {
            addAd(new AdImage(appLovinAd.getIconUrl()), "icon");
        }
        if (appLovinAd.getImageUrl() != null && appLovinAd.getImageUrl().length() > 0) {
            addAd(new AdImage(appLovinAd.getImageUrl()), "splashH");
        }
    }

    private void trackImpression(Activity activity) {
        if (!impressionTracked) {
            // Uses the key from setSdkKey; if no SDK instance comes back, binding continues
            // without tracking.
            AppLovinSdk sdk = AppLovinSdk.getInstance(this.sdkKey, new AppLovinSdkSettings(), activity);
            if (sdk != null) {
                String impressionUrl = appLovinAd.getImpressionTrackingUrl();
                AppLovinPostbackService ps = sdk.getPostbackService();
                ps.dispatchPostbackAsync(impressionUrl, new AppLovinPostbackListener() {
                    @Override
                    public void onPostbackSuccess(String s) {
                        impressionTracked = true;
                    }

                    @Override
                    public void onPostbackFailure(String s, int i) {

                    }
                });
            }
        }
    }

    @Override
    public void bindClick(final Activity activity, View bigImage) {
        if (appLovinAd == null || bigImage == null || activity == null)
            return;

        // The impression is counted when views are bound, not when they are clicked.
        trackImpression(activity);

        bigImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appLovinAd != null && activity != null) {
                    AnalyticsEvent event = new AnalyticsEvent();
                    event.setName("nativeADClick");
                    event.setValue(getPlacementId());
                    AnalyticsDispatcher.getInstance().send(event);

                    // After sending the "nativeADClick" event with the placement id, the SDK opens
                    // the ad's target; no ClickReporter call is made here.
                    appLovinAd.launchClickTarget(activity);
                }
            }
        });

    }

    @Override
    public void bindClicks(final Activity activity, View bigImage, List<View> clickableViews) {
        // bigImage is unused. Every listed view gets bindClick's behaviour, with one impression
        // attempt for the whole list.
        if (appLovinAd == null || clickableViews == null || activity == null)
            return;

        trackImpression(activity);

        for (int i = 0; i < clickableViews.size(); i++) {
            clickableViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appLovinAd != null && activity != null) {
                        AnalyticsEvent event = new AnalyticsEvent();
                        event.setName("nativeADClick");
                        event.setValue(getPlacementId());
                        AnalyticsDispatcher.getInstance().send(event);

                        appLovinAd.launchClickTarget(activity);
                    }
                }
            });
        }
    }
}
