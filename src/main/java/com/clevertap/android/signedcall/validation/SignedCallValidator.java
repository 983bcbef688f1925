/*
 * Each method runs its checks in a fixed order and stops at the first failure, so only one
 * exception is reported even when several inputs are bad. All string inputs go through the same
 * blank test, so null, missing, JSON-null and whitespace-only values fail alike.
 */
package com.clevertap.android.signedcall.validation;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.exception.InitException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;

import org.json.JSONObject;

/**
 * Default validator of the init configuration and of outgoing call requests.
 */
public class SignedCallValidator implements IValidator {

    /**
     * Whitespace counts as blank, so "  " fails the same way as null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String optString(JSONObject json, String key) {
        // The isNull test keeps a JSON null from being read as text, so {"cuid": null} fails as
        // missing.
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key, null) : null;
    }

    /**
     * Fails with InitConfigRequiredException (no context, config or CleverTapAPI),
     * MissingAccountIdOrApiKeyException or MissingCuidException, in that order.
     */
    @Override
    public ValidationResult validateInitConfiguration(Context context, SignedCallInitConfiguration initConfiguration,
                                                      CleverTapAPI cleverTapAPI) {
        // A missing context, config or CleverTapAPI fails before any field is read.
        if (context == null || initConfiguration == null || cleverTapAPI == null) {
            return new ValidationResult(InitException.InitConfigRequiredException);
        }
        JSONObject initJson = initConfiguration.getInitJson();
        // Either key blank gives the same exception, so the caller can't tell which one is
        // missing.
        if (isBlank(optString(initJson, "accountId")) || isBlank(optString(initJson, "apiKey"))) {
            return new ValidationResult(InitException.MissingAccountIdOrApiKeyException);
        }
        if (isBlank(optString(initJson, "cuid"))) {
            return new ValidationResult(InitException.MissingCuidException);
        }
        return new ValidationResult(null);
    }

    /**
     * Fails with InvalidCalleeCuidException when the request or its receiver cuid is missing or the
     * receiver is the caller itself, and with CallContextRequiredException for a blank context.
     */
    @Override
    public ValidationResult validateCallRequest(Context context, SCCallRequest callRequest) {
        if (callRequest == null || callRequest.getCalleeInfo() == null) {
            return new ValidationResult(CallException.InvalidCalleeCuidException);
        }
        String receiverCuid = callRequest.getCalleeInfo().getReceiverCuid();
        if (isBlank(receiverCuid)) {
            return new ValidationResult(CallException.InvalidCalleeCuidException);
        }
        String ownCuid = getOwnCuid();
        // Compared after trimming, so " abc" against "abc " still counts as calling oneself; with
        // no known own cuid the self-call check is skipped.
        if (ownCuid != null && ownCuid.trim().equals(receiverCuid.trim())) {
            return new ValidationResult(CallException.InvalidCalleeCuidException);
        }
        // Checked after the receiver, so a request with both a bad receiver and a blank context
        // reports the receiver error.
        if (isBlank(callRequest.getCallContext())) {
            return new ValidationResult(CallException.CallContextRequiredException);
        }
        return new ValidationResult(null);
    }

    private String getOwnCuid() {
        // The pub/sub session config is read first; the config held by SignedCallAPI is used only
        // when that is null.
        SignedCallSessionConfig session = SCPubSubState.sessionConfig;
        if (session == null) {
            session = SignedCallAPI.getInstance().getSignedCallConfig();
        }
        return session != null ? session.getCuid() : null;
    }
}
