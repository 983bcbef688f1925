/*
 * Models one call and converts it between the call JSON, the object, and a Parcel that carries
 * that JSON as a string. createInstance parses the JSON, fills gaps from a defaults config and
 * rejects a config without a callId or both cuids. getDefaultCallRequestConfig builds an outgoing
 * config that has no id yet. toJson writes the keys fromJson reads, so a config sent through a
 * Parcel comes back with the same fields. equals and hashCode use the call id alone, so two
 * configs of one call match even when their other fields differ.
 */
package com.clevertap.android.signedcall.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.init.SignedCallAPI;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one call: ids, SIP credentials, the two parties and how the call was signalled.
 * Built from the call JSON of the server (incoming_call, make-call ack) or of an FCM payload.
 * Two configs are equal when their call ids are equal.
 */
public class CallConfig implements Parcelable {

    /**
     * The identity of the config. It is null for an outgoing request the server has not yet given
     * an id.
     */
    private String callId;
    private String callJwt;
    private String callContext;
    private String callHost;
    private String sipUserName;
    private String sipSecret;
    private CallParty from;
    private CallParty to;
    private CustomMetaData customMetaData;
    /**
     * Null when the JSON names no known channel.
     */
    private SignallingChannel signallingChannel;
    private String callDirection;

    /**
     * Private, so instances come only from createInstance, getDefaultCallRequestConfig, fromJson
     * and the parcel creator.
     */
    private CallConfig() {
    }

