/*
 * Stand-in for the AdColony SDK (shrunk name h): the reward listener. Plain, inert; no network.
 */
package com.jirbo.adcolony;

public interface h {

    void a(r reward);
}
