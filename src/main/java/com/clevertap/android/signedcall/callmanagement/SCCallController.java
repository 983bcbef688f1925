/*
 * Gives callers outside the call screen three controls over the current call. endCall goes through
 * requestTransaction, which publishes HANGUP_CALL on the injected pub/sub service only when the
 * hangup action's fragment tag equals the live fragment tag held by the injected DataStore.
 * getBackToCall reopens SignedCallActivity for the call config kept in SCPubSubState, and
 * getCallState reads the stored call state. Both of those use the DataStore singleton rather than
 * the injected instance.
 */
package com.clevertap.android.signedcall.callmanagement;

import android.content.Context;
import android.content.Intent;

import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SignedCallUIActions;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.utils.DataStore;

public class SCCallController {

    private final DataStore dataStore;
    private final SCPubSubEventService pubSubEventService;

    public SCCallController(DataStore dataStore, SCPubSubEventService pubSubEventService) {
        this.dataStore = dataStore;
        this.pubSubEventService = pubSubEventService;
    }

    private void requestTransaction(SignedCallUIActions signedCallUIActions) {
        // An invalid action is only logged and nothing is published, so the caller gets no signal
        // that the request was dropped.
        if (!validAction(signedCallUIActions.fragmentTag)) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    signedCallUIActions.actionName + " action is an invalid action");
        } else {
            // perform the action
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "executing the requested " + signedCallUIActions.actionName + " action");
            pubSubEventService.publish(SCPubSubEvent.HANGUP_CALL);
        }
    }

    private boolean validAction(String fragmentTag) {
        // With no live fragment tag stored, every action is rejected, so endCall has no effect
        // until a call fragment has recorded its tag.
        if (dataStore.getLiveFragmentTag() != null) {
            return fragmentTag.equals(dataStore.getLiveFragmentTag());
        }

        return false;
    }


    public void endCall() {
        requestTransaction(SignedCallUIActions.ACTION_HANGUP);
    }

    public boolean getBackToCall(Context context) {
        try {
            CallConfig callConfig = SCPubSubState.callConfig;

            // Both a saved call config and the busy-on-VoIP flag are needed. Either one alone
            // returns false without starting anything.
            if (callConfig != null && DataStore.getInstance().isClientBusyOnVoIP()) {
                Intent intent = SignedCallActivity.getStartIntent(context, callConfig);
                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application. CLEAR_TOP with SINGLE_TOP brings back an existing call activity in
                // the task instead of stacking a second one.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                context.startActivity(intent);
                return true;
            } else {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Unable to return to active call: No active call detected.");
            }
        } catch (Exception e) {
            // Any failure, including one while building the intent, is logged and reported as
            // false.
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Error occurred while trying to return to active call", e);
        }
        return false;
    }

    public SCCallState getCallState() {
        // A null state maps to NO_CALL, so callers never receive null.
        if (DataStore.getInstance().getCallState() != null) {
            return DataStore.getInstance().getCallState();
        } else {
            return SCCallState.NO_CALL;
        }
    }
}
