/*
 * Registers three push-message channels with NotificationManager under the ids default,
 * custom_sound and do_not_disturb. NotificationChannel needs API 26 or later.
 */
package com.calvabex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

/**
 * The notification channels of the push messages.
 */
public class FCMTopicManager {

    public static void createDefaultChannel(Context context) {
        createChannel(context, new NotificationChannel("default", "News alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void createCustomSoundChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("custom_sound", "News alerts with sound", NotificationManager.IMPORTANCE_HIGH);
        // Uses the device's default notification sound.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
        createChannel(context, channel);
    }

    public static void createDNDChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("do_not_disturb", "Urgent alerts", NotificationManager.IMPORTANCE_HIGH);
        // Asks for this channel's alerts to pass through Do Not Disturb.
        channel.setBypassDnd(true);
        createChannel(context, channel);
    }

    /**
     * Creating a channel whose id already exists does not add a second one, so these may be called
     * on every start.
     */
    private static void createChannel(Context context, NotificationChannel channel) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
