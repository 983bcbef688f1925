/*
 * bob's phone is opened without the auto-ring option, so alice only places the call and never
 * reports ringing. The test advances the main looper clock to show that nothing happens after 34 s
 * and that the call is cancelled at 35 s. Bob must then receive a cancel with the callId, the
 * screen finishes, and the end event must carry the ring-timeout reason code.
 */
package com.clevertap.android.signedcall.outgoing;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_CANCELLED_DUE_TO_RING_TIMEOUT;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.CallStatus;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 2 (place a call): nobody answers, the outgoing timer cancels the call after 35 s. */
@RunWith(RobolectricTestRunner.class)
public class RingTimeoutTest {

    @Test
    public void anUnansweredCallIsCancelledAfter35Seconds() throws Exception {
        Caller alice = Caller.alice();
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            alice.call(Caller.to("bob"));
            String callId = new JSONObject(bob.await("incoming_call")).getString("callId");
            SignedCallActivity activity = alice.screen();

            // Advances Robolectric's main looper clock by 34 s without real waiting; only
            // CALL_IS_PLACED may be reported by then.
            ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
            assertEquals(Collections.singletonList(CALL_IS_PLACED), alice.statuses);
            // One more second brings the clock to 35 s, when the timeout must cancel the call.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            alice.await(CALL_CANCELLED_DUE_TO_RING_TIMEOUT);
            // As with a cancel by the caller, bob gets the callId as a quoted JSON string.
            assertEquals('"' + callId + '"', bob.await("cancel"));
            assertTrue(activity.isFinishing());
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_CANCELLED_DUE_TO_RING_TIMEOUT), alice.statuses);

            JSONObject end = Caller.lastEvent("alice", 2);
            assertEquals("cancelled", end.getString("call_status"));
            // Unlike a cancel by the caller, this end event carries reason_code, equal to the
            // ring-timeout reason's code.
            assertEquals(CallStatus.CancelReason.RING_TIMEOUT.getReasonCode(), end.getInt("reason_code"));
            Caller.awaitEnded();
        }
    }
}
