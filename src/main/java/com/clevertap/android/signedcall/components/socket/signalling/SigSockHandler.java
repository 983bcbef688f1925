/*
 * Manages the signalling socket for calls. It opens a Socket.IO connection to the signalling host
 * and authenticates once connected. It passes incoming server events to a
 * SignallingEventsObserver, and it sends outgoing call events that arrive through the pub/sub
 * service. The class is a lazily created singleton whose constructor subscribes one listener to
 * seven EMIT_* events, each forwarded to the matching SignallingEmitter method. connectSocket gets
 * the socket from SocketIOManager, gives it to the emitter, then connects and attaches listeners.
 * Incoming call-state events are checked against the call id in SCPubSubState.callConfig before
 * the observer hears of them.
 */
package com.clevertap.android.signedcall.components.socket.signalling;

import android.content.Context;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.components.socket.SCSocketUtil;
import com.clevertap.android.signedcall.components.socket.emitter.SignallingEmitter;
import com.clevertap.android.signedcall.components.socket.observers.SignallingEventsObserver;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.models.SignedCallSocketConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Objects;

import org.json.JSONObject;

public class SigSockHandler extends SignallingSocketHandler {
    /**
     * Replaced on every connectSocket call and null until the first one, which is why connect and
     * disconnectSocket check for null.
     */
    private Socket socket;
    private SignallingEventsObserver signallingEventsObserver;
    /**
     * Kept from the latest connectSocket call and sent by onConnect each time the socket connects,
     * so reconnects authenticate again with the same payload.
     */
    private JSONObject authData;
    private final SignallingEmitter sigSockEmitter;
    /**
     * Created once by getInstance; the arguments of later getInstance calls are ignored.
     */
    private static SigSockHandler INSTANCE;
    private final SCPubSubEventService pubSubEventService;
    /**
     * Casts the payload from retrievePayload(args) to the type each emitter method takes, so a
     * payload of another type throws ClassCastException here. Events not listed in the switch fall
     * through with no effect.
     */
    private final SCPubSubEventListener pubSubEventListener = new SCPubSubEventListener() {
        @Override
        public Class<?> getSubscriberClass() {
            return SigSockHandler.class;
        }

        @Override
        public void onEventTriggered(SCPubSubEvent event, Object... args) {
            switch (event) {
                case EMIT_MAKE_CALL:
                    // makeCall and holdUnhold take a raw JSONObject, while ringing, cancel, miss,
                    // decline and answer take SCCallEmitterDetails.
                    sigSockEmitter.makeCall((JSONObject) retrievePayload(args));
                    break;

                case EMIT_RINGING:
                    sigSockEmitter.ringing((SCCallEmitterDetails) retrievePayload(args));
                    break;

                case EMIT_CANCEL:
                    sigSockEmitter.cancel((SCCallEmitterDetails) retrievePayload(args));
                    break;

                case EMIT_MISS:
                    sigSockEmitter.miss((SCCallEmitterDetails) retrievePayload(args));
                    break;

                case EMIT_DECLINE:
                    sigSockEmitter.decline((SCCallEmitterDetails) retrievePayload(args));
                    break;

                case EMIT_ANSWER:
                    sigSockEmitter.answer((SCCallEmitterDetails) retrievePayload(args));
                    break;

                case EMIT_HOLD_UNHOLD:
                    sigSockEmitter.holdUnhold((JSONObject) retrievePayload(args));
                    break;
            }
        }
    };

    /**
     * Subscribes to pub/sub while the object is being built, so outgoing emit events are routed
     * from the moment the singleton exists, even before connectSocket has given the emitter a
     * socket.
     */
    private SigSockHandler(SignallingEmitter sigSockEmitter, SignallingEventsObserver signallingEventsObserver, SCPubSubStore pubSubStore) {
        this.sigSockEmitter = sigSockEmitter;
        this.signallingEventsObserver = signallingEventsObserver;
        this.pubSubEventService = pubSubStore.getPubSubEventService();
        setPubSubObservers();
    }

    /**
     * Does nothing if the socket is missing or already connected, so repeat calls neither send a
     * second connect request nor try to register handlers again.
     */
    private void connect() {
        if (socket != null && !socket.connected()) {
            socket.connect();
            SignedCallAPI.getLogger().debug("[SignedCall]", "Connection request to the signalling channel is sent!");
            registerEventHandlers(getContext());
        }
    }

    public static SigSockHandler getInstance(SignallingEmitter sigSockEmitter, SignallingEventsObserver signallingEventsObserver, SCPubSubStore pubSubStore) {
        if (INSTANCE == null) {
            INSTANCE = new SigSockHandler(sigSockEmitter, signallingEventsObserver, pubSubStore);
        }

        return INSTANCE;
    }

