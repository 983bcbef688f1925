package com.clevertap.android.signedcall.callmanagement;

/**
 * Holds the call controller handed out by SignedCallAPI.getCallController().
 */
public class SCControllerManager {

    private SCCallController callController;

    public void initializeCallManager(SCCallController callController) {
        this.callController = callController;
    }

    public SCCallController getCallController() {
        return callController;
    }
}
