package com.clevertap.android.signedcall.pubsub;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's pub-sub bus (singleton). publish() calls the event's subscribers synchronously on the
 * caller's thread, in subscription order.
 */
public class SCPubSubEventService {

    private static SCPubSubEventService instance;
    private final Map<SCPubSubEvent, CopyOnWriteArrayList<SCPubSubEventListener>> listeners =
            new ConcurrentHashMap<>();

    private SCPubSubEventService() {
    }

    public static synchronized SCPubSubEventService getInstance() {
        if (instance == null) {
            instance = new SCPubSubEventService();
        }
        return instance;
    }

    /**
     * Adds the listener to the event; a listener already subscribed to it is ignored.
     */
    public void subscribe(SCPubSubEvent event, SCPubSubEventListener listener) {
        if (event == null || listener == null) {
            return;
        }
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    }

    public void unsubscribe(SCPubSubEvent event, SCPubSubEventListener listener) {
        if (event == null || listener == null) {
            return;
        }
        List<SCPubSubEventListener> list = listeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Calls every listener of the event with the payload. The listeners are taken from a copy, so
     * they may unsubscribe (or subscribe others) while being called; a listener that throws is
     * logged and the rest are still called.
     */
    public void publish(SCPubSubEvent event, Object... args) {
        if (event == null) {
            return;
        }
        List<SCPubSubEventListener> list = listeners.get(event);
        if (list == null || list.isEmpty()) {
            return;
        }
        for (SCPubSubEventListener listener : new ArrayList<>(list)) {
            try {
                listener.onEventTriggered(event, args);
            } catch (RuntimeException e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Subscriber "
                        + listener.getSubscriberClass() + " failed on " + event, e);
            }
        }
    }

    /** The number of listeners subscribed to the event. */
    public int getSubscriberCount(SCPubSubEvent event) {
        List<SCPubSubEventListener> list = event != null ? listeners.get(event) : null;
        return list != null ? list.size() : 0;
    }
}
