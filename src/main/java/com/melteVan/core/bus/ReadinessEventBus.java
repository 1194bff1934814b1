package com.melteVan.core.bus;

import com.melteVan.ads.events.ReadinessEvent;

public class ReadinessEventBus extends ListenerBus {

    private static ReadinessEventBus instance;

    public static synchronized ReadinessEventBus getInstance() {
        if (instance == null) {
            instance = new ReadinessEventBus();
        }
        return instance;
    }

    public void post(ReadinessEvent event) {
        deliver(event);
    }
}
