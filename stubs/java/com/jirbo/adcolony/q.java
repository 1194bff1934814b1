/*
 * Stand-in for the AdColony SDK (shrunk name q): the zone availability listener. Plain, inert;
 * no network.
 */
package com.jirbo.adcolony;

public interface q {

    void a(boolean available, String zoneId);
}
