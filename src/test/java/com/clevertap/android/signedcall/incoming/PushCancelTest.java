package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_CANCELLED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: a "cancel" push ends a pushed call that is still being set up: the screen opened afterwards
 * shows it missed, and an incoming-call push handled after its cancel is not processed at all.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCancelTest {

    @Test
    public void aCancelPushEndsThePushedCall() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        List<VoIPCallStatus> statuses = Callee.listen();

        Callee.push(app, "incoming-call", payload("push-1"));
        Callee.push(app, "cancel", payload("push-1"));
        assertTrue(Callee.runPushService(app));
        Callee.awaitStatus(statuses, CALL_RINGING);
        Callee.incomingNotification(app);
        assertTrue(Callee.runPushService(app));
        Callee.awaitStatus(statuses, CALL_CANCELLED);
        assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING, CALL_CANCELLED), statuses);
        assertNull(SCPubSubState.callConfig);
        assertNull(Callee.notification(app, "incoming", 103));
        assertNotNull(Callee.notification(app, "missed", 104));

        // The screen the system opens late sees the call expired and closes as missed.
        SignedCallActivity screen = Callee.show(Callee.startedScreen(app));
        TestServer.waitFor("the screen to close", 5000, screen::isFinishing);
        Callee.elapse(31000);
        assertEquals(3, statuses.size());

        // Cancel handled before the incoming-call push of the same call: nothing rings.
        statuses.clear();
        Callee.push(app, "cancel", payload("push-2"));
        Callee.push(app, "incoming-call", payload("push-2"));
        assertTrue(Callee.runPushService(app));
        assertTrue(Callee.runPushService(app));
        Callee.elapse(100);
        assertEquals(Collections.emptyList(), statuses);
    }

    private static String payload(String callId) throws Exception {
        return new JSONObject().put("callId", callId).put("context", "Order 42")
                .put("from", new JSONObject().put("cuid", "bob")).put("to", new JSONObject().put("cuid", "alice"))
                .toString();
    }
}
