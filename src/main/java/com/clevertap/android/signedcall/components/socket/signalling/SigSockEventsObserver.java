/*
 * Turns the signalling server's events into SDK effects: enabling or disabling the SDK, answering
 * a pending init, publishing status and UI events, pushing system events and driving the call
 * screens. Call events act on the single call in SCPubSubState.callConfig. Ringing and answer also
 * require that call to be outgoing, while decline, miss and cancel only require a call to exist.
 * The reconnectingDuringCall flag links onDisconnect to onAuthenticated, so the screen goes back
 * to connected only after a drop during an ongoing call. SigSockEmitter also calls endCall when a
 * local action closes the current call.
 */
package com.clevertap.android.signedcall.components.socket.signalling;

import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.signedcall.ISCVoIPCallLifeCycle;
import com.clevertap.android.signedcall.SCCoreHandlers;
import com.clevertap.android.signedcall.SCCoreState;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBusyPstnHandler;
import com.clevertap.android.signedcall.components.socket.observers.SignallingEventsObserver;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.exception.InitException;
import com.clevertap.android.signedcall.init.SCInitHandler;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.ICallStatus;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.ui.SignedIncomingCallFragment;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Acts on the signalling server's events: session state (authenticated / unauthorized /
 * disconnected), incoming calls, and the other party's answer, decline, cancel, miss and hold.
 */
public class SigSockEventsObserver implements SignallingEventsObserver {
    private final Context context;
    private final SCCoreHandlers coreHandlers;
    private final SCPubSubEventService pubSubEventService;
    private final DataStore dataStore;
    private final ActionCacheManager actionCacheManager;
    /** True while the call screen shows "reconnecting" because the socket dropped mid-call. */
    private volatile boolean reconnectingDuringCall = false;

    public SigSockEventsObserver(Context context, SCCoreHandlers coreHandlers, SCPubSubStore pubSubStore,
                                 DataStore dataStore, ActionCacheManager actionCacheManager) {
        // The application context is kept for notifications and audio, which are also handled when
        // no call screen exists.
        this.context = context != null ? context.getApplicationContext() : null;
        this.coreHandlers = coreHandlers;
        // pubSubStore is dereferenced here, so it must not be null.
        this.pubSubEventService = pubSubStore.getPubSubEventService();
        this.dataStore = dataStore;
        this.actionCacheManager = actionCacheManager;
    }

    @Override
    public void onConnect() {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Signalling socket is connected, waiting for authentication");
    }

