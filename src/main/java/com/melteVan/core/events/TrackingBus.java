/*
 * Singleton that passes each AnalyticsEvent straight to the AnalyticsDispatcher singleton on the
 * caller's thread. Unlike the BaseManager buses, it keeps no listeners and does no thread
 * switching.
 */
package com.melteVan.core.events;

import com.melteVan.helpers.analytics.AnalyticsDispatcher;
import com.melteVan.models.events.AnalyticsEvent;

public class TrackingBus {

    private static TrackingBus instance;

    public static synchronized TrackingBus getInstance() {
        if (instance == null) {
            instance = new TrackingBus();
        }
        return instance;
    }

    public void track(AnalyticsEvent event) {
        AnalyticsDispatcher.getInstance().send(event);
    }
}
