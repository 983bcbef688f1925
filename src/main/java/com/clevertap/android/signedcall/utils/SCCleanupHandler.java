/*
 * Tears down per-call state once a call ends. resourceCleanup is the public entry point and runs
 * the private helpers and resetSignedCallActivity in sequence: it clears the stored fragment tag
 * and the answer flag, restores audio mode, speaker state and focus, then stops vibration and
 * removes notifications. It then resets the call state manager, unregisters receivers and
 * back-button subscriptions, stops tones, cancels timers and resets internal-error reasons. Most
 * state touched lives in the DataStore singleton or in static fields, so cleanup affects the whole
 * process, not one screen.
 */
package com.clevertap.android.signedcall.utils;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBroadcastManager;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCCallStateManager;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.receivers.CallNotificationActionReceiver;
import com.clevertap.android.signedcall.ui.SignedIncomingCallFragment;

public class SCCleanupHandler {

    /**
     * frees resources for SignedCallActivity
     *
     * @param context the context
     */
    private void freeResourcesSignedCallActivity(Context context) {
        VibrateUtils vibrateUtils = VibrateUtils.getInstance(context);
        vibrateUtils.cancel();
        vibrateUtils.free();

        CallNotificationHandler notificationHandler = CallNotificationHandler.getInstance(context);
        // Outgoing and ongoing notifications are removed by tag here, while the incoming one is
        // dismissed through SignedCallUtils.
        notificationHandler.removeNotification("outgoing");
        notificationHandler.removeNotification("ongoing");

        SignedCallUtils.dismissIncomingCallNotification(context);
    }

    /**
     * Clears the stored fragment tag
     */
    private void onDestroySignedCallBaseFragment() {
        DataStore.getInstance().setFragmentTag(null);
    }

    /**
     * resets the value of static isAnswerClicked on per call basis
     */
    private void resetFlags() {
        // The flag is static and shared across calls, so it must be cleared or the next call would
        // start as if answer had already been clicked.
        if (CallNotificationActionReceiver.isAnswerClicked) {
            CallNotificationActionReceiver.isAnswerClicked = false;
        }
    }

    /**
     * Handles the cleanup has to be done after release
     */
    public void resetSignedCallActivity() {
        AudioManager audioManager = DataStore.getInstance().getAudioManager();
        if (audioManager != null) {
            // The device leaves call audio mode.
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            // Puts the speakerphone back to the state DataStore recorded earlier, and only touches
            // it when the current state differs.
            if (audioManager.isSpeakerphoneOn() != DataStore.getInstance()
                    .isPreviousSpeakerStateOn()) {
                audioManager.setSpeakerphoneOn(DataStore.getInstance().isPreviousSpeakerStateOn());
            }
        }
        if (audioManager != null) {
            // abandonAudioFocus matches the request by listener object, so this must be the same
            // static listener instance used when focus was requested.
            audioManager.abandonAudioFocus(SignedIncomingCallFragment.afChangeListener);
        }

        SignedCallAPI.getLogger().debug("[SignedCall]", "Cleared the call details cache");
    }

    /**
     * The SC cleanup handler to perform resource clean up;
     *
     * @param context the context
     */
    public void resourceCleanup(Context context) {
        // The steps run in order, and an exception in any step skips all the later ones (for
        // example, a failure while unregistering receivers leaves the timers running); the
        // exception is only logged.
        try {
            onDestroySignedCallBaseFragment();
            resetFlags();
            resetSignedCallActivity();
            freeResourcesSignedCallActivity(context);
            SCCallStateManager.resetToDefaults();

            // unregister all receivers and subscriptions
            SCBroadcastManager.getInstance((Application) context.getApplicationContext()).unRegisterReceivers();
            SignedCallAPI.getInstance().getCoreState().getBackButtonManager().unSubscribeToAllEvents();//unsubscribe all events
            SoundPlayerUtils.getSoundPlayer().stopSound(); // stop the ringing/Congestion tone if any

            //release the timers
            DataStore dataStore = DataStore.getInstance();
            // Either timer can be null when that call direction was never set up, hence the
            // separate checks.
            if (dataStore.getIncomingTimer() != null)
                dataStore.getIncomingTimer().cancel();

            if (dataStore.getOutgoingTimer() != null)
                dataStore.getOutgoingTimer().cancel();

            // reset the error codes and reasons
            CallStatus.DeclineReason.INTERNAL_ERR.resetReason();
            // Both INTERNAL_ERR reasons are reset so that a reason set during this call does not
            // carry over to the next one.
            CallStatus.CancelReason.INTERNAL_ERR.resetReason();
        } catch (Exception e) {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Exception in resourceCleanup: " + e);
            e.printStackTrace();
        } finally {
            // Runs even when a step above threw, so the call state always ends as NO_CALL.
            DataStore.getInstance().setCallState(SCCallState.NO_CALL);
        }
    }

}
