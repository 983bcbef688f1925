package com.clevertap.android.signedcall.events;

/**
 * System events the SDK raises to the analytics SDK for each call.
 */
public enum SCSystemEvent {
    SC_INCOMING("SCIncoming"),
    SC_OUTGOING("SCOutgoing"),
    SC_END("SCEnd");

    private final String name;

    SCSystemEvent(String name) {
        this.name = name;
    }

    /** The event name pushed to the analytics SDK. */
    public String getName() {
        return name;
    }
}
