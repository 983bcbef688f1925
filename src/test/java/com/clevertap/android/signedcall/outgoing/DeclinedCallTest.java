/*
 * Has bob decline a ringing call from alice and checks that alice gets CALL_DECLINED, that the
 * call screen closes, that the exact status order holds, and that the end event's status is
 * "declined". It then waits for the call slot to be free again.
 */
package com.clevertap.android.signedcall.outgoing;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_DECLINED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 (place a call): the callee declines. */
@RunWith(RobolectricTestRunner.class)
public class DeclinedCallTest {

    @Test
    public void theCalleesDeclineEndsTheCall() throws Exception {
        Caller alice = Caller.alice();
        try (TestServer.Phone bob = TestServer.phone("bob", "--auto-ring")) {
            alice.call(Caller.to("bob"));
            bob.await("incoming_call");
            SignedCallActivity activity = alice.screen();
            alice.await(CALL_RINGING);

            // The decline is sent from bob's side after alice has reported ringing.
            bob.send("decline");
            alice.await(CALL_DECLINED);
            // Waits up to 5 s for the screen to finish instead of asserting it at once.
            TestServer.waitFor("the screen to close", 5000, activity::isFinishing);
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING, CALL_DECLINED), alice.statuses);
            // Two events are awaited, the outgoing and the end event; the props are those of the
            // end event.
            JSONObject end = Caller.lastEvent("alice", 2);
            assertEquals("declined", end.getString("call_status"));
            Caller.awaitEnded();
        }
    }
}
