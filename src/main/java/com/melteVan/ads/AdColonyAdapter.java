/*
 * Connects an ad SDK to AdController and routes zone availability through the SingletonManager
 * bus. The constructor registers this adapter on that bus. loadAd records requested types in
 * pendingTypes, and loadZones starts the SDK with a zone list. Availability reports are posted as
 * AdItem events. Because the adapter is itself registered, onEvent receives its own posts and
 * applies the flag of the item named like parameter "33" to every pending type. The three show
 * methods all open that same zone, and the callbacks turn into notifyShow, notifyClose or a
 * "reward" tracking event. release undoes the bus registration.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.os.CountDownTimer;

import com.jirbo.adcolony.f;
import com.jirbo.adcolony.g;
import com.jirbo.adcolony.h;
import com.jirbo.adcolony.i;
import com.jirbo.adcolony.q;
import com.jirbo.adcolony.r;
import com.jirbo.adcolony.s;
import com.melteVan.CmsConfig;
import com.melteVan.core.events.EventListener;
import com.melteVan.core.events.SingletonManager;
import com.melteVan.core.events.TrackingBus;
import com.melteVan.model.AdItem;
import com.melteVan.models.events.AnalyticsEvent;

import java.util.ArrayList;

public class AdColonyAdapter extends AdController implements h, i, q, EventListener {
    /**
     * Ad types accepted by loadAd. Each call appends, so duplicates are kept, and nothing in this
     * class removes entries, so onEvent updates every type ever requested.
     */
    ArrayList<Integer> pendingTypes = new ArrayList<Integer>();

    public AdColonyAdapter() {
        // Registering here is what lets onEvent see AdItem posts, including the ones this adapter
        // makes; call release to unregister.
        SingletonManager.getInstance().register(this);
    }

    @Override
    public void loadAd(Activity context, int type) {
        super.loadAd(context, type);
        // Both parameters "32" and "33" must be non-empty, otherwise the type is neither queued
        // nor enabled.
        if (getParameter("32").length() == 0 || getParameter("33").length() == 0)
            return;
        pendingTypes.add(type);
        setEnabled(type, true);
    }

    public void loadZones(final Activity context, final String[] zones) {
        if (context == null || zones == null)
            return;
        // Both arguments must be non-null. Parameter "32" is sent with the zone list here, while
        // parameter "33" is the single zone used by onEvent and the show methods.
        f.a(context, "version:1.0,store:google", getParameter("32"),  zones);
        f.a((q) this);
        f.a((h) this);
        f.a(context);

        if (CmsConfig.trackingEnabled) {
            // With tracking on, after one second (the 500 ms tick does nothing) each zone's status
            // string from f.c is compared case-insensitively with "active" and posted as an
            // AdItem.
            CountDownTimer timer = new CountDownTimer(1000, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    for (int i = 0; i < zones.length; i++) {
                        AdItem item = new AdItem();
                        item.setName(zones[i]);
                        item.setActive(f.c(zones[i]).equalsIgnoreCase("active"));
                        SingletonManager.getInstance().post(item);
                    }
                }
            };
            timer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        f.c();
    }

    @Override
    public void onStart(Activity context) {
        super.onStart(context);
        f.a(context);
    }

    @Override
    public void showAd(Activity activity, String placeId) {
        super.showAd(activity, placeId);
        // Same guard as loadAd plus a null activity. Any exception from the SDK calls is
        // swallowed, so a failed show yields no notifyShow and no error to the caller.
        if (getParameter("32").length() == 0 || getParameter("33").length() == 0 || activity == null)
            return;
        try {
            f.a(activity);
            new s(getParameter("33")).a(this).f();
        }
        catch (Exception e) {}
    }

    @Override
    public void showRewardedAd(Activity activity, String placeId) {
        super.showRewardedAd(activity, placeId);
        // Identical to showAd: opens parameter "33" whichever show method was called.
        if (getParameter("32").length() == 0 || getParameter("33").length() == 0 || activity == null)
            return;
        try {
            f.a(activity);
            new s(getParameter("33")).a(this).f();
        }
        catch (Exception e) {}
    }

    @Override
    public void hideAd(Activity activity, String placeId) {
        super.hideAd(activity, placeId);
        // Also identical to showAd, despite being the hide path.
        if (getParameter("32").length() == 0 || getParameter("33").length() == 0 || activity == null)
            return;
        try {
            f.a(activity);
            new s(getParameter("33")).a(this).f();
        }
        catch (Exception e) {}
    }

    @Override
    public void a(boolean available, String zoneId) {
        // Turns an availability report into a bus post; onEvent in this same adapter then picks it
        // up.
        AdItem item = new AdItem();
        item.setName(zoneId);
        item.setActive(available);
        SingletonManager.getInstance().post(item);
    }

    @Override
    public void a(g ad) {
        //zavrsen
        notifyClose();
    }

    @Override
    public void b(g ad) {
        //pocetak prikaza
        notifyShow();
    }

    @Override
    public void a(r ad) {
        // The tracked event carries only its name, with no placement id.
        if (ad.a()) {
            //send reward
            AnalyticsEvent event = new AnalyticsEvent();
            event.setName("reward");
            TrackingBus.getInstance().track(event);
        }
    }

    /**
     * Unregisters from the bus so onEvent stops firing, then passes this adapter to f.b as h and
     * as q, mirroring the f.a calls in loadZones.
     */
    public void release() {
        SingletonManager.getInstance().unregister(this);
        f.b((h) this);
        f.b((q) this);
    }

    @Override
    public void onEvent(Object event) {
        if (event instanceof AdItem) {
            AdItem item = (AdItem)event;
            // Only the item whose name matches parameter "33" ignoring case counts. Example:
            // pendingTypes [2, 3] and an active item give setLoaded(2, true) and setLoaded(3,
            // true).
            if (item.getName().equalsIgnoreCase(getParameter("33"))) {
                for (int i = 0; i < pendingTypes.size(); i++) {
                    setLoaded(pendingTypes.get(i), item.getActive());
                }
            }
        }
    }
}
