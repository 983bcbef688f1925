package com.clevertap.android.signedcall.components.media;

/**
 * Bridge the SIP web page calls (exposed to it as "Android").
 */
public interface SIPInterface {

    /** The page ended the call. */
    void endCall();

    /** @return the JSON the page needs to register with the SIP server */
    String getCallDetail();

    boolean isPrivateLoggingEnabled();

    boolean isPublicLoggingEnabled();

    /** The page reports whether it is registered with the SIP server. */
    void setSIPRegistered(boolean isRegistered);

    /** The page reports whether voice is exchanged with the other party. */
    void setVoiceExchangeStarted(boolean isStarted);

    /** The page asks for the call audio (focus and mode) to be set up. */
    void startAudio();
}
