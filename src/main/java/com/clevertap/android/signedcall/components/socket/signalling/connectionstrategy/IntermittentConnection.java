package com.clevertap.android.signedcall.components.socket.signalling.connectionstrategy;

import com.clevertap.android.signedcall.init.SignedCallAPI;

/**
 * Opens the signalling socket when it is needed (init, an FCM call push) instead of holding it
 * open; chosen when the init config does not allow a persistent socket connection.
 */
public class IntermittentConnection implements SignallingConnectionStrategy {

    public IntermittentConnection() {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "Signalling connection strategy: intermittent");
    }
}
