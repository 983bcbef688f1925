/*
 * Rebuilds the user's session from the JSON cached in the "activeSession" preference, so a call
 * push can be handled when nothing is held in memory. execute() runs refreshSession(), which
 * parses the cached JSON against the stored init configuration, installs it through
 * SignedCallFactory only when either in-memory copy is missing, makes sure a signalling socket
 * handler exists, and records the refresh time. Any failure is logged, and a listener that is set
 * still gets one onComplete call.
 */
package com.clevertap.android.signedcall.components.socket.signalling.incomingcallpush;

import android.content.Context;

import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.SignedCallFactory;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.events.SCSystemEventUtils;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;
import com.clevertap.android.signedcall.utils.DataStore;

import org.json.JSONObject;

/**
 * Restores the user's session from the one the back end gave at init (pref "activeSession"),
 * for a call push that arrives while the SDK holds no session (e.g. a fresh process). The
 * completion listener gets the session config, or nothing when none is stored.
 */
public class RefreshCachedUserProfileTask implements SCTaskCommand {
    private final Context context;
    private OnCompleteListener onCompleteListener;

    private RefreshCachedUserProfileTask(Context context) {
        // Keeps the application context so the task does not hold an activity; a null context
        // stays null and makes refreshSession() return null.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public static SCTaskCommand get(Context context) {
        return new RefreshCachedUserProfileTask(context);
    }

    @Override
    public void execute() {
        SignedCallSessionConfig sessionConfig = null;
        // Any exception, such as a JSONException from a malformed cached string, is caught here so
        // the listener is still called; sessionConfig then stays null and the no-argument
        // onComplete() is used.
        try {
            sessionConfig = refreshSession();
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to refresh the cached user profile: " + e.getLocalizedMessage());
        }
        // Without a listener set beforehand the result is dropped, so setOnCompleteListener() must
        // come before execute().
        if (onCompleteListener != null) {
            if (sessionConfig != null) {
                onCompleteListener.onComplete(sessionConfig);
            } else {
                onCompleteListener.onComplete();
            }
        }
    }

    private SignedCallSessionConfig refreshSession() throws Exception {
        if (context == null) {
            return null;
        }
        String activeSession = SCStorageHelper.getPreferences(context).getString("activeSession", null);
        if (activeSession == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No cached session to refresh the user profile from");
            // With nothing cached, the in-memory config is returned as it is, which may itself be
            // null, and the refresh time is not recorded.
            return SignedCallAPI.getInstance().getSignedCallConfig();
        }
        SignedCallInitConfiguration initConfig = DataStore.getInstance().getInitConfiguration();
        SignedCallSessionConfig sessionConfig = SignedCallSessionConfig.fromJson(new JSONObject(activeSession), initConfig);
        if (sessionConfig == null) {
            return SignedCallAPI.getInstance().getSignedCallConfig();
        }
        SCCoreState coreState = SignedCallAPI.getInstance().getCoreState(context);
        // The cached session replaces state only when either copy is missing; if both are set, the
        // in-memory config is kept and the parsed one is discarded.
        if (SignedCallAPI.getInstance().getSignedCallConfig() == null || SCPubSubState.sessionConfig == null) {
            SignedCallFactory.initSignedCallSessionConfig(sessionConfig);
            SignedCallAPI.getLogger().verbose("[SignedCall]", "User profile restored from the cached session");
        } else {
            sessionConfig = SignedCallAPI.getInstance().getSignedCallConfig();
        }
        // The signalling handler is made at init; a push in a fresh process needs it to connect.
        if (coreState != null && coreState.getCoreHandlers() != null
                && coreState.getCoreHandlers().getSignallingSocketHandler() == null) {
            SignedCallFactory.initSigSockHandler();
        }
        // Stored in whole seconds, so 5,999 ms becomes 5; SCSystemEventUtils later adds it to the
        // event props as "profile_refresh_epoch" when it is above zero.
        SCSystemEventUtils.setLastProfileRefreshEpoch(context, System.currentTimeMillis() / 1000);
        return sessionConfig;
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }
}
