/*
 * Holds the look of the call screens: four strings fixed at construction and a "powered by" flag
 * that can still be changed. A branding is built either directly or by fromJson, and toJson writes
 * it back under the same keys. fromJson turns a missing or JSON-null string key into null. It
 * shows the label unless "poweredBy" says otherwise.
 */
package com.clevertap.android.signedcall.models;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Look of the call screens: background and font colours ("#RRGGBB"), brand logo, button theme
 * ("light" or "dark") and whether the "powered by" label shows. JSON keys: bgColor, fontColor,
 * logoUrl, buttonTheme, poweredBy.
 */
public class SignedCallScreenBranding {

    private final String bgColor;
    private final String fontColor;
    private final String logoUrl;
    private final String buttonTheme;
    /**
     * Starts true, so a branding built with the constructor shows the label until
     * setShowPoweredBy(false) is called.
     */
    private boolean showPoweredBy = true;

    public SignedCallScreenBranding(String bgColor, String fontColor, String logoUrl, String buttonTheme) {
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.logoUrl = logoUrl;
        this.buttonTheme = buttonTheme;
    }

    /**
     * @return the branding described by the JSON, or null when the JSON is null
     */
    public static SignedCallScreenBranding fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        SignedCallScreenBranding branding = new SignedCallScreenBranding(
                optString(json, "bgColor"),
                optString(json, "fontColor"),
                optString(json, "logoUrl"),
                optString(json, "buttonTheme"));
        // A missing "poweredBy" key keeps the label shown. For example, {"bgColor":"#000000"}
        // gives showPoweredBy true, a bgColor of "#000000" and null for the other three strings.
        branding.setShowPoweredBy(json.optBoolean("poweredBy", true));
        return branding;
    }

    private static String optString(JSONObject json, String key) {
        // The isNull check comes first so that a JSON null yields a Java null and not the text
        // "null". Keys that are absent also give null.
        return json.has(key) && !json.isNull(key) ? json.optString(key, null) : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value stores no key, so null fields are left out of the
            // output. fromJson reads those absent keys back as null, so a round trip keeps them
            // null.
            json.put("bgColor", bgColor);
            json.put("fontColor", fontColor);
            json.put("logoUrl", logoUrl);
            json.put("buttonTheme", buttonTheme);
            json.put("poweredBy", showPoweredBy);
        } catch (JSONException e) {
            // The error is only logged, and the object filled so far is still returned.
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Unable to serialize the call screen branding: " + e.getLocalizedMessage());
        }
        return json;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getButtonTheme() {
        return buttonTheme;
    }

    public boolean getShowPoweredBy() {
        return showPoweredBy;
    }

    public void setShowPoweredBy(boolean showPoweredBy) {
        this.showPoweredBy = showPoweredBy;
    }
}
