package com.clevertap.android.signedcall.interfaces;

import com.clevertap.android.signedcall.models.SCCallStatusDetails;

/**
 * Receives each status of a call, on the main thread.
 */
public interface SCVoIPCallStatusListener {

    void callStatus(SCCallStatusDetails callStatusDetails);
}
