package com.clevertap.android.signedcall.init;

import com.clevertap.android.signedcall.models.MissedCallAction;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's configuration for SignedCallAPI.init(), built with {@link Builder}. The init options
 * JSON carries "accountId", "apiKey", "cuid" and optionally "name", "ringtone" and "pushPrimer".
 */
public class SignedCallInitConfiguration {

    private final JSONObject initJson;
    private final boolean allowPersistSocketConnection;
    private final boolean promptReceiverReadPhoneStatePermission;
    private final boolean notificationPermissionRequired;
    private final SignedCallScreenBranding callScreenBranding;
    private final List<MissedCallAction> missedCallActions;
    private final String missedCallHost;
    private final SCSwipeOffBehaviour swipeOffBehaviour;

    private SignedCallInitConfiguration(Builder builder) {
        this.initJson = builder.initJson;
        this.allowPersistSocketConnection = builder.allowPersistSocketConnection;
        this.promptReceiverReadPhoneStatePermission = builder.promptReceiverReadPhoneStatePermission;
        this.notificationPermissionRequired = builder.notificationPermissionRequired;
        this.callScreenBranding = builder.callScreenBranding;
        this.missedCallActions = builder.missedCallActions;
        this.missedCallHost = builder.missedCallHost;
        this.swipeOffBehaviour = builder.swipeOffBehaviour;
    }

    /**
     * The init options object given to the builder (the same instance, not a copy).
     */
    public JSONObject getInitJson() {
        return initJson;
    }

    public boolean isAllowPersistSocketConnection() {
        return allowPersistSocketConnection;
    }

    public boolean canPromptReceiverReadPhoneStatePermission() {
        return promptReceiverReadPhoneStatePermission;
    }

    public boolean isNotificationPermissionRequired() {
        return notificationPermissionRequired;
    }

    /** The app's branding override of the call screen, or null. */
    public SignedCallScreenBranding getCallScreenBranding() {
        return callScreenBranding;
    }

    /** The actions of the missed-call notification, or null when none were set. */
    public List<MissedCallAction> getMissedCallActions() {
        return missedCallActions;
    }

    public String getMissedCallHost() {
        return missedCallHost;
    }

    public SCSwipeOffBehaviour getSwipeOffBehaviour() {
        return swipeOffBehaviour;
    }

    /**
     * The push primer payload ("pushPrimer" of the init options), or null.
     */
    public JSONObject getPushPrimerPayload() {
        return initJson != null ? initJson.optJSONObject("pushPrimer") : null;
    }

    /**
     * What happens to an ongoing call when the app is swiped away from recents.
     */
    public enum SCSwipeOffBehaviour {
        END_CALL,
        PERSIST_CALL
    }

    public static class Builder {
        private final JSONObject initJson;
        private final boolean allowPersistSocketConnection;
        private boolean promptReceiverReadPhoneStatePermission = false;
        private boolean notificationPermissionRequired = true;
        private SignedCallScreenBranding callScreenBranding;
        private List<MissedCallAction> missedCallActions;
        private String missedCallHost;
        private SCSwipeOffBehaviour swipeOffBehaviour = SCSwipeOffBehaviour.END_CALL;

        public Builder(JSONObject initOptions, boolean allowPersistSocketConnection) {
            this.initJson = initOptions;
            this.allowPersistSocketConnection = allowPersistSocketConnection;
        }

        public Builder promptReceiverReadPhoneStatePermission(boolean prompt) {
            this.promptReceiverReadPhoneStatePermission = prompt;
            return this;
        }

        public Builder overrideDefaultBranding(SignedCallScreenBranding branding) {
            this.callScreenBranding = branding;
            return this;
        }

        /** A null behaviour keeps END_CALL. */
        public Builder setSwipeOffBehaviourInForegroundService(SCSwipeOffBehaviour behaviour) {
            this.swipeOffBehaviour = behaviour != null ? behaviour : SCSwipeOffBehaviour.END_CALL;
            return this;
        }

        public Builder setNotificationPermissionRequired(boolean required) {
            this.notificationPermissionRequired = required;
            return this;
        }

        /**
         * Sets the missed-call notification actions (kept as an unmodifiable copy) and the host
         * that receives their clicks.
         */
        public Builder setMissedCallActions(List<MissedCallAction> actions, String host) {
            this.missedCallActions = actions != null
                    ? Collections.unmodifiableList(new ArrayList<>(actions)) : null;
            this.missedCallHost = host;
            return this;
        }

        public SignedCallInitConfiguration build() {
            return new SignedCallInitConfiguration(this);
        }
    }
}
