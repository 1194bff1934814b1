/*
 * Stand-in for the AdColony SDK (shrunk name i): the video ad listener, b when an ad starts and a
 * when it has finished. Plain, inert; no network.
 */
package com.jirbo.adcolony;

public interface i {

    void a(g ad);

    void b(g ad);
}
