/*
 * Connects the calling socket for one call through CallingSocketHandler and passes the result to a
 * completion listener, which must be set before execute runs. execute does one synchronous pass:
 * it checks its inputs, connects, then notifies. The task keeps no state beyond its constructor
 * arguments and the listener.
 */
package com.clevertap.android.signedcall.components.socket.calling;

import android.content.Context;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;

import io.socket.client.Socket;

/**
 * Connects the call socket of a call once its SIP page is loaded. The completion listener gets
 * the socket, or nothing when it could not be opened.
 */
public class EstablishCallSockConnectionTask implements SCTaskCommand {
    private final Context context;
    private final CallingSocketHandler callingSocketHandler;
    private final SignedCallSessionConfig sessionConfig;
    private final CallConfig callConfig;
    private OnCompleteListener onCompleteListener;

    public EstablishCallSockConnectionTask(Context context, CallingSocketHandler callingSocketHandler,
                                           SignedCallSessionConfig sessionConfig, CallConfig callConfig) {
        this.context = context;
        this.callingSocketHandler = callingSocketHandler;
        this.sessionConfig = sessionConfig;
        this.callConfig = callConfig;
    }

    @Override
    public void execute() {
        // Starts as null, so a failed guard and a null return from connect both end in the
        // no-argument onComplete. That lets the listener tell a failure from a socket.
        Socket socket = null;
        // Only context and the handler are checked here. The call and session configs go to
        // connect as they are.
        if (context != null && callingSocketHandler != null) {
            socket = callingSocketHandler.connect(callConfig, sessionConfig);
        } else {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No calling socket handler to connect the call socket with");
        }
        // With no listener set, the connect still happens but nobody is told of its result.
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
