/*
 * Writes screen views, events and a custom-dimensions note to the log under Analytics.TAG, joining
 * the arguments with slashes; nothing is sent anywhere.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not rebuilt here: screen views and events are written to the log.
 */
public class WhizGoogleAnalytics {

    public static void initCustomDimensions(Context context) {
        // Only the package name is logged, so context must not be null.
        Log.i(Analytics.TAG, "custom dimensions for " + context.getPackageName());
    }

    public static void logScreenView(String screenName, String sectionName, String contentTitle, String author) {
        Log.i(Analytics.TAG, "screen view: " + screenName + " / " + sectionName + " / " + contentTitle + " / " + author);
    }

    /**
     * Null arguments appear as the word null in the joined message.
     */
    public static void logEvent(String category, String action, String label, String sectionName, String contentTitle, String author) {
        Log.i(Analytics.TAG, "event: " + category + " / " + action + " / " + label + " / " + sectionName + " / " + contentTitle + " / " + author);
    }
}
