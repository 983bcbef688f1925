package com.clevertap.android.signedcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCCallStateManager;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

/**
 * Listens to ACTION_HEADSET_PLUG. When a wired headset is plugged in during a call the speaker is
 * turned off, so the call audio moves to the headset.
 */
public class AudioJackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        // The sticky broadcast delivered on registration only tells the current state.
        if (isInitialStickyBroadcast()) {
            return;
        }
        int state = intent.getIntExtra("state", -1);
        SignedCallAPI.getLogger().debug("[SignedCall]", "Wired headset " + (state == 1 ? "plugged in" : "unplugged"));
        if (state != 1) {
            return;
        }
        AudioManager audioManager = DataStore.getInstance().getAudioManager();
        if (audioManager == null && context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null && audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        SCCallStateManager.setSpeakerOn(false);
        SignedCallUtils.runOnMainThread(() -> {
            SignedOngoingCallFragment fragment = SignedOngoingCallFragment.getInstance();
            if (fragment != null && fragment.getIsSpeakerOn()) {
                fragment.setSpeakerOff();
            }
        });
    }
}
