package com.clevertap.android.signedcall.components.socket.signalling.incomingcallpush;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALLEE_BUSY_ON_ANOTHER_CALL;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_MISSED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static com.clevertap.android.signedcall.pubsub.SCPubSubEvent.EMIT_DECLINE;
import static com.clevertap.android.signedcall.pubsub.SCPubSubEvent.EMIT_MISS;
import static com.clevertap.android.signedcall.pubsub.SCPubSubEvent.EMIT_RINGING;
import static com.clevertap.android.signedcall.pubsub.SCPubSubEvent.ON_CALL_SETUP_PHASE;
import static com.clevertap.android.signedcall.pubsub.SCPubSubEvent.REPORT_VOIP_CALL_STATUS;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CTXtensions;
import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.task.CTExecutorFactory;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.enums.CallStatus.DeclineReason;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.SignallingChannel;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;
import com.clevertap.android.signedcall.fcm.FcmUtil;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.models.SCCallEmitterDetails;
import com.clevertap.android.signedcall.pubsub.SCPubSubEventService;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.services.CallNotificationService;
import com.clevertap.android.signedcall.services.CallNotificationWorkerTask;
import com.clevertap.android.signedcall.tasks.SCTaskCommand;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.ui.SignedIncomingCallFragment;
import com.clevertap.android.signedcall.utils.ActionCacheManager;
import com.clevertap.android.signedcall.utils.CallNotificationHandler;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.SocketIOManager;
import com.clevertap.android.signedcall.utils.SoundPlayerUtils;

public class HandleSignallingPushTask implements ISignallingPushTask {

    private final CallConfig callConfig;
    private final SCPubSubEventService pubSubEventService;
    private final SignallingChannel signallingChannel;
    private Context context;
    private DataStore dataStore;
    private SCTaskCommand.OnCompleteListener onCompleteListener;


    public HandleSignallingPushTask(Context context, SignallingChannel signallingChannel,
            SCPubSubEventService pubSubEventService, CallConfig callConfig) {
        this.context = context;
        this.signallingChannel = signallingChannel;
        this.pubSubEventService = pubSubEventService;
        this.callConfig = callConfig;
        setup();
    }

    private void callMissed(Context context) {
        try {
            SCPubSubState.getEpochStore().setRingTimeEndEpoch();

            SCCallEmitterDetails callEmitterDetails = SCCallEmitterDetails.createInstance(callConfig);
            if(pubSubEventService != null) {
                pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALL_MISSED);
                pubSubEventService.publish(EMIT_MISS, callEmitterDetails);
            }

            SignedCallUtils.dismissIncomingCallNotification(context);
            CallNotificationHandler.getInstance(context).showCallNotification(context, callConfig, "missed");
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Not able fire the miss event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private boolean didForceDecline() {
        String callId = callConfig.getCallId();
        String callContext = callConfig.getCallContext();
        SCSystemEventInfo systemEventInfo =
                new SCSystemEventInfo.Builder(callId, callContext).setSignallingChannel(
                        callConfig.getSignallingChannel()).build();
        SignedCallAPI.getInstance()
                .pushSCSystemEvent(SCSystemEvent.SC_INCOMING, systemEventInfo, SignedCallUtils.getNow());
        dataStore.setCallState(SCCallState.INCOMING_CALL);
        pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALL_IS_PLACED);
        if(!SignedCallAPI.getInstance().canProcessCallRequest()) {
            pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALLEE_BUSY_ON_ANOTHER_CALL);
            forceDeclineWithReason(context, callConfig, CallStatus.DeclineReason.USER_BUSY_ON_VOIP);
            return true;
        }

