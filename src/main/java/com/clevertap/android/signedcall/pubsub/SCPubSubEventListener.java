package com.clevertap.android.signedcall.pubsub;

/**
 * A subscriber of {@link SCPubSubEventService}.
 */
public interface SCPubSubEventListener {

    /** The class the subscriber belongs to (used in logs). */
    Class<?> getSubscriberClass();

    /** Called on the publisher's thread with the event's payload. */
    void onEventTriggered(SCPubSubEvent event, Object... args);
}
