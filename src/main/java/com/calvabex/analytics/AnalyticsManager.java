package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not rebuilt here: the subscriber status and page views are written to
 * the log.
 */
public class AnalyticsManager {

    public static void setUserSubscriberStatus(String status) {
        Log.i(Analytics.TAG, "subscriber status: " + status);
    }

    public static void logPageView(Context context, String title, String url, String sectionName, String author) {
        Log.i(Analytics.TAG, "page view: " + title + " / " + url + " / " + sectionName + " / " + author);
    }
}
