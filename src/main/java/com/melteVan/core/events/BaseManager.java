/*
 * Keeps a duplicate-free listener list guarded by the instance lock and fans each posted event out
 * to a snapshot of it. Because post copies the list under the lock before delivering, registering
 * or unregistering during a delivery affects only later posts.
 */
package com.melteVan.core.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Delivers each posted event to the listeners registered at the time of the post, on the main thread.
 */
public class BaseManager {

    private final ArrayList<EventListener> listeners = new ArrayList<>();

    public synchronized void register(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(final Object event) {
        final ArrayList<EventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : targets) {
                    listener.onEvent(event);
                }
            }
        };
        // When called on the main thread, delivery finishes before post returns. From any other
        // thread it is queued to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
