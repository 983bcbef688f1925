/*
 * Converts a SignedCallInitConfiguration to a JSONObject and back. toJson writes each setting
 * under a fixed key, and createInitConfigInstance reads the same keys and feeds them into
 * SignedCallInitConfiguration.Builder, so the key names in the two methods must stay in step.
 * initJson and localBranding are written as strings nested inside the outer object, not as JSON
 * objects. Whether anything is built at all depends only on the presence of initJson.
 */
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
     * @param initConfigJsonString the JSON string representation of the SignedCallInitConfiguration
     * @return the created {@link SignedCallInitConfiguration} instance, or null if the JSON has no initJson
     * @throws Throwable if an error occurs during parsing or creating the instance
     */
    public static SignedCallInitConfiguration createInitConfigInstance(final String initConfigJsonString) throws Throwable {
        SignedCallInitConfiguration instance = null;
        try {
            // Malformed input throws here; the catch block below logs it and rethrows it
            // unchanged.
            JSONObject initConfigJson = new JSONObject(initConfigJsonString);
            // Without an initJson key the method returns null and ignores every other key.
            if (initConfigJson.has("initJson")) {
                // toJson stores initJson as a string, so the value is parsed a second time into an
                // object.
                JSONObject initJson = new JSONObject(initConfigJson.getString("initJson"));
                // getBoolean throws when the key is missing, so both permission flags are required
                // whenever initJson is present. notificationPermissionRequired is different: it
                // falls back to true through optBoolean.
                boolean canPersistSocketConnection = initConfigJson.getBoolean(
                        "canPersistSocketConnection");
                boolean canPromptReceiverReadPhoneStatePermission = initConfigJson.getBoolean("canPromptReceiverReadPhoneStatePermission");
                SignedCallScreenBranding localBranding = SignedCallParserUtil.parseBranding("localBranding", initConfigJson);
                List<MissedCallAction> missedCallActions = SignedCallParserUtil.getMissedCallActionsList(
                        initConfigJson);
                // toJson always puts missedCallHost, but JSONObject.put with a null value removes
                // the key. A null host therefore round-trips as an absent key and is read back as
                // null.
                String missedCallActionHostName =
                        initConfigJson.has("missedCallHost") ?
                                initConfigJson.getString("missedCallHost") : null;
                // An absent key falls back to END_CALL. An unknown name makes valueOf throw
                // IllegalArgumentException, which is logged and rethrown like any parse error.
                String swipeOffBehaviour = initConfigJson.has("swipeOffBehaviour") ?
                        initConfigJson.getString("swipeOffBehaviour") : SignedCallInitConfiguration.SCSwipeOffBehaviour.END_CALL.name();
                boolean isNotificationPermissionReq =
                        initConfigJson.optBoolean(
                                "notificationPermissionRequired", true);
                instance = new SignedCallInitConfiguration.Builder(
                        initJson,
                        canPersistSocketConnection).promptReceiverReadPhoneStatePermission(
                                                           canPromptReceiverReadPhoneStatePermission)
                                                   .overrideDefaultBranding(
                                                           localBranding)
                                                   .setSwipeOffBehaviourInForegroundService(
                                                           SignedCallInitConfiguration.SCSwipeOffBehaviour.valueOf(swipeOffBehaviour))
                                                   .setNotificationPermissionRequired(isNotificationPermissionReq)
                                                   .setMissedCallActions(
                                                           missedCallActions,
                                                           missedCallActionHostName)
                                                   .build();
            }
        } catch (Throwable t) {
            // The message joins the raw input with t.getCause(), which prints "null" when the
            // throwable has no cause.
            SignedCallAPI.getLogger().debug(
                    "Error constructing SignedCallInitConfiguration from JSON: " + initConfigJsonString +
                            t.getCause());
            throw t;
        }
        return instance;
    }

    /**
     * Converts a {@link SignedCallInitConfiguration} instance to a JSON representation.
     *
     * @param initConfig the SignedCallInitConfiguration instance to convert
     * @return the JSON representation of the SignedCallInitConfiguration
     */
    public static JSONObject toJson(SignedCallInitConfiguration initConfig) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The configuration object is serialized to a string so that createInitConfigInstance
            // can parse it back with its second JSONObject construction.
            if (initConfig.getInitJson() != null) {
                jsonObject.put("initJson", initConfig.getInitJson().toString());
            }
            if (initConfig.getCallScreenBranding() != null) {
                jsonObject.put(
                        "localBranding",
                        initConfig.getCallScreenBranding().toJson().toString());
            }
            jsonObject.put("missedCallHost", initConfig.getMissedCallHost());
            // The actions list is written only when present; on read-back it is handed to
            // SignedCallParserUtil.getMissedCallActionsList.
            if (initConfig.getMissedCallActions() != null) {
                jsonObject.put(
                        "missedCallActions",
                        SignedCallParserUtil.getJsonArrayFromMissedCallActionsList(
                                initConfig.getMissedCallActions()));
            }

            // The booleans are always written, which satisfies the getBoolean calls that require
            // them when reading back.
            jsonObject.put("canPersistSocketConnection",
                    initConfig.isAllowPersistSocketConnection());

            jsonObject.put("notificationPermissionRequired",
                    initConfig.isNotificationPermissionRequired());


            jsonObject.put("canPromptReceiverReadPhoneStatePermission",
                    initConfig.canPromptReceiverReadPhoneStatePermission());

            // Only JSONException is caught below, so any other exception raised while building the
            // object reaches the caller.
            jsonObject.put("swipeOffBehaviour",
                    initConfig.getSwipeOffBehaviour().name());
        } catch (JSONException e) {
            // After a JSONException, the object returned holds only the keys written before the
            // failure.
            SignedCallAPI.getLogger().debug(
                    "[SignedCall]",
                    "issue occurs while serializing the initConfig" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }
}
