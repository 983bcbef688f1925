/*
 * Looks up the calling socket handler through SignedCallAPI's core state each time it runs,
 * instead of holding one, and asks it to request an RTC session for the call stored in
 * SCPubSubState. The listener's boolean is true only when the request was handed to the handler. A
 * false result is the same case in which the failure event is published.
 */
package com.clevertap.android.signedcall.components.socket.calling;

import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;

/**
 * Run when a call is answered: asks the other party, over the call socket, to start the RTC
 * session of the current call. Publishes VOICE_EXCHANGE_FAILED when there is no call or calling
 * socket to ask with.
 */
public class InitiateRtcSessionRequestTask implements SCTaskCommand {
    private final SCPubSubEventService pubSubEventService;
    private OnCompleteListener onCompleteListener;

    public InitiateRtcSessionRequestTask(SCPubSubEventService pubSubEventService) {
        this.pubSubEventService = pubSubEventService;
    }

    @Override
    public void execute() {
        CallConfig callConfig = SCPubSubState.callConfig;
        CallingSocketHandler callingSocketHandler = getCallingSocketHandler();
        // All three conditions must hold. For example, a call config whose callId is still null
        // counts as not requested, so the listener gets false even though a handler exists.
        boolean requested = callConfig != null && callConfig.getCallId() != null && callingSocketHandler != null;
        if (requested) {
            callingSocketHandler.requestRtcSession(callConfig.getCallId());
        } else {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to request the RTC session: no call or calling socket");
            // If the event service is null, the publish is skipped, but the listener is still told
            // false.
            if (pubSubEventService != null) {
                pubSubEventService.publish(SCPubSubEvent.VOICE_EXCHANGE_FAILED);
            }
        }
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(requested);
        }
    }

    /**
     * Follows instance, then core state, then core handlers, and returns null at the first missing
     * link. execute therefore treats an SDK with no core state the same as a missing socket.
     */
    private CallingSocketHandler getCallingSocketHandler() {
        SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
        SCCoreHandlers coreHandlers = coreState != null ? coreState.getCoreHandlers() : null;
        return coreHandlers != null ? coreHandlers.getCallingSocketHandler() : null;
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }
}
