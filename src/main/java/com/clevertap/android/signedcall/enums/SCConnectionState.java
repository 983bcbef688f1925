package com.clevertap.android.signedcall.enums;

/**
 * Media connection state of the ongoing call.
 */
public enum SCConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
