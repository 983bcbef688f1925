package com.clevertap.android.signedcall.models;

import org.json.JSONObject;

/**
 * An outgoing call request built from the arguments of SignedCallAPI.call: the receiver's cuid,
 * the call context and the optional images.
 */
public class SCCallRequest {

    private final CalleeInfo calleeInfo;
    private final String callContext;
    private final CallOptions callOptions;

    private SCCallRequest(CalleeInfo calleeInfo, String callContext, CallOptions callOptions) {
        this.calleeInfo = calleeInfo;
        this.callContext = callContext;
        this.callOptions = callOptions;
    }

    /**
     * The caller's own cuid is not kept: the session's cuid is the one the server knows.
     *
     * @param callId       id the app gave to the request (not sent to the server)
     * @param cuidJson     {"cuid": initiator's cuid}
     * @param receiverJson {"receiver_cuid", "call_context", optional "initiator_image",
     *                     "receiver_image"}; may be null
     */
    public static SCCallRequest fromJson(String callId, JSONObject cuidJson, JSONObject receiverJson) {
        String receiverCuid = optString(receiverJson, "receiver_cuid");
        String callContext = optString(receiverJson, "call_context");
        String initiatorImage = optString(receiverJson, "initiator_image");
        String receiverImage = optString(receiverJson, "receiver_image");
        CallOptions options = initiatorImage != null || receiverImage != null
                ? new CallOptions(initiatorImage, receiverImage) : null;
        return new SCCallRequest(new CalleeInfo(receiverCuid), callContext, options);
    }

    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value != null && !value.trim().isEmpty() ? value : null;
    }

    public String getCallContext() {
        return callContext;
    }

    /** The images sent with the call, or null when none were given. */
    public CallOptions getCallOptions() {
        return callOptions;
    }

    public CalleeInfo getCalleeInfo() {
        return calleeInfo;
    }

    /**
     * Optional images shown on the call screens of both parties.
     */
    public static class CallOptions {

        private final String initiatorImage;
        private final String receiverImage;

        CallOptions(String initiatorImage, String receiverImage) {
            this.initiatorImage = initiatorImage;
            this.receiverImage = receiverImage;
        }

        public String getInitiatorImage() {
            return initiatorImage;
        }

        public String getReceiverImage() {
            return receiverImage;
        }
    }

    /**
     * The party being called.
     */
    public static class CalleeInfo {

        private final String receiverCuid;

        CalleeInfo(String receiverCuid) {
            this.receiverCuid = receiverCuid;
        }

        public String getReceiverCuid() {
            return receiverCuid;
        }
    }
}
