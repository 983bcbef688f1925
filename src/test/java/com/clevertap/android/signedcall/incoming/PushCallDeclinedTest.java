/*
 * Delivers a call to alice by push while her signalling socket is closed and the app is in the
 * background, then declines it from the notification. The payload is the real one the back end
 * sends to a second phone logged in as alice. Unparsable and altered copies of it are pushed first
 * and must be ignored. The valid push must make the call ring over the reopened socket, a repeat
 * push of the same call is ignored, and the Decline action ends the call.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4 + 5: a call pushed by FCM to the app in the background (signalling socket closed) rings and
 * is declined from the notification; bad pushes and a repeat of the current call are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallDeclinedTest {

    @Test
    public void aPushedCallIsDeclinedFromTheNotification() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        List<VoIPCallStatus> statuses = Callee.listen();
        // The socket is closed and the app backgrounded so that the call can reach this device
        // only through a push.
        SignedCallAPI.getInstance().disconnectSignallingSocket(app);
        Callee.background(app, true);

        // The push payload: the call as the back end sends it to alice's other login.
        try (TestServer.Phone provider = TestServer.phone("alice"); TestServer.Phone bob = TestServer.phone("bob")) {
            bob.send("call alice Order 42");
            String payload = provider.await("incoming_call");
            String callId = new JSONObject(payload).getString("callId");

            // There are two bad pushes: one is not JSON, and the other replaces the "to" object
            // with an empty one. With both queued, runPushService must report false.
            Callee.push(app, "incoming-call", "not json");
            Callee.push(app, "incoming-call", new JSONObject(payload).put("to", new JSONObject()).toString());
            assertFalse(Callee.runPushService(app));

            Callee.push(app, "incoming-call", payload);
            // True here contrasts with the false above: only the unaltered payload makes the
            // service handle a call.
            assertTrue(Callee.runPushService(app));
            // The socket is opened again for the call.
            assertEquals(callId, new JSONObject(bob.await("ringing")).getString("callId"));
            Callee.awaitStatus(statuses, CALL_RINGING);
            // The exact list shows that each bad push added no status before the valid one.
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING), statuses);
            // A call received by push in the background must not start the call screen; only the
            // notification shows it.
            assertNull(Callee.nextScreen(app));

            // The same payload again while the call is ringing must not be handled a second time.
            Callee.push(app, "incoming-call", payload);
            assertFalse(Callee.runPushService(app));

            Callee.action(Callee.incomingNotification(app), "Decline").send();
            assertEquals(callId, new JSONObject(bob.await("decline")).getString("callId"));
            Callee.awaitStatus(statuses, CALL_DECLINED);
            // A user decline leaves the end record with the status "declined" and no "reason" key,
            // unlike the microphone-denied declines, which carry a reason code.
            JSONObject end = TestServer.scEnd("alice", callId);
            assertEquals("declined", end.getString("call_status"));
            assertFalse(end.has("reason"));
            TestServer.waitFor("the call to end", 5000, () -> SCPubSubState.callConfig == null);
            assertNull(Callee.notification(app, "incoming", 103));
        }
    }
}
