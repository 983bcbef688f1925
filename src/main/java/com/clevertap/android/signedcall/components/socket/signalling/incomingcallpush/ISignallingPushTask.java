package com.clevertap.android.signedcall.components.socket.signalling.incomingcallpush;

import android.content.Context;

import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;

/**
 * Task that handles an incoming call push from the signalling socket or FCM.
 */
public interface ISignallingPushTask extends SCTaskCommand {

    /** Runs the checks on the push and, when they pass, rings the call. */
    void handleIncomingPush();

    /** Declines the call on the caller's side with the given reason, without ringing. */
    void forceDeclineWithReason(Context context, CallConfig callConfig, CallStatus.DeclineReason declineReason);
}
