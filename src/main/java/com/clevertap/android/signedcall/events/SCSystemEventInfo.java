/*
 * Immutable record of one call's details for a system event. The Builder takes the call id and
 * context up front, its optional setters chain by returning the builder, and build() copies the
 * current values into a new instance; anything never set stays null.
 */
package com.clevertap.android.signedcall.events;

import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SignallingChannel;

/**
 * Details of one call carried by a system event; built with {@link Builder}.
 */
public class SCSystemEventInfo {

    private final String callId;
    private final String callContext;
    private final CallStatus callStatus;
    private final SignallingChannel signallingChannel;
    private final CallStatus.DeclineReason declineReason;
    private final CallStatus.CancelReason cancelReason;

    /**
     * Fields are copied at build time, so setting the builder again afterwards does not change an
     * instance already built.
     */
    private SCSystemEventInfo(Builder builder) {
        this.callId = builder.callId;
        this.callContext = builder.callContext;
        this.callStatus = builder.callStatus;
        this.signallingChannel = builder.signallingChannel;
        this.declineReason = builder.declineReason;
        this.cancelReason = builder.cancelReason;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallContext() {
        return callContext;
    }

    public CallStatus getCallStatus() {
        return callStatus;
    }

    public SignallingChannel getSignallingChannel() {
        return signallingChannel;
    }

    /**
     * The returned constant is shared and its reason text can be changed through
     * DeclineReason.setReason, so getReason() on it gives the latest text, not necessarily the
     * text at build time.
     */
    public CallStatus.DeclineReason getDeclineReason() {
        return declineReason;
    }

    public CallStatus.CancelReason getCancelReason() {
        return cancelReason;
    }

    /**
     * One builder can produce several instances; each build() reflects the setter calls made so
     * far.
     */
    public static class Builder {
        private final String callId;
        private final String callContext;
        private CallStatus callStatus;
        private SignallingChannel signallingChannel;
        private CallStatus.DeclineReason declineReason;
        private CallStatus.CancelReason cancelReason;

        public Builder(String callId, String callContext) {
            this.callId = callId;
            this.callContext = callContext;
        }

        public Builder setCallStatus(CallStatus callStatus) {
            this.callStatus = callStatus;
            return this;
        }

        public Builder setSignallingChannel(SignallingChannel signallingChannel) {
            this.signallingChannel = signallingChannel;
            return this;
        }

        public Builder setDeclineReason(CallStatus.DeclineReason declineReason) {
            this.declineReason = declineReason;
            return this;
        }

        public Builder setCancelReason(CallStatus.CancelReason cancelReason) {
            this.cancelReason = cancelReason;
            return this;
        }

        public SCSystemEventInfo build() {
            return new SCSystemEventInfo(this);
        }
    }
}
