package com.melteVan.reporting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records a clicked ad: its id joins the ';'-separated list of clicked ads that are not shown again.
 */
public class ClickReporter {

    private final Context context;

    public ClickReporter(Context context) {
        this.context = context;
    }

    public void report(String placementId, String kind, String actionId, String size) {
        SharedPreferences prefs = context.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
        String clicked = prefs.getString("com.cms.kovacnica.alladdclick", "");
        if (!(";" + clicked).contains(";" + placementId + ";")) {
            prefs.edit().putString("com.cms.kovacnica.alladdclick", clicked + placementId + ";").apply();
        }
    }
}
