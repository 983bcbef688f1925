/*
 * Caller's ringing screen. onViewCreated records the fragment tag, installs the back handler,
 * binds the views and subscribes to call status reports. It then fills in the callee and context
 * and starts the ring timer. The cancel button, the notification's "Cancel" action and the
 * expiring timer all reach cancelCall. cancelCall raises SC_END, publishes the status and
 * EMIT_CANCEL, closes the screens and ends the call if it is still current. The static timerCallId
 * and the timer kept in dataStore are shared by every instance of this screen, so a reopened
 * screen works with the same timer.
 */
package com.clevertap.android.signedcall.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.CallNotificationAction;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.CallScreenUtil;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Caller's screen while the call rings: the callee, the call context and a cancel button. The call
 * is cancelled when nobody answers within 35 s. The callee's answer, decline and miss are handled
 * by the signalling observer, which replaces or closes this screen.
 */
public class SignedOutgoingCallFragment extends SignedCallBaseFragment implements CallNotificationAction {

    /**
     * 35 000 ms; the timer ticks every 1000 ms, but only the finish matters.
     */
    private static final long RING_TIMEOUT_MS = 35 * 1000L;
    /** The call whose ring timer runs, so a reopened screen does not start a second one. */
    private static String timerCallId;

    /**
     * Assigned in onViewCreated before initViews, which finds every view through it.
     */
    private View view;
    private ImageView ivCancel;
    private ImageView ivLogo;
    private TextView tvCallee;
    private TextView tvContext;
    private TextView tvCallScreenLabel;
    private TextView tvPoweredBy;
    private View rootViewBackground;

    /** Shows "Ringing" once the callee's phone rings. */
    private final SCPubSubEventListener callStatusListener = new SCPubSubEventListener() {
        @Override
        public Class<?> getSubscriberClass() {
            return SignedOutgoingCallFragment.class;
        }

        @Override
        public void onEventTriggered(SCPubSubEvent event, Object... args) {
            // Status events arrive as (CallConfig, VoIPCallStatus), as published in cancelCall.
            // Only CALL_RINGING for this screen's own call matters; for example, (call,
            // CALL_CANCELLED) is ignored.
            if (args != null && args.length > 1 && args[1] == VoIPCallStatus.CALL_RINGING
                    && callConfig != null && callConfig.equals(args[0])) {
                // Events can arrive off the main thread, so the label update is posted.
                SignedCallUtils.runOnMainThread(() -> showRinging());
            }
        }
    };

    @Override
    int getFragmentView() {
        return R.layout.fragment_signed_call_outgoing_screen;
    }

