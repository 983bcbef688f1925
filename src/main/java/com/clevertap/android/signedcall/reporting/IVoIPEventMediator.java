package com.clevertap.android.signedcall.reporting;

import com.clevertap.android.signedcall.models.SCCallStatusDetails;

/**
 * Forwards call statuses to the app's call status listener.
 */
public interface IVoIPEventMediator {

    /** Starts listening to the call status reports. */
    void init();

    /** Reports one status to the app. */
    void reportEvent(SCCallStatusDetails callStatusDetails);
}
