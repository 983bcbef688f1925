package com.clevertap.android.signedcall.enums;

/**
 * End status of a call, sent as "call_status" of the SC_END system event.
 */
public enum CallStatus {
    CALL_OVER("over"),
    CALL_DECLINED("declined"),
    CALL_CANCELLED("cancelled");

    private final String name;

    CallStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Why a call was declined. The reason text of a constant can be replaced for one call with
     * {@link #setReason(String)} and restored with {@link #resetReason()}.
     */
    public enum DeclineReason {
        USER_BUSY("User is busy", 1001),
        USER_BUSY_ON_VOIP("User is busy on another VoIP call", 1002),
        USER_BUSY_ON_PSTN("User is busy on a PSTN call", 1003),
        MICROPHONE_PERMISSION_NOT_GRANTED("Microphone permission is not granted", 1004),
        MICROPHONE_PERMISSION_BLOCKED("Microphone permission is blocked", 1005),
        INVALID_CUID("Receiver's cuid is not logged in on this device", 1006),
        NOTIFICATIONS_DISABLED("Notifications are disabled", 1007),
        INTERNAL_ERR("Internal error", 1008);

        private final String defaultReason;
        private final int reasonCode;
        private volatile String reason;

        DeclineReason(String reason, int reasonCode) {
            this.defaultReason = reason;
            this.reason = reason;
            this.reasonCode = reasonCode;
        }

        public String getReason() {
            return reason;
        }

        public int getReasonCode() {
            return reasonCode;
        }

        /** Replaces the reason text and returns this constant. */
        public DeclineReason setReason(String reason) {
            this.reason = reason;
            return this;
        }

        /** Restores the default reason text. */
        public void resetReason() {
            this.reason = defaultReason;
        }
    }

    /**
     * Why a call was cancelled by the caller; mutable like {@link DeclineReason}.
     */
    public enum CancelReason {
        INTERNAL_ERR("Internal error", 2001),
        RING_TIMEOUT("Ring timeout", 2002);

        private final String defaultReason;
        private final int reasonCode;
        private volatile String reason;

        CancelReason(String reason, int reasonCode) {
            this.defaultReason = reason;
            this.reason = reason;
            this.reasonCode = reasonCode;
        }

        public String getReason() {
            return reason;
        }

        public int getReasonCode() {
            return reasonCode;
        }

        /** Replaces the reason text and returns this constant. */
        public CancelReason setReason(String reason) {
            this.reason = reason;
            return this;
        }

        /** Restores the default reason text. */
        public void resetReason() {
            this.reason = defaultReason;
        }
    }
}