    @Override
    public void onDisconnect(String reason) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Signalling socket is disconnected: " + reason);
        // Only an ongoing call, meaning a call config in the ONGOING_CALL state, switches the
        // screen to reconnecting. A drop while ringing or idle is only logged.
        if (isCallConnected()) {
            reconnectingDuringCall = true;
            pubSubEventService.publish(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING);
        }
    }

    /**
     * Enables the SDK, answers a pending init with success, sends the call actions cached while
     * offline and, after a drop during a call, puts the call screen back to connected.
     */
    @Override
    public void onAuthenticated() {
        // Runs on every authentication, including each reconnect, so each time the session comes
        // back the SDK is re-enabled and cached actions are sent.
        SignedCallAPI.getInstance().setEnabled(context, true);
        // onUnAuthorized checks the same condition before sending its annotation with 2 and
        // SignallingSocketUnauthorizedException. These two are the only places here that answer an
        // init.
        if (SCInitHandler.consumePendingInitResponse()) {
            getAnnotationsHandler().sendInitAnnotations(dataStore.getSignedCallInitResponse(), 1, null);
        }
        pubSubEventService.publish(SCPubSubEvent.ON_SIGSOCK_AUTHENTICATED);
        // Runs after ON_SIGSOCK_AUTHENTICATED is published, so that event goes out before the
        // cached ringing, answer and decline events.
        flushCachedEvents();

        // The flag is cleared even if the call ended while offline. In that case the UI is left
        // alone and the reconnect count does not go up.
        if (reconnectingDuringCall) {
            reconnectingDuringCall = false;
            if (isCallConnected()) {
                SCPubSubState.getEpochStore().incrementReconnectCount();
                pubSubEventService.publish(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED);
                pubSubEventService.publish(SCPubSubEvent.RESTORE_MUTE_ACTION);
            }
        }
    }

    @Override
    public void onUnAuthorized(JSONObject errors) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Signalling socket refused the session: " + errors);
        // Disables the SDK but leaves reconnectingDuringCall as it is, so a later onAuthenticated
        // can still restore the call screen.
        SignedCallAPI.getInstance().setEnabled(context, false);
        if (SCInitHandler.consumePendingInitResponse()) {
            getAnnotationsHandler().sendInitAnnotations(dataStore.getSignedCallInitResponse(), 2,
                    InitException.SignallingSocketUnauthorizedException);
        }
    }

    @Override
    public void onIncomingCall(JSONObject callDetails) {
        try {
            // Modifies the caller's JSONObject in place. A null callDetails throws a
            // NullPointerException, which the catch below logs like any other failure.
            callDetails.put("callDirection", "incoming");
            callDetails.put("signallingChannel", SignallingChannel.SOCKET.name());
            CallConfig callConfig = CallConfig.createInstance(callDetails, null);
            if (callConfig == null) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Dropping an incoming call with an invalid payload");
                return;
            }
            // All handling after parsing is left to the ON_CALL_PUSH_RECEIVED_PHASE subscribers.
            // This method does not set SCPubSubState.callConfig itself.
            pubSubEventService.publish(SCPubSubEvent.ON_CALL_PUSH_RECEIVED_PHASE, SignallingChannel.SOCKET, callConfig);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failure while handling the incoming call: " + e.getLocalizedMessage());
        }
    }

    /** The callee's phone is ringing (caller side). */
    @Override
    public void onRinging() {
        // currentCall("outgoing") filters out an incoming call in progress, so a stray ringing
        // event cannot set the ring start time of a call this device received.
        CallConfig callConfig = currentCall("outgoing");
        if (callConfig != null) {
            SCPubSubState.getEpochStore().setRingTimeStartEpoch();
            pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_RINGING);
        }
    }

    /**
     * The callee answered (caller side): the call is in progress and the outgoing screen moves to
     * the ongoing one.
     */
    @Override
    public void onAnswer() {
        CallConfig callConfig = currentCall("outgoing");
        if (callConfig == null) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "No outgoing call to answer, ignoring the answer event");
            return;
        }
        // Ends the ring period that onRinging started. The answered flag is set only after
        // CALL_ANSWERED is reported.
        SCPubSubState.getEpochStore().setRingTimeEndEpoch();
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_ANSWERED);
        SCPubSubState.setIsAnswered(true);
        ISCVoIPCallLifeCycle lifecycleHandler = coreHandlers.getVoIPCallLifecycleHandler();
        if (lifecycleHandler != null) {
            lifecycleHandler.onCallProgress();
        }
        showOngoingScreen(callConfig);
    }

    /** The callee declined (caller side); the reason, if any, picks the reported status. */
    @Override
    public void onDecline(JSONObject callDetails) {
        // The call direction is not checked here, unlike in onRinging and onAnswer.
        CallConfig callConfig = SCPubSubState.callConfig;
        if (callConfig == null) {
            return;
        }
        // For example, a reasonCode equal to some reason's getReasonCode picks that reason. A
        // missing code reads as -1 and usually gives null, and if fromDeclineReason then returns
        // null, CALL_DECLINED is reported.
        CallStatus.DeclineReason reason = findDeclineReason(callDetails);
        VoIPCallStatus status = VoIPCallStatus.fromDeclineReason(reason);
        SCPubSubState.getEpochStore().setRingTimeEndEpoch();
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig,
                status != null ? status : VoIPCallStatus.CALL_DECLINED);

        SCSystemEventInfo eventInfo = new SCSystemEventInfo.Builder(callConfig.getCallId(), callConfig.getCallContext())
                .setSignallingChannel(callConfig.getSignallingChannel())
                .setCallStatus(CallStatus.CALL_DECLINED)
                .setDeclineReason(reason)
                .build();
        // SC_END carries the same reason that chose the reported status.
        SignedCallAPI.getInstance().pushSCSystemEvent(SCSystemEvent.SC_END, eventInfo, SignedCallUtils.getNow());

        // The screen is closed before the lifecycle handler's ended phase runs.
        SignedCallUtils.closeScreen();
        endCall();
    }

    /** The callee let the call ring out (caller side). */
    @Override
    public void onMiss() {
        CallConfig callConfig = SCPubSubState.callConfig;
        if (callConfig == null) {
            return;
        }
        // Same order as onDecline: end the ring period, report the status, close the screen, then
        // end the call.
        SCPubSubState.getEpochStore().setRingTimeEndEpoch();
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_MISSED);
        SignedCallUtils.closeScreen();
        endCall();
    }

    /**
     * The caller cancelled (callee side). A shown screen closes itself as missed; without one the
     * ringing, the notification and the timer are ended here, as when the call rings out.
     */
    @Override
    public void onCancel() {
        CallConfig callConfig = SCPubSubState.callConfig;
        if (callConfig == null) {
            return;
        }
        SCPubSubState.getEpochStore().setRingTimeEndEpoch();
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_CANCELLED);

        // The incoming fragment is preferred and the ongoing one is the fallback. Its onCancel is
        // posted to the main thread, where Android requires fragment work to run.
        ICallStatus.IncomingCallStatusHandler screen = getLiveIncomingScreen();
        if (screen != null) {
            SignedCallUtils.runOnMainThread(screen::onCancel);
        } else {
            SoundPlayerUtils.getSoundPlayer().stopAudio(context);
            SoundPlayerUtils.getSoundPlayer().releaseAudio();
            if (dataStore.getIncomingTimer() != null) {
                dataStore.getIncomingTimer().cancel();
            }
            if (context != null) {
                SignedCallUtils.dismissIncomingCallNotification(context);
                // The incoming notification is dismissed first and then replaced by a "missed" one
                // for the same call.
                CallNotificationHandler.getInstance(context).showCallNotification(context, callConfig, "missed");
            }
        }
        // Runs on both branches, after either the screen path or the direct cleanup.
        endCall();
    }

    /**
     * The other party put the call on hold or took it off. The ongoing screen handles it when
     * shown; otherwise the SIP audio is muted or restored directly.
     */
    @Override
    public void onHoldUnHold(JSONObject data) {
        if (SCPubSubState.callConfig == null || data == null) {
            return;
        }
        // optString with a null fallback gives null when cuid is absent, and then the event
        // applies to this user. For example, cuid "b" while the session's cuid is "a" is ignored.
        // With no session config, any cuid is accepted.
        String targetCuid = data.optString("cuid", null);
        if (targetCuid != null && SCPubSubState.sessionConfig != null
                && !targetCuid.equals(SCPubSubState.sessionConfig.getCuid())) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "hold-unhold is meant for another user, ignoring it");
            return;
        }
        // A missing hold value reads as false, which takes the call off hold.
        boolean hold = data.optBoolean("hold", false);
        SignedOngoingCallFragment ongoingScreen = SignedOngoingCallFragment.getInstance();
        // The fragment instance can exist while it is not visible. Only a visible one handles the
        // hold.
        if (ongoingScreen != null && ongoingScreen.getIsFragmentVisible()) {
            ongoingScreen.putOnHold(hold);
        } else {
            SCBusyPstnHandler.getInstance().putOnHold(hold);
        }
    }

    /** Runs the call-ended phase of the lifecycle handler for the current call. */
    void endCall() {
        // Null-safe at both links because SigSockEmitter also calls it. With no lifecycle handler,
        // nothing is ended.
        ISCVoIPCallLifeCycle lifecycleHandler = coreHandlers != null ? coreHandlers.getVoIPCallLifecycleHandler() : null;
        if (lifecycleHandler != null) {
            lifecycleHandler.onCallEndedPhase();
        }
    }

    private boolean isCallConnected() {
        // Requires a call config and the ONGOING_CALL state. A call that is still ringing or
        // unanswered does not count.
        return SCPubSubState.callConfig != null && dataStore.getCallState() == SCCallState.ONGOING_CALL;
    }

    private CallConfig currentCall(String direction) {
        CallConfig callConfig = SCPubSubState.callConfig;
        // direction.equals is called on the non-null argument, so a CallConfig with a null
        // direction returns null instead of throwing.
        return callConfig != null && direction.equals(callConfig.getCallDirection()) ? callConfig : null;
    }

    private SCAnnotationsHandler getAnnotationsHandler() {
        // Falls back to the singleton when the core handlers or their annotations handler are
        // missing, so the init annotation still has a handler.
        SCAnnotationsHandler handler = coreHandlers != null ? coreHandlers.getAnnotationsHandler() : null;
        return handler != null ? handler : SCAnnotationsHandler.getInstance();
    }

    private CallStatus.DeclineReason findDeclineReason(JSONObject callDetails) {
        if (callDetails == null) {
            return null;
        }
        // -1 is returned for a missing or non-numeric reasonCode. The first DeclineReason with an
        // equal code wins, and no match gives null.
        int reasonCode = callDetails.optInt("reasonCode", -1);
        for (CallStatus.DeclineReason reason : CallStatus.DeclineReason.values()) {
            if (reason.getReasonCode() == reasonCode) {
                return reason;
            }
        }
        return null;
    }

    private ICallStatus.IncomingCallStatusHandler getLiveIncomingScreen() {
        // A non-null getInstance counts as a live screen. The two fragments are tried in this
        // order, and both are used as IncomingCallStatusHandler.
        SignedIncomingCallFragment incomingScreen = SignedIncomingCallFragment.getInstance();
        if (incomingScreen != null) {
            return incomingScreen;
        }
        return SignedOngoingCallFragment.getInstance();
    }

    /**
     * Sends the call actions cached while the socket was down (ringing, answer, decline), in the
     * order they happened.
     */
    private void flushCachedEvents() {
        // Each key is a call and its queue holds that call's actions. Publishing follows the map's
        // iteration order across calls and the queue's order within each call.
        Map<CallConfig, Queue<ActionCacheManager.SCEventCache>> cachedEvents = actionCacheManager.getAllAndClearEvents();
        for (Map.Entry<CallConfig, Queue<ActionCacheManager.SCEventCache>> entry : cachedEvents.entrySet()) {
            for (ActionCacheManager.SCEventCache cachedEvent : entry.getValue()) {
                // Details are rebuilt for each event, so one event's decline reason never carries
                // over to the next. A call whose details cannot be built drops all of its cached
                // events.
                SCCallEmitterDetails details = SCCallEmitterDetails.createInstance(entry.getKey());
                if (details == null) {
                    continue;
                }
                details.setDeclineReason(cachedEvent.getDeclineReason());
                SignedCallAPI.getLogger().debug("[SignedCall]", "Sending the cached " + cachedEvent);
                // Each cached event's own pub-sub event is published with the rebuilt details.
                pubSubEventService.publish(cachedEvent.getEvent(), details);
            }
        }
    }

    /**
     * Cancels the ring timer, swaps the notification and shows the ongoing screen. With the screen
     * minimised, the back button manager takes the ongoing call's events instead.
     */
    private void showOngoingScreen(CallConfig callConfig) {
        // The outgoing timer and the sound are stopped first, so neither keeps running after the
        // answer.
        if (dataStore.getOutgoingTimer() != null) {
            dataStore.getOutgoingTimer().cancel();
        }
        SoundPlayerUtils.getSoundPlayer().stopSound();
        if (context != null) {
            CallNotificationHandler notificationHandler = CallNotificationHandler.getInstance(context);
            // The outgoing notification is removed before the ongoing one is shown.
            notificationHandler.removeNotification("outgoing");
            notificationHandler.showCallNotification(context, callConfig, "ongoing");
        }
        SignedCallActivity activity = SignedCallActivity.getInstance();
        // A finishing activity is treated as absent. Otherwise the fragment is replaced on the
        // main thread, with the call passed in the bundle.
        if (activity != null && !activity.isFinishing()) {
            SignedCallUtils.runOnMainThread(() -> {
                Bundle bundle = new Bundle();
                bundle.putParcelable("callConfig", callConfig);
                activity.replaceFragment(new SignedOngoingCallFragment(), bundle);
            });
        } else {
            SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
            if (coreState != null && coreState.getBackButtonManager() != null) {
                coreState.getBackButtonManager().subscribeToOngoingScreenEvents();
            }
            // The "ongoing" tag is set even when there is no back button manager to subscribe.
            dataStore.setFragmentTag("ongoing");
        }
    }
}
