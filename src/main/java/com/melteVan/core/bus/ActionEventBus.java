package com.melteVan.core.bus;

import com.melteVan.ads.events.ActionEvent;

public class ActionEventBus extends ListenerBus {

    private static ActionEventBus instance;

    public static synchronized ActionEventBus getInstance() {
        if (instance == null) {
            instance = new ActionEventBus();
        }
        return instance;
    }

    public void post(ActionEvent event) {
        deliver(event);
    }
}
