/*
 * A started service whose only work is in onTaskRemoved, which runs when the app's task is removed
 * from recents. Unless the session config says to persist the call on swipe off, it clears the
 * outgoing, ongoing and incoming call notifications, tells the VoIP lifecycle handler the call has
 * ended, and stops itself. Any exception is caught and logged at debug level.
 */
package com.clevertap.android.signedcall.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

public class SCTaskCleanupService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Builds a plain explicit intent for starting this service, with no extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, SCTaskCleanupService.class);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // This method will be called when the user swipes the app off from the recent task list.
        // Perform cleanup tasks here
        try {
            SignedCallSessionConfig config = SignedCallAPI.getInstance().getSignedCallConfig();
            // A missing config, or any other swipe-off behaviour, falls through to the full
            // cleanup.
            if (config != null && SignedCallInitConfiguration.SCSwipeOffBehaviour.PERSIST_CALL.equals(
                    config.getSwipeOffBehaviour())) {
                // dont clean up anything. Keep the on-going call. Do nothing.
                SignedCallAPI.getLogger().verbose("[SignedCall]",
                        "SDK is configured to persist the call on swipe off, nothing to cleanup");
                return;
            }

            SignedCallAPI.getLogger().verbose("[SignedCall]",
                    "SDK process is removed, initiating cleanup tasks");


            CallNotificationHandler callNotificationHandler =
                    CallNotificationHandler.getInstance(getApplicationContext());
            if (callNotificationHandler != null) {
                // Remove any call notifications
                callNotificationHandler.removeNotification("outgoing");
                callNotificationHandler.removeNotification("ongoing");
            }
            // The incoming notification is dismissed through SignedCallUtils rather than through
            // removeNotification.
            SignedCallUtils.dismissIncomingCallNotification(
                    getApplicationContext());

            // The core state may not exist yet; if so, the lifecycle callback is skipped and
            // cleanup continues.
            final SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
            if (coreState != null) {
                coreState.getCoreHandlers().getVoIPCallLifecycleHandler().onCallEndedPhase();
            }

            SignedCallAPI.getLogger().verbose("[SignedCall]", "Cleanup tasks completed successfully.");

            // Stop service once app swiped off
            stopSelf();
        } catch (Exception e) {
            // When an exception lands here, stopSelf has not been reached, so the service is left
            // running.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error occurred while handling cleanup: ", e);
        }
    }
}
