/*
 * Drives one VoIP call through its phases: incoming pushes, outgoing requests, call setup,
 * progress, and end. Push, setup and end events arrive through the pub-sub service, while the
 * other phases are called directly through the lifecycle interface. Each phase hands its network
 * work to the shared task invoker, and results and status reports go back out as pub-sub events.
 * The SIP handler, the screen-off receiver and the duplicate counter live across calls; the
 * call-specific state in SCPubSubState is cleared only at the end. Setup must run before progress,
 * because setup creates the SIP handler that the ending phase disconnects and drops.
 */
package com.clevertap.android.signedcall;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkManager;

import com.clevertap.android.signedcall.callmanagement.SCCallController;
import com.clevertap.android.signedcall.components.media.SCJSInterface;
import com.clevertap.android.signedcall.components.media.SIPHandler;
import com.clevertap.android.signedcall.components.media.SIPWebView;
import com.clevertap.android.signedcall.components.socket.calling.CallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.calling.EstablishCallSockConnectionTask;
import com.clevertap.android.signedcall.components.socket.calling.InitiateRtcSessionRequestTask;
import com.clevertap.android.signedcall.components.socket.signalling.EstablishSignallingConnectionTask;
import com.clevertap.android.signedcall.components.socket.signalling.SignallingSocketHandler;
import com.clevertap.android.signedcall.components.socket.signalling.incomingcallpush.HandleSignallingPushTask;
import com.clevertap.android.signedcall.components.socket.signalling.outgoingcallrequest.OutgoingCallRequestTask;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.models.SCCallRequest;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.pubsub.SCPubSubStore;
import com.clevertap.android.signedcall.receivers.ScreenOffBroadcastReceiver;
import com.clevertap.android.signedcall.services.SCTaskCleanupService;
import com.clevertap.android.signedcall.tasks.SCTaskInvoker;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.CallIdCache;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SCAnnotationsHandler;
import com.clevertap.android.signedcall.utils.SCCleanupHandler;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SocketIOManager;

/**
 * Manages VoIP call lifecycle including call initiation and termination.
 * <p>Handles call processing with deduplication, WebView management, and SIP connection lifecycle.
 */
public class SCVoIPCallLifecycleHandler extends ISCVoIPCallLifeCycle {
    private final Context context;
    private final SCPubSubStore pubSubStore;
    private final SCPubSubEventService pubSubEventService;
    private final SCTaskInvoker taskInvoker;
    /**
     * Created lazily once the SIP WebView has loaded, and set back to null when the call ends, so
     * the next setup builds a fresh one.
     */
    private SIPHandler sipHandler;

    /**
     * Holds at most one registered receiver; it is swapped on each handled push and released in
     * post-call cleanup.
     */
    private ScreenOffBroadcastReceiver screenOffBroadcastReceiver;
    
    private final CallIdCache callIdCache;

