package com.clevertap.android.signedcall.fcm;

import com.clevertap.android.signedcall.models.CallConfig;

/**
 * Remembers the id of the last call whose FCM "cancel" push arrived, so a push or screen of that
 * call that shows up later is dropped.
 */
public class FcmUtil {

    private static FcmUtil instance;
    private volatile String expiredCallId;

    private FcmUtil() {
    }

    public static synchronized FcmUtil getInstance() {
        if (instance == null) {
            instance = new FcmUtil();
        }
        return instance;
    }

    /** Id of the call cancelled by push, or null. */
    public String getExpiredCallId() {
        return expiredCallId;
    }

    /** Records the call cancelled by push. */
    public void setExpiredCallId(String callId) {
        this.expiredCallId = callId;
    }

    /** True when the given call was cancelled by push. */
    public boolean isFcmCallExpired(CallConfig callConfig) {
        String expired = expiredCallId;
        return callConfig != null && expired != null && expired.equals(callConfig.getCallId());
    }

    public void resetExpiredCallId() {
        this.expiredCallId = null;
    }
}
