/*
 * Stand-in for the Facebook Audience Network SDK class AdError: plain, inert; no network.
 * The stand-in's loads never fail, so nothing creates one; it is here for the listeners' signatures.
 */
package com.facebook.ads;

public class AdError {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
