/*
 * The analytics service these events were sent to is not rebuilt here: the dispatcher only logs each event.
 */
package com.melteVan.helpers.analytics;

import android.util.Log;

import com.melteVan.models.events.AnalyticsEvent;

public class AnalyticsDispatcher {

    private static final String TAG = "AnalyticsDispatcher";

    private static AnalyticsDispatcher instance;

    public static synchronized AnalyticsDispatcher getInstance() {
        if (instance == null) {
            instance = new AnalyticsDispatcher();
        }
        return instance;
    }

    public void send(AnalyticsEvent event) {
        Log.i(TAG, event.getName() + " value=" + event.getValue() + " placement=" + event.getPlacementId());
    }
}
