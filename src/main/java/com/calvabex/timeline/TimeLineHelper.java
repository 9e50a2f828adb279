package com.calvabex.timeline;

import android.app.Activity;

import com.calvabex.utils.UserPrefs;

public class TimeLineHelper {

    /**
     * A timeline can be built once the user has chosen its sections.
     */
    public static boolean canLoadTimeline(Activity activity) {
        return !UserPrefs.getTimelineSections().isEmpty();
    }
}
