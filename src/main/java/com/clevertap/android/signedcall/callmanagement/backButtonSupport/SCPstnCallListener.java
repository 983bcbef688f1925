package com.clevertap.android.signedcall.callmanagement.backButtonSupport;

import android.Manifest;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

/**
 * Puts the VoIP call on hold while a phone (PSTN) call rings or is active, and off hold when it
 * ends: the ongoing screen does it when shown, SCBusyPstnHandler otherwise. Registered with the
 * call-time receivers (SCBroadcastManager); needs READ_PHONE_STATE.
 */
@SuppressWarnings("deprecation")
public class SCPstnCallListener extends PhoneStateListener {

    private static SCPstnCallListener instance;

    /** Call on the main thread (the listener uses its looper). */
    static synchronized void register(Context context) {
        try {
            if (instance == null && SignedCallUtils.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                instance = new SCPstnCallListener();
                telephony.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            instance = null;
            SignedCallAPI.getLogger().debug("[SignedCall]", "Can't listen to the phone call state: " + e);
        }
    }

    static synchronized void unregister(Context context) {
        try {
            if (instance != null) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephony.listen(instance, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Can't stop listening to the phone call state: " + e);
        }
        instance = null;
    }

    /** Ringing and off-hook both count as busy, so going from one to the other changes nothing. */
    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        boolean busyOnPstn = state != TelephonyManager.CALL_STATE_IDLE;
        if (SCPubSubState.callConfig == null || busyOnPstn == SCCallStateManager.isIsHoldDueToPSTN()) {
            return;
        }
        SignedOngoingCallFragment screen = SignedOngoingCallFragment.getInstance();
        if (screen != null && screen.getIsFragmentVisible()) {
            screen.switchHoldState();
        } else {
            SCBusyPstnHandler.getInstance().handlePstnCallDuringVoIP();
        }
    }
}
