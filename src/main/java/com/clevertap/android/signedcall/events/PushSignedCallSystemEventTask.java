/*
 * Posts one system event to the back end as a JSON body with "name" and "props". run() returns
 * early when there is no session, domain or event, sends the request with the JWT chosen by
 * getJwt(), and only logs the outcome, so callers get no result or exception back.
 */
package com.clevertap.android.signedcall.events;

import android.content.Context;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.network.Http;

import org.json.JSONObject;

/**
 * Sends one system event {"name", "props"} to the back end's events endpoint
 * (https://signallingDomain/events), authorised by the session's signalling JWT.
 */
public class PushSignedCallSystemEventTask implements Runnable {
    private final Context context;
    private final SignedCallSessionConfig sessionConfig;
    private final SCSystemEvent event;
    private final JSONObject props;

    public PushSignedCallSystemEventTask(Context context, SignedCallSessionConfig sessionConfig,
                                         SCSystemEvent event, JSONObject props) {
        this.context = context;
        this.sessionConfig = sessionConfig;
        this.event = event;
        this.props = props;
    }

    @Override
    public void run() {
        if (sessionConfig == null || sessionConfig.getSignallingDomain() == null || event == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No session to send the system event with");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("name", event.getName());
            // A null props map is sent as an empty object rather than left out, so the body has
            // both keys.
            body.put("props", props != null ? props : new JSONObject());
            String url = "https://" + sessionConfig.getSignallingDomain() + "/events";
            Http.Response response = Http.post(url, body, getJwt());
            SignedCallAPI.getLogger().verbose("[SignedCall]", "System event " + event.getName()
                    + " sent, response " + response.getCode());
        } catch (Exception e) {
            // Network and JSON failures end here and are not retried; the task just finishes.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to send the system event " + event.getName()
                    + ": " + e.getLocalizedMessage());
        }
    }

    /** The latest JWT stored by init, which outlives a session config captured before a re-init. */
    private String getJwt() {
        // The stored preference value is used first; the session's own JWT is used only when there
        // is no context or nothing is stored.
        String storedJwt = context != null
                ? SCStorageHelper.getPreferences(context).getString("signallingJwt", null) : null;
        return storedJwt != null ? storedJwt : sessionConfig.getSignallingJwt();
    }
}
