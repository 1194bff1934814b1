/*
 * Holds rotating pools of ad images for six slot kinds, plus the text and click data that each ad
 * network subclass fills in. Images enter through addAd. Each currentX method reads the image at
 * that kind's cursor. Each nextX method returns that image's URL, advances the cursor and records
 * the image's link in lastLink, which all kinds share. bindClick and bindClicks attach click
 * handling to views, and subclasses replace them with network-specific behaviour.
 */
package com.melteVan.nativeads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melteVan.reporting.ClickReporter;

import java.util.ArrayList;
import java.util.List;

public class AdSlots {

    /**
     * Link of the image most recently returned by any nextX method, whatever its kind; it stays
     * null until one of them finds an image.
     */
    private String lastLink;
    /**
     * Defaults to "0" until a subclass or caller sets a real placement.
     */
    private String placementId = "0";

    private String clickUrl;

    private String title, ctaText;

    /**
     * Per-kind cursors into the lists below; each starts at 0 and is kept in range by the modulo
     * in the matching nextX method.
     */
    private int iconIndex, splashVIndex, splashHIndex, gifIndex,
            custom1Index, custom2Index;
    private ArrayList<AdImage> iconAds = new ArrayList<>();
    private ArrayList<AdImage> splashVAds = new ArrayList<>();
    private ArrayList<AdImage> splashHAds = new ArrayList<>();
    private ArrayList<AdImage> gifAds = new ArrayList<>();
    private ArrayList<AdImage> custom1Ads = new ArrayList<>();
    private ArrayList<AdImage> custom2Ads = new ArrayList<>();

    /**
     * Routes the image to the list matching the type string, and an unrecognised type is dropped
     * silently. A null type throws NullPointerException from the string switch. Duplicates are
     * kept, so an image added twice appears twice in the rotation.
     */
    public void addAd(AdImage image, String type) {
        switch (type) {
            case "splashV":
                splashVAds.add(image);
                break;
            case "splashH":
                splashHAds.add(image);
                break;
            case "gif":
                gifAds.add(image);
                break;
            case "icon":
                iconAds.add(image);
                break;
            case "custom1":
                custom1Ads.add(image);
                break;
            case "custom2":
                custom2Ads.add(image);
                break;
        }
    }

    /**
     * Walks the list, counting positions until the count equals the cursor, so the result is the
     * image at splashHIndex. Returns null when the list is empty or the cursor is past its end,
     * and never moves the cursor.
     */
    public AdImage currentSplashH() {
        int index = 0;
        for (int i = 0; i < splashHAds.size(); i++) {
            if (index == splashHIndex) {
                return splashHAds.get(i);

            } else {
                index++;
            }
        }

        return null;
    }

    // Returns the current image URL, remembers its link and advances to the next image
    public String nextSplashH() {
        // With no image available, null is returned and both lastLink and the cursor keep their
        // old values.
        AdImage ai = currentSplashH();
        if (ai != null) {
            lastLink = ai.getLink();

            if (splashHAds.size() > 0) {
                // Wraps to the front after the last image: with three images, cursor 2 becomes (2
                // + 1) % 3 = 0.
                splashHIndex = (splashHIndex + 1) % splashHAds.size();
            } else {
                splashHIndex = 0;
            }
            return ai.getUrl();
        }

        return null;
    }

    /**
     * Same counted lookup as currentSplashH, over the vertical splash list at splashVIndex.
     */
    public AdImage currentSplashV() {
        int index = 0;
        for (int i = 0; i < splashVAds.size(); i++) {
            if (index == splashVIndex) {
                return splashVAds.get(i);

            } else {
                index++;
            }
        }

        return null;
    }
    /**
     * Same rotation as nextSplashH for vertical splashes; on success it overwrites the shared
     * lastLink.
     */
    public String nextSplashV() {
        AdImage ai = currentSplashV();
        if (ai != null) {
            lastLink = ai.getLink();

            if (splashVAds.size() > 0) {
                splashVIndex = (splashVIndex + 1) % splashVAds.size();
            } else {
                splashVIndex = 0;
            }
            return ai.getUrl();
        }

        return null;
    }

    /**
     * Same counted lookup over iconAds; null when there are no icons.
     */
    public AdImage currentIcon() {
        int index = 0;
        for (int i = 0; i < iconAds.size(); i++) {
            if (index == iconIndex) {
                return iconAds.get(i);

            } else {
                index++;
            }
        }

        return null;
    }
    /**
     * Rotates icons like nextSplashH; a successful call replaces the link recorded by any other
     * kind.
     */
    public String nextIcon() {
        AdImage ai = currentIcon();
        if (ai != null) {
            lastLink = ai.getLink();

            if (iconAds.size() > 0) {
                iconIndex = (iconIndex + 1) % iconAds.size();
            } else {
                iconIndex = 0;
            }
            return ai.getUrl();
        }

        return null;
    }

