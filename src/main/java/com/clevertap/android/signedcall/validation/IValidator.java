/*
 * Checks that run before init and before a call are placed, each returning a ValidationResult
 * that, in SignedCallValidator, holds the matching exception or null when the input passes.
 */
package com.clevertap.android.signedcall.validation;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.models.SCCallRequest;

/**
 * Checks the inputs of init() and call().
 */
public interface IValidator {

    ValidationResult validateInitConfiguration(Context context, SignedCallInitConfiguration initConfiguration,
                                               CleverTapAPI cleverTapAPI);

    ValidationResult validateCallRequest(Context context, SCCallRequest callRequest);
}
