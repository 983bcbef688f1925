/*
 * Builds and posts the SDK's call notifications for four types, "incoming", "outgoing", "ongoing"
 * and "missed", and cancels them by type. showCallNotification gets a builder from createBuilder,
 * keeps it in builders under the type, then posts it with the type as tag and the id from
 * getNotificationId. rebuildNotification reposts that kept builder, and removeNotification drops
 * it and cancels the same tag and id. getPendingIntent turns each tap or button intent into either
 * a broadcast for CallNotificationActionReceiver or an activity start. One process-wide instance
 * holds the NotificationManager.
 */
package com.clevertap.android.signedcall.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.receivers.CallNotificationActionReceiver;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the call notifications, one per type: "incoming", "outgoing", "ongoing" and "missed".
 * Each is posted under its type as tag and a fixed id, so removeNotification(type) finds it.
 */
public class CallNotificationHandler {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallNotificationHandler instance;

    private final NotificationManager notificationManager;
    /** The last builder of each type, kept for rebuildNotification. */
    private final Map<String, NotificationCompat.Builder> builders = new HashMap<>();

    private CallNotificationHandler(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized CallNotificationHandler getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, and only its application context, so the
            // singleton never holds on to an Activity.
            instance = new CallNotificationHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds and posts the notification of the given type for the call.
     */
    public void showCallNotification(Context context, CallConfig callConfig, String type) {
        // Null input posts nothing and reports nothing.
        if (context == null || callConfig == null || type == null) {
            return;
        }
        try {
            NotificationCompat.Builder builder = createBuilder(context, callConfig, type);
            // createBuilder returns null for an unknown type, so such a call posts nothing and
            // keeps no builder.
            if (builder == null) {
                return;
            }
            // builders is locked because show, rebuild and remove may run on different threads.
            // The builder is stored before posting, so a later rebuild finds it even if notify
            // throws.
            synchronized (builders) {
                builders.put(type, builder);
            }
            // The same tag and id as before replace the earlier notification of this type instead
            // of adding a second one. setOnlyAlertOnce keeps the replacement silent.
            notificationManager.notify(type, getNotificationId(type), builder.build());
        } catch (Exception e) {
            // Any failure, in building or in posting, is only logged; the caller is not told.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to show the " + type + " call notification", e);
        }
    }

    /**
     * Re-posts the last notification of the type (e.g. when the call screen goes to background).
     */
    public void rebuildNotification(Context context, String type) {
        NotificationCompat.Builder builder;
        synchronized (builders) {
            // The map holds only types shown since the last removeNotification of that type.
            builder = builders.get(type);
        }
        if (builder == null) {
            return;
        }
        // The channel is set again before reposting. Below Android O channelId is null and the
        // builder is left as it is.
        String channelId = SignedCallUtils.createNotificationChannel(context, null);
        if (channelId != null) {
            builder.setChannelId(channelId);
        }
        notificationManager.notify(type, getNotificationId(type), builder.build());
    }

    public void removeNotification(String type) {
        if (type == null) {
            return;
        }
        synchronized (builders) {
            // The builder is dropped first, so a later rebuildNotification cannot bring the
            // notification back.
            builders.remove(type);
        }
        int id = getNotificationId(type);
        // This cancel matches only a notification that has both this tag and this id.
        notificationManager.cancel(type, id);
        if ("incoming".equals(type)) {
            // Android 10 and 11 post the incoming notification untagged.
            notificationManager.cancel(id);
        }
    }

    /**
     * A PendingIntent for the intent: a broadcast for the action receiver, else an activity.
     */
    public PendingIntent getPendingIntent(Context context, Intent intent) {
        // FLAG_IMMUTABLE exists from Android M on. FLAG_UPDATE_CURRENT makes an existing matching
        // PendingIntent take this intent's extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The system matches PendingIntents by request code and intent, ignoring extras. Hashing
        // the action therefore keeps different actions to the same target apart. Intents without
        // an action all share code 0.
        int requestCode = intent.getAction() != null ? intent.getAction().hashCode() : 0;
        // Only an explicit intent naming the receiver class becomes a broadcast. The call screen
        // intent and the app's launch intent become activity starts.
        if (intent.getComponent() != null && CallNotificationActionReceiver.class.getName()
                .equals(intent.getComponent().getClassName())) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    private NotificationCompat.Builder createBuilder(Context context, CallConfig callConfig, String type) {
        // Below Android O there is no channel, so the constructor without a channel is used.
        String channelId = SignedCallUtils.createNotificationChannel(context, null);
        NotificationCompat.Builder builder = channelId != null
                ? new NotificationCompat.Builder(context, channelId)
                : new NotificationCompat.Builder(context);
        // These settings are shared by every type; the content text is the call's context string.
        builder.setSmallIcon(SignedCallUtils.getSmallNotificationIcon(context))
                .setContentText(callConfig.getCallContext())
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOnlyAlertOnce(true);

        Intent screenIntent = SignedCallActivity.getStartIntent(context, callConfig);
        // An activity started from a PendingIntent runs outside any Activity, so it needs
        // NEW_TASK. SINGLE_TOP reuses a call screen already on top rather than stacking another.
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent screen = getPendingIntent(context, screenIntent);
        // The cuids go into the titles. A missing party leaves the name out, e.g. an unknown
        // caller gives just "Incoming voice call".
        String from = callConfig.getFrom() != null ? callConfig.getFrom().getCuid() : null;
        String to = callConfig.getTo() != null ? callConfig.getTo().getCuid() : null;

        switch (type) {
            case "incoming":
                // High priority plus the full-screen intent let the call screen open at once.
                // Ongoing, with no auto-cancel, keeps the notification until removeNotification.
                // The buttons are Decline, then Answer.
                builder.setContentTitle("Incoming voice call" + (from != null ? " from " + from : ""))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setContentIntent(screen)
                        .setFullScreenIntent(screen, true)
                        .addAction(0, SignedCallUtils.getForegroundTintedText(context, R.string.sc_decline, R.color.red),
                                getPendingIntent(context,
                                        CallNotificationActionReceiver.getIntent(context, "Decline", callConfig)))
                        .addAction(0, SignedCallUtils.getForegroundTintedText(context, R.string.sc_accept, R.color.green),
                                getPendingIntent(context,
                                        CallNotificationActionReceiver.getIntent(context, "Answer", callConfig)));
                // The large icon is only the brand logo, with no fallback to the app icon.
                // getNotificationBitmap downloads only off the main thread, so on it only a cached
                // logo shows.
                String logoUrl = SignedCallAPI.getInstance().getSignedCallConfig() != null
                        && SignedCallAPI.getInstance().getSignedCallConfig().getBranding() != null
                        ? SignedCallAPI.getInstance().getSignedCallConfig().getBranding().getLogoUrl() : null;
                builder.setLargeIcon(SignedCallUtils.getNotificationBitmap(logoUrl, false, context));
                break;
            case "outgoing":
                // The title is e.g. "Calling" followed by the callee's cuid, and there is a single
                // Cancel button.
                builder.setContentTitle("Calling" + (to != null ? " " + to : ""))
                        .setOngoing(true)
                        .setContentIntent(screen)
                        .addAction(0, SignedCallUtils.getForegroundTintedText(context, R.string.sc_cancel, R.color.red),
                                getPendingIntent(context,
                                        CallNotificationActionReceiver.getIntent(context, "Cancel", callConfig)));
                break;
            case "ongoing":
                // setWhen takes the current time on each show, so posting "ongoing" again restarts
                // the chronometer from zero.
                builder.setContentTitle("Ongoing voice call")
                        .setOngoing(true)
                        .setUsesChronometer(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(screen)
                        .addAction(0, SignedCallUtils.getForegroundTintedText(context, R.string.sc_hangup, R.color.red),
                                getPendingIntent(context,
                                        CallNotificationActionReceiver.getIntent(context, "Hangup", callConfig)));
                break;
            case "missed":
                // Not ongoing and auto-cancelled, so a tap or swipe removes it; it has no buttons.
                builder.setContentTitle("Missed call from " + (from != null ? from : "unknown caller"))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true);
                // A tap opens the app's launcher activity, not the call screen. An app with no
                // launcher activity gets a notification with no tap action.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    builder.setContentIntent(getPendingIntent(context, launch));
                }
                break;
            default:
                // An unknown type yields null, which showCallNotification treats as nothing to
                // post.
                return null;
        }
        return builder;
    }

    /**
     * Each type has its own id; "missed" and any other string fall to 104. The tag, which is the
     * type, keeps notifications apart as well.
     */
    private static int getNotificationId(String type) {
        switch (type) {
            case "outgoing":
                return 101;
            case "ongoing":
                return 102;
            case "incoming":
                return 103;
            default:
                return 104;
        }
    }
}
