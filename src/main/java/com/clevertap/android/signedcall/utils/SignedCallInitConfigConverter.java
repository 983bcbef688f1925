package com.clevertap.android.signedcall.utils;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.models.MissedCallAction;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to Convert Signed call Init Config instance to its corresponding JsonObject/String vice versa
 */
public class SignedCallInitConfigConverter {

    /**
     * Creates a {@link SignedCallInitConfiguration} instance from a JSON string.
     *
     * @param encodedIPConfig the JSON string representation of the SignedCallInitConfiguration
     * @return the created {@link SignedCallInitConfiguration} instance, or null if the JSON has no initJson
     * @throws Throwable if an error occurs during parsing or creating the instance
     */
    public static SignedCallInitConfiguration createInitConfigInstance(final String encodedIPConfig) throws Throwable {
        // Stays null when the input has no "initJson" key.
        SignedCallInitConfiguration instance = null;
        try {
            JSONObject initConfigJson = new JSONObject(encodedIPConfig);
            if (initConfigJson.has("initJson")) {
                // toJson stores initJson as a string, so it is parsed a second time here.
                JSONObject initJson = new JSONObject(initConfigJson.getString("initJson"));
                // getBoolean throws JSONException when the key is absent. toJson always writes
                // both of these keys.
                boolean canPersistSocketConnection = initConfigJson.getBoolean(
                        "canPersistSocketConnection");
                boolean canPROReadNumStateForCN = initConfigJson.getBoolean("canPromptReceiverReadPhoneStatePermission");
                SignedCallScreenBranding localOS = SignedCallParserUtil.parseBranding("localBranding", initConfigJson);
                List<MissedCallAction> missedCallActions = SignedCallParserUtil.getMissedCallActionsList(
                        initConfigJson);
                // toJson puts a null host, which Android's JSONObject.put treats as removing the
                // key. An absent key reads back as null.
                String missedCallActionHostName =
                        initConfigJson.has("missedCallHost") ?
                                initConfigJson.getString("missedCallHost") : null;
                // Falls back to END_CALL when the key is absent. An unknown name makes valueOf
                // throw IllegalArgumentException, which is rethrown below.
                String swipeOffBehaviour = initConfigJson.has("swipeOffBehaviour") ?
                        initConfigJson.getString("swipeOffBehaviour") : SignedCallInitConfiguration.SCSwipeOffBehaviour.END_CALL.name();
                // Defaults to true when absent, unlike the two required booleans above.
                boolean isNotificationPermissionReq =
                        initConfigJson.optBoolean(
                                "notificationPermissionRequired", true);
                instance = new SignedCallInitConfiguration.Builder(
                        initJson,
                        canPersistSocketConnection).promptReceiverReadPhoneStatePermission(
                                                           canPROReadNumStateForCN)
                                                   .overrideDefaultBranding(
                                                           localOS)
                                                   .setSwipeOffBehaviourInForegroundService(
                                                           SignedCallInitConfiguration.SCSwipeOffBehaviour.valueOf(swipeOffBehaviour))
                                                   .setNotificationPermissionRequired(isNotificationPermissionReq)
                                                   .setMissedCallActions(
                                                           missedCallActions,
                                                           missedCallActionHostName)
                                                   .build();
            }
        } catch (Throwable t) {
            // Logs the whole input string and the cause, then rethrows the original Throwable
            // unchanged.
            SignedCallAPI.getLogger().debug(
                    "Error constructing SignedCallInitConfiguration from JSON: " + encodedIPConfig +
                            t.getCause());
            throw t;
        }
        return instance;
    }

    /**
     * Converts a {@link SignedCallInitConfiguration} instance to a JSON representation.
     *
     * @param ipConfig the SignedCallInitConfiguration instance to convert
     * @return the JSON representation of the SignedCallInitConfiguration
     */
    public static JSONObject toJson(SignedCallInitConfiguration ipConfig) {
        // A JSONException below is only logged. Keys after the failing put are missing, and the
        // partial object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            // Without this key, createInitConfigInstance returns null for this output.
            if (ipConfig.getInitJson() != null) {
                jsonObject.put("initJson", ipConfig.getInitJson().toString());
            }
            // The "localBranding" key is the one parseBranding reads back.
            if (ipConfig.getCallScreenBranding() != null) {
                jsonObject.put(
                        "localBranding",
                        ipConfig.getCallScreenBranding().toJson().toString());
            }
            jsonObject.put("missedCallHost", ipConfig.getMissedCallHost());
            if (ipConfig.getMissedCallActions() != null) {
                jsonObject.put(
                        "missedCallActions",
                        SignedCallParserUtil.getJsonArrayFromMissedCallActionsList(
                                ipConfig.getMissedCallActions()));
            }

            jsonObject.put("canPersistSocketConnection",
                    ipConfig.isAllowPersistSocketConnection());

            jsonObject.put("notificationPermissionRequired",
                    ipConfig.isNotificationPermissionRequired());


            jsonObject.put("canPromptReceiverReadPhoneStatePermission",
                    ipConfig.canPromptReceiverReadPhoneStatePermission());

            // Written as the enum name so that valueOf can restore it.
            jsonObject.put("swipeOffBehaviour",
                    ipConfig.getSwipeOffBehaviour().name());
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug(
                    "[SignedCall]",
                    "issue occurs while serializing the initConfig" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }
}
