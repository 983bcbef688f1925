package com.clevertap.android.signedcall.models;

import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.init.SignedCallAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of the call actions sent on the signalling channel (ringing, answer, decline, cancel,
 * miss). The reason text is copied when it is set, because the reason constants are reset after
 * the call.
 */
public class SCCallEmitterDetails {

    private final String callId;
    private final String context;
    private final SignallingChannel signallingChannel;
    private String reason;
    private Integer reasonCode;
    private CallStatus.DeclineReason declineReason;

    private SCCallEmitterDetails(String callId, String context, SignallingChannel signallingChannel) {
        this.callId = callId;
        this.context = context;
        this.signallingChannel = signallingChannel;
    }

    /**
     * @return the details of the given call, or null when the config is null
     */
    public static SCCallEmitterDetails createInstance(CallConfig callConfig) {
        if (callConfig == null) {
            return null;
        }
        return new SCCallEmitterDetails(callConfig.getCallId(), callConfig.getCallContext(),
                callConfig.getSignallingChannel());
    }

    public String getCallId() {
        return callId;
    }

    public String getContext() {
        return context;
    }

    public SignallingChannel getSignallingChannel() {
        return signallingChannel;
    }

    public void setCancelReason(CallStatus.CancelReason cancelReason) {
        if (cancelReason != null) {
            this.reason = cancelReason.getReason();
            this.reasonCode = cancelReason.getReasonCode();
        }
    }

    public CallStatus.DeclineReason getDeclineReason() {
        return declineReason;
    }

    public void setDeclineReason(CallStatus.DeclineReason declineReason) {
        this.declineReason = declineReason;
        if (declineReason != null) {
            this.reason = declineReason.getReason();
            this.reasonCode = declineReason.getReasonCode();
        }
    }

    /**
     * {callId, reason, reasonCode}; the reason keys only when a reason was set.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("callId", callId);
            if (reason != null) {
                json.put("reason", reason);
            }
            if (reasonCode != null) {
                json.put("reasonCode", reasonCode.intValue());
            }
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to serialize the call action details: " + e.getLocalizedMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return "SCCallEmitterDetails" + toJson();
    }
}
