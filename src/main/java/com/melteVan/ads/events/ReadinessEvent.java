/*
 * Mutable pair of a placement name and its ready flag. The flag defaults to false and the name to
 * null until they are set.
 */
package com.melteVan.ads.events;

public class ReadinessEvent {

    private String placement;
    private boolean ready;

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