    /**
     * A single listener instance serves all three phase events subscribed in setObservers and
     * sends each event to its handler.
     */
    private final SCPubSubEventListener pubSubEventListener = new SCPubSubEventListener() {
        @Override
        public Class<?> getSubscriberClass() {
            return SCVoIPCallLifecycleHandler.class;
        }

        // Counts consecutive duplicate pushes across calls; it is reset to 0 as soon as a push
        // with a new call id gets through.
        int duplicateCount = 0;
        @Override
        public void onEventTriggered(SCPubSubEvent event, Object... objects) {
            switch (event) {
                case ON_CALL_PUSH_RECEIVED_PHASE:
                    onPushReceived(objects);
                    break;

                case ON_CALL_SETUP_PHASE:
                    onCallSetupReceived(objects);
                    break;

                case ON_CALL_ENDED_PHASE:
                    onCallEndedPhase();
                    break;
            }
        }
        
        // The event payload is expected to be the signalling channel followed by the CallConfig.
        // Any exception from casting or handling is logged and swallowed, so a bad payload drops
        // the push without affecting other subscribers.
        private void onPushReceived(Object... objects) {
            try {
                if (objects == null || objects.length <= 0) {
                    return;
                }
                SignallingChannel signallingChannel = (SignallingChannel) objects[0];
                CallConfig callConfig = (CallConfig) objects[1];
                String callId = callConfig.getCallId();
                long now = System.currentTimeMillis();
                
                // The cache decides, from the call id and the current time, whether this push is
                // new; a repeat push does not start a second call flow.
                if (!callIdCache.shouldProcessCallId(callId, now)) {
                    SignedCallAPI.getLogger().debug("[SignedCall]", "Duplicate call push detected for callId: " + callId);
                    duplicateCount++;
                    // The subscriber count picks the tag: "@DS" when more than one listener is
                    // subscribed to the push event, otherwise "@DP".
                    int cnt = pubSubEventService.getSubscriberCount(SCPubSubEvent.ON_CALL_PUSH_RECEIVED_PHASE);
                    // Example: callId "abc", two subscribers and the first duplicate give
                    // "abc@DS-1-" followed by the channel's string form; a second duplicate with
                    // one subscriber gives "abc@DP-2-...".
                    SCPubSubState.setDuplicateCallFlag(callId
                            + (cnt > 1 ? "@DS" : "@DP")
                            + "-" + duplicateCount
                            + "-" +signallingChannel);
                    return;
                }
                // A fresh call id clears both the counter and the shared duplicate flag before the
                // push is handled, so stale flags never describe the new call.
                duplicateCount = 0;
                SCPubSubState.setDuplicateCallFlag(null);
                onCallPushReceived(signallingChannel, callConfig);
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Failure in incoming push handling: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        
        // Looks up the calling socket and annotations handlers from the SDK core state; if the
        // state or its handlers are missing, setup is skipped silently.
        private void onCallSetupReceived(Object... objects) {
            try {
                if (objects == null || objects.length <= 0) {
                    return;
                }
                CallConfig callConfig = (CallConfig) objects[0];
                SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
                if (coreState == null) {
                    return;
                }
                SCCoreHandlers coreHandlers = coreState.getCoreHandlers();
                if (coreHandlers == null) {
                    return;
                }
                onCallSetup(coreHandlers.getCallingSocketHandler(), callConfig, coreHandlers.getAnnotationsHandler());
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Failure in call setup handling: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };



    /**
     * Creates lifecycle handler with specified dependencies.
     * 
     * @param context Application context
     * @param store PubSub store
     * @param taskInvoker Task scheduler
     * @param callIdCache Call deduplication cache
     */
    public SCVoIPCallLifecycleHandler(Context context,
                                      SCPubSubStore store,
                                      SCTaskInvoker taskInvoker,
                                      CallIdCache callIdCache) {
        this.context = context;
        this.pubSubStore = store;
        // Events are published and subscribed through the store's event service, which
        // setObservers needs, so this assignment must happen first.
        this.pubSubEventService = store.getPubSubEventService();
        this.taskInvoker = taskInvoker;
        this.callIdCache = callIdCache;
        // Subscribing here means the handler starts receiving phase events as soon as it is
        // constructed, as it is in SignedCallFactory.getCoreState.
        setObservers();
    }

    @Override
    public void onCallEndedPhase() {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onCallEnded phase");
        // Restore previous signalling preferences
        if (SCPubSubState.callConfig != null &&
                SignallingChannel.FCM.equals(SCPubSubState.callConfig.getSignallingChannel())) {
            SignedCallUtils.restoreSignallingSocketConnectionPrefs(context);
        }
        // Disconnect call socket
        pubSubEventService.publish(SCPubSubEvent.DISCONNECT_CALLSOCK);
        if(sipHandler != null) {
            sipHandler.disconnect();
            // Nulling the handler lets the next onCallSetup create a new SIPHandler instead of
            // reusing one bound to an old WebView.
            sipHandler = null;
        }
        // Cleanup call resources
        SCCleanupHandler cleanupHandler = new SCCleanupHandler();
        cleanupHandler.resourceCleanup(context);
        
        // Cleanup happens before the SDK reset check, so a cached reset runs only after this
        // call's state is cleared.
        onPostCallCleanup();
        checkNeedForSDKReset(context);
        // Stops the cleanup service that onCallSetup started.
        unregisterTaskCleanupService();
    }

    private void checkNeedForSDKReset(Context context) {
        // The stored flag defaults to false, so no reset runs unless the flag was written earlier.
        boolean needsSdkReset = SCStorageHelper.getBoolean(context, "needSdkResetForDomain", false);
        if (needsSdkReset) {
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Call is ended, now executing the cached request of SDK reset");
            SignedCallAPI sdk = SignedCallAPI.getInstance();
            sdk.reinitializeSdk(context);
        }
    }

    @Override
    public void onCallProgress() {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onCallProgress phase");
        // Starts the RTC session request through the shared invoker before marking the call as
        // ongoing.
        InitiateRtcSessionRequestTask initiateRtcSessionRequestTask = new InitiateRtcSessionRequestTask(pubSubEventService);
        taskInvoker.setTask(initiateRtcSessionRequestTask).executeTask();
        
        // Update call state
        DataStore dataStore = DataStore.getInstance();
        dataStore.setCallState(SCCallState.ONGOING_CALL);
        
        // Every call of onCallProgress adds a new listener, but each one removes itself on its
        // first trigger. The connected-UI update and the CALL_IN_PROGRESS report therefore fire
        // once per listener.
        pubSubEventService.subscribe(SCPubSubEvent.VOICE_EXCHANGE_STARTED, new SCPubSubEventListener() {
            @Override
            public Class<?> getSubscriberClass() {
                return SCVoIPCallLifecycleHandler.class;
            }

            @Override
            public void onEventTriggered(SCPubSubEvent event, Object... objects) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Connection to the opposite party is established and the call is in progress");
                pubSubEventService.unsubscribe(SCPubSubEvent.VOICE_EXCHANGE_STARTED, this);
                pubSubEventService.publish(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED);
                reportCallInProgressStatus();
                // Records when voice exchange began, after the status report is published.
                SCPubSubState.getEpochStore().setVoiceExchangeStartEpoch();
            }

            private void reportCallInProgressStatus() {
                pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS,
                        SCPubSubState.callConfig,
                        VoIPCallStatus.CALL_IN_PROGRESS);
            }
        });
    }

    @Override
    public void onCallPushReceived(SignallingChannel signallingChannel, CallConfig callConfig) {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onCallPushReceived phase");
        // With a null context nothing happens: the push task does not run and no receiver is
        // registered.
        if (context != null) {
            HandleSignallingPushTask handleSignallingPushTask = new HandleSignallingPushTask(context,
                    signallingChannel,
                    pubSubEventService,
                    callConfig);
            // The task is set and then executed on the shared invoker. Each phase in this class
            // uses the same two-step order.
            taskInvoker.setTask(handleSignallingPushTask);
            taskInvoker.executeTask();
            // A receiver is registered per handled push and released in onPostCallCleanup, or
            // here when a later push comes first.
            if (screenOffBroadcastReceiver != null) {
                screenOffBroadcastReceiver.unregister(context);
            }
            screenOffBroadcastReceiver = new ScreenOffBroadcastReceiver();
            screenOffBroadcastReceiver.register(context);

        }
    }

    @Override
    public void onCallRequestInitiated(SCCallRequest callRequest, SCCoreState coreState) {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onCallRequestInitiated phase");
        // The start epoch is recorded even when the request is rejected below for a null context
        // or request.
        SCPubSubState.getEpochStore().setCallInitStartEpoch();
        if (context == null || callRequest == null) {
            return;
        }

        // The request is stored in shared pub-sub state before the outgoing task runs, so later
        // phases can read it.
        SCPubSubState.callRequest = callRequest;
        OutgoingCallRequestTask task = new OutgoingCallRequestTask(context, callRequest, coreState, pubSubEventService);
        // Schedule outgoing call request task
        taskInvoker.setTask(task);
        taskInvoker.executeTask();
    }

    @Override
    public void onCallSetup(final CallingSocketHandler callSockHandler,
                            final CallConfig callConfig,
                            SCAnnotationsHandler annotationsHandler) {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onCallSetup phase");
        
        // Initialize WebView
        initWebView(new SIPWebView.OnSIPWebViewLoadedListener() {
            @Override
            public void onSIPWebViewLoaded(WebView webView) {
                // Repeated loads reuse the existing handler, and only the first one is also stored
                // in the core handlers.
                if(sipHandler == null) {
                    sipHandler = new SIPHandler(webView);
                    SignedCallFactory.addSIPHandlerToCoreState(sipHandler);
                }
                // Schedule call socket setup after WebView is loaded
                connectCallSock(callSockHandler, callConfig);
            }

            @Override
            public void onSIPWebViewLoadedFailed(String encodedError) {
                // On a load failure the code ends the call: it declines incoming calls or cancels
                // outgoing ones, reports an internal-error status, and closes the call screen.
                try {
                    SCCallController callController = SignedCallAPI.getInstance().getCallController();
                    if(callController != null) {
                        // If the call is already being cleaned up or no call exists, sending a
                        // decline or cancel would act on a call that is over, so it returns early.
                        if (callController.getCallState() == SCCallState.CLEANUP_CALL ||
                                callController.getCallState() == SCCallState.NO_CALL) {
                            // this means call is ended or denied, so no need to cancel or decline here
                            return;
                        }
                    }

                    if ("incoming".equals(callConfig.getCallDirection())) {
                        CallStatus.DeclineReason reason = CallStatus.DeclineReason.INTERNAL_ERR;
                        SignedCallAPI.getLogger().debug("[SignedCall]",
                                "Forcefully declining the call due to " + reason.getReason());

                        SCCallEmitterDetails callEmitterDetails = SCCallEmitterDetails.createInstance(callConfig);
                        // The reason text becomes "err:" plus the trimmed error; for example " 42
                        // " gives "err:42".
                        callEmitterDetails.setDeclineReason(reason.setReason("err:" + encodedError.trim()));

                        pubSubEventService.publish(SCPubSubEvent.EMIT_DECLINE, callEmitterDetails);
                        // If the socket is not connected, the decline is also put in the action
                        // cache. The cancel path below does not cache its event.
                        if (!SocketIOManager.isSocketConnected()) {
                            ActionCacheManager.getInstance().cacheEvent(callConfig, SCPubSubEvent.EMIT_DECLINE, reason);
                        }

                    } else if ("outgoing".equals(callConfig.getCallDirection())){
                        CallStatus.CancelReason reason = CallStatus.CancelReason.INTERNAL_ERR;
                        SignedCallAPI.getLogger().debug("[SignedCall]",
                                "Forcefully cancelling the call due to " + reason.getReason());

                        SCCallEmitterDetails callEmitterDetails = SCCallEmitterDetails.createInstance(callConfig);
                        callEmitterDetails.setCancelReason(reason.setReason("err:" + encodedError.trim()));

                        pubSubEventService.publish(SCPubSubEvent.EMIT_CANCEL, callEmitterDetails);
                    }

                    // For a direction other than "incoming" or "outgoing", nothing is emitted, but
                    // the failure status is still reported and the screen closed.
                    pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS,
                            callConfig,
                            VoIPCallStatus.CALL_FAILED_DUE_TO_INTERNAL_ERROR);
                    SignedCallUtils.closeScreen();
                } catch (Exception e) {
                    SignedCallAPI.getLogger().verbose("[SignedCall]", "exception during handling webView failure");
                }
            }
        });
        // This runs right after the WebView work is posted, before the WebView loads, so the
        // service starts even if loading later fails.
        registerTaskCleanupService();
    }

    @Override
    public void onPostCallCleanup() {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onPostCallCleanup phase");
        if (screenOffBroadcastReceiver != null) {
            screenOffBroadcastReceiver.unregister(context);
            screenOffBroadcastReceiver = null;
        }

        // Incoming-call work tagged "incomingCallWorkerTask" is cancelled only on Android 12 (API
        // 31) and above.
        if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WorkManager.getInstance(context).cancelAllWorkByTag("incomingCallWorkerTask");
        }
        // Reset SignedCallPubSubState
        SCPubSubState.resetCallSpecificStates();
        
        // Reset App state
        SignedCallAPI sdkInstance = SignedCallAPI.getInstance();
        // Resets the SDK call flags through SignedCallAPI, passing 500.
        sdkInstance.resetCallFlags(500);
        triggerMemoryCleanup();
    }

