/*
 * Holds pub/sub call events per call configuration until a consumer drains them: cacheEvent
 * appends to a concurrent FIFO queue keyed by CallConfig, getAllAndClearEvents hands back and
 * removes everything queued so far, and resetCache discards it all, all through the one shared
 * instance.
 */
package com.clevertap.android.signedcall.utils;

import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActionCacheManager {

    private static ActionCacheManager instance = new ActionCacheManager();

    private ActionCacheManager() {
    }

    public static ActionCacheManager getInstance() {
        if (instance == null) {
            instance = new ActionCacheManager();
        }
        return instance;
    }

    private final ConcurrentHashMap<CallConfig, Queue<SCEventCache>> callEventMap = new ConcurrentHashMap<>();

    public void cacheEvent(CallConfig callConfig, SCPubSubEvent event) {
        // putIfAbsent followed by get lets concurrent callers for the same config share one queue;
        // the null check covers the key being removed by a drain between the two calls, in which
        // case the event is dropped.
        callEventMap.putIfAbsent(callConfig, new ConcurrentLinkedQueue<>());
        Queue<SCEventCache> eventQueue = callEventMap.get(callConfig);
        if (eventQueue != null) {
            eventQueue.add(new SCEventCache(event));
        }
    }

    public void cacheEvent(CallConfig callConfig, SCPubSubEvent event, CallStatus.DeclineReason reason) {
        callEventMap.putIfAbsent(callConfig, new ConcurrentLinkedQueue<>());
        Queue<SCEventCache> eventQueue = callEventMap.get(callConfig);
        if (eventQueue != null) {
            eventQueue.add(new SCEventCache(event, reason));
        }
    }

    public Map<CallConfig, Queue<SCEventCache>> getAllAndClearEvents() {
        ConcurrentHashMap<CallConfig, Queue<SCEventCache>> localMap = new ConcurrentHashMap<>(callEventMap);
        // The map is copied first and then only the copied keys are removed, so a config first
        // cached after the copy stays for the next drain, while events added to an already-copied
        // queue still show up in the returned map because the queue objects are shared.
        callEventMap.keySet().removeAll(localMap.keySet());
        return localMap;
    }

    public void resetCache() {
        callEventMap.clear();
    }

    /**
     * Pairs an event with an optional decline reason, which is null for events cached without one;
     * toString then leaves the reason fields out.
     */
    public static class SCEventCache {

        private final SCPubSubEvent event;
        private final CallStatus.DeclineReason declineReason;

        public SCEventCache(SCPubSubEvent event) {
            this(event, null);
        }

        public SCEventCache(SCPubSubEvent event, CallStatus.DeclineReason reason) {
            this.event = event;
            this.declineReason = reason;
        }

        public CallStatus.DeclineReason getDeclineReason() {
            return declineReason;
        }

        public SCPubSubEvent getEvent() {
            return event;
        }

        @Override
        public String toString() {
            if (declineReason != null) {
                return "CallEvent{" + "event=" + event + ", declineReason=" + declineReason.getReason() + ", reasonCode=" + declineReason.getReasonCode() + '}';
            }
            return "CallEvent{" + "event=" + event + '}';
        }
    }
}
