/*
 * alice rings bob and cancels with the outgoing screen's cancel button; bob must receive a cancel
 * carrying the callId, the screen finishes, the statuses end in CALL_CANCELLED, and the end
 * event's status is "cancelled" with no reason. The test then waits for the call slot to be free
 * again.
 */
package com.clevertap.android.signedcall.outgoing;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_CANCELLED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 (place a call): the caller cancels from the outgoing screen. */
@RunWith(RobolectricTestRunner.class)
public class CancelledCallTest {

    @Test
    public void theCallersCancelEndsTheCallForTheCallee() throws Exception {
        Caller alice = Caller.alice();
        try (TestServer.Phone bob = TestServer.phone("bob", "--auto-ring")) {
            alice.call(Caller.to("bob"));
            // The callId from bob's incoming call is kept to check the cancel that reaches him.
            String callId = new JSONObject(bob.await("incoming_call")).getString("callId");
            SignedCallActivity activity = alice.screen();
            alice.await(CALL_RINGING);

            activity.findViewById(R.id.iv_cancel).performClick();
            // The cancel payload is the callId as a quoted JSON string: for a callId abc, bob gets
            // "abc" with the quotes.
            assertEquals('"' + callId + '"', bob.await("cancel"));
            alice.await(CALL_CANCELLED);
            assertTrue(activity.isFinishing());
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING, CALL_CANCELLED), alice.statuses);
            // lastEvent waits for two events, the outgoing and the end event, and returns the
            // props of the last one.
            JSONObject end = Caller.lastEvent("alice", 2);
            assertEquals("cancelled", end.getString("call_status"));
            // A cancel by the caller carries no reason key.
            assertFalse(end.has("reason"));
            Caller.awaitEnded();
        }
    }
}
