package com.clevertap.android.signedcall.enums;

/**
 * Actions the host app may request on the call screen. An action is valid only while the screen
 * named by {@link #fragmentTag} is the live one.
 */
public enum SignedCallUIActions {
    /** Hang up: only valid on the ongoing call screen. */
    ACTION_HANGUP("ongoing", "hangup");

    public final String fragmentTag;
    public final String actionName;

    SignedCallUIActions(String fragmentTag, String actionName) {
        this.fragmentTag = fragmentTag;
        this.actionName = actionName;
    }
}
