package com.clevertap.android.signedcall.components.socket.signalling.outgoingcallrequest;

import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;

/**
 * Task that turns an outgoing call request into a make-call on the signalling channel.
 */
public interface IOutgoingCallRequestTask extends SCTaskCommand {

    /** Prepares the call config and hands the request to the signalling channel. */
    void processCallRequest();

    /** Checks the microphone permission and publishes the make-call, or reports the failure. */
    void initiateCall(SCCallRequest callRequest, DataStore dataStore, SCAnnotationsHandler annotationsHandler);
}
