package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ContentTable;

/**
 * Whether the user may open an item. Sign-in and the store's billing are not rebuilt here, so
 * no subscription is ever active: only a test's own call to setSubscribed marks the user as a
 * subscriber.
 */
public class Subscription {

    public static final int STATUS_NOT_ALLOWED = 0;
    public static final int STATUS_ALLOWED = 2;

    private static boolean subscribed = false;

    /**
     * For tests only; the app itself never calls it.
     */
    public static void setSubscribed(boolean isSubscribed) {
        subscribed = isSubscribed;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    /**
     * 2 when the user may play the item: a free one, or a paid one with an active subscription.
     */
    public static int getStatus(Context context, ContentTable.ContentItem item) {
        return !item.isPaid() || subscribed ? STATUS_ALLOWED : STATUS_NOT_ALLOWED;
    }

    public static String getStatusForAnalytics(ContentTable.ContentItem item) {
        if (subscribed)
            return "subscriber";
        return item.isPaid() ? "metered" : "anonymous";
    }
}
