/*
 * Mutable record of an analytics name, value and placement id, all null until set.
 * AnalyticsDispatcher reads all three to build its log line.
 */
package com.melteVan.models.events;

public class AnalyticsEvent {

    private String name;
    private String value;
    private String placementId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
