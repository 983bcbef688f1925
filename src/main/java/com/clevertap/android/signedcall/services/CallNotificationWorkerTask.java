package com.clevertap.android.signedcall.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

/**
 * Expedited work (Android 12 and later) that posts the incoming call notification of the current
 * call and starts the ringtone. Posted under tag "incoming" and id 103, the pair that
 * IncomingCallNotificationHandler re-posts and the cleanup cancels.
 */
public class CallNotificationWorkerTask extends Worker {

    public CallNotificationWorkerTask(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        CallConfig callConfig = SCPubSubState.callConfig;
        if (callConfig == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No call to show the incoming call notification for");
            return Result.failure();
        }
        if (SCPubSubState.isAnswered) {
            // Answered before the work ran: nothing left to announce.
            return Result.success();
        }
        try {
            Notification notification = IncomingCallNotificationHandler.getInstance(context)
                    .getIncomingCallNotification(context, callConfig);
            if (notification == null) {
                return Result.failure();
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify("incoming", 103, notification);
            if (SCPubSubState.callConfig != callConfig || SCPubSubState.isAnswered) {
                // The call was answered or ended (and cleaned up) while the notification was built.
                notificationManager.cancel("incoming", 103);
                return Result.success();
            }
            SoundPlayerUtils.getSoundPlayer().startAudio(context);
            return Result.success();
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to post the incoming call notification", e);
            return Result.failure();
        }
    }
}
