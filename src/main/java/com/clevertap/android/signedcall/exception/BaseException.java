package com.clevertap.android.signedcall.exception;

/**
 * An SDK failure reported to the app's callbacks: an error code and a message.
 */
public class BaseException extends Exception {

    /** The device has no internet access. */
    public static final BaseException NoInternetException =
            new BaseException(1000, "No internet connection");

    private final int errorCode;

    public BaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
