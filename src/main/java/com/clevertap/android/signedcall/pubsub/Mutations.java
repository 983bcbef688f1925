package com.clevertap.android.signedcall.pubsub;

/**
 * State changes reported by the SIP page through the JS bridge.
 */
public class Mutations {

    private final SCPubSubEventService pubSubEventService;
    private volatile boolean sipRegistered;

    public Mutations(SCPubSubEventService pubSubEventService) {
        this.pubSubEventService = pubSubEventService;
    }

    /** Records whether the SIP page registered with the SIP server. */
    public void setSipRegistered(boolean sipRegistered) {
        this.sipRegistered = sipRegistered;
    }
}
