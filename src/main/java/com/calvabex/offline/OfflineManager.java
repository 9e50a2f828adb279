/*
 * Registers one low-importance notification channel with the id offline.
 */
package com.calvabex.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channel for saving content to read offline.
 */
public class OfflineManager {

    public static void createNotificationChannel(Context context) {
        // IMPORTANCE_LOW shows its notifications without sound; creating the channel again with
        // the same id adds no second one.
        NotificationChannel channel = new NotificationChannel("offline", "Offline reading", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
