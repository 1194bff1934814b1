/*
 * Stand-in for the AdColony SDK (shrunk name f): the SDK's static entry point. Plain, inert; no
 * network. Configuring with a zone list makes those zones available: each availability listener
 * hears a(true, zone) for each on the main thread, and c(zone) answers "active" for them. Resume,
 * pause and reward listeners do nothing, since the stand-in grants no rewards.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class f {

    private static final List<String> activeZones = new ArrayList<String>();
    private static final List<q> availabilityListeners = new ArrayList<q>();

    public static void a(Context context, String clientOptions, String appId, final String[] zones) {
        activeZones.addAll(Arrays.asList(zones));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zone : zones) {
                    for (q listener : new ArrayList<q>(availabilityListeners)) {
                        listener.a(true, zone);
                    }
                }
            }
        });
    }

    public static void a(q listener) {
        availabilityListeners.add(listener);
    }

    public static void b(q listener) {
        availabilityListeners.remove(listener);
    }

    public static void a(h listener) {
    }

    public static void b(h listener) {
    }

    public static void a(Activity activity) {
    }

    public static void c() {
    }

    public static String c(String zoneId) {
        return isActive(zoneId) ? "active" : "unknown";
    }

    static boolean isActive(String zoneId) {
        return activeZones.contains(zoneId);
    }
}