    @Override
    public void onSignallingChannelSetup(SignallingSocketHandler sigSockHandler, SignedCallSessionConfig sessionConfig) {
        SignedCallAPI.getLogger().verbose("[SignedCall]", "onSignallingChannelSetup phase");
        // Without a context or a socket handler, no signalling connection is attempted.
        if (context != null && sigSockHandler != null) {
            taskInvoker.setTask(new EstablishSignallingConnectionTask(context, sigSockHandler, sessionConfig));
            taskInvoker.executeTask();
        }
    }



    /**
     * The session config comes from SCPubSubState, which
     * SignedCallFactory.initSignedCallSessionConfig fills in; it must be set before setup reaches
     * this point.
     */
    private void connectCallSock(final CallingSocketHandler callSockHandler, final CallConfig callConfig) {
        // Connect call socket
        EstablishCallSockConnectionTask task = new EstablishCallSockConnectionTask(context,
                callSockHandler,
                SCPubSubState.sessionConfig,
                callConfig);
        taskInvoker.setTask(task);
        taskInvoker.executeTask();
    }

    private void initWebView(final SIPWebView.OnSIPWebViewLoadedListener webViewLoadedListener) {
        // Android requires WebView objects to be created and used on the UI thread, so
        // construction is posted to the main looper.
        runOnMainThread(() -> {
            // The JS interface gets the pub-sub store, so events raised inside the WebView can
            // reach the rest of the SDK.
            SIPWebView sipWebView = new SIPWebView(context, new SCJSInterface(context, pubSubStore));
            sipWebView.setSipWebViewLoadedListener(webViewLoadedListener);
            sipWebView.initWebView();
        });

    }

