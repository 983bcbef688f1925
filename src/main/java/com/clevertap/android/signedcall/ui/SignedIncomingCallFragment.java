/*
 * Shows the incoming-call screen and turns the user's answer or decline into published events and
 * screen changes. The answer or decline can come from the buttons or from notification actions. On
 * view creation it registers itself as the current instance, binds the views, reads the call
 * context, animates both buttons and applies branding; an answer extra in the arguments starts the
 * accept path by itself. Accepting passes through runtime checks for the microphone and,
 * optionally, phone-state permissions before processCallPicked reports the answer, stops ringing
 * and swaps in the ongoing screen. Declines, caller cancellation and a call found expired on
 * resume all stop the audio and close the screen, and answer or decline events are also cached
 * while the socket is disconnected.
 */
package com.clevertap.android.signedcall.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.task.CTExecutorFactory;
import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.callmanagement.backButtonSupport.SCCallStateManager;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.fcm.FcmUtil;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.CallNotificationAction;
import com.clevertap.android.signedcall.interfaces.ICallStatus;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEvent;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.services.IncomingCallNotificationHandler;
import com.clevertap.android.signedcall.utils.CallScreenUtil;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SocketIOManager;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SignedIncomingCallFragment extends SignedCallBaseFragment implements ICallStatus.IncomingCallStatusHandler, ActivityCompat.OnRequestPermissionsResultCallback, CallNotificationAction {

    public static AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Held weakly so this static does not keep a destroyed fragment alive; set in onViewCreated
     * and cleared in cleanup.
     */
    private static WeakReference<SignedIncomingCallFragment> instance;
    private ImageView ivDecline;
    private ImageView ivAccept;
    private TextView tvContext;
    private ImageView ivLogo;
    private TextView tvCallScreenLabel;
    private View rootViewBackground;
    /**
     * Root view kept from onViewCreated; initViews and processIfCallPickedViaActionBtn read it, so
     * it must be assigned before either runs.
     */
    private View view;
    private String callContext;
    private TextView tvPoweredBy;

    /**
     * Free the resources used by the call-screen during the Incoming-Call state
     */
    private void freeResources() {
        // Playback is stopped before the player is released, so a ringtone that is still sounding
        // is halted first.
        SoundPlayerUtils.getSoundPlayer().stopAudio(getFragmentContext());
        SoundPlayerUtils.getSoundPlayer().releaseAudio();
    }

    public static SignedIncomingCallFragment getInstance() {
        // Null before the first onViewCreated, after cleanup, or once the fragment has been
        // garbage collected.
        return instance != null ? instance.get() : null;
    }

    private void onAcceptClick() {
        onCallPicked();
        // The ring end time is recorded even when onCallPicked only requested a permission and the
        // actual pick is deferred to onRequestPermissionsResult.
        SCPubSubState.getEpochStore().setRingTimeEndEpoch();
    }

    /**
     * Process the call when the call is answered
     */
    private void onCallPicked() {
        try {
            // Below Android 6.0 runtime permissions do not apply, so the call is picked straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                if (!SignedCallUtils.hasPermissions(getFragmentContext(), permissions)) {
                    // Request code 1000 is matched in onRequestPermissionsResult, which resumes
                    // the accept flow once the user responds.
                    requestPermissions(permissions, 1000);
                } else {
                    boolean isReadPhoneStateFlow =
                            SCPubSubState.sessionConfig.canPromptReceiverReadPhoneStatePermission();
                    if (isReadPhoneStateFlow && !SignedCallUtils.hasPermissions(getFragmentContext(),
                            Manifest.permission.READ_PHONE_STATE)) {
                        // Request code 1001 leads to processCallPicked whatever the user chooses,
                        // so phone state is optional while the microphone is not.
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
                    } else {
                        processCallPicked();
                    }
                }
            } else {
                processCallPicked();
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Problem occurred while picking up the call: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void processCallPicked() {
        try {
            // Status, lifecycle callback and the ongoing notification come first, so listeners see
            // the answer before the ringing state is torn down.
            publishVoIPCallStatus(VoIPCallStatus.CALL_ANSWERED);
            voIPCallLifecycleHandler.onCallProgress();
            callNotificationHandler.showCallNotification(appContext, callConfig, "ongoing");
            if(dataStore.getIncomingTimer() != null) {
                // Cancelling the incoming timer stops it from firing its timeout on a call that is
                // already answered.
                dataStore.getIncomingTimer().cancel();
            }
            freeResources();
            callAccepted();
            // onStop checks this flag, so once it is set leaving the screen no longer rebuilds the
            // incoming notification.
            SCPubSubState.setIsAnswered(true);
            if(getFragmentActivity() != null) {
                SignedCallUtils.dismissIncomingCallNotification(getFragmentActivity().getApplicationContext());
            }
            // Swapping to the ongoing screen is the last step, after every piece of incoming-state
            // cleanup has run.
            updateViewFragment(SCFragmentTag.ONGOING, callConfig);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error occurred post microphone permission is granted: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Process call pick, if the call is picked via heads-up notification.
     */
    private void processIfCallPickedViaActionBtn() {
        Bundle args = getArguments();
        // The answer extra appears when the call was answered from the heads-up notification. The
        // accept flow then starts without a tap, posted so that it runs after the transaction that
        // shows this screen and can replace it with the ongoing one.
        if (args != null && args.getString(getStringFromRes(R.string.sc_call_answer)) != null) {
            view.post(this::onAcceptClick);
        }
    }

    /**
     * Process the result of microphone permission's denied result
     */
    private void processMicrophonePermissionDeniedResult() {
        CleverTapInstanceConfig cleverTapInstanceConfig = SignedCallAPI.getInstance().getCleverTapConfig();

        // Without a config no executor can be built, so the call is declined at once and no denial
        // flags are stored.
        if (cleverTapInstanceConfig == null){
            SignedCallAPI.getLogger().debug("[SignedCall]", "cleverTapInstanceConfig is null, can't process the microphone permission denied result!");
            callDeclined(CallStatus.DeclineReason.MICROPHONE_PERMISSION_NOT_GRANTED);
            return;
        }

        CTExecutorFactory.executors(cleverTapInstanceConfig).ioTask().execute("processPermissionDeniedResult",
                () -> {
                    try {
                        // Tracks denials across calls. On a first denial the rationale flag is
                        // true, so isMicrophonePermissionDenied is stored. On a later denial the
                        // rationale is false while the stored flag is true, so
                        // signed_call_never_ask_again is written. A denial with no rationale and
                        // no stored flag writes nothing.
                        boolean isPermissionRequestRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                        boolean isMicroPhonePermissionDenied = SCStorageHelper.getBoolean(appContext, "isMicrophonePermissionDenied", false);
                        if (isPermissionRequestRationale) {
                            SCStorageHelper.putBoolean(appContext, "isMicrophonePermissionDenied", true);
                        } else if (isMicroPhonePermissionDenied) {
                            SCStorageHelper.putBoolean(appContext, "signed_call_never_ask_again", true);
                        }
                        // The call is declined in every branch, so a missing microphone never
                        // leaves the caller ringing.
                        callDeclined(CallStatus.DeclineReason.MICROPHONE_PERMISSION_NOT_GRANTED);
                    } catch (Exception e) {
                        SignedCallAPI.getLogger().debug("[SignedCall]", "failed to process microphone permission's denied result: ", e);
                        e.printStackTrace();
                    }
                    return null;
                });
    }


    private void publishVoIPCallStatus(VoIPCallStatus callStatus) {
        pubSubEventService.publish(SCPubSubEvent.REPORT_VOIP_CALL_STATUS, callConfig, callStatus);
    }

    /**
     * Setup the base fragment and read the call context.
     */
    private void setup() {
        // Must run before updateUI, which shows callContext; if callConfig is null, callContext
        // stays unset.
        super.setup(this);
        if (callConfig != null) {
            callContext = callConfig.getCallContext();
        }
    }

    /**
     * Update the views and start animation on UI components
     */
    private void updateUI() {
        tvContext.setText(callContext);

        Animation shakeAnimation = AnimationUtils.loadAnimation(getFragmentContext(), R.anim.shake);
        // One animation instance drives both buttons and repeats forever, so cleanup has to clear
        // it from each of them.
        shakeAnimation.setRepeatCount(Animation.INFINITE);
        ivAccept.startAnimation(shakeAnimation);
        ivDecline.startAnimation(shakeAnimation);
        setBranding();
    }

    /**
     * To be triggered whenever the call is answered (picked)
     * <p>
     * it will notify the caller about picked call, this is one of the actions outside a call.
     */
    public void callAccepted() {
        try {
            // Publishing and caching are separate checks; when the socket is down, the answer is
            // published and also cached, to be replayed later.
            if (pubSubEventService != null) {
                SCCallEmitterDetails callDetails = SCCallEmitterDetails.createInstance(callConfig);
                pubSubEventService.publish(SCPubSubEvent.EMIT_ANSWER, callDetails);
            }
            if (!SocketIOManager.isSocketConnected()){
                actionCacheManager.cacheEvent(callConfig, SCPubSubEvent.EMIT_ANSWER);
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error in handling when call is answered: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void cleanup(boolean keepReferences) {
        // Base cleanup runs before the instance reference is dropped and the animations are
        // stopped.
        super.cleanup(keepReferences);
        try {
            // reset the instance
            instance = null;
            // Animations are cleared on the main thread because view calls need the UI thread and
            // cleanup may be called from elsewhere.
            SignedCallUtils.runOnMainThread(() -> {
                ivDecline.clearAnimation();
                ivAccept.clearAnimation();
            });
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to cleanup the Incoming call UI", e);
        }
    }

    /**
     * To be triggered whenever the call is declined
     * <p>
     * it will notify the caller about the declined call, this is one of the actions outside a call.
     */
    public void callDeclined(CallStatus.DeclineReason declineReason) {
        // A null reason is what the decline button and the notification action pass; only a
        // non-null reason is attached to the emitted details and the cached event.
        try {
            SCPubSubState.getEpochStore().setRingTimeEndEpoch();
            SCCallEmitterDetails callDetails = SCCallEmitterDetails.createInstance(callConfig);
            if (declineReason != null) {
                callDetails.setDeclineReason(declineReason);
            }

            pubSubEventService.publish(SCPubSubEvent.EMIT_DECLINE, callDetails);
            if (!SocketIOManager.isSocketConnected()) {
                if (declineReason != null) {
                    actionCacheManager.cacheEvent(callConfig, SCPubSubEvent.EMIT_DECLINE, declineReason);
                } else {
                    actionCacheManager.cacheEvent(callConfig,SCPubSubEvent.EMIT_DECLINE);
                }
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error in handling when call is declined: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // In the finally block, so the status report, audio release and screen close happen
            // even if building or publishing the decline throws.
            publishVoIPCallStatus(VoIPCallStatus.fromDeclineReason(declineReason));
            freeResources();
            closeScreen(SCFragmentTag.INCOMING);
        }
    }

    /**
     * Marks isFinishing only when an activity is attached, which keeps onStop from rebuilding the
     * incoming notification while the task is removed.
     */
    public void dismiss() {
        if (getFragmentActivity() != null) {
            getFragmentActivity().finishAndRemoveTask();
            isFinishing = true;
        }
    }

    @Override
    int getFragmentView() {
        return R.layout.fragment_signed_call_incoming_screen;
    }

    @Override
    void initViews() {
        ivDecline = view.findViewById(R.id.iv_decline);
        ivAccept = view.findViewById(R.id.iv_accept);
        tvContext = view.findViewById(R.id.tv_callContext);
        ivLogo = view.findViewById(R.id.iv_brand_logo);
        tvCallScreenLabel = view.findViewById(R.id.tv_callScreen_label);
        rootViewBackground = view.findViewById(R.id.root_view_background);
        tvPoweredBy = view.findViewById(R.id.tv_poweredBy);
    }

    @Override
    public void onActionClick(String action) {
        // Only the exact strings "Decline" and "Answer" act; null or any other value is ignored.
        if (action != null) {
            switch (action) {
                case "Decline":
                    callDeclined(null);
                    break;
                case "Answer": {
                    onAcceptClick();
                    break;
                }
            }
        }
    }

    @Override
    public void onCancel() {
        try {
            // Call has been cancelled from the Initiator's side
            isFinishing = true;
            freeResources();
            callNotificationHandler.showCallNotification(appContext, callConfig, "missed");
            closeScreen(SCFragmentTag.INCOMING);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error in handling when call is cancelled from Initiator's end: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Triggered when permission on Android 6.0+ device is granted/denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            if (requestCode == 1000) {
                // Walks the returned arrays in parallel and acts only on the RECORD_AUDIO entry;
                // other entries in the same result are skipped.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // Same phone-state branch as onCallPicked, repeated here because the
                            // microphone grant arrives asynchronously. For example, a grant with
                            // the prompt enabled and phone state missing chains to request 1001,
                            // while a denial goes to processMicrophonePermissionDeniedResult.
                            boolean isReadPhoneStateFlow = SCPubSubState.sessionConfig.canPromptReceiverReadPhoneStatePermission();
                            if (isReadPhoneStateFlow){
                                if (!SignedCallUtils.hasPermissions(getFragmentContext(), Manifest.permission.READ_PHONE_STATE)) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
                                } else {
                                    processCallPicked();
                                }
                            } else {
                                processCallPicked();
                            }
                        } else {
                            processMicrophonePermissionDeniedResult();
                        }
                    }
                }
            } else if(requestCode == 1001) {
                // Result 1001 picks the call without reading grantResults, so a denied phone-state
                // permission still answers.
                processCallPicked();
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error in microphone permission handling: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen that comes back after the call has expired is handled like a caller
        // cancellation, showing the missed notification and closing.
        if (FcmUtil.getInstance().isFcmCallExpired(callConfig)) {
            onCancel();
        }
    }

    /**
     * If the call is not answered and the screen isn't finishing, rebuild the incoming-call notification.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            // Only an unanswered call whose screen is not being closed gets its notification back,
            // so the user can return to it after leaving.
            if (!SCPubSubState.isAnswered && !isFinishing) {
                // Up to Android 9 the base fragment's handler rebuilds an "incoming" notification;
                // newer versions use the IncomingCallNotificationHandler singleton tied to the
                // application context.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (callNotificationHandler != null) {
                        callNotificationHandler.rebuildNotification(getFragmentContext(), "incoming");
                    }
                } else {
                    IncomingCallNotificationHandler.getInstance(getFragmentActivity().getApplicationContext()).rebuildNotification(getFragmentContext());
                }
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Exception while updating the details on call-notification: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Registered before anything else so getInstance works for callers even if later setup
            // steps throw.
            instance = new WeakReference<>(this);
            this.view = view;
            dataStore.setFragmentTag(SCFragmentTag.INCOMING);

            // Back press re-subscribes to incoming-screen events before finishing the task, and
            // only when an activity is attached.
            handleBackPress(() -> {
                if (getFragmentActivity() != null) {
                    backButtonManager.subscribeToIncomingScreenEvents();
                    getFragmentActivity().finishAndRemoveTask();
                }
            });

            // If the screen had earlier been left with the back button, that subscription is
            // dropped now that the screen is showing again.
            if (SCCallStateManager.wasDismissedFromBackPress()) {
                backButtonManager.unSubscribeToIncomingScreenEvents();
            }

            // Order matters: views are bound before setup reads the context, and updateUI needs
            // both the views and callContext.
            initViews();
            setup();
            updateUI();

            ivAccept.setOnClickListener(v -> { onAcceptClick(); });

            ivDecline.setOnClickListener(v -> { callDeclined(null); });

            // Runs last so the views and listeners exist before an auto-answer posted from the
            // notification executes.
            processIfCallPickedViaActionBtn();
        } catch (Exception e) {
            // Any failure above leaves the screen partly built; only a message is logged, without
            // the exception.
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to load the Incoming call UI");
        }
    }

    @Override
    void setBranding() {
        // Each view is passed under a string key, alongside the config, the incoming screen type
        // and the user image, for CallScreenUtil.setBranding to style.
        Map<String, View> viewMap = new HashMap<>();
        viewMap.put("ivLogo", ivLogo);
        viewMap.put("rootViewBackground", rootViewBackground);
        viewMap.put("tvContext", tvContext);
        viewMap.put("tvCallScreenLabel", tvCallScreenLabel);
        viewMap.put("tvPoweredBy", tvPoweredBy);
        CallScreenUtil.setBranding(getFragmentContext(), config, viewMap, CallScreenUtil.SCCallScreenType.INCOMING, getUserImage(SCFragmentTag.INCOMING, false));
    }
}
