/*
 * Drives two incoming calls from the scripted peer bob to alice, and in each one taps accept on
 * the call screen and denies the microphone prompt. A third call is then placed and must be
 * refused without any ringing. The first denial runs with the permission rationale flag set to
 * true and the second with it set to false. The false case is how the test models a "don't ask
 * again" answer. One status listener collects every call's statuses, and the list is cleared
 * before each call so the assertions see only that call.
 */
package com.clevertap.android.signedcall.incoming;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALLEE_MICROPHONE_PERMISSION_BLOCKED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: answering without the microphone permission declines the call; after the second denial
 * ("don't ask again") the next call is declined at once as blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneDeniedTest {

    @Test
    public void deniedMicrophoneDeclinesAndThenBlocksCalls() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        List<VoIPCallStatus> statuses = Callee.listen();

        try (TestServer.Phone bob = TestServer.phone("bob")) {
            // The order matters: the true pass must come first, because the blocked state is
            // expected only after a denial made while no rationale is shown.
            for (boolean rationale : new boolean[]{true, false}) {
                statuses.clear();
                bob.send("call alice Order 42");
                Callee.awaitStatus(statuses, CALL_RINGING);
                SignedCallActivity screen = Callee.show(Callee.startedScreen(app));
                Callee.incomingNotification(app);
                // This is set before the accept click so that the permission flow reads the flag
                // for this pass.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale);
                screen.findViewById(R.id.iv_accept).performClick();
                Callee.answerPermission(screen, false);

                JSONObject decline = new JSONObject(bob.await("decline"));
                // The reason code 1004 must appear both in bob's decline message and in the end
                // record the server keeps for alice under the same callId.
                assertEquals(1004, decline.getInt("reasonCode"));
                assertEquals(1004, TestServer.scEnd("alice", decline.getString("callId")).getInt("reason_code"));
                Callee.awaitStatus(statuses, CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED);
                // The screen must be finishing, and the clock is then moved 600 ms on, before the
                // next call is sent.
                TestServer.waitFor("the screen to close", 5000, screen::isFinishing);
                Callee.elapse(600);
            }

            statuses.clear();
            bob.send("call alice Order 43");
            // No accept or prompt happens here, yet bob still receives a decline, with reason code
            // 1005 rather than 1004.
            assertEquals(1005, new JSONObject(bob.await("decline")).getInt("reasonCode"));
            Callee.awaitStatus(statuses, CALLEE_MICROPHONE_PERMISSION_BLOCKED);
            // CALL_RINGING is absent from the exact list, which shows the blocked call never rang.
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALLEE_MICROPHONE_PERMISSION_NOT_GRANTED,
                    CALLEE_MICROPHONE_PERMISSION_BLOCKED), statuses);
            // Neither a call screen nor the incoming notification with id 103 may appear for a
            // blocked call.
            assertNull(Callee.nextScreen(app));
            assertNull(Callee.notification(app, "incoming", 103));
        }
    }
}
