/*
 * Turns the client's call actions into socket.io emits on the signalling socket held in a volatile
 * field, which setSignallingSocket replaces. Every method reads that field into a local before
 * checking and emitting, so the null check and the emit use the same socket. makeCall is the only
 * emit whose ack drives state. A good ack builds the outgoing CallConfig, makes it the current
 * call, publishes status and setup events, and opens the call screen. Any failure resets the call
 * state and sends a failure annotation.
 */
package com.clevertap.android.signedcall.components.socket.signalling;

import android.content.Context;
import android.content.Intent;

import com.clevertap.android.signedcall.components.socket.emitter.SignallingEmitter;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * Emits the client's call actions on the signalling socket and handles the make-call answer.
 * <p>
 * Ringing, answer and decline are not sent while the socket is down: their publishers cache them
 * in ActionCacheManager, and SigSockEventsObserver sends them after the next authentication.
 * Decline, cancel and miss of the current call end that call here, whether sent now or later.
 * A decline raises the called side's SC_END when it is sent.
 */
public class SigSockEmitter implements SignallingEmitter {
    private final Context context;
    private final SigSockEventsObserver eventsObserver;
    private final SCPubSubEventService pubSubEventService;
    /**
     * Null until setSignallingSocket runs. The field is volatile, so a socket set on one thread is
     * seen by emits made on another.
     */
    private volatile Socket socket;

    public SigSockEmitter(Context context, SigSockEventsObserver eventsObserver, SCPubSubEventService pubSubEventService) {
        // Only the application context is kept. It is later used to start the call activity and to
        // post notifications without an activity.
        this.context = context != null ? context.getApplicationContext() : null;
        this.eventsObserver = eventsObserver;
        this.pubSubEventService = pubSubEventService;
    }

    @Override
    public void setSignallingSocket(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void makeCall(JSONObject data) {
        Socket current = socket;
        // A missing socket or payload fails the request at once with
        // SignallingSocketConnectionRequiredException. connected() is not checked here, so a
        // socket that is set but down still gets the emit.
        if (current == null || data == null) {
            onCallRequestFailed(CallException.SignallingSocketConnectionRequiredException);
            return;
        }
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Emitting make-call: " + data);
        // The ack carries the server's answer to the call request. onMakeCallAck handles it on
        // whatever thread the socket library delivers acks on.
        current.emit("make-call", data, (Ack) args -> onMakeCallAck(args));
    }

    @Override
    public void ringing(SCCallEmitterDetails details) {
        emitIfConnected("ringing", details);
    }

    @Override
    public void answer(SCCallEmitterDetails details) {
        emitIfConnected("answer", details);
    }

    @Override
    public void decline(SCCallEmitterDetails details) {
        // The SC_END for a decline is pushed only when the emit goes out now. endIfCurrentCall
        // runs in both cases, so the local call ends even when the decline is sent later.
        if (emitIfConnected("decline", details)) {
            raiseDeclinedSystemEvent(details);
        }
        endIfCurrentCall(details);
    }

    @Override
    public void cancel(SCCallEmitterDetails details) {
        // Cancel and miss skip the connected() check. They are emitted whenever a socket object
        // and details exist, and are otherwise only logged.
        emit("cancel", details);
        endIfCurrentCall(details);
    }

    @Override
    public void miss(SCCallEmitterDetails details) {
        emit("miss", details);
        endIfCurrentCall(details);
    }

    @Override
    public void holdUnhold(JSONObject data) {
        Socket current = socket;
        // Hold changes are dropped without any callback when there is no socket or data.
        if (current == null || data == null) {
            return;
        }
        current.emit("hold-unhold", data, (Ack) args -> logAck("hold-unhold", args));
    }

    /**
     * Ends the call locally when the action closes the call in progress. Actions for other calls
     * (e.g. a busy decline of a second incoming call) leave the current call alone.
     */
    private void endIfCurrentCall(SCCallEmitterDetails details) {
        CallConfig current = SCPubSubState.callConfig;
        // The match is on callId only. Details with a null callId never match, so the current call
        // keeps running.
        if (details != null && current != null && details.getCallId() != null
                && details.getCallId().equals(current.getCallId()) && eventsObserver != null) {
            eventsObserver.endCall();
        }
    }

    /**
     * The called side's SC_END for a decline it sent (from the screen, the notification, a
     * microphone denial or a force-decline), with its reason. Read before the call ends, since a
     * busy decline names the call in progress.
     */
    private void raiseDeclinedSystemEvent(SCCallEmitterDetails details) {
        // details is non-null here, because emitIfConnected returns true only after emit has
        // checked it.
        SCSystemEventInfo eventInfo = new SCSystemEventInfo.Builder(details.getCallId(), details.getContext())
                .setSignallingChannel(details.getSignallingChannel())
                .setCallStatus(CallStatus.CALL_DECLINED)
                .setDeclineReason(details.getDeclineReason())
                .build();
        SignedCallAPI.getInstance().pushSCSystemEvent(SCSystemEvent.SC_END, eventInfo, SignedCallUtils.getNow());
    }

    /** @return whether the action was sent */
    private boolean emitIfConnected(String event, SCCallEmitterDetails details) {
        Socket current = socket;
        // connected() is checked only on this path, so ringing, answer and decline are the actions
        // held back while the link is down. Returning false also lets decline skip its SC_END.
        if (current == null || !current.connected()) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Signalling socket is not connected, " + event + " is sent once it reconnects");
            return false;
        }
        return emit(event, details);
    }

