/*
 * Checks the ring timeout of an unanswered socket call by moving the main looper's clock in two
 * steps around the 30 s mark. After 29 s nothing may be missed yet. After another 1.5 s bob must
 * receive a miss for the same callId. At that point the screen must be finishing, the incoming
 * notification 103 replaced by the missed one 104, and the shared call config cleared.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_MISSED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: an incoming call nobody answers is missed after 30 s (ring timer on the main looper's clock). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class MissedCallTest {

    @Test
    public void anUnansweredCallIsMissedAfterThirtySeconds() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        List<VoIPCallStatus> statuses = Callee.listen();

        try (TestServer.Phone bob = TestServer.phone("bob")) {
            bob.send("call alice Order 42");
            // The callId is taken from bob's make-call acknowledgement so that the later miss can
            // be matched to this call.
            String callId = new JSONObject(bob.await("ack:make-call")).getJSONObject("call").getString("callId");
            Callee.awaitStatus(statuses, CALL_RINGING);
            SipPage.load();
            SignedCallActivity screen = Callee.show(Callee.startedScreen(app));
            Callee.incomingNotification(app);

            // 29000 ms is just under the 30 s timeout, so the call must still be ringing with its
            // screen open.
            Callee.elapse(29000);
            assertFalse(statuses.contains(CALL_MISSED));
            assertFalse(screen.isFinishing());

            // 1500 ms more brings the total to 30500 ms, past the 30 s limit, so the miss must
            // fire within this step.
            Callee.elapse(1500);
            assertEquals(callId, new JSONObject(bob.await("miss")).getString("callId"));
            Callee.awaitStatus(statuses, CALL_MISSED);
            assertTrue(screen.isFinishing());
            assertNull(Callee.notification(app, "incoming", 103));
            assertNotNull(Callee.notification(app, "missed", 104));
            // This waits up to 5 s because the shared config is cleared separately from the miss
            // message.
            TestServer.waitFor("the call to end", 5000, () -> SCPubSubState.callConfig == null);
        }
    }
}
