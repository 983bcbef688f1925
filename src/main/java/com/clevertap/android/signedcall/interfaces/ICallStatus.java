package com.clevertap.android.signedcall.interfaces;

/**
 * Call status callbacks of the call screens.
 */
public interface ICallStatus {

    /**
     * Implemented by the screens of an incoming call.
     */
    interface IncomingCallStatusHandler {

        /** The caller cancelled the call. */
        void onCancel();
    }
}