    private boolean emit(String event, SCCallEmitterDetails details) {
        Socket current = socket;
        if (current == null || details == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to emit " + event + ": no signalling socket or call details");
            return false;
        }
        // toJson is called at send time, so the payload includes a decline reason set on details
        // just before.
        JSONObject payload = details.toJson();
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Emitting " + event + ": " + payload);
        current.emit(event, payload, (Ack) args -> logAck(event, args));
        return true;
    }

    private void logAck(String event, Object... args) {
        // socket.io passes the ack values as varargs. Only the first one is logged, and an empty
        // ack logs null.
        Object response = args != null && args.length > 0 ? args[0] : null;
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Ack of " + event + ": " + response);
    }

    /**
     * {"status":"ok","call":{...}} places the call and opens the outgoing screen; anything else
     * means the server could not reach the receiver.
     */
    private void onMakeCallAck(Object... args) {
        try {
            Object response = args != null && args.length > 0 ? args[0] : null;
            SignedCallAPI.getLogger().debug("[SignedCall]", "make-call response: " + response);
            JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
            // Any of these yields null and a CalleeUnavailableException failure: an ack that is
            // not a JSONObject, a status other than "ok", or "ok" with no call object. For
            // example, {"status":"ok"} on its own fails.
            JSONObject call = json != null && "ok".equals(json.optString("status")) ? json.optJSONObject("call") : null;
            if (call == null) {
                onCallRequestFailed(CallException.CalleeUnavailableException);
                return;
            }
            // The call object is tagged as an outgoing socket call before parsing. onIncomingCall
            // adds the same two fields with "incoming" on the receiving side.
            call.put("callDirection", "outgoing");
            call.put("signallingChannel", SignallingChannel.SOCKET.name());
            CallConfig callConfig = CallConfig.createInstance(call, null);
            if (callConfig == null) {
                onCallRequestFailed(CallException.CalleeUnavailableException);
                return;
            }
            onCallPlaced(callConfig);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error while handling the make-call response: " + e.getLocalizedMessage());
            onCallRequestFailed(CallException.CalleeUnavailableException);
        }
    }

    private void onCallPlaced(CallConfig callConfig) {
        // Set before anything is published or started, so every later step here runs with this
        // call already current.
        SCPubSubState.callConfig = callConfig;
        SCPubSubState.getEpochStore().setCallInitEndEpoch();
        DataStore dataStore = DataStore.getInstance();
        dataStore.setClientBusyOnVoIP(true);
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_IS_PLACED);
        // This is the same annotation call as onCallRequestFailed, but with 1 and no exception,
        // where a failure passes 2 and the exception.
        SCAnnotationsHandler.getInstance().sendCallAnnotation(dataStore.getOutgoingCallResponse(), 1, null);

        SCSystemEventInfo eventInfo = new SCSystemEventInfo.Builder(callConfig.getCallId(), callConfig.getCallContext())
                .setSignallingChannel(SignallingChannel.SOCKET)
                .build();
        SignedCallAPI.getInstance().pushSCSystemEvent(SCSystemEvent.SC_OUTGOING, eventInfo, SignedCallUtils.getNow());
        // the SIP page loads while it rings, as on the callee's side
        pubSubEventService.publish(SCPubSubEvent.ON_CALL_SETUP_PHASE, callConfig);

        if (context != null) {
            Intent intent = SignedCallActivity.getStartIntent(context, callConfig);
            // The stored context is the application context, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            CallNotificationHandler.getInstance(context).showCallNotification(context, callConfig, "outgoing");
        }
    }

    private void onCallRequestFailed(BaseException exception) {
        // Clears the call state first, then sends the failure annotation and resets the call
        // flags. This runs for a missing socket or payload, a failed or malformed ack, and any
        // exception while handling the ack.
        SCPubSubState.resetCallSpecificStates();
        SCAnnotationsHandler.getInstance().sendCallAnnotation(DataStore.getInstance().getOutgoingCallResponse(), 2, exception);
        SignedCallAPI.getInstance().resetCallFlags(0);
    }
}
