/*
 * Adapts a Facebook NativeAd to AdSlots, copying its id, text, icon and cover image in bindAd.
 * Click handling is left to the SDK through registerViewForInteraction.
 */
package com.melteVan.nativeads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import java.util.List;

public class FacebookAd extends  AdSlots {

    private NativeAd facebookAd;

    public void bindAd(NativeAd ad) {
        this.facebookAd = ad;
        // The "F" prefix keeps these ids apart from AppLovin's "A" ids.
        setPlacementId("F"+ facebookAd.getId());

        setTitle(facebookAd.getAdTitle());
        setCtaText(facebookAd.getAdCallToAction());

        if (ad.getAdIcon() != null) {
            addAd(new AdImage(ad.getAdIcon().getUrl()), "icon");
        }
        if (ad.getAdCoverImage() != null) {
            addAd(new AdImage(ad.getAdCoverImage().getUrl()), "splashH");
        }
    }

    @Override
    public void bindClick(Activity activity, View bigImage) {
        if (this.facebookAd != null) {
            // The SDK takes over clicks on the view; before bindAd nothing is registered.
            this.facebookAd.registerViewForInteraction(bigImage);
        }
    }

    @Override
    public void bindClicks(Activity activity, View bigImage, List<View> clickableViews) {
        if (this.facebookAd != null) {
            this.facebookAd.registerViewForInteraction(bigImage, clickableViews);
        }
    }

    @Override
    public View createChoicesView(Context context) {
        // Null until bindAd has stored an ad.
        return facebookAd != null ?
                new AdChoicesView(context, facebookAd, true) : null;
    }
}
