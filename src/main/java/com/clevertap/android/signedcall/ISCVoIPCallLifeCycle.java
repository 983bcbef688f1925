package com.clevertap.android.signedcall;

import com.clevertap.android.signedcall.components.socket.calling.CallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.SignallingSocketHandler;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;

/**
 * The phases of a VoIP call, from the signalling channel set-up to the post-call cleanup.
 */
public abstract class ISCVoIPCallLifeCycle {

    /** Opens the signalling channel for the given session. */
    public abstract void onSignallingChannelSetup(SignallingSocketHandler sigSockHandler,
                                                  SignedCallSessionConfig sessionConfig);

    /** Starts an outgoing call request. */
    public abstract void onCallRequestInitiated(SCCallRequest callRequest, SCCoreState coreState);

    /** Handles an incoming call push received over the given channel. */
    public abstract void onCallPushReceived(SignallingChannel signallingChannel, CallConfig callConfig);

    /** Sets up the media side of an accepted or placed call. */
    public abstract void onCallSetup(CallingSocketHandler callSockHandler, CallConfig callConfig,
                                     SCAnnotationsHandler annotationsHandler);

    /** The call was answered and is in progress. */
    public abstract void onCallProgress();

    /** The call has ended; tears down its resources. */
    public abstract void onCallEndedPhase();

    /** Resets the call-specific state once a call is over. */
    public abstract void onPostCallCleanup();
}
