/*
 * Stand-in for the AdColony SDK (shrunk name g): the base of its ads. Plain, inert; no network.
 */
package com.jirbo.adcolony;

public class g {

    final String zoneId;

    g(String zoneId) {
        this.zoneId = zoneId;
    }
}
