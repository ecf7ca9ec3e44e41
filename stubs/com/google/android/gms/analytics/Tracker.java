// Stands in for com.google.android.gms.analytics.Tracker of Google Play services (play-services-analytics).
// Google Analytics is not here: each hit is written to the log (tag "GAv4").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Sends hits, with the screen name that was set. */
public class Tracker {
    private final String name;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        Log.i("GAv4", name + " hit: " + hit);
    }
}
