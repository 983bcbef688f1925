/*
 * Shows the incoming-call notification through a foreground service. onStartCommand reads the
 * CallConfig from its start intent and builds the notification with
 * IncomingCallNotificationHandler. It promotes the service to the foreground with that
 * notification and only then starts the ringtone. When there is no config or building fails, the
 * service stops itself, and both paths return START_NOT_STICKY so the system does not recreate it.
 * onDestroy removes the foreground notification.
 */
package com.clevertap.android.signedcall.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

/**
 * Foreground service that shows the incoming call notification on Android 10 and 11, where a
 * full-screen call notification from the background needs a foreground service. The notification
 * id 103 matches the one IncomingCallNotificationHandler re-posts on those versions. Stopped by
 * SignedCallUtils.dismissIncomingCallNotification.
 */
public class CallNotificationService extends Service {

    private static final int NOTIFICATION_ID = 103;

    public static Intent getIntent(Context context, CallConfig callConfig) {
        Intent intent = new Intent(context, CallNotificationService.class);
        intent.putExtra("callConfig", callConfig);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts a service; that counts as no call.
        CallConfig callConfig = intent != null ? intent.getParcelableExtra("callConfig") : null;
        Notification notification = null;
        try {
            if (callConfig != null) {
                notification = IncomingCallNotificationHandler.getInstance(getApplicationContext())
                        .getIncomingCallNotification(getApplicationContext(), callConfig);
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to build the incoming call notification", e);
        }
        if (notification == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No incoming call notification to show, stopping the service");
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The ringtone starts only after the notification is in the foreground, so it never rings
        // without a visible call.
        startForeground(NOTIFICATION_ID, notification);
        SoundPlayerUtils.getSoundPlayer().startAudio(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification posted by startForeground.
        stopForeground(true);
        super.onDestroy();
    }
}