    /**
     * If the manager is retrying after a network loss or switch, disconnects the socket to stop
     * that retry loop. The socket is then no longer connected, so connect() sends a fresh connect
     * request.
     */
    private void invalidateSocketReconnection() {
        if (socket != null && socket.io()
                .isReconnecting()) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Socket is in a reconnection state due to network loss/switch. Invalidating the socket reconnection.");
            socket.disconnect();
        }
    }

    /**
     * Listeners are attached only when SocketIOManager reports a new socket instance, because
     * socket.on adds handlers rather than replacing them and a reused socket would otherwise fire
     * each handler twice. The call event names come from string resources, while connect,
     * disconnect and the reconnect_* names are built-in Socket.IO events.
     */
    private void registerEventHandlers(Context applicationContext) {
        if (SocketIOManager.getIsNewInstance() && signallingEventsObserver != null && applicationContext != null) {
            // Connection and call related events
            socket.on("disconnect", onDisconnect);
            socket.on("connect", onConnect);
            socket.on(applicationContext.getString(R.string.s_authenticated), onAuthenticate);
            socket.on(applicationContext.getString(R.string.s_unauthorized), onUnAuthorize);
            socket.on(applicationContext.getString(R.string.s_cancel), onCancel);
            socket.on(applicationContext.getString(R.string.s_decline), onDecline);
            socket.on(applicationContext.getString(R.string.s_miss), onMiss);
            socket.on(applicationContext.getString(R.string.s_incoming_call), onIncomingCall);
            socket.on(applicationContext.getString(R.string.s_ringing), onRinging);
            socket.on(applicationContext.getString(R.string.s_answer), onAnswer);
            socket.on(applicationContext.getString(R.string.s_hold_unhold), onHoldUnHold);

            // Network Reconnection related events
            socket.io()
                    .on("reconnect", onReconnect);
            socket.io()
                    .on("reconnect_attempt", onReconnectionAttempt);
            socket.io()
                    .on("reconnect_error", onReconnectError);
            socket.io()
                    .on("reconnect_failed", onReconnectFailed);
        }
    }

    @Override
    public Socket connectSocket(SignedCallSocketConfig socketConfig, String signallingDomain, JSONObject authData) {
        // signallingDomain is taken as a bare host, and the scheme is always https.
        String url = "https://" + signallingDomain;
        this.authData = authData;
        try {
            this.socket = SocketIOManager.getSocket(getIOOptions(socketConfig), url);
            invalidateSocketReconnection();
            injectSocketToConsumers(socket);
            SocketIOManager.setSocket(socket);
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Sending connection request to signalling channel: " + url);
            connect();
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Error while connecting the socket to signalling channel: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return socket;
    }

    @Override
    public void disconnectSocket() {
        if (socket != null) {
            SignedCallAPI.getLogger()
                    .verbose("[SignedCall]", "disconnecting socket connection from the signalling channel");
            socket.disconnect();
        }
    }

    @Override
    public void injectSocketToConsumers(Socket socket) {
        sigSockEmitter.setSignallingSocket(socket);
    }


    /**
     * The four reconnect listeners only log. Recovery then depends on the disconnect and connect
     * handlers.
     */
    Emitter.Listener onReconnect = args -> logSocketIOEvent(SCSocketUtil.EventType.ON, "reconnect", args);

    Emitter.Listener onReconnectionAttempt = args -> logSocketIOEvent(SCSocketUtil.EventType.ON, "reconnect_attempt", args);

    Emitter.Listener onReconnectError = args -> logSocketIOEvent(SCSocketUtil.EventType.ON, "reconnect_error", args);

    Emitter.Listener onReconnectFailed = args -> logSocketIOEvent(SCSocketUtil.EventType.ON, "reconnect_failed", args);

    /**
     * The observer cannot be null here because registerEventHandlers attaches this listener only
     * when an observer is present.
     */
    Emitter.Listener onDisconnect = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "disconnect", args);
        String reason = (String) retrievePayload(args);
        signallingEventsObserver.onDisconnect(reason);
    };

    /**
     * Sends the acknowledgement before notifying the observer. Only after this event does the
     * observer learn that the channel is usable; connecting alone is not enough.
     */
    Emitter.Listener onAuthenticate = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "authenticated", args);
        sendAck(getAckPayload(), args);
        SignedCallAPI.getLogger()
                .debug("[SignedCall]", "Connected to the signalling channel!");
        signallingEventsObserver.onAuthenticated();
    };

    /**
     * The server's error details are passed on as a JSONObject.
     */
    Emitter.Listener onUnAuthorize = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "unauthorized", args);
        JSONObject errors = (JSONObject) retrievePayload(args);
        signallingEventsObserver.onUnAuthorized(errors);
    };

    /**
     * The cancel payload is a bare call-id string, unlike decline, miss and ringing, which carry
     * JSON with a "callId" field. The event is ignored when there is no active callConfig or the
     * ids differ. The try block keeps a failed cast from escaping into the socket's event thread.
     */
    Emitter.Listener onCancel = args -> {
        try {
            logSocketIOEvent(SCSocketUtil.EventType.ON, "cancel", args);
            sendAck(getAckPayload(), args);

            if (SCPubSubState.callConfig != null) {
                String callIdFromPayload = (String) retrievePayload(args);
                if (!Objects.equals(SCPubSubState.callConfig.getCallId(), callIdFromPayload)) {
                    SignedCallAPI.getLogger()
                            .debug("[SignedCall]", "CallId mismatched, not handling cancel event!");
                    return;
                }

                signallingEventsObserver.onCancel();
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Error in cancel call event handling: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    };

    /**
     * A null payload yields a null id, which Objects.equals treats as a match only when the
     * current call id is also null.
     */
    Emitter.Listener onDecline = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "decline", args);
        sendAck(getAckPayload(), args);
        if (SCPubSubState.callConfig != null) {
            JSONObject callDetails = (JSONObject) retrievePayload(args);
            String callIdFromPayload = callDetails != null ? callDetails.optString("callId") : null;
            if (!Objects.equals(SCPubSubState.callConfig.getCallId(), callIdFromPayload)) {
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "CallId mismatched, not handling decline event!");
                return;
            }

            signallingEventsObserver.onDecline(callDetails);
        }
    };

    /**
     * Checks the call id the same way as decline, but the observer gets no payload here.
     */
    Emitter.Listener onMiss = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "miss", args);
        sendAck(getAckPayload(), args);
        if (SCPubSubState.callConfig != null) {
            JSONObject callDetails = (JSONObject) retrievePayload(args);
            String callIdFromPayload = callDetails != null ? callDetails.optString("callId") : null;

            if (!Objects.equals(SCPubSubState.callConfig.getCallId(), callIdFromPayload)) {
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "CallId mismatched, not handling miss event!");
                return;
            }

            signallingEventsObserver.onMiss();
        }
    };

    /**
     * The acknowledgement goes out before the SDK-enabled check, so the server gets an ack even
     * when the call is suppressed.
     */
    Emitter.Listener onIncomingCall = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "incoming_call", args);
        sendAck(getAckPayload(), args);

        if (!SignedCallAPI.getInstance()
                .isEnabled(getContext())) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "SDK is not ready to process the push, suppressing the push gracefully!");
            return;
        }

        // Unlike the call-state events, an incoming call is not compared with any current
        // callConfig.
        JSONObject json = (JSONObject) retrievePayload(args);
        if (json != null && signallingEventsObserver != null) {
            signallingEventsObserver.onIncomingCall(json);
        }
    };


    /**
     * Checks the call id the same way as decline and miss, so ringing for another call is dropped.
     */
    Emitter.Listener onRinging = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "ringing", args);
        sendAck(getAckPayload(), args);
        if (SCPubSubState.callConfig != null) {
            JSONObject callDetails = (JSONObject) retrievePayload(args);
            String callIdFromPayload = callDetails != null ? callDetails.optString("callId") : null;

            if (!Objects.equals(SCPubSubState.callConfig.getCallId(), callIdFromPayload)) {
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "CallId mismatched, not handling ringing event!");
                return;
            }

            signallingEventsObserver.onRinging();
        }
    };

    /**
     * Answer and hold-unhold skip the call-id check and depend only on the observer being present.
     */
    Emitter.Listener onAnswer = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "answer", args);
        sendAck(getAckPayload(), args);
        if (signallingEventsObserver != null) {
            signallingEventsObserver.onAnswer();
        }
    };

    /**
     * The hold state JSON is passed on as received; a null payload reaches the observer as null.
     */
    Emitter.Listener onHoldUnHold = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "hold-unhold", args);
        sendAck(getAckPayload(), args);
        if (signallingEventsObserver != null) {
            JSONObject data = (JSONObject) retrievePayload(args);
            signallingEventsObserver.onHoldUnHold(data);
        }
    };

    /**
     * Runs on the first connect and on every later one, re-sending the authentication request with
     * authData. The observer is told about the connection even when no context was available to
     * emit authentication.
     */
    Emitter.Listener onConnect = args -> {
        logSocketIOEvent(SCSocketUtil.EventType.ON, "connect", args);

        if (socket != null) {
            // emit authentication request
            logSocketIOEvent(SCSocketUtil.EventType.EMIT, "authentication", authData);
            if (getContext() != null) {
                socket.emit(getContext().getString(R.string.s_authentication), authData);
            }
        }

        signallingEventsObserver.onConnect();
    };

    /**
     * Subscribes the same listener to the seven EMIT_* events handled in its switch. When the
     * service is null, no subscription is made and outgoing events never reach the emitter.
     */
    @Override
    void setPubSubObservers() {
        if (pubSubEventService != null) {
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_MAKE_CALL, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_RINGING, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_CANCEL, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_MISS, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_DECLINE, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_ANSWER, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.EMIT_HOLD_UNHOLD, pubSubEventListener);
        }
    }
}
