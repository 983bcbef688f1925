/*
 * Test callback that counts init successes and keeps the last failure, so a test can wait on
 * either outcome of an init.
 */
package com.clevertap.android.signedcall.init;

import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;

/** Records what the SDK answers to an init callback. */
final class InitResult implements SignedCallInitResponse {
    /**
     * A count rather than a flag, so a test can wait for a second success after a re-init.
     */
    volatile int successes;
    volatile BaseException failure;

    @Override
    public void onSuccess() {
        successes++;
    }

    @Override
    public void onFailure(BaseException exception) {
        failure = exception;
    }

    boolean answered() {
        return successes > 0 || failure != null;
    }
}
