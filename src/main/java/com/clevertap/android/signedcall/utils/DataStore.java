package com.clevertap.android.signedcall.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.CountDownTimer;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.interfaces.SCVoIPCallStatusListener;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;

/**
 * In-memory singleton holding the SDK's runtime state: the app context, the init inputs, the
 * app's callbacks and the state of the current call.
 */
public class DataStore {

    private static DataStore instance;

    private volatile Context appContext;
    private volatile SignedCallInitConfiguration initConfiguration;
    private volatile SignedCallInitResponse signedCallInitResponse;
    private volatile OutgoingCallResponse outgoingCallResponse;
    private volatile SCVoIPCallStatusListener voipCallStatusListener;
    private volatile SCCallState callState;
    private volatile boolean clientBusyOnVoIP;
    private volatile boolean previousSpeakerStateOn;
    private volatile String liveFragmentTag;
    private volatile CountDownTimer incomingTimer;
    private volatile CountDownTimer outgoingTimer;
    private volatile Object outgoingCallStatusHandler;

    private DataStore() {
    }

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /** Stores the application context of the given context. */
    public void setContext(Context context) {
        setAppContext(context);
    }

    /** Stores the application context of the given context (same field as setContext). */
    public void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
    }

    public Context getAppContext() {
        return appContext;
    }

    /** The system AudioManager, or null while no context is known. */
    public AudioManager getAudioManager() {
        Context context = appContext;
        return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    /** The config of the last init; when none is held (a fresh process), the one init stored. */
    public SignedCallInitConfiguration getInitConfiguration() {
        Context context = appContext;
        if (initConfiguration == null && context != null) {
            String stored = SCStorageHelper.getPreferences(context).getString("signedCallInitConfig", null);
            try {
                initConfiguration = stored != null ? SignedCallInitConfigConverter.createInitConfigInstance(stored) : null;
            } catch (Throwable t) {
                // The converter has logged it; the caller sees no config.
            }
        }
        return initConfiguration;
    }

    public void setInitConfiguration(SignedCallInitConfiguration initConfiguration) {
        this.initConfiguration = initConfiguration;
    }

    public SignedCallInitResponse getSignedCallInitResponse() {
        return signedCallInitResponse;
    }

    public void setSignedCallInitResponse(SignedCallInitResponse signedCallInitResponse) {
        this.signedCallInitResponse = signedCallInitResponse;
    }

    public OutgoingCallResponse getOutgoingCallResponse() {
        return outgoingCallResponse;
    }

    public void setOutgoingCallResponse(OutgoingCallResponse outgoingCallResponse) {
        this.outgoingCallResponse = outgoingCallResponse;
    }

    public SCVoIPCallStatusListener getVoipCallStatusListener() {
        return voipCallStatusListener;
    }

    public void setVoipCallStatusListener(SCVoIPCallStatusListener voipCallStatusListener) {
        this.voipCallStatusListener = voipCallStatusListener;
    }

    public SCCallState getCallState() {
        return callState;
    }

    public void setCallState(SCCallState callState) {
        this.callState = callState;
    }

    public boolean isClientBusyOnVoIP() {
        return clientBusyOnVoIP;
    }

    public void setClientBusyOnVoIP(boolean clientBusyOnVoIP) {
        this.clientBusyOnVoIP = clientBusyOnVoIP;
    }

    public boolean isPreviousSpeakerStateOn() {
        return previousSpeakerStateOn;
    }

    public void setPreviousSpeakerStateOn(boolean previousSpeakerStateOn) {
        this.previousSpeakerStateOn = previousSpeakerStateOn;
    }

    /** Tag of the call screen now shown ("incoming", "outgoing", "ongoing"), or null. */
    public String getLiveFragmentTag() {
        return liveFragmentTag;
    }

    public void setFragmentTag(String fragmentTag) {
        this.liveFragmentTag = fragmentTag;
    }

    public CountDownTimer getIncomingTimer() {
        return incomingTimer;
    }

    public void setIncomingTimer(CountDownTimer incomingTimer) {
        this.incomingTimer = incomingTimer;
    }

    public CountDownTimer getOutgoingTimer() {
        return outgoingTimer;
    }

    /** Stores the outgoing call's ring timer, so the cleanup can cancel it. */
    public void setOutgoingTimer(CountDownTimer outgoingTimer) {
        this.outgoingTimer = outgoingTimer;
    }

    /** Stores the handler of the outgoing call's status updates (null clears it). */
    public void setOutgoingCallStatusHandler(Object outgoingCallStatusHandler) {
        this.outgoingCallStatusHandler = outgoingCallStatusHandler;
    }
}
