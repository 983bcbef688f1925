package com.clevertap.android.signedcall.validation.deduplicator;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drops repeats of an event for the same call within a time window (milliseconds).
 *
 * @param <T> the event type
 */
public class DeDuplicator<T> {

    private final long windowMs;
    private final Map<Key, Long> processed = new ConcurrentHashMap<>();

    public DeDuplicator(long windowMs) {
        this.windowMs = windowMs;
    }

    /**
     * True (and the pair is recorded at timestamp) unless the same (callId, event) pair was
     * processed less than the window before timestamp. Entries older than the window are dropped
     * on the way.
     */
    public synchronized boolean shouldProcessEvent(String callId, T event, long timestamp) {
        Iterator<Map.Entry<Key, Long>> it = processed.entrySet().iterator();
        while (it.hasNext()) {
            if (timestamp - it.next().getValue() >= windowMs) {
                it.remove();
            }
        }
        Key key = new Key(callId, event);
        Long seenAt = processed.get(key);
        if (seenAt != null && timestamp - seenAt < windowMs) {
            return false;
        }
        processed.put(key, timestamp);
        return true;
    }

    private static final class Key {
        private final String callId;
        private final Object event;

        Key(String callId, Object event) {
            this.callId = callId;
            this.event = event;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            return Objects.equals(callId, other.callId) && Objects.equals(event, other.event);
        }

        @Override
        public int hashCode() {
            return Objects.hash(callId, event);
        }
    }
}
