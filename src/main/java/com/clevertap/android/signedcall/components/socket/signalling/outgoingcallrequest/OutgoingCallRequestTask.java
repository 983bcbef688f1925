/*
 * Starts an outgoing call by sending a make-call request through the pub/sub event service.
 * processCallRequest first stores a default call config for this request in the static
 * SCPubSubState.callConfig. It then queues sendCallRequestToSignallingChannel on the CleverTap
 * async executor. That method reads the data store and annotations handler from coreState and
 * calls initiateCall. initiateCall either publishes EMIT_MAKE_CALL or, when microphone permission
 * is missing, sends a failure annotation. The completion listener fires afterwards, so
 * setOnCompleteListener must be called before the queued task runs.
 */
package com.clevertap.android.signedcall.components.socket.signalling.outgoingcallrequest;

import android.Manifest;
import android.content.Context;

import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.task.CTExecutorFactory;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import org.json.JSONObject;

public class OutgoingCallRequestTask implements IOutgoingCallRequestTask {

    private final Context context;
    private final SCCallRequest callRequest;
    private final SCCoreState coreState;
    private final SCPubSubEventService pubSubEventService;
    /**
     * Not final: it is assigned through setOnCompleteListener and read on the executor thread when
     * the send finishes.
     */
    private SCTaskCommand.OnCompleteListener onCompleteListener;

    public OutgoingCallRequestTask(Context context,
            SCCallRequest callRequest,
            SCCoreState coreState,
            SCPubSubEventService pubSubEventService) {
        this.context = context;
        this.callRequest = callRequest;
        this.coreState = coreState;
        this.pubSubEventService = pubSubEventService;
    }

    @Override
    public void execute() {
        processCallRequest();
    }

    /**
     * Returns an empty object when callOptions is null. org.json's put with a null value removes
     * the key rather than storing it, so a null initiator image also leaves the object empty.
     */
    private JSONObject getCustomMetaData(SCCallRequest.CallOptions callOptions) throws Exception {
        JSONObject metaData = new JSONObject();

        if (callOptions != null) {
            metaData.put("initiator_image", callOptions.getInitiatorImage());
        }

        return metaData;
    }

    @Override
    public void initiateCall(SCCallRequest callRequest, DataStore dataStore,
            SCAnnotationsHandler annotationsHandler) {

        try {

            OutgoingCallResponse callResponse = dataStore.getOutgoingCallResponse();
            String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
            String calleeCUID = callRequest.getCalleeInfo().getReceiverCuid();
            String callRequestContext = callRequest.getCallContext();

            // RECORD_AUDIO is the only permission checked; without it nothing is published to the
            // signalling channel.
            if (SignedCallUtils.hasPermissions(context, requiredPermissions)) {
                JSONObject makeCallData = new JSONObject();
                makeCallData.put("context", callRequestContext);
                makeCallData.put("cuid", calleeCUID);

                JSONObject metaData = getCustomMetaData(callRequest.getCallOptions());
                // customMetadata is omitted entirely when empty; for example, with no call options
                // or no initiator image the payload holds only context and cuid.
                if (metaData.length() > 0) {
                    makeCallData.put("customMetadata", metaData);
                }

                pubSubEventService.publish(SCPubSubEvent.EMIT_MAKE_CALL, makeCallData);
            } else {
                annotationsHandler.sendCallAnnotation(
                        callResponse, 2,
                        CallException.MicrophonePermissionNotGrantedException);
            }
        } catch (Exception e) {
            // Any exception, whether from building the JSON or from publishing, is logged and
            // swallowed here. The caller therefore still goes on to notify completion.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error while parsing the make-call response: " +
                    e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the async executor. The data store and annotations handler are read from coreState
     * at send time, not at construction. The completion listener is told once the request is sent.
     */
    private void sendCallRequestToSignallingChannel(SCCallRequest callRequest,
            SCCoreState coreState) {
        SignedCallAPI.getLogger().debug("[SignedCall]",
                "Signalling channel is setup, sending the call request to signalling channel");
        DataStore dataStore = coreState.getDataStore();
        SCAnnotationsHandler annotationsHandler = coreState.getCoreHandlers()
                .getAnnotationsHandler();

        initiateCall(callRequest, dataStore, annotationsHandler);
        // The listener fires once initiateCall returns, whichever branch ran and even after a
        // caught exception.
        sendOnCompleteEvent();
    }

    @Override
    public void processCallRequest() {
        // Written on the caller's thread before the task is queued, so this shared static is
        // already replaced when the async send starts.
        SCPubSubState.callConfig = CallConfig.getDefaultCallRequestConfig(callRequest, SCPubSubState.sessionConfig);
        CleverTapInstanceConfig ctAppConfig = SignedCallAPI.getInstance().getCleverTapConfig();
        // When the CleverTap config is null, nothing is queued. Neither the call request is sent
        // nor the completion listener told.
        if (ctAppConfig != null) {
            CTExecutorFactory.executors(ctAppConfig)
                    .postAsyncSafelyTask()
                    .execute("sendCallRequestToSignallingChannel", () -> {
                        sendCallRequestToSignallingChannel(callRequest, coreState);
                        return null;
                    });
        }
    }

    private void sendOnCompleteEvent() {
        if (this.onCompleteListener != null) {
            onCompleteListener.onComplete();
        }
    }

    @Override
    public void setOnCompleteListener(
            SCTaskCommand.OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

}