    /**
     * Same lookup over custom1Ads at custom1Index.
     */
    public AdImage currentCustom1() {
        int index = 0;
        for (int i = 0; i < custom1Ads.size(); i++) {
            if (index == custom1Index) {
                return custom1Ads.get(i);

            } else {
                index++;
            }
        }

        return null;
    }
    public String nextCustom1() {
        AdImage ai = currentCustom1();
        if (ai != null) {
            lastLink = ai.getLink();

            if (custom1Ads.size() > 0) {
                custom1Index = (custom1Index + 1) % custom1Ads.size();
            } else {
                custom1Index = 0;
            }
            return ai.getUrl();
        }

        return null;
    }

    /**
     * Same lookup over custom2Ads at custom2Index.
     */
    public AdImage currentCustom2() {
        int index = 0;
        for (int i = 0; i < custom2Ads.size(); i++) {
            if (index == custom2Index) {
                return custom2Ads.get(i);

            } else {
                index++;
            }
        }

        return null;
    }
    public String nextCustom2() {
        AdImage ai = currentCustom2();
        if (ai != null) {
            lastLink = ai.getLink();

            if (custom2Ads.size() > 0) {
                custom2Index = (custom2Index + 1) % custom2Ads.size();
            } else {
                custom2Index = 0;
            }
            return ai.getUrl();
        }

        return null;
    }

    /**
     * Same lookup over gifAds at gifIndex.
     */
    public AdImage currentGif() {
        int index = 0;
        for (int i = 0; i < gifAds.size(); i++) {
            if (index == gifIndex) {
                return gifAds.get(i);

            } else {
                index++;
            }
        }

        return null;
    }
    public String nextGif() {
        AdImage ai = currentGif();
        if (ai != null) {
            lastLink = ai.getLink();

            if (gifAds.size() > 0) {
                gifIndex = (gifIndex + 1) % gifAds.size();
            } else {
                gifIndex = 0;
            }
            return ai.getUrl();
        }

        return null;
    }


    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    /**
     * This base version has no choices view to offer; FacebookAd overrides it.
     */
    public View createChoicesView(final Context context) {
        return null;
    }

    /**
     * The listener reports the click through ClickReporter and then opens clickUrl with an
     * ACTION_VIEW intent under request code 1000. clickUrl is read when the click happens, so a
     * later setClickUrl changes what existing listeners open. A null view binds nothing.
     */
    public void bindClick(final Activity activity, View bigImage) {
        if (bigImage != null) {
            bigImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ClickReporter(activity).report(getPlacementId(), "native", "", "");
                    // open the click URL
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    try {
                        // If no installed app can handle the URL, the exception is swallowed and
                        // the click ends after the report.
                        activity.startActivityForResult(viewIntent, 1000);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            });
        }
    }

    /**
     * bigImage is ignored here. Each listed view is bound separately through bindClick, which
     * dispatches to a subclass override when there is one. A null list binds nothing.
     */
    public void bindClicks(final Activity activity, View bigImage, List<View> clickableViews) {
        if (clickableViews != null) {
            for (int i = 0; i < clickableViews.size(); i++) {
                bindClick(activity, clickableViews.get(i));
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so images a caller adds join the rotation.
     */
    public ArrayList<AdImage> getCustom1Ads() {
        return custom1Ads;
    }

    public ArrayList<AdImage> getCustom2Ads() {
        return custom2Ads;
    }

    public ArrayList<AdImage> getGifAds() {
        return gifAds;
    }

    public ArrayList<AdImage> getIconAds() {
        return iconAds;
    }

    public ArrayList<AdImage> getSplashHAds() {
        return splashHAds;
    }

    public ArrayList<AdImage> getSplashVAds() {
        return splashVAds;
    }

    public int getCustom1Index() {
        return custom1Index;
    }

    public int getCustom2Index() {
        return custom2Index;
    }

    public int getGifIndex() {
        return gifIndex;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public int getSplashHIndex() {
        return splashHIndex;
    }

    public int getSplashVIndex() {
        return splashVIndex;
    }

    /**
     * Package-private so that UrlAd can read the link chosen by the last nextX call.
     */
    String getLastLink() {
        return lastLink;
    }
}
