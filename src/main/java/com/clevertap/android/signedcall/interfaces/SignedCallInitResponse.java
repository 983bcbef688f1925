package com.clevertap.android.signedcall.interfaces;

import com.clevertap.android.signedcall.exception.BaseException;

/**
 * Result of SignedCallAPI.init(), delivered on the main thread.
 */
public interface SignedCallInitResponse {

    /** The SDK is initialised. */
    void onSuccess();

    /** Initialisation failed. */
    void onFailure(BaseException exception);
}
