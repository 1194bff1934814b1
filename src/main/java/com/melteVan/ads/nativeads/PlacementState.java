/*
 * Holds two independent flags that no rule links, so enabled can be false while loaded is true.
 * The only constructor takes both values up front, so there is no default state.
 */
package com.melteVan.ads.nativeads;

/**
 * The enabled and loaded flags of one ad type.
 */
public class PlacementState {

    private boolean enabled;
    private boolean loaded;

    public PlacementState(boolean enabled, boolean loaded) {
        this.enabled = enabled;
        this.loaded = loaded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
