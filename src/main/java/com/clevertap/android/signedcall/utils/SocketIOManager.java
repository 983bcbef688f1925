package com.clevertap.android.signedcall.utils;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * Holds the signalling socket for the whole SDK, so that a new connection request to the same
 * server reuses it instead of opening a second one.
 */
public class SocketIOManager {
    private static Socket socket;
    private static String socketUrl;
    private static boolean isNewInstance;

    /**
     * Returns the held socket when it points at the same url, else builds a new one (replacing
     * the old). getIsNewInstance() then tells which of the two happened.
     */
    public static synchronized Socket getSocket(IO.Options options, String url) throws URISyntaxException {
        if (socket != null && url != null && url.equals(socketUrl)) {
            isNewInstance = false;
            return socket;
        }
        if (socket != null) {
            closeSocket();
        }
        socket = IO.socket(url, options);
        socketUrl = url;
        isNewInstance = true;
        return socket;
    }

    /** The held socket, or null. */
    public static synchronized Socket getSocket() {
        return socket;
    }

    public static synchronized void setSocket(Socket newSocket) {
        if (socket != newSocket) {
            socketUrl = null;
        }
        socket = newSocket;
    }

    /** True when the last getSocket(options, url) built a new socket rather than reusing one. */
    public static synchronized boolean getIsNewInstance() {
        return isNewInstance;
    }

    public static synchronized boolean isSocketConnected() {
        return socket != null && socket.connected();
    }

    /** True while the socket's manager is trying to reconnect after losing the connection. */
    public static synchronized boolean isSocketReconnecting() {
        return socket != null && socket.io().isReconnecting();
    }

    /**
     * Drops the current connection (and any pending reconnection) and connects again right away;
     * the socket authenticates again on connect.
     */
    public static synchronized void disconnectAndReconnect() {
        if (socket != null) {
            socket.disconnect();
            socket.connect();
        }
    }

    /** Disconnects the socket, removes its listeners and forgets it. */
    public static synchronized void resetSocketConfiguration() {
        if (socket != null) {
            closeSocket();
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Signalling socket configuration is reset");
        }
        socket = null;
        socketUrl = null;
        isNewInstance = false;
    }

    private static void closeSocket() {
        socket.disconnect();
        socket.off();
        socket.io().off();
    }
}
