/*
 * Stand-in for the Facebook Audience Network SDK type Ad: plain, inert; no network.
 * The ad objects below hand themselves to their listener as an Ad.
 */
package com.facebook.ads;

public interface Ad {
}
