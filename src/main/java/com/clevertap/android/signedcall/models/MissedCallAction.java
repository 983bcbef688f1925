package com.clevertap.android.signedcall.models;

/**
 * A button of the missed-call notification, given by the app: an id it receives back when the
 * button is tapped, and the label shown.
 */
public class MissedCallAction {

    private final String actionId;
    private final String actionLabel;

    public MissedCallAction(String actionId, String actionLabel) {
        this.actionId = actionId;
        this.actionLabel = actionLabel;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    @Override
    public String toString() {
        return "MissedCallAction{actionId='" + actionId + "', actionLabel='" + actionLabel + "'}";
    }
}
