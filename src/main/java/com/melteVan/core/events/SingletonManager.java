/*
 * Creates one shared ManagedInstance on first request and returns it after that; synchronized so
 * concurrent first calls create only one.
 */
package com.melteVan.core.events;

public class SingletonManager extends BaseManager {

    private static ManagedInstance instance;

    public static synchronized ManagedInstance getInstance() {
        if (instance == null) {
            instance = new ManagedInstance();
        }
        return instance;
    }
}
