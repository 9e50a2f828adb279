package com.calvabex.utils;

import android.content.Context;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ArticleTimeStamp {

    /**
     * The stored time is UTC; this shifts it into the given zone, e.g. "America/New_York".
     */
    public static Timestamp convertToLocalTime(Timestamp timestamp, String timeZone) {
        return new Timestamp(timestamp.getTime() + TimeZone.getTimeZone(timeZone).getOffset(timestamp.getTime()));
    }

    /**
     * "Dec 16, 2026 11:05 AM", or the date alone.
     */
    public static String getTimeStamp(Context context, Timestamp timestamp, boolean dateOnly) {
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? "MMM d, yyyy" : "MMM d, yyyy h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }
}
