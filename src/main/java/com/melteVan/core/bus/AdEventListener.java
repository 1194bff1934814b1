/*
 * Lets an implementer handle bus events in onAdEvent, since the default onEvent forwards each
 * event unchanged.
 */
package com.melteVan.core.bus;

import com.melteVan.core.events.EventListener;

public interface AdEventListener extends EventListener {

    void onAdEvent(Object event);

    default void onEvent(Object event) {
        onAdEvent(event);
    }
}
