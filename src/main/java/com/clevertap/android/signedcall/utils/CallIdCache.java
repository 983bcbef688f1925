package com.clevertap.android.signedcall.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Filters duplicate call pushes: a call id is processed once per time window (milliseconds).
 */
public class CallIdCache {

    private static CallIdCache instance;
    private final long windowMs;
    private final Map<String, Long> processedCallIds = new ConcurrentHashMap<>();

    private CallIdCache(long windowMs) {
        this.windowMs = windowMs;
    }

    /**
     * The shared cache; the window is the one given on first use.
     */
    public static synchronized CallIdCache getInstance(long windowMs) {
        if (instance == null) {
            instance = new CallIdCache(windowMs);
        }
        return instance;
    }

    /**
     * True (and the id is recorded at now) unless the id was already processed less than the
     * window before now. A null id is never processed.
     */
    public synchronized boolean shouldProcessCallId(String callId, long now) {
        if (callId == null) {
            return false;
        }
        Long seenAt = processedCallIds.get(callId);
        if (seenAt != null && now - seenAt < windowMs) {
            return false;
        }
        processedCallIds.put(callId, now);
        return true;
    }

    /** Drops the ids processed a window or more before now. */
    public synchronized void cleanupOldCallIds(long now) {
        Iterator<Map.Entry<String, Long>> it = processedCallIds.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() >= windowMs) {
                it.remove();
            }
        }
    }
}
