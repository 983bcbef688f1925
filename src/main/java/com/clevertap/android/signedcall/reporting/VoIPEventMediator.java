/*
 * Turns VoIP call-status events from the pub-sub service into callbacks for the app's registered
 * status listener. init subscribes once to REPORT_VOIP_CALL_STATUS. Each event carries a
 * CallConfig and a VoIPCallStatus, which pass through the deduplicator, are wrapped in
 * SCCallStatusDetails, update the stored call state and are then handed to reportEvent. The
 * DataStore is shared and holds both the listener and the call state. No status is delivered until
 * init has run.
 */
package com.clevertap.android.signedcall.reporting;

import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.SCVoIPCallStatusListener;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallStatusDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.validation.deduplicator.DeDuplicator;

public class VoIPEventMediator implements IVoIPEventMediator {

    private final DataStore dataStore;
    private final SCPubSubEventService pubSubEventService;
    /**
     * Decides from call id, status and receipt time whether an event is new; rejected events are
     * dropped before any state change or callback.
     */
    private final DeDuplicator<VoIPCallStatus> deDuplicator;

    public VoIPEventMediator(
            SCPubSubEventService pubSubEventService, DataStore dataStore,
            DeDuplicator<VoIPCallStatus> deDuplicator
    ) {
        this.pubSubEventService = pubSubEventService;
        this.dataStore = dataStore;
        this.deDuplicator = deDuplicator;
    }

    private void invokeVoipCallStatusListener(SCCallStatusDetails callStatusDetails) {
        // The listener registered at the moment of posting gets the status.
        SCVoIPCallStatusListener listener = dataStore.getVoipCallStatusListener();
        // With no listener registered the status is simply discarded; the callback runs on the
        // main thread, not on the thread that published the event.
        if (listener != null) {
            SignedCallUtils.runOnMainThread(
                    () -> listener
                            .callStatus(callStatusDetails));
        }
    }

    private void resetActiveCallFlag(SCCallStatusDetails callStatusDetails) {
        try {
            // Only these four in-call statuses leave the stored state untouched; every other
            // status sets CLEANUP_CALL, so a CALL_RINGING event changes nothing while any status
            // outside this list triggers cleanup.
            if (callStatusDetails.getCallStatus() != VoIPCallStatus.CALL_IS_PLACED &&
                    callStatusDetails.getCallStatus() != VoIPCallStatus.CALL_ANSWERED &&
                    callStatusDetails.getCallStatus() != VoIPCallStatus.CALL_RINGING &&
                    callStatusDetails.getCallStatus() != VoIPCallStatus.CALL_IN_PROGRESS
            ) {
                if (dataStore != null) {
                    dataStore.setCallState(SCCallState.CLEANUP_CALL);
                }
            }
        } catch (Exception e) {
            // Errors here, including a null details argument, are only logged, so the event
            // handler that calls this method never fails because of it.
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Error occurred while resetting active call flag: ", e);
        }
    }

    @Override
    public void init() {
        // If no pub-sub service was supplied, init subscribes to nothing and no status ever
        // reaches the listener.
        if (pubSubEventService != null) {
            pubSubEventService.subscribe(SCPubSubEvent.REPORT_VOIP_CALL_STATUS,new SCPubSubEventListener() {
                @Override
                public Class<?> getSubscriberClass() {
                    return VoIPEventMediator.class;
                }

                @Override
                public void onEventTriggered(SCPubSubEvent eventName, Object... args) {
                    SCCallStatusDetails scCallStatusDetails = null;
                    try {
                        if (args != null && args.length > 0) {
                            // Only args[0] and args[1] are inspected; a single-argument event
                            // makes args[1] throw, which ends in the catch below just like a type
                            // mismatch.
                            if (args[0] instanceof CallConfig && args[1] instanceof VoIPCallStatus) {
                                CallConfig callConfig = (CallConfig) args[0];
                                VoIPCallStatus callStatus = (VoIPCallStatus) args[1];
                                String callId = callConfig.getCallId();
                                long timestamp = SignedCallUtils.getNow();

                                // The timestamp comes from the moment of receipt, so deduplication
                                // compares receipt times rather than times carried by the call.
                                if (!deDuplicator.shouldProcessEvent(callConfig.getCallId(),callStatus, timestamp)) {
                                    SignedCallAPI.getLogger().verbose("[SignedCall]", "Duplicate system event detected: " + callStatus + " for callId: " + callId + " at timestamp: " + timestamp);
                                    return;
                                }

                                scCallStatusDetails = new SCCallStatusDetails(callConfig, callStatus);
                                // The call state is updated before the listener callback is
                                // dispatched.
                                resetActiveCallFlag(scCallStatusDetails);
                                reportEvent(scCallStatusDetails);
                            } else {
                                throw new Exception("Invalid data types received for VOIP call status report");
                            }
                        } else {
                            throw new Exception("Insufficient data received for VOIP call status report");
                        }
                    } catch (Exception e) {
                        SignedCallAPI.getLogger().debug("[SignedCall]", e.getLocalizedMessage());
                        // When the failure came before the details were built, this argument is
                        // still null and the call ends in resetActiveCallFlag's own catch with
                        // only a log entry.
                        resetActiveCallFlag(scCallStatusDetails);
                    }
                }
            });
        }
    }

    @Override
    public void reportEvent(SCCallStatusDetails scCallStatusDetails) {
        // Callers of this public method reach the listener directly, without the deduplication and
        // call-state update applied to pub-sub events.
        invokeVoipCallStatusListener(scCallStatusDetails);
    }
}