    /**
     * Builds a config from the call JSON. Fields missing from the JSON are taken from
     * {@code defaults} when it is a CallConfig.
     *
     * @return the config, or null when the JSON is null or bad, or when callId, from.cuid or
     * to.cuid is missing
     */
    public static CallConfig createInstance(JSONObject json, Object defaults) {
        // A null JSON returns null without a log.
        if (json == null) {
            return null;
        }
        try {
            // fromJson does no validation. Required fields are checked only after the defaults are
            // merged, so a default can supply a missing callId or party.
            CallConfig config = fromJson(json);
            // instanceof is also false for null, so defaults that are null or not a CallConfig are
            // ignored. For example, ack JSON holding only callId "c1", with the request config as
            // defaults, yields "c1" with the request's from and to.
            if (defaults instanceof CallConfig) {
                config.fillFrom((CallConfig) defaults);
            }
            // An empty string counts as missing. For example, {"callId":""} is rejected just like
            // an absent id.
            if (isEmpty(config.callId) || config.from == null || isEmpty(config.from.getCuid())
                    || config.to == null || isEmpty(config.to.getCuid())) {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Call config lacks callId, from.cuid or to.cuid: " + json);
                return null;
            }
            return config;
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to parse the call config: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The config of an outgoing call before the server has given it an id: from is the
     * session's cuid, to is the receiver's cuid.
     */
    public static CallConfig getDefaultCallRequestConfig(SCCallRequest callRequest,
            SignedCallSessionConfig sessionConfig) {
        CallConfig config = new CallConfig();
        config.callDirection = "outgoing";
        config.signallingChannel = SignallingChannel.SOCKET;
        // With no session config, from gets a null cuid. Unlike createInstance, this method
        // validates nothing.
        config.from = new CallParty(sessionConfig != null ? sessionConfig.getCuid() : null);
        if (callRequest != null) {
            config.callContext = callRequest.getCallContext();
            if (callRequest.getCalleeInfo() != null) {
                // to stays null when the request carries no callee info.
                config.to = new CallParty(callRequest.getCalleeInfo().getReceiverCuid());
            }
            SCCallRequest.CallOptions options = callRequest.getCallOptions();
            if (options != null && options.getInitiatorImage() != null) {
                config.customMetaData = new CustomMetaData(options.getInitiatorImage());
            }
        }
        return config;
    }

    /**
     * Each missing or JSON-null key becomes a null field, which fillFrom may later replace.
     */
    private static CallConfig fromJson(JSONObject json) {
        CallConfig config = new CallConfig();
        config.callId = optString(json, "callId");
        config.callJwt = optString(json, "callJwt");
        config.callContext = optString(json, "context");
        config.callHost = optString(json, "host");
        config.sipUserName = optString(json, "sipUserName");
        config.sipSecret = optString(json, "secret");
        config.from = CallParty.fromJson(json.optJSONObject("from"));
        config.to = CallParty.fromJson(json.optJSONObject("to"));
        // Both spellings of the key are accepted. When both are present, "customMetaData" wins.
        JSONObject metaData = json.optJSONObject("customMetaData");
        if (metaData == null) {
            metaData = json.optJSONObject("customMetadata");
        }
        config.customMetaData = CustomMetaData.fromJson(metaData);
        // opt keeps the raw value, so an enum object put into the JSON in memory is still
        // recognised by parseChannel.
        config.signallingChannel = parseChannel(json.opt("signallingChannel"));
        config.callDirection = optString(json, "callDirection");
        return config;
    }

    /**
     * Fills only null fields. A field already parsed is kept even when it is an empty string; for
     * example, callId "" stays and is then rejected by createInstance.
     */
    private void fillFrom(CallConfig other) {
        if (callId == null) callId = other.callId;
        if (callJwt == null) callJwt = other.callJwt;
        if (callContext == null) callContext = other.callContext;
        if (callHost == null) callHost = other.callHost;
        if (sipUserName == null) sipUserName = other.sipUserName;
        if (sipSecret == null) sipSecret = other.sipSecret;
        // The party objects are shared with other, not copied. CallParty cannot change after
        // construction, so both configs see the same cuid.
        if (from == null) from = other.from;
        if (to == null) to = other.to;
        if (customMetaData == null) customMetaData = other.customMetaData;
        if (signallingChannel == null) signallingChannel = other.signallingChannel;
        if (callDirection == null) callDirection = other.callDirection;
    }

    /**
     * Accepts the enum itself (as SignedCallAPI puts it) or its name / channel name.
     */
    private static SignallingChannel parseChannel(Object value) {
        if (value instanceof SignallingChannel) {
            return (SignallingChannel) value;
        }
        // JSONObject.NULL is how a JSON null is stored, so it is treated like an absent key.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = value.toString();
        for (SignallingChannel channel : SignallingChannel.values()) {
            // Matches either form, ignoring case, and the first channel in declaration order that
            // matches wins. For example, "socket" matches SOCKET by its name.
            if (channel.name().equalsIgnoreCase(text) || channel.getChannelName().equalsIgnoreCase(text)) {
                return channel;
            }
        }
        // An unknown string yields null rather than an exception, so a bad channel does not reject
        // the whole config.
        return null;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is checked first, so a JSON null becomes a Java null whatever optString would
        // return for it.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        // Non-string values come back as their text. For example, callId 42 gives "42".
        return json.optString(key, null);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The call JSON of this config, in the same schema {@link #createInstance} reads.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key, so null fields are left out of the JSON and
            // read back as null by fromJson.
            json.put("callId", callId);
            json.put("callJwt", callJwt);
            json.put("context", callContext);
            json.put("host", callHost);
            json.put("sipUserName", sipUserName);
            json.put("secret", sipSecret);
            if (from != null) {
                json.put("from", from.toJson());
            }
            if (to != null) {
                json.put("to", to.toJson());
            }
            if (customMetaData != null) {
                json.put("customMetaData", customMetaData.toJson());
            }
            if (signallingChannel != null) {
                // Written as the enum name, which parseChannel accepts when reading it back.
                json.put("signallingChannel", signallingChannel.name());
            }
            json.put("callDirection", callDirection);
        } catch (JSONException e) {
            // Only the nested puts can throw here. The JSON built up to that point is still
            // returned.
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to serialize the call config: " + e.getLocalizedMessage());
        }
        return json;
    }

    public String getCallContext() {
        return callContext;
    }

    public String getCallDirection() {
        return callDirection;
    }

    public String getCallHost() {
        return callHost;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallJwt() {
        return callJwt;
    }

    public CustomMetaData getCustomMetaData() {
        return customMetaData;
    }

    public CallParty getFrom() {
        return from;
    }

    public SignallingChannel getSignallingChannel() {
        return signallingChannel;
    }

    public String getSipSecret() {
        return sipSecret;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public CallParty getTo() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallConfig)) {
            return false;
        }
        // Only ids are compared, so two configs whose ids are both null are equal. Two outgoing
        // request configs that have no id yet are an example.
        return Objects.equals(callId, ((CallConfig) o).callId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the hash comes from the id alone and is 0 for a null id.
        return Objects.hashCode(callId);
    }

    @Override
    public String toString() {
        return "CallConfig" + toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole config travels as one JSON string, read back by createFromParcel.
        dest.writeString(toJson().toString());
    }

    public static final Creator<CallConfig> CREATOR = new Creator<CallConfig>() {
        @Override
        public CallConfig createFromParcel(Parcel in) {
            try {
                // Uses fromJson, not createInstance, so the parcel path applies no defaults and no
                // required-field checks.
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Unable to read the call config from parcel: " + e.getLocalizedMessage());
                // Bad JSON yields a null config rather than an exception, which the readers of the
                // parcel must handle.
                return null;
            }
        }

        @Override
        public CallConfig[] newArray(int size) {
            return new CallConfig[size];
        }
    };

    /**
     * One side of a call, known by its cuid.
     */
    public static class CallParty {

        private final String cuid;

        CallParty(String cuid) {
            this.cuid = cuid;
        }

        static CallParty fromJson(JSONObject json) {
            // A party object without a cuid gives a party with a null cuid, which createInstance
            // then rejects.
            return json != null ? new CallParty(optString(json, "cuid")) : null;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("cuid", cuid);
        }

        public String getCuid() {
            return cuid;
        }
    }

    /**
     * Extra data the initiator sent with the call.
     */
    public static class CustomMetaData {

        private final String initiatorImage;

        CustomMetaData(String initiatorImage) {
            this.initiatorImage = initiatorImage;
        }

        static CustomMetaData fromJson(JSONObject json) {
            // Reads the key "initiator_image", the same key toJson writes.
            return json != null ? new CustomMetaData(optString(json, "initiator_image")) : null;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("initiator_image", initiatorImage);
        }

        public String getInitiatorImage() {
            return initiatorImage;
        }
    }
}
