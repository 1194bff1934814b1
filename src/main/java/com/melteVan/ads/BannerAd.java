package com.melteVan.ads;

import android.app.Activity;

public class BannerAd extends AdController2 {

    public BannerAd(Activity activity) {
        super(activity);
    }
}
