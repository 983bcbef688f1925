package com.clevertap.android.signedcall.components.media;

/**
 * Media commands the call screen sends to the SIP session.
 */
public interface SIPCommands {

    /** Stops sending the local microphone audio. */
    void mute();

    /** Resumes sending the local microphone audio. */
    void unMute();
}