    @Override
    void initViews() {
        ivCancel = view.findViewById(R.id.iv_cancel);
        ivLogo = view.findViewById(R.id.iv_brand_logo);
        tvCallee = view.findViewById(R.id.tv_callee);
        tvContext = view.findViewById(R.id.tv_callContext);
        tvCallScreenLabel = view.findViewById(R.id.tv_callScreen_label);
        tvPoweredBy = view.findViewById(R.id.tv_poweredBy);
        rootViewBackground = view.findViewById(R.id.root_view_background);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            this.view = view;
            dataStore.setFragmentTag(SCFragmentTag.OUTGOING);

            // Back press minimises the screen; the call keeps ringing.
            handleBackPress(() -> {
                // Leaving the screen subscribes backButtonManager to outgoing events; showing the
                // screen again unsubscribes it, just below.
                if (getFragmentActivity() != null) {
                    if (backButtonManager != null) {
                        backButtonManager.subscribeToOutgoingScreenEvents();
                    }
                    getFragmentActivity().finishAndRemoveTask();
                }
            });
            if (backButtonManager != null) {
                backButtonManager.unSubscribeToOutgoingScreenEvents();
            }

            initViews();
            setup(this);
            if (pubSubEventService != null) {
                // Unsubscribed in onDestroyView, so the listener does not outlive the views it
                // updates.
                pubSubEventService.subscribe(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callStatusListener);
            }
            updateUI();
            // Runs after updateUI; it starts nothing when this call already has a timer.
            startOutgoingTimer();

            // false marks a user cancel, which also stops the running timer.
            ivCancel.setOnClickListener(v -> cancelCall(false));
        } catch (Exception e) {
            // Any failure while building the screen is only logged; the screen stays as far as it
            // got.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to load the Outgoing call UI", e);
        }
    }

    @Override
    public void onDestroyView() {
        if (pubSubEventService != null) {
            pubSubEventService.unsubscribe(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callStatusListener);
        }
        if (tvCallScreenLabel != null) {
            // Stops the alpha animation started in updateUI.
            tvCallScreenLabel.clearAnimation();
        }
        super.onDestroyView();
    }

    /**
     * The outgoing notification's "Cancel" action.
     */
    @Override
    public void onActionClick(String action) {
        // Other actions are ignored on this screen.
        if ("Cancel".equals(action)) {
            cancelCall(false);
        }
    }

    @Override
    void setBranding() {
        Map<String, View> viewMap = new HashMap<>();
        viewMap.put("ivLogo", ivLogo);
        viewMap.put("rootViewBackground", rootViewBackground);
        viewMap.put("tvContext", tvContext);
        viewMap.put("tvCallee", tvCallee);
        viewMap.put("tvCallScreenLabel", tvCallScreenLabel);
        viewMap.put("tvPoweredBy", tvPoweredBy);
        // The map keys name the views for CallScreenUtil; the user image is passed along with the
        // outgoing screen type.
        CallScreenUtil.setBranding(getFragmentContext(), config, viewMap, CallScreenUtil.SCCallScreenType.OUTGOING,
                getUserImage(SCFragmentTag.OUTGOING, false));
    }

    private void updateUI() {
        if (callConfig != null) {
            tvContext.setText(callConfig.getCallContext());
            if (callConfig.getTo() != null) {
                // The callee is shown by its cuid; without a recipient the field keeps its layout
                // text.
                tvCallee.setText(callConfig.getTo().getCuid());
            }
        }
        setBranding();
        tvCallScreenLabel.startAnimation(SignedCallUtils.getAlphaAnimator());
        // Ringing may have been reported before this screen was shown.
        if (SCPubSubState.getEpochStore().getEpochMap().containsKey("scrt_se")) {
            showRinging();
        }
    }

    private void showRinging() {
        // The posted callback may run after the fragment has been detached; the text lookup needs
        // it attached.
        if (tvCallScreenLabel != null && isAdded()) {
            tvCallScreenLabel.setText(getStringFromRes(R.string.sc_ringing));
        }
    }

    /**
     * Starts the 35 s ring timer of this call once; it fires even while the screen is minimised.
     */
    private void startOutgoingTimer() {
        // Example: reopening the screen for call "A" while timerCallId is already "A" returns
        // here; a new call "B" records "B" and starts a fresh timer.
        if (callConfig == null || callConfig.getCallId() == null || callConfig.getCallId().equals(timerCallId)) {
            return;
        }
        timerCallId = callConfig.getCallId();
        CountDownTimer timer = new CountDownTimer(RING_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Nobody answered within the ring time, cancelling the call");
                // true reports the cancel as a ring timeout.
                cancelCall(true);
            }
        }.start();
        // Kept in dataStore so that cancelCall on any instance of this screen can stop it.
        dataStore.setOutgoingTimer(timer);
    }

    /**
     * Cancels the ringing call: SC_END, the call status, the cancel to the callee, then the screen
     * closes and the call ends.
     *
     * @param ringTimeout true when nobody answered in time
     */
    private void cancelCall(boolean ringTimeout) {
        CallConfig call = SCPubSubState.callConfig;
        // Both the shared state and this screen must refer to the same call; otherwise the call
        // already ended and only the screen is closed.
        if (call == null || callConfig == null || !call.equals(callConfig)) {
            // The call already ended.
            closeScreen(SCFragmentTag.OUTGOING);
            return;
        }
        try {
            // On timeout the timer has already finished, so it is cancelled only for a user
            // cancel.
            if (!ringTimeout && dataStore.getOutgoingTimer() != null) {
                dataStore.getOutgoingTimer().cancel();
            }
            SCPubSubState.getEpochStore().setRingTimeEndEpoch();
            // Example: a user cancel gives a null reason and CALL_CANCELLED; a timeout gives
            // RING_TIMEOUT and CALL_CANCELLED_DUE_TO_RING_TIMEOUT.
            CallStatus.CancelReason reason = ringTimeout ? CallStatus.CancelReason.RING_TIMEOUT : null;
            raiseScEndSystemEvent(call, reason);

            // Falls back to the shared service when this fragment has none.
            SCPubSubEventService eventService = pubSubEventService != null
                    ? pubSubEventService : SCPubSubEventService.getInstance();
            eventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, call,
                    ringTimeout ? VoIPCallStatus.CALL_CANCELLED_DUE_TO_RING_TIMEOUT : VoIPCallStatus.CALL_CANCELLED);
            SCCallEmitterDetails details = SCCallEmitterDetails.createInstance(call);
            // The callee receives the same reason as SC_END, null for a user cancel.
            details.setCancelReason(reason);
            eventService.publish(SCPubSubEvent.EMIT_CANCEL, details);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error while cancelling the call: " + e.getLocalizedMessage());
        } finally {
            // In finally, so the screens close even when raising or publishing threw.
            closeScreen(SCFragmentTag.OUTGOING);
            // A reopened call screen is another instance; it is closed too.
            SignedCallUtils.closeScreen();
            // Sending the cancel normally ends the call; end it here if it is still current.
            if (SCPubSubState.callConfig != null && call.equals(SCPubSubState.callConfig)) {
                endCall();
            }
        }
    }

    private void endCall() {
        // Prefers this fragment's handler and falls back to the core state's; with neither, the
        // call-ended phase is not run.
        ISCVoIPCallLifeCycle lifecycle = voIPCallLifecycleHandler;
        if (lifecycle == null) {
            SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
            lifecycle = coreState != null && coreState.getCoreHandlers() != null
                    ? coreState.getCoreHandlers().getVoIPCallLifecycleHandler() : null;
        }
        if (lifecycle != null) {
            lifecycle.onCallEndedPhase();
        }
    }

    private void raiseScEndSystemEvent(CallConfig call, CallStatus.CancelReason reason) {
        // Without a call id no SC_END is raised.
        if (call.getCallId() == null) {
            return;
        }
        SCSystemEventInfo eventInfo = new SCSystemEventInfo.Builder(call.getCallId(), call.getCallContext())
                .setSignallingChannel(call.getSignallingChannel())
                .setCallStatus(CallStatus.CALL_CANCELLED)
                .setCancelReason(reason)
                .build();
        // Stamped with the current time.
        SignedCallAPI.getInstance().pushSCSystemEvent(SCSystemEvent.SC_END, eventInfo, SignedCallUtils.getNow());
    }
}
