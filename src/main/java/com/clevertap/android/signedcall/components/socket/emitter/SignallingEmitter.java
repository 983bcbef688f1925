package com.clevertap.android.signedcall.components.socket.emitter;

import com.clevertap.android.signedcall.models.SCCallEmitterDetails;

import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * Sends the client's call actions on the signalling socket.
 */
public interface SignallingEmitter {

    /** Asks the server to place a call; data is {context, cuid, customMetadata?}. */
    void makeCall(JSONObject data);

    void ringing(SCCallEmitterDetails details);

    void answer(SCCallEmitterDetails details);

    void decline(SCCallEmitterDetails details);

    void cancel(SCCallEmitterDetails details);

    void miss(SCCallEmitterDetails details);

    /** Tells the other party the call is put on or taken off hold; data is {hold, cuid, callJwt}. */
    void holdUnhold(JSONObject data);

    /** The socket every later emit goes to. */
    void setSignallingSocket(Socket socket);
}
