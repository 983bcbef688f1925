/*
 * Builds the ongoing, full-screen "Incoming voice call" notification with Answer and Decline
 * actions, and can post it again later on a high-importance channel. Callers get the single
 * instance through getInstance, which also caches the NotificationManager. They then call
 * getIncomingCallNotification, which fills actionIntentMap before createNotification reads it. On
 * API 26 and later createNotification picks a channel and hands off to buildNotification, which
 * keeps its builder for rebuildNotification. Below API 26 the same notification is put together
 * inline without a channel, and that builder is not kept.
 */
package com.clevertap.android.signedcall.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.receivers.CallNotificationActionReceiver;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class IncomingCallNotificationHandler {

    /**
     * The one shared instance, created lazily on the first getInstance call.
     */
    private static IncomingCallNotificationHandler instance = null;
    /**
     * Static and set only together with the instance in getInstance, from the application context;
     * createChannel and rebuildNotification use it, so the handler must be obtained through
     * getInstance.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Holds the receiver intents under the keys "Answer" and "Decline". Being a HashMap, its
     * iteration order, and so the order the action buttons are added, does not follow insertion
     * order.
     */
    private final Map<String, Intent> actionIntentMap = new HashMap<>();
    /**
     * Set only by buildNotification, which runs on API 26 and later. While it is null,
     * rebuildNotification does nothing.
     */
    private NotificationCompat.Builder notificationBuilder;

    private IncomingCallNotificationHandler() {
    }

    @TargetApi(26)
    private Notification buildNotification(Context context, CallConfig callConfig,
            int requestCode, String logoUrl, PendingIntent pendingIntent, int flags, String channelId)
            throws JSONException {
        NotificationCompat.Builder mBuilder;

        // The content tap and the full-screen intent share one PendingIntent that opens the call
        // screen with no action, so the screen shows the ringing state rather than treating the
        // call as answered.
        mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentText(callConfig.getCallContext())
                .setContentTitle("Incoming voice call")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(SignedCallUtils.getSmallNotificationIcon(context))
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        // Only the "Decline" and "Answer" keys produce buttons; any other key in the map is
        // skipped.
        for (String key : actionIntentMap.keySet()) {
            switch (key) {
                case "Decline":
                    // Decline wraps the stored receiver intent. Answer ignores its stored intent
                    // and opens the call screen directly with the "callAnswer" action.
                    PendingIntent decline = CallNotificationHandler.getInstance(context)
                            .getPendingIntent(context, actionIntentMap.get(key));
                    mBuilder.addAction(0,
                            SignedCallUtils.getForegroundTintedText(context, R.string.sc_decline, R.color.red),
                            decline);
                    break;
                case "Answer":

                    Intent intent = getCallScreenIntent(context, callConfig, "callAnswer");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Uses the same requestCode as the content intent. It still gets its own
                    // PendingIntent, because PendingIntent matching compares the intent action
                    // ("callAnswer" here, none there) and not the extras.
                    PendingIntent answer = PendingIntent.getActivity(
                            context,
                            requestCode,
                            intent,
                            flags
                    );
                    mBuilder.addAction(0,
                            SignedCallUtils.getForegroundTintedText(context, R.string.sc_accept, R.color.green),
                            answer);
                    break;
            }
        }

        mBuilder.setLargeIcon(SignedCallUtils.getNotificationBitmap(logoUrl, true, context));
        // Kept so rebuildNotification can post this same content again on a different channel.
        notificationBuilder = mBuilder;
        return mBuilder.build();
    }

    @TargetApi(26)
    private String createChannel(int priority) {
        // Any priority other than IMPORTANCE_LOW keeps this high-importance channel.
        String id = "signed-call-channel-high-importance";
        NotificationChannel mChannel = new NotificationChannel(id, "Background Voice Channel",
                NotificationManager.IMPORTANCE_HIGH);

        // For example, createNotification passes IMPORTANCE_LOW while the app is in the
        // foreground, giving "signed-call-channel-low-importance".
        if (priority == NotificationManager.IMPORTANCE_LOW) {
            id = "signed-call-channel-low-importance";
            mChannel = new NotificationChannel(id, "Foreground Voice Channel",
                    NotificationManager.IMPORTANCE_LOW);
        }

        // Configure the notification channel.
        mChannel.setSound(null, null);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(mChannel);
        return id;
    }

    /**
     * Returns null when there is no session config or it has no branding; in that case it only
     * logs at debug level, so callers must handle a null notification.
     */
    private Notification createNotification(Context context, CallConfig callConfig) throws Exception {

        Notification notification = null;
        SignedCallSessionConfig config = SignedCallAPI.getInstance().getSignedCallConfig();

        if (config != null && config.getBranding() != null) {
            String logoUrl = config.getBranding().getLogoUrl();
            // The millisecond clock is narrowed to int, so the value wraps and can be negative. It
            // serves as the shared request code for this build's content and Answer intents.
            int requestCode = (int) System.currentTimeMillis();
            // FLAG_IMMUTABLE is added only on API 23 (M) and later. FLAG_UPDATE_CURRENT replaces
            // the extras of a matching existing PendingIntent with this call's config.
            int flags =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT;

            Intent intent = getCallScreenIntent(context, callConfig, null);
            // SINGLE_TOP reuses a call screen already at the top instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    flags
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An app in the background gets the high-importance channel; an app in the
                // foreground gets the low one.
                String channelId = createChannel(SignedCallUtils.isAppInBackground() ?
                        NotificationManager.IMPORTANCE_HIGH :
                        NotificationManager.IMPORTANCE_LOW);
                notification = buildNotification(context, callConfig, requestCode, logoUrl, pendingIntent, flags,
                        channelId);

            } else {

                // Before API 26 the builder takes no channel id and is not stored, so
                // rebuildNotification cannot re-post notifications built here.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(SignedCallUtils.getSmallNotificationIcon(context))
                        .setContentText(callConfig.getCallContext())
                        .setContentTitle("Incoming voice call")
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setFullScreenIntent(pendingIntent, true)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_CALL);

                for (String key : actionIntentMap.keySet()) {
                    switch (key) {
                        case "Decline":
                            PendingIntent decline = CallNotificationHandler.getInstance(context)
                                    .getPendingIntent(context, actionIntentMap.get(key));
                            mBuilder.addAction(0,
                                    SignedCallUtils.getForegroundTintedText(context, R.string.sc_decline,
                                            R.color.red),
                                    decline);
                            break;
                        case "Answer":

                            Intent answerIntent = getCallScreenIntent(context, callConfig, "callAnswer");
                            answerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent answer = PendingIntent.getActivity(
                                    context,
                                    requestCode,
                                    answerIntent,
                                    flags
                            );
                            mBuilder.addAction(0,
                                    SignedCallUtils.getForegroundTintedText(context, R.string.sc_accept, R.color.green),
                                    answer);
                            break;
                    }
                }

                // The large icon is set only when a logo URL exists.
                if (logoUrl != null) {
                    mBuilder.setLargeIcon(SignedCallUtils.getNotificationBitmap(logoUrl, true, context));
                }
                notification = mBuilder.build();
            }
        } else {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Signed Call config is not available to render the largeIcon over call notification");
        }
        return notification;
    }

    /**
     * A null action leaves the intent's action unset. putExtras writes callConfig again under the
     * same key that getStartIntent already used.
     */
    private Intent getCallScreenIntent(Context context, CallConfig callConfig, String action) {
        Intent intent = SignedCallActivity.getStartIntent(context, callConfig);
        if (action != null) {
            intent.setAction(action);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("callConfig", callConfig);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The context is used only on the first call, to obtain the system NotificationManager.
     */
    public static IncomingCallNotificationHandler getInstance(Context context) {

        if (instance == null) {
            instance = new IncomingCallNotificationHandler();
            mNotificationManager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return instance;
    }

    /**
     * Replaces both map entries on every call, so the actions always target the latest callConfig.
     * It returns null in the cases described for createNotification.
     */
    public Notification getIncomingCallNotification(Context context, CallConfig callConfig)
            throws Exception {

        actionIntentMap.put("Answer", CallNotificationActionReceiver.getIntent(context, "Answer", callConfig));
        actionIntentMap.put("Decline", CallNotificationActionReceiver.getIntent(context, "Decline", callConfig));
        return createNotification(context, callConfig);
    }

    public void rebuildNotification(Context context) {
        // re-post the incoming call notification on a high-importance channel
        if (notificationBuilder != null) {
            // Takes its channel from SignedCallUtils rather than createChannel. A null id leaves
            // the builder on its previous channel.
            String channelId =
                    SignedCallUtils.createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH);
            if (channelId != null) {
                notificationBuilder.setChannelId(channelId);
            }
            // On API 29 and 30 the notification is posted with id 103 and no tag; on other
            // versions it uses tag "incoming" with id 103. Since tag and id together identify a
            // notification, the two branches address different entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mNotificationManager.notify(103, notificationBuilder.build());
            } else {
                mNotificationManager.notify("incoming", 103, notificationBuilder.build());
            }
        }
    }
}
