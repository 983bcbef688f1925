package com.clevertap.android.signedcall.components.socket.calling;

import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Singleton owning the call socket: a second Socket.IO connection, made per call with the call's
 * JWT, through which the two parties learn that the other one hung up. The call ends for the
 * server when either party emits "hangup" or drops its call socket.
 */
public class CallingSocketHandler {
    private static CallingSocketHandler INSTANCE;

    private final CallSockEmitter callSockEmitter;
    private final CallSockEventsObserver callSockEventsObserver;
    private final SCPubSubEventService pubSubEventService;
    private SCCoreState coreState;
    private Socket socket;
    private String callId;
    private String pendingRtcSessionCallId;
    private boolean hungUpByOtherParty;

    private final SCPubSubEventListener pubSubEventListener = new SCPubSubEventListener() {
        @Override
        public Class<?> getSubscriberClass() {
            return CallingSocketHandler.class;
        }

        @Override
        public void onEventTriggered(SCPubSubEvent event, Object... args) {
            if (event == SCPubSubEvent.DISCONNECT_CALLSOCK) {
                disconnect();
            }
        }
    };

    private CallingSocketHandler(CallSockEmitter callSockEmitter, CallSockEventsObserver callSockEventsObserver,
                                 SCPubSubStore pubSubStore) {
        this.callSockEmitter = callSockEmitter;
        this.callSockEventsObserver = callSockEventsObserver;
        this.pubSubEventService = pubSubStore.getPubSubEventService();
        if (pubSubEventService != null) {
            pubSubEventService.subscribe(SCPubSubEvent.DISCONNECT_CALLSOCK, pubSubEventListener);
        }
    }

    /** Arguments are used on the first call only, as for the signalling handler. */
    public static synchronized CallingSocketHandler getInstance(CallSockEmitter callSockEmitter,
                                                                CallSockEventsObserver callSockEventsObserver,
                                                                SCPubSubStore pubSubStore) {
        if (INSTANCE == null) {
            INSTANCE = new CallingSocketHandler(callSockEmitter, callSockEventsObserver, pubSubStore);
        }
        return INSTANCE;
    }

    /** The core state whose session is used when connect() gets none. */
    public synchronized void setCoreState(SCCoreState coreState) {
        this.coreState = coreState;
    }

    /**
     * Opens the call socket of the call to https://signallingDomain, authenticated by the call's
     * JWT. A socket left from an earlier call is closed first.
     *
     * @return the socket, or null when the call or session lacks what is needed
     */
    public synchronized Socket connect(CallConfig callConfig, SignedCallSessionConfig sessionConfig) {
        SignedCallSessionConfig session = sessionConfig != null ? sessionConfig
                : coreState != null ? coreState.getSessionConfig() : null;
        if (callConfig == null || callConfig.getCallJwt() == null || session == null
                || session.getSignallingDomain() == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Call socket can't be connected without the call JWT and the signalling domain");
            return null;
        }
        if (socket != null) {
            closeSocket();
        }
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.secure = true;
            options.reconnection = false;
            options.transports = new String[]{"websocket"};
            options.auth = Collections.singletonMap("callJwt", callConfig.getCallJwt());
            options.query = "callJwt=" + URLEncoder.encode(callConfig.getCallJwt(), "UTF-8");

            callId = callConfig.getCallId();
            hungUpByOtherParty = false;
            socket = IO.socket("https://" + session.getSignallingDomain(), options);
            registerEventHandlers(socket);
            callSockEmitter.setCallSocket(socket);
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Connecting the call socket for call " + callId);
            socket.connect();
        } catch (java.net.URISyntaxException | UnsupportedEncodingException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to open the call socket: " + e.getLocalizedMessage());
            socket = null;
        }
        return socket;
    }

    /**
     * Asks the other party to start the RTC session of the call, now or as soon as the call socket
     * is connected.
     */
    public synchronized void requestRtcSession(String callId) {
        if (socket != null && socket.connected() && callId != null && callId.equals(this.callId)) {
            callSockEmitter.requestRtcSession(callId);
        } else {
            pendingRtcSessionCallId = callId;
        }
    }

    /** Sends "hangup" unless the other party hung up first, then closes the call socket. */
    private synchronized void disconnect() {
        pendingRtcSessionCallId = null;
        if (socket == null) {
            return;
        }
        if (socket.connected() && !hungUpByOtherParty) {
            callSockEmitter.hangup(callId);
        }
        closeSocket();
    }

    private void closeSocket() {
        socket.disconnect();
        socket.off();
        socket = null;
        callId = null;
        callSockEmitter.setCallSocket(null);
    }

    private void registerEventHandlers(final Socket callSocket) {
        callSocket.on(Socket.EVENT_CONNECT, args -> onConnected(callSocket));
        callSocket.on(Socket.EVENT_DISCONNECT, args ->
                callSockEventsObserver.onDisconnect(args != null && args.length > 0 ? String.valueOf(args[0]) : null));
        callSocket.on(Socket.EVENT_CONNECT_ERROR, args -> SignedCallAPI.getLogger().debug("[SignedCall]",
                "Call socket connection error: " + (args != null && args.length > 0 ? args[0] : null)));
        callSocket.on("unauthorized", args -> callSockEventsObserver.onUnauthorized(payloadOf(args)));
        callSocket.on("rtc-session-request", args -> {
            sendAck(args);
            callSockEventsObserver.onRtcSessionRequest(payloadOf(args));
        });
        callSocket.on("hangup", args -> {
            sendAck(args);
            Object payload = payloadOf(args);
            // Marked before the observer ends the call, so the call-ended phase does not send a
            // hangup back.
            synchronized (CallingSocketHandler.this) {
                if (socket == callSocket && payload instanceof JSONObject
                        && callId != null && callId.equals(((JSONObject) payload).optString("callId", null))) {
                    hungUpByOtherParty = true;
                }
            }
            callSockEventsObserver.onHangup(payload);
        });
    }

    private synchronized void onConnected(Socket callSocket) {
        if (socket != callSocket) {
            return;
        }
        callSockEventsObserver.onConnect(callId);
        if (pendingRtcSessionCallId != null && pendingRtcSessionCallId.equals(callId)) {
            pendingRtcSessionCallId = null;
            callSockEmitter.requestRtcSession(callId);
        }
    }

    private Object payloadOf(Object[] args) {
        return args != null && args.length > 0 ? args[0] : null;
    }

    private void sendAck(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Ack) {
            ((Ack) args[args.length - 1]).call();
        }
    }
}
