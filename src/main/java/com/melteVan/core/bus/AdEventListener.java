package com.melteVan.core.bus;

public interface AdEventListener {

    void onAdEvent(Object event);
}
