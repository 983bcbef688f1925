/*
 * Defines the fixed outgoing-call failures as shared static instances, each with its own code from
 * 3001 to 3008 and a message. Because they extend BaseException, any of them can be handed to
 * OutgoingCallResponse.onFailure.
 */
package com.clevertap.android.signedcall.exception;

/**
 * Failures of an outgoing call request.
 */
public class CallException extends BaseException {

    /**
     * Each constant is one object reused for every report, so its stack trace is the one captured
     * when this class was first loaded, not where the failure happened.
     */
    public static final CallException BadNetworkException =
            new CallException(3001, "Network bandwidth is too poor to place the call");

    public static final CallException CallFeatureNotAvailable =
            new CallException(3002, "Call feature is not available, initialise the Signed Call SDK first");

    /** Another call is being processed. */
    public static final CallException CanNotProcessCallRequest =
            new CallException(3003, "Another call is in progress, can't process the call request");

    public static final CallException MicrophonePermissionNotGrantedException =
            new CallException(3004, "Microphone permission is not granted");

    public static final CallException SignallingSocketConnectionRequiredException =
            new CallException(3005, "Signalling socket connection is required to place the call");

    /** The receiver's cuid is missing or equals the caller's own cuid. */
    public static final CallException InvalidCalleeCuidException =
            new CallException(3006, "Receiver's cuid is invalid");

    public static final CallException CallContextRequiredException =
            new CallException(3007, "Call context is required");

    /** The server could not reach the receiver. */
    public static final CallException CalleeUnavailableException =
            new CallException(3008, "Receiver is not available");

    /**
     * Public, so a caller can build a call failure with a code and message other than the shared
     * constants.
     */
    public CallException(int errorCode, String message) {
        super(errorCode, message);
    }
}
