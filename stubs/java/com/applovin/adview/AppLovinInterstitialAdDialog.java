/*
 * Stand-in for the AppLovin SDK type AppLovinInterstitialAdDialog: plain, inert; no network.
 * showAndRender answers adDisplayed and then adHidden on the main thread; dismiss hides it at once.
 */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAdDisplayListener listener;
    private AppLovinAd shownAd;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.listener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        showAndRender(ad, null);
    }

    public void showAndRender(final AppLovinAd ad, String placement) {
        shownAd = ad;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shownAd == ad && listener != null) {
                    listener.adDisplayed(ad);
                }
            }
        });
        // The ad is hidden right after it is shown. The real SDK's dialog stays on screen until it
        // is closed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shownAd == ad) {
                    dismiss();
                }
            }
        });
    }

    public boolean isShowing() {
        return shownAd != null;
    }

    public void dismiss() {
        AppLovinAd ad = shownAd;
        shownAd = null;
        if (ad != null && listener != null) {
            listener.adHidden(ad);
        }
    }
}
