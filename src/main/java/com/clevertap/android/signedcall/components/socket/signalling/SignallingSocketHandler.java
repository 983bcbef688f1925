package com.clevertap.android.signedcall.components.socket.signalling;

import android.content.Context;

import com.clevertap.android.signedcall.components.socket.SCSocketUtil;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.SignedCallSocketConfig;
import com.clevertap.android.signedcall.utils.DataStore;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the signalling socket handler: connection entry points plus the helpers its Socket.IO
 * listeners share (payload, ack, options, logging).
 */
public abstract class SignallingSocketHandler {

    /**
     * Connects to "https://" + signallingDomain and authenticates with authData once connected.
     */
    public abstract Socket connectSocket(SignedCallSocketConfig socketConfig, String signallingDomain, JSONObject authData);

    public abstract void disconnectSocket();

    /** Hands the socket to the components that emit on it. */
    public abstract void injectSocketToConsumers(Socket socket);

    /** Subscribes the handler to the pub-sub events it turns into socket emits. */
    abstract void setPubSubObservers();

    /** The application context, as stored in DataStore; null before any init or push. */
    protected Context getContext() {
        return DataStore.getInstance().getAppContext();
    }

    /**
     * Socket.IO options of the signalling socket. forceNew gives each socket its own manager, since
     * SocketIOManager already decides when a socket is reused.
     */
    protected IO.Options getIOOptions(SignedCallSocketConfig socketConfig) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.secure = true;
        options.transports = new String[]{"websocket"};
        if (socketConfig != null) {
            options.reconnection = socketConfig.isReconnection();
            options.reconnectionAttempts = socketConfig.getReconnectionAttempts();
            options.reconnectionDelay = socketConfig.getReconnectionDelay();
            options.timeout = socketConfig.getTimeout();
        } else {
            options.reconnection = true;
        }
        return options;
    }

    /** The first argument of a socket event, or null when there is none. */
    protected Object retrievePayload(Object[] args) {
        return args != null && args.length > 0 ? args[0] : null;
    }

    /** What the client answers to every server event that expects an ack. */
    protected Object getAckPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("status", "ok");
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to build the ack payload: " + e.getLocalizedMessage());
        }
        return payload;
    }

    /**
     * Calls the ack callback that Socket.IO passes as the last argument of an event, if the server
     * asked for one.
     */
    protected void sendAck(Object payload, Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Ack) {
            ((Ack) args[args.length - 1]).call(payload);
        }
    }

    protected void logSocketIOEvent(SCSocketUtil.EventType eventType, String eventName, Object... args) {
        StringBuilder details = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (arg != null && !(arg instanceof Ack)) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(arg);
                }
            }
        }
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Signalling socket " + eventType + " " + eventName
                + (details.length() > 0 ? ": " + details : ""));
    }
}
