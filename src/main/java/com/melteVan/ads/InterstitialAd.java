/*
 * Adds no code; its type picks its refresh-delay and retry-limit parameters.
 */
package com.melteVan.ads;

import android.app.Activity;

public class InterstitialAd extends OwnAdsController {

    public InterstitialAd(Activity activity) {
        super(activity);
    }
}
