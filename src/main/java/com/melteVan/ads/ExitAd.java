package com.melteVan.ads;

import android.app.Activity;

public class ExitAd extends AdController2 {

    public ExitAd(Activity activity) {
        super(activity);
    }
}
