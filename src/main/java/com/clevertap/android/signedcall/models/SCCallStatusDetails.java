package com.clevertap.android.signedcall.models;

import com.clevertap.android.signedcall.enums.VoIPCallStatus;

/**
 * One status of a call, as handed to the app's SCVoIPCallStatusListener.
 */
public class SCCallStatusDetails {

    private final CallConfig callDetails;
    private final VoIPCallStatus callStatus;

    public SCCallStatusDetails(CallConfig callDetails, VoIPCallStatus callStatus) {
        this.callDetails = callDetails;
        this.callStatus = callStatus;
    }

    /** The call this status belongs to. */
    public CallConfig getCallDetails() {
        return callDetails;
    }

    public VoIPCallStatus getCallStatus() {
        return callStatus;
    }

    @Override
    public String toString() {
        return "SCCallStatusDetails{callStatus=" + callStatus + ", callDetails=" + callDetails + '}';
    }
}
