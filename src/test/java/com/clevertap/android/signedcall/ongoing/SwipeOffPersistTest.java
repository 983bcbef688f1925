/*
 * Inits alice with its own configuration and PERSIST_CALL swipe-off behaviour, then answers bob's
 * call and minimises it. A PSTN call ringing and ending must still hold and unhold bob and mute
 * and unmute the page. Removing the task must leave the service running, the notification shown
 * and the call ongoing. endCall from the app must still hang up.
 */
package com.clevertap.android.signedcall.ongoing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;
import com.clevertap.android.signedcall.services.SCTaskCleanupService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 13 (PERSIST_CALL) with job 7's minimised branch: with the call minimised, a PSTN call still puts
 * the far end on hold, swiping the app away keeps the call, and endCall from the app hangs it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class SwipeOffPersistTest {

    @Test
    public void aPersistedCallOutlivesTheSwipeAndEndsFromTheApp() throws Exception {
        Application app = TestServer.device(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // The options are built here because the swipe-off behaviour has to be set on the
        // configuration itself.
        JSONObject options = new JSONObject().put("accountId", TestServer.ACCOUNT)
                .put("apiKey", TestServer.API_KEY).put("cuid", "alice");
        SignedCallInitConfiguration config = new SignedCallInitConfiguration.Builder(options, true)
                .setNotificationPermissionRequired(false)
                .setSwipeOffBehaviourInForegroundService(SignedCallInitConfiguration.SCSwipeOffBehaviour.PERSIST_CALL)
                .build();
        // A one-element array written by the callback and read by the wait below; failures are
        // ignored, so a failed init only shows as ready never turning true.
        boolean[] ready = new boolean[1];
        SignedCallAPI.getInstance().init(app, config, TestServer.cleverTap(app, TestServer.domain()),
                new SignedCallInitResponse() {
                    public void onSuccess() {
                        ready[0] = true;
                    }

                    public void onFailure(BaseException e) {
                    }
                });
        TestServer.waitFor("init", 20000, () -> ready[0]);
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            Ongoing call = Ongoing.answer(app, bob);
            call.screen.getOnBackPressedDispatcher().onBackPressed();

            TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
            // RINGING alone, without OFFHOOK, is enough to put the far end on hold.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
            assertTrue(new JSONObject(bob.await("hold-unhold")).getBoolean("hold"));
            // The page is muted together with the hold.
            assertEquals("mute()", call.lastScript());
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertFalse(new JSONObject(bob.await("hold-unhold")).getBoolean("hold"));
            // The unhold also unmutes, since the user never muted.
            assertEquals("unMute()", call.lastScript());

            // getNextStartedService returns the cleanup service's start intent recorded while the
            // call was set up.
            SCTaskCleanupService service = Robolectric.buildService(SCTaskCleanupService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
            service.onTaskRemoved(new Intent());
            // Idling gives any delayed ending a chance to run before the checks.
            Ongoing.elapse(500);
            // Under PERSIST_CALL the service must not stop itself after the task is removed.
            assertFalse(shadowOf(service).isStoppedBySelf());
            assertTrue(Ongoing.ongoingNotification(app));
            assertEquals(SCCallState.ONGOING_CALL, SignedCallAPI.getInstance().getCallController().getCallState());

            // With the task gone, the call is ended through the controller.
            SignedCallAPI.getInstance().getCallController().endCall();
            bob.await("call:hangup");
            call.awaitStatus(VoIPCallStatus.CALL_OVER);
            assertFalse(Ongoing.ongoingNotification(app));
        }
    }
}
