package com.clevertap.android.signedcall.events;

import android.content.Context;

import com.clevertap.android.signedcall.SCStorageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the props of the system events.
 */
public class SCSystemEventUtils {
    private static final String PREF_PROFILE_REFRESH_EPOCH = "lastProfileRefreshEpoch";

    /**
     * Adds "profile_refresh_epoch", the epoch (seconds) at which the cached user profile was last
     * refreshed for a call push, when there has been one.
     */
    public static void addRefreshInfoToEventProps(Context context, JSONObject props) throws JSONException {
        if (context == null || props == null) {
            return;
        }
        long epoch = SCStorageHelper.getPreferences(context).getLong(PREF_PROFILE_REFRESH_EPOCH, 0L);
        if (epoch > 0) {
            props.put("profile_refresh_epoch", epoch);
        }
    }

    /** Stores when the cached user profile was refreshed (seconds since the epoch). */
    public static void setLastProfileRefreshEpoch(Context context, long epochSeconds) {
        if (context != null) {
            SCStorageHelper.getPreferences(context).edit().putLong(PREF_PROFILE_REFRESH_EPOCH, epochSeconds).apply();
        }
    }
}
