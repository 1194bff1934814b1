/*
 * Stand-in for the AdColony SDK (shrunk name r): a reward report, a() telling whether it was
 * earned. Plain, inert; no network. The stand-in grants no rewards, so nothing creates one.
 */
package com.jirbo.adcolony;

public class r {

    private boolean success;

    public boolean a() {
        return success;
    }
}
