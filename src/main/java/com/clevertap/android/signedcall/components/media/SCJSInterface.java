/*
 * Bridge that the page loaded in SIPWebView calls from JavaScript. It hands the page the SIP
 * credentials, passes registration and voice-exchange results into the pub/sub store, and moves
 * the device audio into and out of call mode. startAudio requests audio focus, switches to
 * communication mode and keeps the speakerphone off. endCall undoes this through releaseAudio,
 * which abandons the focus request that startAudio last stored in mAFRequest. Exceptions in the
 * audio methods are caught and logged rather than thrown back to the page.
 */
package com.clevertap.android.signedcall.components.media;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import org.json.JSONObject;

public class SCJSInterface implements SIPInterface {

    //audio
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange -> {
        // keep the call audio in communication mode on the earpiece whenever focus is gained
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            this.audioManager.setSpeakerphoneOn(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            this.audioManager.setSpeakerphoneOn(false);
        }
    };
    /**
     * Registration results go into this store's mutations, and voice-exchange results go out
     * through its event service.
     */
    private final SCPubSubStore pubSubStore;
    private final Context context;
    //audio
    private AudioManager audioManager;
    /**
     * Set by startAudio on API 26 and above and read by releaseAudio, which abandons only the most
     * recent request; it stays null on older versions.
     */
    private AudioFocusRequest mAFRequest;

    public SCJSInterface(Context context, SCPubSubStore pubSubStore) {
        this.context = context;
        this.pubSubStore = pubSubStore;
        if(context != null) {
            audioManager = DataStore.getInstance().getAudioManager();
        }
    }

    private void releaseAudio() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (mAFRequest != null) {
                    // Skipped when startAudio never built a request.
                    audioManager.abandonAudioFocusRequest(mAFRequest);
                }
            } else {
                // The same null listener that startAudio requested focus with.
                audioManager.abandonAudioFocus(null);
            }
            // Returns to normal mode even when no focus was held.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Problem occurred while releasing the audio focus: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @Override
    public void endCall() {
        try {
            // With no internet access this returns early and leaves the speaker unchanged, but the
            // audio focus and mode are still released.
            if (!SignedCallUtils.hasInternetAccess(this.context)) {
                releaseAudio();
                return;
            }
            // The speaker is forced off before the focus is released.
            audioManager.setSpeakerphoneOn(false);
            releaseAudio();
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Problem occurred while ending the call of SIP channel: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @Override
    public String getCallDetail() {
        // The page receives an empty object, "{}", when no call config is set.
        final JSONObject callDetail = new JSONObject();
        try {
            if (SCPubSubState.callConfig != null) {
                callDetail.put("sipUserName", SCPubSubState.callConfig.getSipUserName());
                callDetail.put("secret", SCPubSubState.callConfig.getSipSecret());
                callDetail.put("host", SCPubSubState.callConfig.getCallHost());
                SignedCallSessionConfig sessionConfig = SCPubSubState.getSessionConfig();
                if (sessionConfig != null) {
                    // The port is added only with a session config, so a call config without one
                    // yields just sipUserName, secret and host. If a getter throws midway, the
                    // keys put so far are still returned.
                    callDetail.put("sipsPort", sessionConfig.getPortConfig().getSipsClient());
                }
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Exception in fetching the callDetails on SIP client: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return callDetail.toString();
    }

    @JavascriptInterface
    @Override
    public boolean isPrivateLoggingEnabled() {
        // Always false, whatever the SDK log level.
        return false;
    }

    @JavascriptInterface
    @Override
    public boolean isPublicLoggingEnabled() {
        // Any debug level other than LogLevel.OFF turns on logging in the page.
        return SignedCallAPI.getDebugLevel() != SignedCallAPI.LogLevel.OFF;
    }

    @JavascriptInterface
    @Override
    public void setSIPRegistered(boolean isRegistered) {
        // Ignored when the store has no mutations object yet.
        if (pubSubStore.getMutations() != null) {
            pubSubStore.getMutations().setSipRegistered(isRegistered);
        }
    }

    @JavascriptInterface
    @Override
    public void setVoiceExchangeStarted(boolean isStarted) {
        if (pubSubStore != null) {
            // A false value publishes VOICE_EXCHANGE_FAILED rather than publishing nothing.
            SCPubSubEvent pubSubEvent = isStarted ? SCPubSubEvent.VOICE_EXCHANGE_STARTED : SCPubSubEvent.VOICE_EXCHANGE_FAILED;
            pubSubStore.getPubSubEventService()
                    .publish(pubSubEvent);
        }
    }

    @JavascriptInterface
    @Override
    public void startAudio() {
        try {
            // Turned off up front, so even a refused focus request leaves the speakerphone off.
            audioManager.setSpeakerphoneOn(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Each call builds and stores a new request in place of the previous one, and the
                // listener above reapplies communication mode whenever focus comes back.
                mAFRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .setWillPauseWhenDucked(true)
                        .build();

                int res = audioManager.requestAudioFocus(mAFRequest);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                }
            } else {
                // On older versions no listener is registered, matching the null that releaseAudio
                // passes to abandonAudioFocus; the mode changes only when focus is granted.
                int res = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Problem occurred while getting the audioFocus: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
