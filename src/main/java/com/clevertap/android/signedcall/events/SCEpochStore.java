/*
 * Records timing for one call as whole seconds since the Unix epoch and publishes each measurement
 * under a short key in epochMap. Start setters must run before their matching end setters.
 * Otherwise the ring end is skipped, and an init duration is taken from zero. Voice exchange time
 * accumulates over repeated start/end pairs, and drop-off needs both a ring end and a first voice
 * exchange. Readers get a copy of the map through getEpochMap.
 */
package com.clevertap.android.signedcall.events;

import java.util.HashMap;
import java.util.Map;

public class SCEpochStore {

    private int reconnectCount;
    private long callInitStartEpoch;
    private long callInitEndEpoch;
    private long ringTimeStartEpoch;
    private long ringTimeEndEpoch;
    private long firstVoiceExchangeEpoch;
    private long lastVoiceExchangeStartEpoch;
    private long totalVoiceExchangeDuration;
    private final Map<String, Long> epochMap = new HashMap<>();

    private long getNow() {
        // Integer division truncates milliseconds; 1700000000999 ms becomes 1700000000.
        return System.currentTimeMillis() / 1000;
    }

    public Map<String, Long> getEpochMap() {
        return new HashMap<>(epochMap); // Return a copy to avoid external modification
    }


    public void incrementReconnectCount() {
        // Pre-increment, so the first reconnect stores 1.
        epochMap.put("scrc", (long) ++reconnectCount);
    }

    public void setCallInitEndEpoch() {
        callInitEndEpoch = getNow();
        epochMap.put("sciwt_ee", callInitEndEpoch);
        // With no prior setCallInitStartEpoch the start is 0, so the duration equals the current
        // epoch seconds.
        epochMap.put("sciwt_d", callInitEndEpoch - callInitStartEpoch);
    }

    public void setCallInitStartEpoch() {
        callInitStartEpoch = getNow();
        epochMap.put("sciwt_se", callInitStartEpoch);
    }

    public void setDropOffDuration() {
        if (ringTimeEndEpoch > 0 && firstVoiceExchangeEpoch > 0) {
            // Drop-off is time from the first voice exchange until now, written only after ringing
            // ended and voice had started.
            epochMap.put("scdod", getNow() - firstVoiceExchangeEpoch);
        }
    }

    public void setRingTimeEndEpoch() {
        if (ringTimeStartEpoch == 0) return;

        ringTimeEndEpoch = getNow();
        epochMap.put("scrt_ee", ringTimeEndEpoch);
        epochMap.put("scrt_d", ringTimeEndEpoch - ringTimeStartEpoch);
    }

    public void setRingTimeStartEpoch() {
        ringTimeStartEpoch = getNow();
        epochMap.put("scrt_se", ringTimeStartEpoch);
    }

    public void setVoiceExchangeEndEpoch() {
        // No voice exchange ever started, so the total is recorded as 0.
        if (lastVoiceExchangeStartEpoch == 0) {
            epochMap.put("scved_total", 0L);
            return;
        }

        long currentDuration = getNow() - lastVoiceExchangeStartEpoch;
        // Adds each segment: start 100 and end 130 add 30, then start 200 and end 210 bring the
        // total to 40.
        totalVoiceExchangeDuration += currentDuration;
        epochMap.put("scved_total", totalVoiceExchangeDuration);
    }

    public void setVoiceExchangeStartEpoch() {
        // Only the first start is kept; later starts update lastVoiceExchangeStartEpoch alone.
        if (firstVoiceExchangeEpoch == 0) {
            firstVoiceExchangeEpoch = getNow();
        }
        lastVoiceExchangeStartEpoch = getNow();
    }

    @Override
    public String toString() {
        return "SCEpochStore{" +
                "callInitStartEpoch=" + callInitStartEpoch +
                ", callInitEndEpoch=" + callInitEndEpoch +
                ", ringTimeStartEpoch=" + ringTimeStartEpoch +
                ", ringTimeEndEpoch=" + ringTimeEndEpoch +
                ", epochMap=" + epochMap +
                ", firstVoiceExchangeEpoch=" + firstVoiceExchangeEpoch +
                ", lastVoiceExchangeStartEpoch=" + lastVoiceExchangeStartEpoch +
                ", totalVoiceExchangeDuration=" + totalVoiceExchangeDuration +
                ", reconnectCount=" + reconnectCount +
                '}';
    }
}
