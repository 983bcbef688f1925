package com.clevertap.android.signedcall;

import android.util.Log;

import com.clevertap.android.signedcall.init.SignedCallAPI;

/**
 * SDK logger on top of android.util.Log, honouring {@link SignedCallAPI#getDebugLevel()}:
 * OFF (-1) logs nothing; INFO (0, the default) and DEBUG (2) print the debug() lines;
 * VERBOSE (3) also prints the verbose() lines.
 */
public class SCCallingLogger {

    private static final String DEFAULT_TAG = "[SignedCall]";

    private boolean isDebugEnabled() {
        return SignedCallAPI.getDebugLevel() >= SignedCallAPI.LogLevel.INFO;
    }

    private boolean isVerboseEnabled() {
        return SignedCallAPI.getDebugLevel() >= SignedCallAPI.LogLevel.VERBOSE;
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            Log.d(DEFAULT_TAG, String.valueOf(message));
        }
    }

    public void debug(String tag, String message) {
        if (isDebugEnabled()) {
            Log.d(tag != null ? tag : DEFAULT_TAG, String.valueOf(message));
        }
    }

    public void debug(String tag, String message, Throwable t) {
        if (isDebugEnabled()) {
            Log.d(tag != null ? tag : DEFAULT_TAG, String.valueOf(message), t);
        }
    }

    public void verbose(String tag, String message) {
        if (isVerboseEnabled()) {
            Log.v(tag != null ? tag : DEFAULT_TAG, String.valueOf(message));
        }
    }
}
