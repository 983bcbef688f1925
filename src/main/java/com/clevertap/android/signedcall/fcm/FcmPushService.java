/*
 * Turns a call push delivered through FCM into SDK actions. getIntent packs an action string and a
 * CallConfig into a service intent. onStartCommand unpacks them and either publishes the push
 * phase on the pub/sub bus for an incoming call, or records a cancel and ends the call when it is
 * the current one. onCancel reads the shared SCPubSubState.callConfig to decide whether a cancel
 * concerns the ongoing call. Whatever the outcome, the service stops itself for the handled start
 * id and asks not to be recreated.
 */
package com.clevertap.android.signedcall.fcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;

/**
 * Handles a call push delivered by FCM. "incoming-call" starts the incoming flow on the FCM
 * channel; "cancel" marks the call as expired and, when it is the current call, ends it.
 */
public class FcmPushService extends Service {

    /**
     * getIntent and onStartCommand must use the same keys.
     */
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_CALL_CONFIG = "callConfig";

    /**
     * @param action "incoming-call" or "cancel"
     */
    public static Intent getIntent(Context context, String action, CallConfig callConfig) {
        Intent intent = new Intent(context, FcmPushService.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_CALL_CONFIG, callConfig);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String action = intent.getStringExtra(EXTRA_ACTION);
                // The config travels as its JSON string. JSON that cannot be read comes back as
                // null, and the push is then dropped.
                CallConfig callConfig = intent.getParcelableExtra(EXTRA_CALL_CONFIG);
                // A missing action or config ends this start quietly, without a log.
                if (action != null && callConfig != null) {
                    switch (action) {
                        case "incoming-call":
                            SCPubSubEventService.getInstance().publish(SCPubSubEvent.ON_CALL_PUSH_RECEIVED_PHASE,
                                    SignallingChannel.FCM, callConfig);
                            break;
                        case "cancel":
                            onCancel(callConfig);
                            break;
                        default:
                            SignedCallAPI.getLogger().debug("[SignedCall]", "Unknown FCM call action: " + action);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Failure while handling the FCM call push: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // This runs even after a failure, so every start id is handed back. The service stops
            // once its most recent start is handled.
            stopSelf(startId);
        }
        // The system does not recreate the service with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Records the call as expired; when it is the current call, the signalling observer ends it as
     * it ends a cancel that arrives on the socket.
     */
    private void onCancel(CallConfig callConfig) {
        String callId = callConfig.getCallId();
        // Recorded before the current-call check, so a cancel that arrives ahead of its incoming
        // push still lets FcmUtil.isFcmCallExpired drop that later push.
        FcmUtil.getInstance().setExpiredCallId(callId);

        CallConfig current = SCPubSubState.callConfig;
        // Only a cancel for the call in progress ends anything. For example, if the current id is
        // "a" and the cancel is for "b", the cancel is only recorded.
        if (current == null || callId == null || !callId.equals(current.getCallId())) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "FCM cancel recorded for call " + callId);
            return;
        }
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call " + callId + " is cancelled by the initiator (FCM)");
        SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
        // With no core state or socket config, recording the expired id is the only effect.
        if (coreState != null && coreState.getSocketConfig() != null) {
            coreState.getSocketConfig().getSigSockEventsObserver().onCancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
