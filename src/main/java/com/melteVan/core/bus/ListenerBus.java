package com.melteVan.core.bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Delivers each posted event to the listeners registered at the time of the post, on the main thread.
 */
abstract class ListenerBus {

    private final ArrayList<AdEventListener> listeners = new ArrayList<>();

    public synchronized void register(AdEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(AdEventListener listener) {
        listeners.remove(listener);
    }

    void deliver(final Object event) {
        final ArrayList<AdEventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (AdEventListener listener : targets) {
                    listener.onAdEvent(event);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