    private void registerTaskCleanupService() {
        try {
            // Any exception from starting the service is only logged, and call setup continues.
            context.startService(SCTaskCleanupService.getIntent(context.getApplicationContext()));
        } catch (Exception e) {
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Failed to start the task cleanup service");
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // Posting defers the runnable even when already on the main thread, so the caller always
        // returns before the WebView exists.
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    private void setObservers() {
        // With no event service, no subscriptions are made, and push, setup and end events never
        // reach this handler.
        if(pubSubEventService != null) {
            pubSubEventService.subscribe(SCPubSubEvent.ON_CALL_PUSH_RECEIVED_PHASE, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.ON_CALL_SETUP_PHASE, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.ON_CALL_ENDED_PHASE, pubSubEventListener);
        }
    }
    
    /**
     * Triggers memory cleanup for old data and resources.
     */
    private void triggerMemoryCleanup() {
        // Failures here are logged, so post-call cleanup always completes.
        try {
            // Call ID cache cleanup
            callIdCache.cleanupOldCallIds(SignedCallUtils.getNow());
            
            SCCoreState coreState = SignedCallAPI.getInstance().getCoreState();
            if (coreState != null) {
                coreState.getDeDuplicator(SCSystemEvent.class);
                coreState.getDeDuplicator(VoIPCallStatus.class);
            }
            
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Exception during memory cleanup", e);
        }
    }
    
    private void unregisterTaskCleanupService() {
        try {
            // Failures to stop the service are only logged, so the end of the call is never
            // interrupted.
            context.stopService(SCTaskCleanupService.getIntent(context.getApplicationContext()));
        } catch (Exception e) {
            SignedCallAPI.getLogger().verbose("[SignedCall]", "Failed to stop the task cleanup service");
        }
    }
}
