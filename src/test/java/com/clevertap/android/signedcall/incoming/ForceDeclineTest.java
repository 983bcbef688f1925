/*
 * Drives alice's SDK through each force-decline condition in turn: app in background with
 * notifications off, busy on a phone call, a push for another cuid, and busy on another VoIP call.
 * After each one, assertDeclined checks the caller's reason code, the reported statuses and the
 * SCEnd event stored on the server. Each condition is undone before the next so that only one
 * cause applies at a time. The test ends by disabling the SDK and checking that a further call
 * raises no status.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALLEE_BUSY_ON_ANOTHER_CALL;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED_DUE_TO_BUSY_ON_PSTN;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED_DUE_TO_BUSY_ON_VOIP;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED_DUE_TO_LOGGED_OUT_CUID;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED_DUE_TO_NOTIFICATIONS_DISABLED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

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
 * Job 3/4/9: calls declined at once with their reasons and statuses, each reported to the back end as
 * ended; a call while the SDK is disabled is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceDeclineTest {

    /**
     * Filled by the listener and cleared by assertDeclined after each check, so each check sees
     * only its own call's statuses.
     */
    private List<VoIPCallStatus> statuses;

    @Test
    public void callsAreDeclinedWithTheirReasons() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        statuses = Callee.listen();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

        try (TestServer.Phone bob = TestServer.phone("bob"); TestServer.Phone carol = TestServer.phone("carol")) {
            // The background state and disabled notifications together produce reason 1007. Both
            // are restored straight after so the later cases are not declined for this reason.
            Callee.background(app, true);
            shadowOf(notifications).setNotificationsEnabled(false);
            assertDeclined(bob, 1007, CALL_DECLINED_DUE_TO_NOTIFICATIONS_DISABLED);
            shadowOf(notifications).setNotificationsEnabled(true);
            Callee.background(app, false);

            // READ_PHONE_STATE is granted along with an off-hook call state; with both, the SDK
            // sees a phone call in progress and declines with 1003.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            assertDeclined(bob, 1003, CALLEE_BUSY_ON_ANOTHER_CALL, CALL_DECLINED_DUE_TO_BUSY_ON_PSTN);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

            // A push for a cuid that is not this user's.
            Callee.push(app, "incoming-call", new JSONObject().put("callId", "push-zed").put("context", "Wrong user")
                    .put("from", new JSONObject().put("cuid", "bob")).put("to", new JSONObject().put("cuid", "zed")).toString());
            // true only if the push started FcmPushService, which the helper then runs by hand.
            assertTrue(Callee.runPushService(app));
            // No phone made this call, so assertDeclined uses the push's callId "push-zed" to look
            // up its SCEnd.
            assertDeclined(null, 1006, CALL_DECLINED_DUE_TO_LOGGED_OUT_CUID);

            bob.send("call alice Order 42");
            Callee.awaitStatus(statuses, CALL_RINGING);
            // The ringing statuses of bob's call are cleared so that the next assertDeclined
            // compares only carol's decline.
            statuses.clear();
            // The back end learns which call alice was busy on.
            assertEquals(SCPubSubState.callConfig.getCallId(), assertDeclined(carol, 1002, CALLEE_BUSY_ON_ANOTHER_CALL,
                    CALL_DECLINED_DUE_TO_BUSY_ON_VOIP).getString("current_call_id"));

            // While the SDK is disabled an incoming call is only acknowledged (else declined as busy).
            SignedCallAPI.getInstance().setEnabled(app, false);
            // Waiting for the ack confirms that the call reached the server before the fixed wait
            // below starts.
            carol.send("call alice Again");
            carol.await("ack:make-call");
            // Nothing here can be waited for, so the main looper is drained for a fixed second
            // before checking that no status arrived.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(), statuses);
        }
    }

    /**
     * The caller's call (null: the one pushed) is declined with the code and statuses, and alice's
     * SDK reports it to the back end as ended; returns that SCEnd event's properties.
     */
    private JSONObject assertDeclined(TestServer.Phone caller, int reasonCode, VoIPCallStatus... reported) throws Exception {
        // Defaults to the pushed call's id; a phone caller replaces it with the callId from its
        // decline reply.
        String callId = "push-zed";
        if (caller != null) {
            caller.send("call alice Order 42");
            JSONObject decline = new JSONObject(caller.await("decline"));
            assertEquals(reasonCode, decline.getInt("reasonCode"));
            callId = decline.getString("callId");
        }
        // Waits for the last expected status, which shows that the others were reported too.
        // reported must not be empty, or indexing it throws.
        Callee.awaitStatus(statuses, reported[reported.length - 1]);
        List<VoIPCallStatus> expected = new java.util.ArrayList<>(Arrays.asList(reported));
        // Every declined call first reports CALL_IS_PLACED. For example, reported =
        // [CALLEE_BUSY_ON_ANOTHER_CALL, CALL_DECLINED_DUE_TO_BUSY_ON_PSTN] expects
        // [CALL_IS_PLACED, CALLEE_BUSY_ON_ANOTHER_CALL, CALL_DECLINED_DUE_TO_BUSY_ON_PSTN].
        expected.add(0, CALL_IS_PLACED);
        assertEquals(expected, statuses);
        statuses.clear();
        // scEnd polls the server for up to 5 s until the SCEnd of this call appears.
        JSONObject end = TestServer.scEnd("alice", callId);
        assertEquals("declined", end.getString("call_status"));
        assertEquals(reasonCode, end.getInt("reason_code"));
        return end;
    }
}
