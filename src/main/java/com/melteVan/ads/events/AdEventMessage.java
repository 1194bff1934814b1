package com.melteVan.ads.events;

/**
 * A provider's readiness change: the provider's key and the ad type it changed for.
 */
public class AdEventMessage {

    private String key;
    private int adType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }
}
