package com.clevertap.android.signedcall.components.socket;

/**
 * Socket.IO helpers shared by the signalling and calling sockets.
 */
public class SCSocketUtil {

    /**
     * Direction of a logged socket event: sent by the client, or received from the server.
     */
    public enum EventType {
        EMIT,
        ON
    }
}
