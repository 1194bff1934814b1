/*
 * Adds no code; its type alone picks its refresh-delay parameter in OwnAdsController.
 */
package com.melteVan.ads;

import android.app.Activity;

public class BannerAd extends OwnAdsController {

    public BannerAd(Activity activity) {
        super(activity);
    }
}
