/*
 * Lazily created process-wide singleton bus with its own listener list. Events posted here reach
 * only listeners registered on this instance.
 */
package com.melteVan.core.bus;

import com.melteVan.core.events.BaseManager;

public class ReadinessEventBus extends BaseManager {

    private static ReadinessEventBus instance;

    public static synchronized ReadinessEventBus getInstance() {
        if (instance == null) {
            instance = new ReadinessEventBus();
        }
        return instance;
    }
}
