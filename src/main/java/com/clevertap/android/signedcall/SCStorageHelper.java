/*
 * Static helpers over one private preferences file. Each method that takes a Context returns the
 * default, or does nothing, when that context is null. Writes use apply(), which updates memory at
 * once and saves to disk in the background; persistImmediately is for when the write must be on
 * disk first.
 */
package com.clevertap.android.signedcall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helper over the SDK's SharedPreferences file "signed_call_prefs".
 */
public class SCStorageHelper {

    private static final String PREFS_NAME = "signed_call_prefs";

    public static SharedPreferences getPreferences(Context context) {
        // This method has no null guard, so a null context throws here; the other helpers check
        // before they reach this.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Writes the editor's changes synchronously (commit), so they are on disk when this returns.
     */
    public static void persistImmediately(SharedPreferences.Editor editor) {
        if (editor != null) {
            // commit() blocks the calling thread until the disk write ends.
            editor.commit();
        }
    }
}
