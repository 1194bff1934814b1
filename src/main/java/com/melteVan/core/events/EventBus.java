package com.melteVan.core.events;

/**
 * Carries the providers' readiness (AdEventMessage) to the placements.
 */
public class EventBus extends BaseManager {

    private static EventBus instance;

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }
}
