/* Stand-in for the analytics core SDK's notification helpers, answered by the system's notification state. */
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * A channel counts as enabled only when app notifications are on and the channel exists with
 * importance other than IMPORTANCE_NONE.
 */
public class CTXtensions {

    public static boolean areAppNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (!areAppNotificationsEnabled(context)) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
