package com.clevertap.android.signedcall.components.socket.observers;

import org.json.JSONObject;

/**
 * Receives the server's events on the signalling socket, after SigSockHandler has acked them and
 * matched them to the current call where needed.
 */
public interface SignallingEventsObserver {

    void onConnect();

    void onDisconnect(String reason);

    void onAuthenticated();

    void onUnAuthorized(JSONObject errors);

    void onIncomingCall(JSONObject callDetails);

    void onRinging();

    void onAnswer();

    void onDecline(JSONObject callDetails);

    void onCancel();

    void onMiss();

    void onHoldUnHold(JSONObject data);
}
