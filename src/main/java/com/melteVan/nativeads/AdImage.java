package com.melteVan.nativeads;

/**
 * One creative of an ad: its image URL and the creative's link (its id in the config).
 */
public class AdImage {

    private String link;
    private String url;

    public AdImage(String url) {
        this.url = url;
    }

    public AdImage(String link, String url) {
        this.link = link;
        this.url = url;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return url;
    }
}
