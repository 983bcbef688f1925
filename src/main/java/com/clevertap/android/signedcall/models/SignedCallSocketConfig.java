package com.clevertap.android.signedcall.models;

/**
 * Connection settings of the signalling socket, read when its Socket.IO options are built.
 */
public class SignedCallSocketConfig {

    private final boolean reconnection;
    private final int reconnectionAttempts;
    private final long reconnectionDelay;
    private final long timeout;

    /** Reconnects without limit, 1 s apart at first; 20 s connection timeout. */
    public SignedCallSocketConfig() {
        this.reconnection = true;
        this.reconnectionAttempts = Integer.MAX_VALUE;
        this.reconnectionDelay = 1000L;
        this.timeout = 20000L;
    }

    /** Whether the socket reconnects by itself after losing the connection. */
    public boolean isReconnection() {
        return reconnection;
    }

    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }

    /** Milliseconds before the first reconnection attempt. */
    public long getReconnectionDelay() {
        return reconnectionDelay;
    }

    /** Milliseconds a connection attempt may take. */
    public long getTimeout() {
        return timeout;
    }
}
