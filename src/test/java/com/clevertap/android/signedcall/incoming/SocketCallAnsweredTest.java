/*
 * Places two calls from bob to alice over the open signalling socket and answers each one from the
 * incoming notification's "callAnswer" action. The first answer triggers two permission prompts,
 * the microphone and then the phone state, both granted. This happens because init here enables
 * the phone-state prompt. The second call, with both permissions already granted, must be answered
 * with no prompt at all. Between the calls, a push copy of the first call is fed to FcmPushService
 * directly to check that duplicate calls are detected. assertAnswered holds the checks shared by
 * both answers.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_ANSWERED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.fcm.FcmPushService;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3 + 5: a call over the signalling socket rings (notification through WorkManager, call screen)
 * and is answered from the notification's Answer action after the microphone and phone-state prompts;
 * the next call, with both granted, is answered from it without a prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketCallAnsweredTest {

    @Test
    public void aSocketCallRingsAndIsAnsweredFromTheNotification() throws Exception {
        Application app = TestServer.device();
        // Init is built here, not through TestServer.initSdk, so that
        // promptReceiverReadPhoneStatePermission can be true and the notification permission not
        // required.
        JSONObject options = new JSONObject().put("accountId", TestServer.ACCOUNT)
                .put("apiKey", TestServer.API_KEY).put("cuid", "alice");
        // A one-element array lets the anonymous callback set the flag from inside it.
        boolean[] ready = new boolean[1];
        SignedCallAPI.getInstance().init(app, new SignedCallInitConfiguration.Builder(options, true)
                .setNotificationPermissionRequired(false).promptReceiverReadPhoneStatePermission(true).build(),
                TestServer.cleverTap(app, TestServer.domain()), new SignedCallInitResponse() {
                    public void onSuccess() {
                        ready[0] = true;
                    }

                    // Failures are not recorded; a failed init shows up as the 20 s wait below
                    // timing out.
                    public void onFailure(BaseException e) {
                    }
                });
        TestServer.waitFor("init", 20000, () -> ready[0]);
        List<VoIPCallStatus> statuses = Callee.listen();

        try (TestServer.Phone bob = TestServer.phone("bob")) {
            bob.send("call alice Order 42");
            String callId = new JSONObject(bob.await("ack:make-call")).getJSONObject("call").getString("callId");
            assertEquals(callId, new JSONObject(bob.await("ringing")).getString("callId"));
            Callee.awaitStatus(statuses, CALL_RINGING);
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING), statuses);
            // The call screen's start intent must carry a CallConfig parcelable whose callId
            // matches the one bob got back.
            assertEquals(callId, Callee.startedScreen(app).<CallConfig>getParcelableExtra("callConfig").getCallId());

            // The same call also delivered by push is dropped by the call id cache and flagged.
            CallConfig call = SCPubSubState.callConfig;
            // The service is built and started directly with the intent for the live call's own
            // CallConfig, so the push repeats a call that arrived by socket.
            Robolectric.buildService(FcmPushService.class, FcmPushService.getIntent(app, "incoming-call", call))
                    .create().startCommand(0, 1);
            // The flag is expected to be the callId with "@DP-1-FCM" appended.
            assertEquals(callId + "@DP-1-FCM", SCPubSubState.duplicateCallFlag);

            // The screen is opened from the saved intent inside the notification action's pending
            // intent, which is what tapping Answer would launch.
            SignedCallActivity screen = Callee.show(
                    shadowOf(Callee.action(Callee.incomingNotification(app), "callAnswer")).getSavedIntent());
            // answerPermission grants the pending prompt and returns the permissions it asked for;
            // element 0 shows which prompt came first.
            assertEquals(Manifest.permission.RECORD_AUDIO, Callee.answerPermission(screen, true)[0]);
            // The session asks for the phone state too.
            assertEquals(Manifest.permission.READ_PHONE_STATE, Callee.answerPermission(screen, true)[0]);
            assertAnswered(app, bob, statuses, screen, callId);

            // The next call, with the permissions granted, is answered from the notification at once.
            screen.findViewById(R.id.iv_hangup).performClick();
            TestServer.waitFor("the call to end", 5000, () -> SCPubSubState.callConfig == null);
            // The clock is moved 600 ms after the call ends, before the next call is placed.
            Callee.elapse(600);
            statuses.clear();
            bob.send("call alice Order 43");
            callId = new JSONObject(bob.await("ack:make-call")).getJSONObject("call").getString("callId");
            Callee.awaitStatus(statuses, CALL_RINGING);
            // No answerPermission call follows, so the answer in assertAnswered can only arrive if
            // no prompt was shown.
            screen = Callee.show(shadowOf(Callee.action(Callee.incomingNotification(app), "callAnswer")).getSavedIntent());
            assertAnswered(app, bob, statuses, screen, callId);
        }
    }

    /**
     * Checks that bob got an answer with the given callId and that CALL_ANSWERED was reported. The
     * activity must now hold SignedOngoingCallFragment, the ongoing notification 102 must be
     * posted, the call controller must be in ONGOING_CALL, and the incoming notification 103 must
     * be gone.
     */
    private static void assertAnswered(Application app, TestServer.Phone bob, List<VoIPCallStatus> statuses,
            SignedCallActivity screen, String callId) throws Exception {
        assertEquals(callId, new JSONObject(bob.await("answer")).getString("callId"));
        Callee.awaitStatus(statuses, CALL_ANSWERED);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SignedOngoingCallFragment);
        assertNotNull(Callee.notification(app, "ongoing", 102));
        assertEquals(SCCallState.ONGOING_CALL, SignedCallAPI.getInstance().getCallController().getCallState());
        assertNull(Callee.notification(app, "incoming", 103));
    }
}
