/*
 * Reacts to ongoing-call events from the pub/sub service through a listener it subscribes and
 * unsubscribes. Connection updates are copied into SCCallStateManager, a connect starts the call
 * timer, the user's mute is re-applied on request, and HANGUP_CALL runs the end-of-call steps
 * without any call screen. The incoming and outgoing subscriptions only toggle flags and register
 * nothing. The three flags track what is registered, so each subscribe first unsubscribes and the
 * listener is never added twice. Leaving the ongoing subscription also stops the timer.
 */
package com.clevertap.android.signedcall.callmanagement.backButtonSupport;

import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCConnectionState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.SignedCallUtils;

public class SCBackButtonManager {

    private final SCPubSubEventService pubSubEventService;
    /**
     * May be null, in which case executeCallEndedPhase skips the lifecycle callback.
     */
    private final ISCVoIPCallLifeCycle voIPCallLifecycleHandler;
    private boolean isIncomingScreenSubscribed = false;
    private boolean isOutgoingScreenSubscribed = false;
    private boolean isOngoingScreenSubscribed = false;

    public SCBackButtonManager(SCPubSubEventService pubSubEventService,
                               ISCVoIPCallLifeCycle lifecycleHandler) {
        this.pubSubEventService = pubSubEventService;
        this.voIPCallLifecycleHandler = lifecycleHandler;
    }

    /**
     * The steps run in order: stamp the end of voice exchange, record the drop-off duration, push
     * SC_END, run the call-ended phase, then report CALL_OVER. An exception at any step skips all
     * later ones and is only logged. For example, an exception while pushing SC_END means
     * CALL_OVER is never reported.
     */
    private void hangupCall(CallConfig callConfig) {
        try {
            SCPubSubState.getEpochStore().setVoiceExchangeEndEpoch();
            SCPubSubState.getEpochStore().setDropOffDuration();
            raiseScEndSystemEvent(SCCallEmitterDetails.createInstance(callConfig));
            executeCallEndedPhase();
            pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS,
                    callConfig,
                    VoIPCallStatus.CALL_OVER);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "exception while handling hangup with no call screen UI");
        }
    }

    protected void executeCallEndedPhase() {
        if (voIPCallLifecycleHandler != null) {
            voIPCallLifecycleHandler.onCallEndedPhase();
        }
    }

    /**
     * Needs both the details and a call id. With either missing, no event is pushed and hangupCall
     * carries on with its remaining steps. The event is stamped with the current time from
     * SignedCallUtils.getNow.
     */
    protected void raiseScEndSystemEvent(SCCallEmitterDetails callEmitterDTO) {
        if (callEmitterDTO == null) {
            return;
        }
        String callId = callEmitterDTO.getCallId();
        if (callId == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "Some of the SC system event details are null, dropping further processing");
            return;
        }

        SCSystemEventInfo eventInfo = new SCSystemEventInfo.Builder(callId, callEmitterDTO.getContext())
                .setCallStatus(CallStatus.CALL_OVER)
                .setSignallingChannel(callEmitterDTO.getSignallingChannel())
                .build();

        SignedCallAPI.getInstance()
                .pushSCSystemEvent(SCSystemEvent.SC_END, eventInfo, SignedCallUtils.getNow());
    }

    /**
     * Unsubscribing first resets the flag, so the check below always passes and the flag ends
     * true. No listener is registered for this screen.
     */
    public void subscribeToIncomingScreenEvents() {
        unSubscribeToIncomingScreenEvents();
        if (!isIncomingScreenSubscribed) {
            isIncomingScreenSubscribed = true;
        }
    }

    /**
     * Because the unsubscribe runs first, calling this while already subscribed removes and
     * re-adds the four registrations and stops the call timer. The timer restarts only on the next
     * UPDATE_UI_STATE_TO_CONNECTED.
     */
    public void subscribeToOngoingScreenEvents() {
        unSubscribeToOngoingScreenEvents();
        if (!isOngoingScreenSubscribed) {
            pubSubEventService.subscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED, ongoingScreenListener);
            pubSubEventService.subscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING, ongoingScreenListener);
            pubSubEventService.subscribe(SCPubSubEvent.RESTORE_MUTE_ACTION, ongoingScreenListener);
            pubSubEventService.subscribe(SCPubSubEvent.HANGUP_CALL, ongoingScreenListener);
            isOngoingScreenSubscribed = true;
        }
    }

    public void subscribeToOutgoingScreenEvents() {
        unSubscribeToOutgoingScreenEvents();
        if (!isOutgoingScreenSubscribed) {
            isOutgoingScreenSubscribed = true;
        }
    }

    /**
     * Each part checks its own flag, so calling this when nothing is subscribed does nothing.
     */
    public void unSubscribeToAllEvents() {
        unSubscribeToIncomingScreenEvents();
        unSubscribeToOutgoingScreenEvents();
        unSubscribeToOngoingScreenEvents();
    }

    public void unSubscribeToIncomingScreenEvents() {
        if (isIncomingScreenSubscribed) {
            isIncomingScreenSubscribed = false;
        }
    }

    public void unSubscribeToOngoingScreenEvents() {
        if (isOngoingScreenSubscribed) {
            pubSubEventService.unsubscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED,
                    ongoingScreenListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING,
                    ongoingScreenListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.RESTORE_MUTE_ACTION,
                    ongoingScreenListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.HANGUP_CALL,
                    ongoingScreenListener);
            isOngoingScreenSubscribed = false;
            // Stopping the timer here ties its lifetime to the ongoing subscription. Only the
            // connected event below starts it.
            SCCallStateManager.stopTimer();
        }
    }

    public void unSubscribeToOutgoingScreenEvents() {
        if (isOutgoingScreenSubscribed) {
            isOutgoingScreenSubscribed = false;
        }
    }

    /**
     * The same listener instance is passed to every subscribe and unsubscribe call for the four
     * events.
     */
    private final SCPubSubEventListener ongoingScreenListener = new SCPubSubEventListener() {
        @Override
        public Class<?> getSubscriberClass() {
            return SCBackButtonManager.class;
        }

        @Override
        public void onEventTriggered(SCPubSubEvent event, Object... args) {
            switch (event) {
                case UPDATE_UI_STATE_TO_CONNECTED: {
                    // Every connected event calls startTimer again, for example after a reconnect.
                    // RECONNECTING only changes the state and leaves the timer alone.
                    SCCallStateManager.setConnectionState(SCConnectionState.CONNECTED);
                    SCCallStateManager.startTimer();
                    break;
                }
                case UPDATE_UI_STATE_TO_RECONNECTING: {
                    SCCallStateManager.setConnectionState(SCConnectionState.RECONNECTING);
                    break;
                }
                case HANGUP_CALL: {
                    // The config is read when the event arrives, such as the HANGUP_CALL that
                    // SCCallController.endCall publishes. With no config the event is ignored.
                    CallConfig callConfig = SCPubSubState.callConfig;
                    if (callConfig != null) {
                        hangupCall(callConfig);
                    }
                    break;
                }
                case RESTORE_MUTE_ACTION: {
                    SCCoreHandlers handlers = SignedCallAPI.getInstance().getCoreState().getCoreHandlers();
                    // This only re-applies a mute the user already chose and never unmutes. It
                    // does nothing while the core handlers or the SIP handler are unavailable.
                    if (SCCallStateManager.isMuted() && (handlers != null && handlers.getSipHandler() != null)) {
                        handlers.getSipHandler().mute();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
