package com.clevertap.android.signedcall.validation.deduplicator;

/**
 * Builds the {@link DeDuplicator} of an event type; the core state keeps one per type.
 */
public class DeDuplicatorFactory {

    /**
     * A new de-duplicator for events of the given type, dropping repeats within windowMs.
     */
    public static <T> DeDuplicator<T> getInstance(Class<T> type, long windowMs) {
        if (type == null) {
            throw new IllegalArgumentException("event type is required");
        }
        return new DeDuplicator<>(windowMs);
    }
}
