/*
 * Checks the session, builds the auth payload {jwt: signalling JWT} and asks
 * SignallingSocketHandler to connect to the session's signalling domain with a new
 * SignedCallSocketConfig. A failed guard and a JSONException both fall through to the same
 * listener step as a success. So when a listener is set, it hears back once for those outcomes:
 * with the socket, or with no argument. The task keeps only its constructor arguments and the
 * listener.
 */
package com.clevertap.android.signedcall.components.socket.signalling;

import android.content.Context;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.SignedCallSocketConfig;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the signalling socket of a session and sends its JWT for authentication once connected.
 * The completion listener gets the socket (or nothing when the session is unusable).
 */
public class EstablishSignallingConnectionTask implements SCTaskCommand {
    private final Context context;
    private final SignallingSocketHandler signallingSocketHandler;
    private final SignedCallSessionConfig sessionConfig;
    private OnCompleteListener onCompleteListener;

    public EstablishSignallingConnectionTask(Context context, SignallingSocketHandler signallingSocketHandler,
                                             SignedCallSessionConfig sessionConfig) {
        this.context = context;
        this.signallingSocketHandler = signallingSocketHandler;
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void execute() {
        Socket socket = null;
        // The domain is required because connectSocket is given it as the target. The JWT is not
        // checked, and a null JWT leaves authData without a jwt key, because org.json's put
        // removes the name when the value is null.
        if (context == null || signallingSocketHandler == null || sessionConfig == null
                || sessionConfig.getSignallingDomain() == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No session to connect the signalling channel with");
        } else {
            try {
                JSONObject authData = new JSONObject();
                authData.put("jwt", sessionConfig.getSignallingJwt());
                socket = signallingSocketHandler.connectSocket(new SignedCallSocketConfig(),
                        sessionConfig.getSignallingDomain(), authData);
            } catch (JSONException e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to build the signalling auth data: " + e.getLocalizedMessage());
            }
        }
        if (onCompleteListener != null) {
            if (socket != null) {
                onCompleteListener.onComplete(socket);
            } else {
                onCompleteListener.onComplete();
            }
        }
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }
}
