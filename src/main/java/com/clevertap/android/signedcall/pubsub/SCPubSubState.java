package com.clevertap.android.signedcall.pubsub;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.events.SCEpochStore;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallRequest;

/**
 * Static state shared by the SDK components: the current call and the active session.
 */
public class SCPubSubState {

    /** The config of the current call, or null. */
    public static volatile CallConfig callConfig;
    /** The current outgoing call request, or null. */
    public static volatile SCCallRequest callRequest;
    /** Marks repeated pushes of the current call (sent as "dup_flag"), or null. */
    public static volatile String duplicateCallFlag;
    /** True once the current incoming call was answered. */
    public static volatile boolean isAnswered;
    /** The active session, or null before init / after logout. */
    public static volatile SignedCallSessionConfig sessionConfig;

    private static SCEpochStore epochStore;

    /** The current call's epoch store, created when first needed; never null. */
    public static synchronized SCEpochStore getEpochStore() {
        if (epochStore == null) {
            epochStore = new SCEpochStore();
        }
        return epochStore;
    }

    public static SignedCallSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public static void setDuplicateCallFlag(String flag) {
        duplicateCallFlag = flag;
    }

    public static void setIsAnswered(boolean answered) {
        isAnswered = answered;
    }

    /** Clears the state of the call that just ended. */
    public static synchronized void resetCallSpecificStates() {
        callConfig = null;
        callRequest = null;
        isAnswered = false;
        duplicateCallFlag = null;
        epochStore = null;
    }

    /** Clears the call state and the session (logout). */
    public static synchronized void resetInstanceConfigState() {
        resetCallSpecificStates();
        sessionConfig = null;
    }
}
