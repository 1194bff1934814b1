package com.melteVan.ads;

import android.app.Activity;

public class InterstitialAd extends AdController2 {

    public InterstitialAd(Activity activity) {
        super(activity);
    }
}
