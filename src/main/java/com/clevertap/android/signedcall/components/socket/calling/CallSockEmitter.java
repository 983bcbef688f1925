package com.clevertap.android.signedcall.components.socket.calling;

import android.content.Context;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Emits the client's events on the call socket.
 */
public class CallSockEmitter {
    private final CallSockEventsObserver eventsObserver;
    private volatile Socket socket;

    /** The context is not needed by this emitter; the observer learns of local hangups. */
    public CallSockEmitter(Context context, CallSockEventsObserver eventsObserver) {
        this.eventsObserver = eventsObserver;
    }

    void setCallSocket(Socket socket) {
        this.socket = socket;
    }

    /** Tells the other party, through the server, that this client ended the call. */
    void hangup(String callId) {
        if (eventsObserver != null) {
            eventsObserver.onLocalHangup(callId);
        }
        emit("hangup", callId);
    }

    /** Asks the other party, through the server, to start the RTC session of the call. */
    void requestRtcSession(String callId) {
        emit("rtc-session-request", callId);
    }

    private void emit(String event, String callId) {
        Socket current = socket;
        if (current == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No call socket to emit " + event + " on");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("callId", callId);
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Call socket emit " + event + ": " + payload);
            current.emit(event, payload, (Ack) args -> SignedCallAPI.getLogger().verbose("[SignedCall]",
                    "Ack of " + event + ": " + (args != null && args.length > 0 ? args[0] : null)));
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to emit " + event + ": " + e.getLocalizedMessage());
        }
    }
}
