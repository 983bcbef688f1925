/*
 * Silences the incoming-call ringtone when the screen turns off. register and unregister attach
 * this receiver for ACTION_SCREEN_OFF on the application context, and the registered flag keeps
 * both calls idempotent. onReceive stops the ringtone only while the stored call state is an
 * incoming call that has not been answered.
 */
package com.clevertap.android.signedcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

/**
 * Silences the ringtone of an incoming call when the user presses the power button (screen off),
 * as the system dialer does. The call keeps ringing on screen.
 */
public class ScreenOffBroadcastReceiver extends BroadcastReceiver {

    /**
     * Guards against a second registration and against unregistering a receiver that was never
     * registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean registered = false;

    public void register(Context context) {
        if (context == null || registered) {
            return;
        }
        try {
            // The application context keeps the registration independent of the caller's lifetime;
            // unregister must use the same context.
            context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registered = true;
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to register the screen-off receiver: " + e);
        }
    }

    public void unregister(Context context) {
        if (context == null || !registered) {
            return;
        }
        try {
            context.getApplicationContext().unregisterReceiver(this);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to unregister the screen-off receiver: " + e);
        }
        // Cleared even when unregistering threw, so a later register can try again.
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            return;
        }
        // An answered call is left alone, so turning the screen off mid-call does not touch its
        // audio.
        if (SCCallState.INCOMING_CALL.equals(DataStore.getInstance().getCallState()) && !SCPubSubState.isAnswered) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Screen turned off, silencing the ringtone");
            SoundPlayerUtils.getSoundPlayer().stopAudio(context);
        }
    }
}
