package com.clevertap.android.signedcall.pubsub;

/**
 * Pairs the pub-sub bus with the mutations object, as handed to the SDK components.
 */
public class SCPubSubStore {

    private final SCPubSubEventService pubSubEventService;
    private final Mutations mutations;

    public SCPubSubStore(SCPubSubEventService pubSubEventService, Mutations mutations) {
        this.pubSubEventService = pubSubEventService;
        this.mutations = mutations;
    }

    public SCPubSubEventService getPubSubEventService() {
        return pubSubEventService;
    }

    public Mutations getMutations() {
        return mutations;
    }
}
