package com.clevertap.android.signedcall.utils;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.MissedCallAction;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON forms of the init config parts: the missed-call actions, as
 * [{"actionId", "actionLabel"}, ...] under "missedCallActions", and the call screen branding.
 */
public class SignedCallParserUtil {

    /**
     * Reads the "missedCallActions" array (a JSONArray or its string form). Entries without an
     * id or a label are skipped.
     *
     * @return the actions, or null when the key is absent or unreadable
     */
    public static List<MissedCallAction> getMissedCallActionsList(JSONObject initOptions) {
        if (initOptions == null || !initOptions.has("missedCallActions")) {
            return null;
        }
        try {
            Object value = initOptions.get("missedCallActions");
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            List<MissedCallAction> actions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String id = item.optString("actionId", null);
                String label = item.optString("actionLabel", null);
                if (id != null && label != null) {
                    actions.add(new MissedCallAction(id, label));
                }
            }
            return actions;
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to parse the missed call actions: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The array form read back by {@link #getMissedCallActionsList(JSONObject)}; null entries are
     * left out.
     */
    public static JSONArray getJsonArrayFromMissedCallActionsList(List<MissedCallAction> actions) {
        JSONArray array = new JSONArray();
        if (actions == null) {
            return array;
        }
        for (MissedCallAction action : actions) {
            if (action == null) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("actionId", action.getActionId());
                item.put("actionLabel", action.getActionLabel());
                array.put(item);
            } catch (JSONException e) {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Unable to serialize a missed call action: " + e.getLocalizedMessage());
            }
        }
        return array;
    }

    /**
     * Reads the branding stored under {@code key}, as a JSON object or as its string form.
     *
     * @return the branding, or null when the key is absent or not valid JSON
     */
    public static SignedCallScreenBranding parseBranding(String key, JSONObject json) {
        if (key == null || json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        try {
            Object value = json.get(key);
            JSONObject brandingJson = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
            return SignedCallScreenBranding.fromJson(brandingJson);
        } catch (JSONException e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to parse the call screen branding: " + e.getLocalizedMessage());
            return null;
        }
    }
}
