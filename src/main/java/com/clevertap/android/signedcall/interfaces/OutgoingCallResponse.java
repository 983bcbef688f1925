package com.clevertap.android.signedcall.interfaces;

import com.clevertap.android.signedcall.exception.BaseException;

/**
 * Result of SignedCallAPI.call(), delivered on the main thread.
 */
public interface OutgoingCallResponse {

    /** The call request reached the receiver. */
    void onSuccess();

    /** The call request failed. */
    void onFailure(BaseException exception);
}
