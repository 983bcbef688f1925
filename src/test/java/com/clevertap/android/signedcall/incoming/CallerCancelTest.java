/*
 * Sets up two calls to alice: carol's earlier call stays ringing on alice's other login, and bob's
 * call rings on this SDK with its screen and notification shown. The test checks that carol's
 * cancel leaves bob's call untouched and that bob's cancel ends it. The three phones close at the
 * end of the try block.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_CANCELLED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the caller cancels while the call rings; a cancel of another call of this user is ignored. */
@RunWith(RobolectricTestRunner.class)
public class CallerCancelTest {

    @Test
    public void theCallerCancelsWhileItRings() throws Exception {
        Application app = TestServer.device();
        try (TestServer.Phone otherDevice = TestServer.phone("alice");
             TestServer.Phone carol = TestServer.phone("carol");
             TestServer.Phone bob = TestServer.phone("bob")) {
            // A call to alice's other login stays open.
            carol.send("call alice Earlier call");
            // The other login must be ringing before this SDK logs in, so that carol's call is
            // never delivered here.
            otherDevice.await("incoming_call");
            TestServer.initSdk(app, "alice");
            List<VoIPCallStatus> statuses = Callee.listen();

            bob.send("call alice Order 42");
            bob.await("ack:make-call");
            Callee.awaitStatus(statuses, CALL_RINGING);
            SignedCallActivity screen = Callee.show(Callee.startedScreen(app));
            Callee.incomingNotification(app);

            // Carol cancels her own earlier call. The assertions after it show the SDK keeps
            // ringing for bob.
            carol.send("cancel");
            carol.await("ack:cancel");
            // Declined as busy only while bob's call still rings.
            carol.send("call alice Again");
            // Reason code 1002 means alice's SDK still counts itself busy with bob's call after
            // carol's cancel.
            assertEquals(1002, new JSONObject(carol.await("decline")).getInt("reasonCode"));
            assertFalse(statuses.contains(CALL_CANCELLED));
            assertFalse(screen.isFinishing());

            bob.send("cancel");
            Callee.awaitStatus(statuses, CALL_CANCELLED);
            TestServer.waitFor("the screen to close", 5000, screen::isFinishing);
            // Cancelling removes the incoming notification (tag "incoming", id 103) and posts a
            // missed-call notification (tag "missed", id 104).
            assertNull(Callee.notification(app, "incoming", 103));
            assertNotNull(Callee.notification(app, "missed", 104));
            // A null callConfig shows that the SDK has dropped the call's state.
            TestServer.waitFor("the call to end", 5000, () -> SCPubSubState.callConfig == null);
        }
    }
}
