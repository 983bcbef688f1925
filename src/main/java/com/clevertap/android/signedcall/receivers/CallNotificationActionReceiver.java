/*
 * Turns clicks on the call notification's action buttons into call actions. Each intent built by
 * getIntent carries an action string and the CallConfig it was made for. onReceive drops the click
 * when no call is current or the config is for another call, and lets "Answer" through only once
 * per call. A shown call screen gets the action on the main thread through the weakly held
 * listener. Otherwise handleWithoutCallScreen acts directly: it opens the call screen, publishes a
 * status and decline or cancel, or asks the call controller to hang up.
 */
package com.clevertap.android.signedcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.clevertap.android.signedcall.callmanagement.SCCallController;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.CallNotificationAction;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SocketIOManager;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

import java.lang.ref.WeakReference;

/**
 * Receives the call notifications' action buttons ("Answer", "Decline", "Cancel", "Hangup") and
 * hands them to the call screen now shown. With no call screen the action is carried out here.
 */
public class CallNotificationActionReceiver extends BroadcastReceiver {

    /**
     * True once "Answer" was clicked for the current call, so repeated clicks are ignored. Reset
     * to false by the post-call cleanup.
     */
    public static boolean isAnswerClicked = false;

    /**
     * Held weakly so a destroyed call screen can still be collected; once get() returns null,
     * onReceive acts as if no screen is shown.
     */
    private static WeakReference<CallNotificationAction> actionListener;

    public static Intent getIntent(Context context, String action, CallConfig callConfig) {
        Intent intent = new Intent(context, CallNotificationActionReceiver.class);
        intent.setAction(action);
        // onReceive reads this key back; a null config is accepted and then applies to whatever
        // call is current.
        intent.putExtra("callConfig", callConfig);
        return intent;
    }

    /**
     * The call screen now shown registers itself here (held weakly).
     */
    public static void setCallNotificationActionListener(CallNotificationAction listener) {
        actionListener = listener != null ? new WeakReference<>(listener) : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();
        CallConfig callConfig = intent.getParcelableExtra("callConfig");
        // The shared current call is what counts. Example: an intent with no config extra skips
        // the comparison and acts on the current call, while any intent arriving with no current
        // call is dropped.
        CallConfig current = SCPubSubState.callConfig;
        // Actions of an earlier call's notification are dropped.
        if (current == null || (callConfig != null && !current.equals(callConfig))) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No matching call for the notification action " + action);
            return;
        }
        if ("Answer".equals(action)) {
            if (isAnswerClicked) {
                return;
            }
            // Set before dispatch, so a second "Answer" is ignored on both the listener path and
            // the direct path.
            isAnswerClicked = true;
        }
        SignedCallAPI.getLogger().debug("[SignedCall]", "Notification action clicked: " + action);

        final CallNotificationAction listener = actionListener != null ? actionListener.get() : null;
        // Both checks are needed: a listener left behind by a call screen whose activity is gone
        // falls through to direct handling.
        if (listener != null && SignedCallActivity.getInstance() != null) {
            // Listener callbacks touch views, so they are posted to the main thread.
            SignedCallUtils.runOnMainThread(() -> listener.onActionClick(action));
        } else {
            // Gets the shared config, not the extra, so handling still works when the intent
            // carried no config.
            handleWithoutCallScreen(context, action, current);
        }
    }

    private void handleWithoutCallScreen(Context context, String action, CallConfig callConfig) {
        switch (action) {
            case "Answer":
                Intent intent = SignedCallActivity.getStartIntent(context, callConfig);
                intent.setAction("callAnswer");
                // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
                // brings back an existing call screen instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                break;
            case "Decline":
                // Ringtone and notification go first, then the ring end time is recorded before
                // the status is reported.
                SoundPlayerUtils.getSoundPlayer().stopAudio(context);
                SignedCallUtils.dismissIncomingCallNotification(context);
                SCPubSubState.getEpochStore().setRingTimeEndEpoch();
                endCall(callConfig, SCPubSubEvent.EMIT_DECLINE, VoIPCallStatus.CALL_DECLINED);
                // With the socket down, the decline is also kept in ActionCacheManager alongside
                // the publish.
                if (!SocketIOManager.isSocketConnected()) {
                    ActionCacheManager.getInstance().cacheEvent(callConfig, SCPubSubEvent.EMIT_DECLINE);
                }
                break;
            case "Cancel":
                endCall(callConfig, SCPubSubEvent.EMIT_CANCEL, VoIPCallStatus.CALL_CANCELLED);
                break;
            case "Hangup":
                // With no controller, "Hangup" does nothing.
                SCCallController controller = SignedCallAPI.getInstance().getCallController();
                if (controller != null) {
                    controller.endCall();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports the status and sends the action; sending decline/cancel ends the call.
     */
    private void endCall(CallConfig callConfig, SCPubSubEvent emitEvent, VoIPCallStatus status) {
        // The status report is published before the emit event.
        SCPubSubEventService pubSubEventService = SCPubSubEventService.getInstance();
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, status);
        pubSubEventService.publish(emitEvent, SCCallEmitterDetails.createInstance(callConfig));
    }
}
