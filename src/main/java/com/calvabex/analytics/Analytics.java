package com.calvabex.analytics;

import android.util.Log;

/**
 * The analytics service is not rebuilt here: events are written to the log (tag "Analytics").
 */
public class Analytics {

    static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
