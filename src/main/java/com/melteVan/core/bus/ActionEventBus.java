/*
 * Lazily created process-wide singleton bus. Its listeners receive only events posted on this
 * instance, not those posted on the other buses.
 */
package com.melteVan.core.bus;

import com.melteVan.core.events.BaseManager;

public class ActionEventBus extends BaseManager {

    private static ActionEventBus instance;

    public static synchronized ActionEventBus getInstance() {
        if (instance == null) {
            instance = new ActionEventBus();
        }
        return instance;
    }
}
