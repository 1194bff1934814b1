/*
 * Callback that the buses hand posted events to. The event is typed as Object, so one listener can
 * receive any event class.
 */
package com.melteVan.core.events;

public interface EventListener {

    void onEvent(Object event);
}
