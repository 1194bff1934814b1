/*
 * Stand-in for the ad network provider 6 of the ad config, whose code is not part of this project:
 * it loads and shows nothing, so its types never become ready.
 */
package com.melteVan.ads;

public class GoogleAdController extends AdController {
}