        boolean isNotificationsEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String defaultChannelId = SignedCallUtils.createNotificationChannel(context, null);
            isNotificationsEnabled = defaultChannelId != null
                ? CTXtensions.isNotificationChannelEnabled(context, defaultChannelId) : true;
        } else {
            isNotificationsEnabled = CTXtensions.areAppNotificationsEnabled(context);
        }
        if (SignedCallUtils.isAppInBackground() && !isNotificationsEnabled) {
            forceDeclineWithReason(context, callConfig, DeclineReason.NOTIFICATIONS_DISABLED);
            return true;
        }
        if (!callConfig.getTo().getCuid().equals(SCPubSubState.sessionConfig.getCuid())) {
            forceDeclineWithReason(context, callConfig, DeclineReason.INVALID_CUID);
            return true;
        }
        if (isMicrophonePermissionBlocked()) {
            pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED);
            forceDeclineWithReason(context, callConfig, DeclineReason.MICROPHONE_PERMISSION_BLOCKED);
            return true;
        }
        if (dataStore.isClientBusyOnVoIP()) {
            pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALLEE_BUSY_ON_ANOTHER_CALL);
            forceDeclineWithReason(context, callConfig, DeclineReason.USER_BUSY_ON_VOIP);
            return true;
        }
        if (SignedCallUtils.isClientBusyOnPstn(context)) {
            pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALLEE_BUSY_ON_ANOTHER_CALL);
            forceDeclineWithReason(context, callConfig, DeclineReason.USER_BUSY_ON_PSTN);
            return true;
        }
        return false;
    }

    private boolean isMicrophonePermissionBlocked() {
        int microphonePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        boolean isPermissionBlocked = false;
        if (microphonePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            SCStorageHelper.remove(context, "isMicrophonePermissionDenied");
            SCStorageHelper.remove(context, "signed_call_never_ask_again");
        } else if (microphonePermissionCheck == PackageManager.PERMISSION_DENIED) {
            isPermissionBlocked = SCStorageHelper.getBoolean(context, "signed_call_never_ask_again", false);
        }
        return isPermissionBlocked;
    }

    private void processPush(SignallingChannel signallingChannel) {
        try {
            SCPubSubState.getEpochStore().setRingTimeStartEpoch();

            SCCallEmitterDetails callEmitterDetails = SCCallEmitterDetails.createInstance(callConfig);
            pubSubEventService.publish(EMIT_RINGING, callEmitterDetails);
            pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, CALL_RINGING);

            if (!SocketIOManager.isSocketConnected()) {
                ActionCacheManager.getInstance().cacheEvent(callConfig, EMIT_RINGING);
            }

            SCPubSubState.callConfig = callConfig;
            dataStore.setClientBusyOnVoIP(true);

            SignedCallUtils.lightUpScreen(context);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                CallNotificationHandler.getInstance(context).showCallNotification(context, callConfig, "incoming");
                SoundPlayerUtils.getSoundPlayer().startAudio(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                Constraints constraints = constraintsBuilder.build();
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CallNotificationWorkerTask.class);
                OneTimeWorkRequest workRequest =
                        builder.addTag("incomingCallWorkerTask").setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST).build();
                WorkManager.getInstance(context).enqueue(workRequest);
            } else {
                if (context == null) {
                    context = SignedCallAPI.getInstance().getCoreState().getContext();
                }
                Intent serviceIntent = CallNotificationService.getIntent(context, callConfig);
                context.startForegroundService(serviceIntent);
            }

            startCallSetupPhase(callConfig);

            if (!SignedCallUtils.isAppInBackground()) {
                Intent intent = SignedCallActivity.getStartIntent(context, callConfig);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

            startIncomingCallTimer(context);
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Error handling the " + signallingChannel + " push payload: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void setup() {
        dataStore = DataStore.getInstance();
        dataStore.setAppContext(context);
    }

    private void startCallSetupPhase(CallConfig callConfig) {
        if (pubSubEventService != null) {
            pubSubEventService.publish(ON_CALL_SETUP_PHASE, callConfig);
        }
    }

    private void startIncomingCallTimer(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                CountDownTimer incomingTimer = new CountDownTimer(30 * 1000, 1000) {
                    public void onTick(long millisUntilFinished) { }

                    public void onFinish() {
                        try {
                            SoundPlayerUtils.getSoundPlayer().stopAudio(context);
                            SoundPlayerUtils.getSoundPlayer().releaseAudio();
                            callMissed(context);
                            if (context != null) {
                                SignedIncomingCallFragment signedIncomingCallFragment = SignedIncomingCallFragment.getInstance();
                                if (signedIncomingCallFragment != null) {
                                    signedIncomingCallFragment.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            SignedCallAPI.getLogger().debug("[SignedCall]", "Error when the incoming call timer is finished: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                }.start();
                DataStore.getInstance().setIncomingTimer(incomingTimer);
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]", "Failure to start the incoming call timer: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void execute() {
        handleIncomingPush();
    }

    @Override
    public void forceDeclineWithReason(Context context, CallConfig callConfig, CallStatus.DeclineReason declineReason) {
        SignedCallAPI.getLogger().debug("[SignedCall]", "Forcefully declining the call due to " + declineReason.getReason());
        pubSubEventService.publish(REPORT_VOIP_CALL_STATUS, callConfig, VoIPCallStatus.fromDeclineReason(declineReason));

        SCCallEmitterDetails callEmitterDetails = SCCallEmitterDetails.createInstance(callConfig);
        callEmitterDetails.setDeclineReason(declineReason);
        pubSubEventService.publish(EMIT_DECLINE, callEmitterDetails);

        if (!SocketIOManager.isSocketConnected()) {
            ActionCacheManager.getInstance().cacheEvent(callConfig, EMIT_DECLINE, declineReason);
        }
    }

    @Override
    public void handleIncomingPush() {
        try {
            SignedCallAPI.getLogger()
                    .debug("[SignedCall]", String.format("Starts handling the incoming %s push", signallingChannel));
            switch (signallingChannel) {
                case FCM:
                    SCTaskCommand refreshCachedUserProfileTask = RefreshCachedUserProfileTask.get(context);
                    refreshCachedUserProfileTask.setOnCompleteListener(ignore -> {
                        if (!FcmUtil.getInstance().isFcmCallExpired(callConfig)) {
                            CleverTapInstanceConfig config = SignedCallAPI.getInstance().getCleverTapConfig();
                            if (config != null) {
                                CTExecutorFactory.executors(config).postAsyncSafelyTask()
                                        .execute("sendConnectionRequestToSignallingChannel", () -> {
                                            SignedCallUtils.connectToSigSock(context, SCPubSubState.sessionConfig);
                                            return null;
                                        });
                            }
                            if (didForceDecline()) {
                                return;
                            }
                            SignedCallAPI.canProcessCallRequest = false;
                            SignedCallAPI.getLogger()
                                    .debug("[SignedCall]", "processing the incoming " + signallingChannel + " push!");
                            processPush(signallingChannel);
                        } else {
                            SignedCallAPI.getLogger()
                                    .debug("[SignedCall]", "Fcm call already ended, stop processing further!");
                        }
                    });
                    refreshCachedUserProfileTask.execute();
                    break;
                case SOCKET:
                    //reseting the expired call id of fcm
                    FcmUtil.getInstance().resetExpiredCallId();
                    if (didForceDecline()) {
                        return;
                    }
                    SignedCallAPI.canProcessCallRequest = false;
                    SignedCallAPI.getLogger().debug("[SignedCall]", "Processing the incoming " + signallingChannel + " push!");
                    processPush(signallingChannel);
                    break;
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to process the " + signallingChannel + " push payload: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    @Override
    public void setOnCompleteListener(SCTaskCommand.OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }
}
