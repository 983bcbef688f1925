/*
 * Runs the in-call screen of a connected Signed Call voice call. It wires the hang-up, mute,
 * speaker and Bluetooth buttons to the SIP handler and AudioManager, and it reacts to pub/sub
 * events that switch the UI between connected and reconnecting and that hang up. It also shows
 * hold and network-latency states. onViewCreated runs a fixed sequence (views, setup, audio and
 * ping resources, branding, expired-call check, then saved-state restore), so each step can use
 * the fields filled by the steps before it. Mute, speaker, Bluetooth, hold and elapsed time are
 * mirrored into SCCallStateManager so a later instance can rebuild the same state after the screen
 * is minimised. A static weak reference exposes the live instance, and cleanup tears down the
 * subscriptions, the ping timer and the wake lock.
 */
package com.clevertap.android.signedcall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBroadcastManager;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCBusyPstnHandler;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCCallStateManager;
import com.clevertap.android.signedcall.components.media.SIPCommands;
import com.clevertap.android.signedcall.enums.BluetoothControllerVisibility;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SCConnectionState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.fcm.FcmUtil;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.CallNotificationAction;
import com.clevertap.android.signedcall.interfaces.ICallStatus;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventListener;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.AudioSwitchUtil;
import com.clevertap.android.signedcall.utils.CallScreenUtil;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.VibrateUtils;
import com.clevertap.android.signedcall.utils.WakeLockUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SignedOngoingCallFragment extends SignedCallBaseFragment implements ICallStatus.IncomingCallStatusHandler, CallNotificationAction {

    /**
     * Weak reference to the instance whose view is currently created, so the static field does not
     * keep a destroyed fragment alive. It is set in onViewCreated and nulled in cleanup, so
     * getInstance returns null outside that window or after garbage collection.
     */
    private static WeakReference<SignedOngoingCallFragment> instance;
    private boolean isSpeakerOn = false;
    private boolean isMute = false;
    private boolean isBlueToothOn = false;
    /**
     * Set by switchHoldState for a PSTN hold on this device. It is kept separate from isPutOnHold
     * so that ending one hold does not unmute the call while the other hold still holds.
     */
    private boolean isHoldDueToPSTN = false;
    private boolean isFragmentVisible = false;
    /**
     * Set by putOnHold when the call is held through that method. Like isHoldDueToPSTN, it blocks
     * manual mute toggling and suppresses unmute when the PSTN hold ends.
     */
    private boolean isPutOnHold = false;

    private SIPCommands sipCommandHandler;
    private AudioManager audioManager;
    private ImageView ivHangup;
    private ImageView ivSpeaker;
    private ImageView ivMute;
    private ImageView ivBluetooth;
    private TextView tvHoldState;
    private ImageView ivLogo;
    private TextView tvContext;
    private TextView tvCallScreenLabel;
    private TextView tvNetworkLatency;
    private TextView tvPoweredBy;
    private View rootViewBackground;
    private Chronometer chTimer;

    private String callContext;
    private String fromCuid;
    private String toCuid;
    private VibrateUtils vibrator;
    /**
     * Created once per fragment and cancelled in cleanup. A cancelled java.util.Timer cannot take
     * new tasks, so latency checks run only for this instance's lifetime.
     */
    private final Timer pingTimer = new Timer();
    /**
     * Not used for routing here; it is only read back in restoreUserPreferences and written out
     * again in saveUserPreferences.
     */
    private boolean shouldEnableExternalSpeaker = false;
    private AudioSwitchUtil audioSwitchUtil;
    private BluetoothControllerVisibility bluetoothVisibility;
    private boolean isHold = false;
    /**
     * Prevents the chronometer from being restarted by updateUIToConnectedState after a restore
     * already started it. It also decides whether saveUserPreferences stores an elapsed duration
     * or 0.
     */
    private boolean isChronometerRunning = false;

    @Override
    int getFragmentView() {
        return R.layout.fragment_signed_call_ongoing_screen;
    }

    @Override
    void initViews() {
        View view = getView();
        if (view != null) {
            tvHoldState = view.findViewById(R.id.tv_hold_state);
            tvContext = view.findViewById(R.id.tv_callContext);
            tvCallScreenLabel = view.findViewById(R.id.tv_callScreen_label);
            tvPoweredBy = view.findViewById(R.id.tv_poweredBy);
            ivHangup = view.findViewById(R.id.iv_hangup);
            ivLogo = view.findViewById(R.id.iv_brand_logo);
            rootViewBackground = view.findViewById(R.id.root_view_background);
            chTimer = view.findViewById(R.id.tv_timer);
            tvNetworkLatency = view.findViewById(R.id.tv_networkLatency);
            ivMute = view.findViewById(R.id.iv_mute);
            ivSpeaker = view.findViewById(R.id.iv_speaker);
            ivBluetooth = view.findViewById(R.id.iv_bluetooth);

            // Controls start disabled and stay disabled until updateUIToConnectedState enables
            // them, so mute, speaker and Bluetooth cannot be toggled before the call connects.
            setControllersEnabled(false);
        }
    }

    /**
     * Assumes initViews found all three views; a null view here throws, and the exception is
     * caught by the caller's try block.
     */
    private void setControllersEnabled(boolean enabled) {
        ivMute.setEnabled(enabled);
        ivSpeaker.setEnabled(enabled);
        ivBluetooth.setEnabled(enabled);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Published first so getInstance, which switchMuteState checks, already sees this
            // fragment while the remaining setup runs.
            instance = new WeakReference<>(this);
            isFragmentVisible = true;
            dataStore.setFragmentTag(SCFragmentTag.ONGOING);

            //handling back press to minimise the call UI
            handleBackPress(() -> {
                if (getFragmentActivity() != null) {
                    backButtonManager.subscribeToOngoingScreenEvents();
                    saveUserPreferences();
                    getFragmentActivity().finishAndRemoveTask();
                }
            });
            // The screen is being shown again after a back-press dismissal, so the subscription
            // made when it was minimised is dropped.
            if (SCCallStateManager.wasDismissedFromBackPress()){
                backButtonManager.unSubscribeToOngoingScreenEvents();
            }

            // The order matters: setup fills callContext and audioManager, which prepareResources
            // and updateUI read, and restoreUserPreferences needs the views from initViews. If any
            // step throws, the catch below skips the click listeners further down.
            initViews();
            setup();
            prepareResources();
            updateUI();
            checkIfExpiredCallIsPicked();
            // Saved toggles are reapplied only when returning from a back-press dismissal or when
            // the call is already connected; a fresh call keeps the defaults.
            if (SCCallStateManager.wasDismissedFromBackPress() ||
                    SCConnectionState.CONNECTED.equals(SCCallStateManager.getConnectionState())) {
                restoreUserPreferences();
            }

            ivHangup.setOnClickListener(view1 -> {
                hangupCall();
            });

            ivBluetooth.setOnClickListener(view1 -> {
                switchBluetoothState();
            });

            ivSpeaker.setOnClickListener(view1 -> {
                switchSpeakerState();
            });

            ivMute.setOnClickListener(view1 -> {
                switchMuteState();
            });
        }catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]","Failed to load the Ongoing call UI");
        }
    }

    /**
     * Registers the pub/sub observers and copies call context and participant ids from callConfig.
     * It takes the SIP handler from coreState and prefers the AudioManager cached in dataStore,
     * falling back to the system audio service.
     */
    private void setup() {
        super.setup(this);
        setObservers();
        if (callConfig != null) {
            callContext = callConfig.getCallContext();
            fromCuid = callConfig.getFrom().getCuid();
            toCuid = callConfig.getTo().getCuid();
        }
        if (coreState!=null){
            sipCommandHandler = coreState.getCoreHandlers().getSipHandler();
        }
        //audio routing
        audioManager = dataStore.getAudioManager();
        if (audioManager == null) {
            if (getFragmentActivity() != null) {
                audioManager = (AudioManager) getFragmentActivity()
                        .getSystemService(Context.AUDIO_SERVICE);
            }
        }
        audioSwitchUtil = AudioSwitchUtil.getInstance(audioManager);
        vibrator = VibrateUtils.getInstance(getFragmentContext());
    }

    /**
     * Requires setup to have run first, since callContext is only filled there.
     */
    private void updateUI() {
        tvContext.setText(callContext);
        tvCallScreenLabel.startAnimation(SignedCallUtils.getAlphaAnimator());
        setBranding();
    }

    @Override
    void setBranding() {
        // Collects the themable views under string keys and passes them to CallScreenUtil. The
        // user image depends on whether this device placed the call.
        Map<String, View> views = new HashMap<>();

        // Image views
        views.put("ivLogo", ivLogo);

        // Background view
        views.put("rootViewBackground", rootViewBackground);

        // Text view
        views.put("tvContext", tvContext);
        views.put("tvPoweredBy", tvPoweredBy);
        views.put("chTimer", chTimer);
        views.put("tvCallScreenLabel", tvCallScreenLabel);
        views.put("tvNetworkLatency", tvNetworkLatency);
        views.put("tvHoldState", tvHoldState);

        // image views
        views.put("ivMute", ivMute);
        views.put("ivSpeaker", ivSpeaker);
        views.put("ivBluetooth", ivBluetooth);

        CallScreenUtil.setBranding(
                getFragmentContext(),
                config,
                views,
                CallScreenUtil.SCCallScreenType.ONGOING,
                getUserImage(SCFragmentTag.ONGOING, isInitiator()));
    }

    /**
     * Turns the speakerphone off so every call starts on the earpiece, then registers the
     * broadcast receivers and starts the latency ping.
     */
    private void prepareResources() {

        /*Start the call with the speakerphone off*/
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);
        registerReceivers();
        // The first ping runs at once and then every 5000 ms on the Timer's own background thread,
        // which is why networkLatencyHandler posts its UI changes to the main thread.
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    if (activity != null) {
                        // A non-numeric result makes Integer.parseInt in networkLatencyHandler
                        // throw. That exception is caught and logged just below.
                        String value = SignedCallUtils.ping("www.google.com");
                        if (value != null && !value.isEmpty()) {
                            networkLatencyHandler(value);
                        }
                    }
                } catch (Exception ex) {
                    SignedCallAPI.getLogger()
                            .debug("[SignedCall]", "Error while checking the signal strength: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        }, 0, 5000);
    }

    private void registerReceivers() {
        if (getFragmentActivity() != null) {
            SCBroadcastManager.getInstance(getFragmentActivity().getApplication())
                    .registerReceivers();
        }
    }

    /**
     * If a push has already marked this call id as expired, the screen hangs up right away. A null
     * expired id or a null callConfig leaves the call untouched.
     */
    private void checkIfExpiredCallIsPicked() {
        String id = FcmUtil.getInstance().getExpiredCallId();
        if (callConfig != null) {
            String callID = callConfig.getCallId();
            if (id != null && id.equals(callID)) {
                closeCallScreen();
            }
        }
    }

    public static SignedOngoingCallFragment getInstance() {
        return instance != null ? instance.get() : null;
    }

    @Override
    public void onActionClick(String action) {
        // HANGUP button clicked
        hangupCall();
    }

    @Override
    public void onCancel() {
        if (getFragmentActivity() != null) {
            getFragmentActivity().finishAndRemoveTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the screen is stopped without finishing and a call is still active, the
        // notification is rebuilt with the "ongoing" layout so the call stays reachable from the
        // status bar.
        if (!isFinishing) {
            if (callNotificationHandler != null
                    && !SCCallState.NO_CALL.equals(DataStore.getInstance().getCallState())) {
                callNotificationHandler.rebuildNotification(
                        getFragmentContext(), "ongoing");
            }
        }
    }

    @Override
    protected void cleanup(boolean keepReferences) {
        super.cleanup(keepReferences);
        try {
            // Cleared first so a late mute toggle sees no instance and is ignored.
            instance = null;
            removeObservers();

            // Under the PERSIST_CALL swipe-off behaviour, a screen torn down without finishing
            // saves its state the same way back press does, so the call can be resumed.
            if(SignedCallInitConfiguration.SCSwipeOffBehaviour.PERSIST_CALL.equals(config.getSwipeOffBehaviour())
                    && !this.isFinishing) {
                backButtonManager.subscribeToOngoingScreenEvents();
                saveUserPreferences();
            }
            isFragmentVisible = false;
            // Posted to the main looper because the chronometer is a view and must be touched on
            // the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    chTimer.stop();
                    chTimer.setText("00:00");
                    isChronometerRunning = false;
                }
                catch (Exception ex) {
                    SignedCallAPI.getLogger()
                            .debug("[SignedCall]", "Exception while stopping the call timer: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            });

            // Stop the latency checks and release the wake lock provided by the WakeLockUtils.
            pingTimer.cancel();
            WakeLockUtils.releaseWakeLock();
            WakeLockUtils.deallocate();
        }
        catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to cleanup the Ongoing call UI", e);
        }
    }

    public void closeCallScreen() {
        hangupCall();
    }

    /**
     * Records the voice-exchange end and drop-off epochs, raises SC_END, then closes the screen.
     * The finally block runs the call-ended phase and reports CALL_OVER even when closing throws,
     * so the call is reported over on every path.
     */
    private void hangupCall() {
        try {
            //Record the voice exchange end and drop-off duration before raising the SC_END system event.
            SCPubSubState.getEpochStore().setVoiceExchangeEndEpoch();
            SCPubSubState.getEpochStore().setDropOffDuration();

            //Raise the SC_END as we are explicitly dismissing the callscreen
            raiseScEndSystemEvent();

            closeScreen(SCFragmentTag.ONGOING);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error while closing the call screen: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        finally {
            executeCallEndedPhase();
            pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.CALL_OVER);
        }
    }

    public boolean getIsSpeakerOn(){
        return isSpeakerOn;
    }

    /**
     * True only for an "outgoing" call direction; a null callConfig counts as not the initiator.
     */
    private boolean isInitiator() {
        return callConfig != null && "outgoing".equals(callConfig.getCallDirection());
    }

    /**
     * Latencies above 300 and below 400 show the bad-network label, 400 and above show the
     * poor-network label, and anything else clears it. For example, 350 is bad, 400 is poor, and
     * 300 exactly falls to the clear branch. A non-numeric input throws from parseInt before
     * anything is posted.
     */
    private void networkLatencyHandler(String ms) {
        final int badLatencyMs = 300;
        final int poorLatencyMs = 400;

        int latency = Integer.parseInt(ms);
        runOnMainThread(() -> {
            if (latency > badLatencyMs && latency < poorLatencyMs) {
                chTimer.startAnimation(SignedCallUtils.getAlphaAnimator());
                tvNetworkLatency.setVisibility(View.VISIBLE);
                tvNetworkLatency.setText(getStringFromRes(R.string.sc_bad_network));
            } else if (latency >= poorLatencyMs) {
                chTimer.startAnimation(SignedCallUtils.getAlphaAnimator());
                tvNetworkLatency.setVisibility(View.VISIBLE);
                tvNetworkLatency.setText(getStringFromRes(R.string.sc_poor_network));
            }
            else {
                chTimer.clearAnimation();
                tvNetworkLatency.setVisibility(View.GONE);
                tvNetworkLatency.setText("");
            }
        });

    }

    /**
     * Runs on the main thread and only acts while the fragment is visible; a hold change arriving
     * while it is not visible is dropped and not recorded. Holding mutes the SIP audio, shows the
     * label and starts vibration. Releasing hides the label and stops vibration.
     */
    public void putOnHold(Boolean hold) {
        try {
            runOnMainThread(() -> {
                try {
                    if (isFragmentVisible) {
                        if (hold) {
                            isPutOnHold = true;
                            sipCommandHandler.mute();
                            tvHoldState.setText("Call is put on hold");
                            tvHoldState.setVisibility(View.VISIBLE);
                            tvHoldState.startAnimation(SignedCallUtils.getAlphaAnimator());
                            long[] pattern = { 0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500};
                            vibrator.vibrate(pattern,-1);
                        } else {
                            isPutOnHold = false;
                            tvHoldState.setVisibility(View.GONE);
                            tvHoldState.setText("");
                            tvHoldState.clearAnimation();
                            vibrator.cancel();
                            // Unmute comes first, then restoreMuteState() mutes again if the user
                            // had muted before the hold. A PSTN hold keeps the audio muted.
                            if (!isHoldDueToPSTN) {
                                sipCommandHandler.unMute();
                                restoreMuteState();
                            }
                        }
                    }
                } catch (Exception e) {
                    SignedCallAPI.getLogger().debug("[SignedCall]","Issue while handling hold-unhold");
                    e.printStackTrace();
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * This method raises the SC end system event. Upon closing the call window,
     * this method is called.
     */
    public void raiseScEndSystemEvent(){
        // Nothing is raised when callConfig is null, and a null call id is logged and dropped
        // instead of building an event without an id.
        if(callConfig!=null){
            String callId = callConfig.getCallId();

            if(callId==null){
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "Some of the DC system event details are null, dropping further processing");
                return;
            }

            SCSystemEventInfo scSystemEventInfo = new SCSystemEventInfo.Builder(callId,callContext)
                    .setSignallingChannel(callConfig.getSignallingChannel())
                    .setCallStatus(CallStatus.CALL_OVER)
                    .build();

            SignedCallAPI.getInstance().pushSCSystemEvent(SCSystemEvent.SC_END, scSystemEventInfo,
                SignedCallUtils.getNow());
        }
    }

    /**
     * Applies restored flags to the views. The speaker is reapplied by clearing the flag and
     * toggling, so switchSpeakerState redoes the audio routing and turns Bluetooth off if it was
     * on. The Bluetooth visibility applied next can overwrite the Bluetooth icon set above.
     */
    protected void restoreUI() {
        ivMute.setImageResource(isMute ? R.drawable.sc_mute_filled : R.drawable.sc_mute_outline);
        ivBluetooth.setImageResource(isBlueToothOn ? R.drawable.sc_bluetooth_filled : R.drawable.sc_bluetooth_outline);

        //re-apply the speaker route by toggling from the off state
        if (isSpeakerOn) {
            isSpeakerOn = false;
            switchSpeakerState();
        }

        setBluetoothControllerVisibility(this.bluetoothVisibility);

        // The put-on-hold label takes precedence; the PSTN label shows only when that hold is the
        // one active.
        if (isPutOnHold) {
            tvHoldState.setText(getStringFromRes(R.string.sc_call_is_put_on_hold));
            tvHoldState.setVisibility(View.VISIBLE);
            tvHoldState.startAnimation(SignedCallUtils.getAlphaAnimator());
        }
        else if (isHoldDueToPSTN) {
            tvHoldState.setText(getStringFromRes(R.string.sc_call_is_on_hold));
            tvHoldState.setVisibility(View.VISIBLE);
            tvHoldState.startAnimation(SignedCallUtils.getAlphaAnimator());
        }

    }

    /**
     * Only resets the flag and icon; it neither changes the audio route nor updates
     * SCCallStateManager.
     */
    public void setSpeakerOff(){
        isSpeakerOn = false;
        ivSpeaker.setImageResource(R.drawable.sc_speaker_outline);
    }

    /*
     * Private method to add the observers/subscriptions
     * */
    private void setObservers() {
        // The same four events are later removed in removeObservers with the same listener object,
        // so the two lists must be kept in step.
        if (pubSubEventService != null) {
            pubSubEventService.subscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.RESTORE_MUTE_ACTION, pubSubEventListener);
            pubSubEventService.subscribe(SCPubSubEvent.HANGUP_CALL, pubSubEventListener);
        }
    }

    /*
     * Private method to remove the added observers/subscriptions
     * */
    private void removeObservers() {
        if (pubSubEventService != null) {
            pubSubEventService.unsubscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_CONNECTED, pubSubEventListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING, pubSubEventListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.RESTORE_MUTE_ACTION, pubSubEventListener);
            pubSubEventService.unsubscribe(SCPubSubEvent.HANGUP_CALL, pubSubEventListener);
        }
    }

    /**
     * Only ever mutes; it is used after an unmute to reapply a mute the user had chosen, and it
     * does nothing when the user had not muted.
     */
    private void restoreMuteState() {
        if (isMute) {
            if (sipCommandHandler != null) {
                sipCommandHandler.mute();
            }
        }
    }

    public boolean getIsFragmentVisible() {
        return isFragmentVisible;
    }

    private void switchMuteState() {
        /*
         * Mute can only be toggled while a live fragment instance exists and the call
         * is not on hold.
         * */
        if (getInstance() != null && !isHoldDueToPSTN && !isPutOnHold && !isHold) {
            if (isMute) {
                isMute = false;
                sipCommandHandler.unMute();
                ivMute.setImageResource(R.drawable.sc_mute_outline);
            } else {
                isMute = true;
                sipCommandHandler.mute();
                ivMute.setImageResource(R.drawable.sc_mute_filled);
            }
        }
    }

    /**
     * Switches to communication mode first, then flips the route. On Android 12 (S) and later it
     * selects the earpiece or built-in speaker as the communication device; on older versions it
     * uses setSpeakerphoneOn. Each change is mirrored into SCCallStateManager.
     */
    public void switchSpeakerState(){
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (isSpeakerOn) {
            isSpeakerOn = false;
            SCCallStateManager.setSpeakerOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SignedCallUtils.setCommunicationDevice(getFragmentContext(), AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
            ivSpeaker.setImageResource(R.drawable.sc_speaker_outline);
        } else {
            // Speaker and Bluetooth are mutually exclusive, so turning the speaker on clears
            // Bluetooth and resets SCO through the broadcast manager.
            if (isBlueToothOn) {
                isBlueToothOn = false;
                SCCallStateManager.setBluetoothOn(false);
                ivBluetooth.setImageResource(R.drawable.sc_bluetooth_outline);
                if (getFragmentActivity() != null) {
                    SCBroadcastManager.getInstance(getFragmentActivity().getApplication())
                            .resetSco();
                }
            }
            isSpeakerOn = true;
            SCCallStateManager.setSpeakerOn(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SignedCallUtils.setCommunicationDevice(getFragmentContext(), AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
            ivSpeaker.setImageResource(R.drawable.sc_speaker_filled);
        }
    }

    /**
     * Toggles hold for an incoming PSTN call and reports it on the signalling socket. Unhold
     * reapplies the user's mute after unmuting, unless the other party still holds the call.
     */
    public void switchHoldState(){
        try{
            // Ending the PSTN hold unmutes only if no put-on-hold is active, then reports the
            // change on the signalling socket and reapplies the user's mute.
            if(isHoldDueToPSTN){
                isHoldDueToPSTN = false;
                SCCallStateManager.setHoldDueToPSTN(isHoldDueToPSTN);
                if (!isPutOnHold) {
                    sipCommandHandler.unMute();
                }
                tvHoldState.setVisibility(View.GONE);
                tvHoldState.clearAnimation();

                SCBusyPstnHandler.getInstance().emitHoldOnSigSock(Boolean.FALSE);
                restoreMuteState();
            } else {
                isHoldDueToPSTN = true;
                SCCallStateManager.setHoldDueToPSTN(isHoldDueToPSTN);
                sipCommandHandler.mute();
                tvHoldState.setVisibility(View.VISIBLE);
                tvHoldState.setText(getStringFromRes(R.string.sc_call_is_on_hold));
                tvHoldState.startAnimation(SignedCallUtils.getAlphaAnimator());
                SCBusyPstnHandler.getInstance().emitHoldOnSigSock(Boolean.TRUE);
            }
        }catch (Exception e){
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", "Error while switching the Hold<->UnHold state: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads back every saved toggle, replays the connection state and redraws the controls. It
     * then resumes the chronometer from the saved duration. For example, a saved 65000 ms with
     * elapsedRealtime at 200000 sets base 135000, so the timer shows 01:05.
     */
    private void restoreUserPreferences() {
        this.isMute = SCCallStateManager.isMuted();
        this.isBlueToothOn = SCCallStateManager.isBluetoothOn();
        this.bluetoothVisibility = SCCallStateManager.getBluetoothVisibility();
        this.shouldEnableExternalSpeaker = SCCallStateManager.isShouldEnableExternalSpeaker();
        this.isSpeakerOn = SCCallStateManager.isSpeakerOn();
        this.isPutOnHold = SCCallStateManager.isIsPutOnHold();
        this.isHoldDueToPSTN = SCCallStateManager.isIsHoldDueToPSTN();
        long duration = SCCallStateManager.getChronometerDuration();

        SCConnectionState connectionState = SCCallStateManager.getConnectionState();
        if(connectionState == SCConnectionState.CONNECTED) {
            // updateUIToConnectedState posts its work, so it runs after restoreUI and the
            // chronometer start below; by then isChronometerRunning is set whenever a duration was
            // saved.
            updateUIToConnectedState();
        } else if(connectionState == SCConnectionState.RECONNECTING) {
            pubSubEventService.publish(SCPubSubEvent.UPDATE_UI_STATE_TO_RECONNECTING);
        } else if(connectionState == SCConnectionState.CONNECTING) {
            //do nothing for now
        }

        restoreUI();

        if(duration > 0 ) {
            chTimer.setBase(SystemClock.elapsedRealtime() - duration);
            chTimer.start();
            isChronometerRunning = true;
        }
    }

    /**
     * Posted to the main thread. It enables and undims the controls and shows the timer, then
     * picks the Bluetooth state. The finally block marks the state CONNECTED even when an update
     * step throws.
     */
    private void updateUIToConnectedState() {
        runOnMainThread(() -> {
            try {
                tvCallScreenLabel.clearAnimation();
                tvCallScreenLabel.setText(getStringFromRes(R.string.sc_ongoing_call));
                ivMute.setAlpha(1f);
                ivSpeaker.setAlpha(1f);
                ivBluetooth.setAlpha(1f);
                //user can toggle the mute button once permission is granted
                setControllersEnabled(true);
                chTimer.setVisibility(View.VISIBLE);

                // Bluetooth is on but no headset has been confirmed yet, so the control is shown
                // dimmed and disabled.
                if(SignedCallUtils.isBluetoothOn()) {
                    setBluetoothControllerVisibility(BluetoothControllerVisibility.PARTIAL);
                }

                if(audioSwitchUtil.isBluetoothHeadsetConnected(getFragmentContext())) {
                    // After a back-press restore, the saved route is reapplied by toggling from
                    // the opposite flag: speaker first, otherwise a forced switch that turns
                    // Bluetooth off. The early returns also skip the chronometer block below.
                    if(SCCallStateManager.wasDismissedFromBackPress()) {
                        setBluetoothControllerVisibility(BluetoothControllerVisibility.AFTER_BACK_PRESS);
                        if (isSpeakerOn) {
                            isSpeakerOn = false;
                            switchSpeakerState();
                            return;
                        }
                        if (!isBlueToothOn) {
                            isBlueToothOn = true;
                            switchBluetoothState();
                            return;
                        }
                    }
                    // Without a restore, a connected headset becomes the active route, with the
                    // control fully enabled and filled.
                    setBlueToothOn(true);
                    SCCallStateManager.setBluetoothOn(isBlueToothOn);
                    ivBluetooth.setImageResource(R.drawable.sc_bluetooth_filled);
                    setBluetoothControllerVisibility(BluetoothControllerVisibility.FULL);
                    audioSwitchUtil.setupAudioOutputDevice(true, false);
                }

                if(!isChronometerRunning) {
                    // Starts from the saved duration rather than from zero, so a resumed call
                    // keeps counting its elapsed time.
                    chTimer.setBase(SystemClock.elapsedRealtime() - SCCallStateManager.getChronometerDuration());
                    chTimer.start();
                    isChronometerRunning = true;
                }

            } catch (Exception ex) {
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "Exception while updating the details on call screen: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
            finally {
                SCCallStateManager.setConnectionState(SCConnectionState.CONNECTED);
            }

        });
    }

    public void setBlueToothOn(boolean isBlueToothOn) {
        this.isBlueToothOn = isBlueToothOn;
    }

    /**
     * Turning off stops SCO and forces speakerphone off, which leaves audio on the earpiece.
     * Turning on clears the speaker flag, selects Bluetooth SCO as the communication device on
     * Android 12 (S) and later, then starts SCO.
     */
    private void switchBluetoothState(){
        if(isBlueToothOn){
            isBlueToothOn = false;
            SCCallStateManager.setBluetoothOn(isBlueToothOn);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_outline);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        } else{
            isBlueToothOn = true;
            SCCallStateManager.setBluetoothOn(isBlueToothOn);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_filled);
            // Speaker and bluetooth can't be turned on simultaneously
            if (isSpeakerOn) {
                isSpeakerOn = false;
                SCCallStateManager.setSpeakerOn(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    SignedCallUtils.setCommunicationDevice(getFragmentContext(), AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                }
                ivSpeaker.setImageResource(R.drawable.sc_speaker_outline);
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * The value is stored and saved even when it matches no branch, so a null value changes only
     * the stored state and not the view. PARTIAL shows a dimmed, disabled outline; FULL an enabled
     * filled icon; HIDDEN removes the control; AFTER_BACK_PRESS an enabled outline.
     */
    public void setBluetoothControllerVisibility(BluetoothControllerVisibility visibility) {
        this.bluetoothVisibility = visibility;
        SCCallStateManager.setBluetoothVisibility(visibility);
        if(visibility == BluetoothControllerVisibility.PARTIAL) {
            ivBluetooth.setAlpha(0.5f);
            ivBluetooth.setEnabled(false);
            ivBluetooth.setVisibility(View.VISIBLE);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_outline);
        } else if(visibility == BluetoothControllerVisibility.FULL) {
            ivBluetooth.setAlpha(1f);
            ivBluetooth.setEnabled(true);
            ivBluetooth.setVisibility(View.VISIBLE);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_filled);
        } else if (visibility == BluetoothControllerVisibility.HIDDEN) {
            ivBluetooth.setVisibility(View.GONE);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_outline);
        } else if(visibility == BluetoothControllerVisibility.AFTER_BACK_PRESS) {
            ivBluetooth.setAlpha(1f);
            ivBluetooth.setEnabled(true);
            ivBluetooth.setVisibility(View.VISIBLE);
            ivBluetooth.setImageResource(R.drawable.sc_bluetooth_outline);
        }
    }

    /**
     * Dims and disables the controls while media reconnects. The finally block records
     * RECONNECTING, so a restore can replay the state.
     */
    private void updateUIToReconnecting() {
        runOnMainThread(() -> {
            try {
                tvCallScreenLabel.startAnimation(SignedCallUtils.getAlphaAnimator());
                tvCallScreenLabel.setText(getStringFromRes(R.string.sc_reconnecting));
                ivMute.setAlpha(0.5f);
                ivSpeaker.setAlpha(0.5f);
                ivBluetooth.setAlpha(0.5f);
                //user cant toggle the mute button while reconnecting
                setControllersEnabled(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                SCCallStateManager.setConnectionState(SCConnectionState.RECONNECTING);
            }
        });
    }

    /**
     * Also marks the screen as dismissed from back press. The duration is now - base, so base 1000
     * with now 66000 saves 65000 ms; before the timer starts it is 0.
     */
    private void saveUserPreferences() {
        SCCallStateManager.setDismissedFromBackPress(true);
        SCCallStateManager.saveUserPreferences(isMute, isBlueToothOn, bluetoothVisibility, shouldEnableExternalSpeaker,
                isSpeakerOn, isPutOnHold, isHoldDueToPSTN, isChronometerRunning ? SystemClock.elapsedRealtime() - chTimer.getBase() : 0L);
    }

    /**
     * A field instance, so setObservers and removeObservers pass the same object. HANGUP_CALL
     * unsubscribes before hanging up, so no further events reach a screen that is closing.
     */
    private final SCPubSubEventListener pubSubEventListener = new SCPubSubEventListener() {

        @Override
        public Class<?> getSubscriberClass() {
            return SignedOngoingCallFragment.class;
        }

        @Override
        public void onEventTriggered(SCPubSubEvent eventName, Object... params) {
            switch (eventName) {
                case UPDATE_UI_STATE_TO_CONNECTED:
                    updateUIToConnectedState();
                    break;

                case HANGUP_CALL:
                    removeObservers();
                    hangupCall();
                    break;

                case RESTORE_MUTE_ACTION:
                    restoreMuteState();
                    break;

                case UPDATE_UI_STATE_TO_RECONNECTING:
                    updateUIToReconnecting();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * This method listens the proximity sensor's state changes
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent targetEvent) {
            try {
                if (targetEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                    if (targetEvent.values[0] >= -4
                            && targetEvent.values[0] <= 4) {
                        // Near
                        if (getFragmentActivity() != null) {
                            WakeLockUtils.holdWakeLock(getFragmentActivity(),
                                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                        }
                    } else {
                        WakeLockUtils.releaseWakeLock();
                    }
                }
            } catch (Exception ex) {
                SignedCallAPI.getLogger()
                        .debug("[SignedCall]", "Exception handling the state changes in Proximity sensor: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Always posts, even from the main thread, so the runnable runs after the current work rather
     * than inline.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


}
