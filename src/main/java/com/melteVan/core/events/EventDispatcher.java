package com.melteVan.core.events;

/**
 * Carries the placements' AdEvents (e.g. "startInterstitialReady") to the app.
 */
public class EventDispatcher extends BaseManager {

    private static EventDispatcher instance;

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void dispatch(Object event) {
        post(event);
    }
}
