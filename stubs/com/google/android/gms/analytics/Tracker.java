/*
 * Stand-in for Google Analytics' Tracker: each hit is written to the log (tag "Tracker") instead
 * of being sent to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, trackingId + " " + params);
    }
}
