/*
 * Adds nothing to BaseManager. Each instance gets its own listener list and main-thread delivery.
 */
package com.melteVan.core.events;

public class ManagedInstance extends BaseManager {
}
