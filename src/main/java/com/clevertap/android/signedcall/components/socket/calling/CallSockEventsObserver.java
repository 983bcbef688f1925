package com.clevertap.android.signedcall.components.socket.calling;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;

import org.json.JSONObject;

/**
 * Acts on the events of the call socket. A hangup by the other party ends the current call through
 * HANGUP_CALL, which the ongoing screen (or the back button manager) handles.
 */
public class CallSockEventsObserver {
    private final SCPubSubEventService pubSubEventService;
    private volatile String locallyEndedCallId;

    public CallSockEventsObserver(SCPubSubStore pubSubStore) {
        this.pubSubEventService = pubSubStore.getPubSubEventService();
    }

    void onConnect(String callId) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call socket is connected for call " + callId);
    }

    void onDisconnect(String reason) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call socket is disconnected: " + reason);
    }

    void onUnauthorized(Object payload) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call socket was refused: " + payload);
    }

    void onRtcSessionRequest(Object payload) {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "The other party requested the RTC session: " + payload);
    }

    /** Remembers the call this client hung up, so a crossing hangup from the other party is ignored. */
    void onLocalHangup(String callId) {
        locallyEndedCallId = callId;
    }

    /** Publishes HANGUP_CALL when the other party hung up the current call. */
    void onHangup(Object payload) {
        CallConfig callConfig = SCPubSubState.callConfig;
        String callId = payload instanceof JSONObject ? ((JSONObject) payload).optString("callId", null) : null;
        if (callConfig == null || callId == null || !callId.equals(callConfig.getCallId())
                || callId.equals(locallyEndedCallId)) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Ignoring a hangup that is not for the current call");
            return;
        }
        SignedCallAPI.getLogger().debug("[SignedCall]", "The other party hung up the call");
        pubSubEventService.publish(SCPubSubEvent.HANGUP_CALL);
    }
}
