package com.clevertap.android.signedcall.utils;

import android.os.Handler;
import android.os.Looper;

import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;

/**
 * Delivers the results of init() and call() to the app's callbacks on the main thread.
 * Code 1 calls onSuccess(); code 2 (failure) calls onFailure(exception).
 */
public class SCAnnotationsHandler {

    private static final int SUCCESS = 1;

    private static SCAnnotationsHandler instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SCAnnotationsHandler() {
    }

    public static synchronized SCAnnotationsHandler getInstance() {
        if (instance == null) {
            instance = new SCAnnotationsHandler();
        }
        return instance;
    }

    /**
     * Reports the init result; a null callback is ignored.
     */
    public void sendInitAnnotations(final SignedCallInitResponse response, final int code,
                                    final BaseException exception) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Init result: " + describe(code, exception));
        if (response == null) {
            return;
        }
        mainHandler.post(() -> {
            if (code == SUCCESS) {
                response.onSuccess();
            } else {
                response.onFailure(exception);
            }
        });
    }

    /**
     * Reports the result of a call request; a null callback is ignored. A failure of a request
     * that had claimed the call slot (any failure but CallFeatureNotAvailable and
     * CanNotProcessCallRequest, which are raised before) frees the slot for the next call().
     */
    public void sendCallAnnotation(final OutgoingCallResponse response, final int code,
                                   final BaseException exception) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call request result: " + describe(code, exception));
        if (code != SUCCESS && exception != CallException.CallFeatureNotAvailable
                && exception != CallException.CanNotProcessCallRequest) {
            SignedCallAPI.canProcessCallRequest = true;
        }
        if (response == null) {
            return;
        }
        mainHandler.post(() -> {
            if (code == SUCCESS) {
                response.onSuccess();
            } else {
                response.onFailure(exception);
            }
        });
    }

    private String describe(int code, BaseException exception) {
        if (code == SUCCESS) {
            return "success";
        }
        return exception != null
                ? "failure " + exception.getErrorCode() + ": " + exception.getMessage()
                : "failure";
    }
}
