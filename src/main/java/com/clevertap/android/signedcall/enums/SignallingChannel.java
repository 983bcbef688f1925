package com.clevertap.android.signedcall.enums;

/**
 * The channel a call's signalling arrived on. toString() stays the constant's name.
 */
public enum SignallingChannel {
    FCM("fcm"),
    SOCKET("socket");

    private final String channelName;

    SignallingChannel(String channelName) {
        this.channelName = channelName;
    }

    /** Lower-case name sent as "channel" in the system events. */
    public String getChannelName() {
        return channelName;
    }
}
