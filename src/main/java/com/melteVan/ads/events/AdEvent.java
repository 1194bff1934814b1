/*
 * Mutable pair of a placement id and an event name. Both stay null until they are set, and the
 * class holds no other state.
 */
package com.melteVan.ads.events;

public class AdEvent {

    private String placementId;
    private String eventName;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
