/*
 * Keeps enabled and loaded flags for each integer placement type, a string parameter map, an
 * active flag, a zone and a mode. It also provides lifecycle hooks (initAd, loadAd, showAd and
 * others) that do nothing here and are meant to be overridden. Enabling or disabling a placement
 * posts an AdEventMessage on EventBus keyed by the zone, so setZone should come first if listeners
 * need that key. notifyShow and notifyClose post "show" and "close" ActionEvents on
 * ActionEventBus.
 */
package com.melteVan.ads;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melteVan.ads.events.ActionEvent;
import com.melteVan.ads.events.AdEventMessage;
import com.melteVan.ads.nativeads.PlacementState;
import com.melteVan.nativeads.AdSlots;
import com.melteVan.core.bus.ActionEventBus;
import com.melteVan.core.events.EventBus;

import java.util.HashMap;

public class AdController {

    /**
     * Only types registered in the constructor are tracked; every getter and setter treats any
     * other type as absent.
     */
    private SparseArray<PlacementState> placementStates;

    private HashMap<String, String> parameters;

    private boolean active;

    private String zone;

    private int mode;

    public AdController() {
        placementStates = new SparseArray<>();
        parameters = new HashMap<>();
        active = false;
        mode = 0;

        // Each type starts disabled and not loaded; type 5 is never registered, so isEnabled(5) is
        // false and setEnabled(5, true) does nothing.
        placementStates.put(1, new PlacementState(false, false));
        placementStates.put(2, new PlacementState(false, false));
        placementStates.put(3, new PlacementState(false, false));
        placementStates.put(4, new PlacementState(false, false));
        placementStates.put(6, new PlacementState(false, false));
        placementStates.put(7, new PlacementState(false, false));

    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public ViewGroup createLayout(Activity activity, String id) {
        // Returns a new empty RelativeLayout; the id argument is not used.
        return new RelativeLayout(activity);
    }

    public AdSlots createAdView(Activity activity, String id) {
        // The base version returns null, so callers get no view unless a subclass overrides it.
        return null;
    }

    public void initAd(Activity activity, String id) {

    }

    public void loadAd(Activity activity, int placementID) {

    }

    public void onPause() {

    }

    public void onStart(Activity activity) {

    }

    public void hideAd(Activity activity, String id) {

    }

    public void showRewardedAd(Activity activity, String id) {

    }

    public void showAd(Activity activity, String id) {

    }

    public void putParameter(String parameter, String value) {
        parameters.put(parameter, value);
    }

    String getParameter(String key) {
        // Missing keys and null values both come back as "", so callers can test length() without
        // a null check; getParameter("x") with no entry gives "".
        return parameters.get(key) != null ? parameters.get(key) : "";
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int m) {
        mode = m;
    }

    public boolean isEnabled(int type) {
        // Returns false both when the flag is off and when the type is not registered.
        return placementStates == null ? false : (placementStates.get(type) == null ? false : placementStates.get(type).isEnabled());
    }

    public void setEnabled(int type, boolean value) {
        // For an unregistered type nothing is stored and no event is posted.
        if (placementStates != null && placementStates.get(type) != null) {
            placementStates.get(type).setEnabled(value);

            // types 2 and 7 change state without a state event
            if (type != 2 && type != 7) {
                AdEventMessage event = new AdEventMessage();
                // The key is null if setZone was never called.
                event.setKey(zone);
                event.setAdType(type);
                EventBus.getInstance().post(event);
            }
        }
    }

    public boolean isLoaded(int type) {
        return placementStates == null ? false : (placementStates.get(type) == null ? false : placementStates.get(type).isLoaded());
    }

    public void setLoaded(int type, boolean value) {
        if (placementStates != null && placementStates.get(type) != null) {
            placementStates.get(type).setLoaded(value);
        }
    }

    public void notifyClose() {
        ActionEvent event = new ActionEvent();
        event.setAction("close");
        ActionEventBus.getInstance().post(event);
    }

    public void notifyShow() {
        ActionEvent event = new ActionEvent();
        event.setAction("show");
        ActionEventBus.getInstance().post(event);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * After this, no type is registered, so isEnabled and isLoaded return false and setEnabled and
     * setLoaded have no effect on this instance.
     */
    public void clear() {
        if (placementStates != null) {
            placementStates.clear();
        }

        if (parameters != null) {
            parameters.clear();
        }
    }
}
