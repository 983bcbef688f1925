package com.clevertap.android.signedcall.init;

import android.content.Context;
import android.content.SharedPreferences;

import com.clevertap.android.signedcall.SCStorageHelper;

/**
 * Reads of cached SDK preferences.
 */
public class SCCacheUtils {

    /**
     * The string stored under key; when absent (or empty), the one stored under fallbackKey; null
     * if neither exists.
     */
    public static String getStringWithFallback(Context context, String key, String fallbackKey) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = SCStorageHelper.getPreferences(context);
        String value = prefs.getString(key, null);
        if (value == null || value.isEmpty()) {
            value = fallbackKey != null ? prefs.getString(fallbackKey, null) : null;
        }
        return value;
    }
}
