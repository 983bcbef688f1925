package com.clevertap.android.signedcall.enums;

import com.clevertap.android.signedcall.enums.CallStatus.DeclineReason;

import java.util.HashMap;
import java.util.Map;

/**
 * Call status reported for a VoIP call. getStatus() is the string to send or compare. For
 * CALL_DECLINED_DUE_TO_BUSY_ON_VOIP, CALL_DECLINED_DUE_TO_BUSY_ON_PSTN and
 * CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED it differs from name(), so name() cannot stand in for
 * it.
 */
public enum VoIPCallStatus {
    /**
     * The Callee is on busy on another call
     */
    CALLEE_BUSY_ON_ANOTHER_CALL("CALLEE_BUSY_ON_ANOTHER_CALL"),

    /**
     * The call was cancelled by the caller
     */
    CALL_CANCELLED("CALL_CANCELLED"),

    /**
     * The call which was initiated was cancelled due to ring timeout
     */
    CALL_CANCELLED_DUE_TO_RING_TIMEOUT("CALL_CANCELLED_DUE_TO_RING_TIMEOUT"),

    /**
     * The call was rejected by the receiver
     */
    CALL_DECLINED("CALL_DECLINED"),

    /**
     * The call was declined due to invalid cuid
     */
    CALL_DECLINED_DUE_TO_LOGGED_OUT_CUID(
            "CALL_DECLINED_DUE_TO_LOGGED_OUT_CUID"),

    /**
     * The call was declined due to notifications disabled for the app on the recipient device
     */
    CALL_DECLINED_DUE_TO_NOTIFICATIONS_DISABLED(
            "CALL_DECLINED_DUE_TO_NOTIFICATIONS_DISABLED"),

    /**
     * The call was declined due to the callee being busy on another call on voip
     */
    CALL_DECLINED_DUE_TO_BUSY_ON_VOIP(
            "CALL_DECLINED_DUE_TO_CALLEE_BUSY_ON_VOIP"),

    /**
     * The call was declined due to the callee being busy on another call on pstn
     */
    CALL_DECLINED_DUE_TO_BUSY_ON_PSTN("CALL_DECLINED_DUE_TO_CALLEE_BUSY_ON_PSTN"),

    /**
     * The call failed to be picked due to an SDK internal issue.
     */
    CALL_FAILED_DUE_TO_INTERNAL_ERROR("CALL_FAILED_DUE_TO_INTERNAL_ERROR"),

    CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED(
            "CALLEE_MICROPHONE_PERMISSION_IS_NOT_GRANTED"),

    CALLEE_MICROPHONE_PERMISSION_BLOCKED("CALLEE_MICROPHONE_PERMISSION_BLOCKED"),

    CALL_IS_PLACED("CALL_IS_PLACED"),

    CALL_RINGING("CALL_RINGING"),

    CALL_MISSED("CALL_MISSED"),

    CALL_ANSWERED("CALL_ANSWERED"),

    CALL_IN_PROGRESS("CALL_IN_PROGRESS"),

    CALL_OVER("CALL_OVER");

    private final String status;

    /**
     * Filled once in the static block and not changed afterwards. Enum constants are created
     * before the static block runs, so every value put here is non-null.
     */
    private static final Map<DeclineReason, VoIPCallStatus> DECLINE_REASON_MAPPING = new HashMap<>();

    static {
        DECLINE_REASON_MAPPING.put(DeclineReason.USER_BUSY,
                CALLEE_BUSY_ON_ANOTHER_CALL);
        DECLINE_REASON_MAPPING.put(DeclineReason.USER_BUSY_ON_VOIP,
                CALL_DECLINED_DUE_TO_BUSY_ON_VOIP);
        DECLINE_REASON_MAPPING.put(DeclineReason.USER_BUSY_ON_PSTN,
                CALL_DECLINED_DUE_TO_BUSY_ON_PSTN);
        DECLINE_REASON_MAPPING.put(DeclineReason.MICROPHONE_PERMISSION_NOT_GRANTED,
                CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED);
        DECLINE_REASON_MAPPING.put(DeclineReason.MICROPHONE_PERMISSION_BLOCKED,
                CALLEE_MICROPHONE_PERMISSION_BLOCKED);
        DECLINE_REASON_MAPPING.put(DeclineReason.INTERNAL_ERR, CALL_FAILED_DUE_TO_INTERNAL_ERROR);
        DECLINE_REASON_MAPPING.put(DeclineReason.INVALID_CUID,
                CALL_DECLINED_DUE_TO_LOGGED_OUT_CUID);
        DECLINE_REASON_MAPPING.put(DeclineReason.NOTIFICATIONS_DISABLED,
                CALL_DECLINED_DUE_TO_NOTIFICATIONS_DISABLED);
    }

    VoIPCallStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A null reason maps to the generic CALL_DECLINED. A non-null reason with no entry in the map
     * yields null, so callers must handle null. Adding a DeclineReason needs a matching put above.
     */
    public static VoIPCallStatus fromDeclineReason(DeclineReason reason) {
        return reason != null ? DECLINE_REASON_MAPPING.get(reason) : CALL_DECLINED;
    }

}
