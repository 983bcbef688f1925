package com.clevertap.android.signedcall;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session the back end gave at init (accounts, cuid, signalling credentials, SIP port,
 * branding), joined with the app's init settings that matter during a call.
 */
public class SignedCallSessionConfig {

    private final String accountId;
    private final String ctAccountId;
    private final String cleverTapId;
    private final String cuid;
    private final String signallingJwt;
    private final String signallingDomain;
    private final PortConfig portConfig;
    private final SignedCallScreenBranding sessionBranding;
    private final SignedCallScreenBranding localBranding;
    private final SignedCallInitConfiguration.SCSwipeOffBehaviour swipeOffBehaviour;
    private final boolean promptReceiverReadPhoneState;

    private SignedCallSessionConfig(JSONObject session, SignedCallInitConfiguration initConfig) {
        accountId = optString(session, "accountId");
        ctAccountId = optString(session, "ctAccountId");
        cleverTapId = optString(session, "guid");
        cuid = optString(session, "cuid");
        signallingJwt = optString(session, "signallingJwt");
        signallingDomain = optString(session, "signallingDomain");
        JSONObject ports = session.optJSONObject("portConfig");
        portConfig = new PortConfig(ports != null ? ports.optInt("sipsClient", 0) : 0);
        sessionBranding = SignedCallScreenBranding.fromJson(session.optJSONObject("branding"));
        if (initConfig != null) {
            localBranding = initConfig.getCallScreenBranding();
            swipeOffBehaviour = initConfig.getSwipeOffBehaviour() != null
                    ? initConfig.getSwipeOffBehaviour() : SignedCallInitConfiguration.SCSwipeOffBehaviour.END_CALL;
            promptReceiverReadPhoneState = initConfig.canPromptReceiverReadPhoneStatePermission();
        } else {
            localBranding = null;
            swipeOffBehaviour = SignedCallInitConfiguration.SCSwipeOffBehaviour.END_CALL;
            promptReceiverReadPhoneState = false;
        }
    }

    /**
     * @param session    session JSON of the back end (or the stored "activeSession")
     * @param initConfig the app's init config; null means swipe-off END_CALL, no phone-state prompt
     *                   and the session's branding
     * @return the config, or null when the session lacks cuid, signallingJwt or signallingDomain
     */
    public static SignedCallSessionConfig fromJson(JSONObject session, SignedCallInitConfiguration initConfig) {
        if (session == null) {
            return null;
        }
        SignedCallSessionConfig config = new SignedCallSessionConfig(session, initConfig);
        if (config.cuid == null || config.signallingJwt == null || config.signallingDomain == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Session lacks cuid, signallingJwt or signallingDomain, can't use it");
            return null;
        }
        return config;
    }

    private static String optString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value != null && !value.isEmpty() ? value : null;
    }

    /**
     * The session JSON, as stored under "activeSession" (the init config's settings are not in it).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", accountId);
            json.put("ctAccountId", ctAccountId);
            json.put("guid", cleverTapId);
            json.put("cuid", cuid);
            json.put("signallingJwt", signallingJwt);
            json.put("signallingDomain", signallingDomain);
            json.put("portConfig", new JSONObject().put("sipsClient", portConfig.getSipsClient()));
            if (sessionBranding != null) {
                json.put("branding", sessionBranding.toJson());
            }
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to serialize the session config: " + e.getLocalizedMessage());
        }
        return json;
    }

    public boolean canPromptReceiverReadPhoneStatePermission() {
        return promptReceiverReadPhoneState;
    }

    /** The Signed Call account id. */
    public String getAccountId() {
        return accountId;
    }

    /** The app's branding override when it gave one, else the session's branding. */
    public SignedCallScreenBranding getBranding() {
        return localBranding != null ? localBranding : sessionBranding;
    }

    /** The analytics id (guid) of this device's user. */
    public String getCleverTapId() {
        return cleverTapId;
    }

    public String getCtAccountId() {
        return ctAccountId;
    }

    public String getCuid() {
        return cuid;
    }

    public PortConfig getPortConfig() {
        return portConfig;
    }

    /** Host and port of the signalling server, without scheme. */
    public String getSignallingDomain() {
        return signallingDomain;
    }

    /** Token the signalling socket authenticates with. */
    public String getSignallingJwt() {
        return signallingJwt;
    }

    public SignedCallInitConfiguration.SCSwipeOffBehaviour getSwipeOffBehaviour() {
        return swipeOffBehaviour;
    }

    /**
     * Ports of the SIP server.
     */
    public static class PortConfig {

        private final int sipsClient;

        PortConfig(int sipsClient) {
            this.sipsClient = sipsClient;
        }

        /** Secure SIP port the call page connects to. */
        public int getSipsClient() {
            return sipsClient;
        }
    }
}
