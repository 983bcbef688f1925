package com.clevertap.android.signedcall.exception;

/**
 * Failures of SignedCallAPI.init().
 */
public class InitException extends BaseException {

    public static final InitException NotificationPermissionRequiredException =
            new InitException(2001, "Notification permission is required to initialise the Signed Call SDK");

    /** The context, the init configuration or the CleverTapAPI instance is missing. */
    public static final InitException InitConfigRequiredException =
            new InitException(2002, "Context, SignedCallInitConfiguration and CleverTapAPI instance are required");

    public static final InitException MissingAccountIdOrApiKeyException =
            new InitException(2003, "accountId and apiKey are required in the init options");

    public static final InitException MissingCuidException =
            new InitException(2004, "cuid is required in the init options");

    /** The back end refused the account id / api key. */
    public static final InitException AuthenticationFailedException =
            new InitException(2005, "Authentication failed, check the accountId and apiKey");

    /** The signalling socket answered "unauthorized". */
    public static final InitException SignallingSocketUnauthorizedException =
            new InitException(2006, "Signalling socket connection is unauthorized");

    /** The back end is unreachable or returned a bad answer. */
    public static final InitException SessionRequestFailedException =
            new InitException(2007, "Unable to create the Signed Call session");

    public InitException(int errorCode, String message) {
        super(errorCode, message);
    }
}
