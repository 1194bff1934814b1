/*
 * Adds no code; its type alone picks its refresh-delay parameter in OwnAdsController.
 */
package com.melteVan.ads;

import android.app.Activity;

public class ExitAd extends OwnAdsController {

    public ExitAd(Activity activity) {
        super(activity);
    }
}
