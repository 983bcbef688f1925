package com.clevertap.android.signedcall.enums;

/**
 * The state of the SDK's current call, as returned by SCCallController.getCallState().
 */
public enum SCCallState {
    NO_CALL,
    INCOMING_CALL,
    ONGOING_CALL,
    CLEANUP_CALL
}
