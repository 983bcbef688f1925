package com.clevertap.android.signedcall.validation;

import com.clevertap.android.signedcall.exception.BaseException;

/**
 * Outcome of a validation: success, or the exception describing the first problem found.
 */
public class ValidationResult {

    private final BaseException baseException;

    /** A null exception means success. */
    public ValidationResult(BaseException baseException) {
        this.baseException = baseException;
    }

    public boolean isSuccess() {
        return baseException == null;
    }

    public BaseException getBaseException() {
        return baseException;
    }
}
