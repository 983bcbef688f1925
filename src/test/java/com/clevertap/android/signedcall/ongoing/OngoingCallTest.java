/*
 * Follows one answered call through the timer, mute, a PSTN call's effect on hold, and hang-up.
 * Phone states are driven through the TelephonyManager shadow. Going off hook puts bob on hold and
 * returning to idle takes him off, and bob receives each change as a hold-unhold message. NATIVE
 * graphics mode makes Ongoing.drawn render real pixels, so the mute icon can be compared on and
 * off.
 */
package com.clevertap.android.signedcall.ongoing;

import static com.clevertap.android.signedcall.ongoing.Ongoing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.ui.SignedCallActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: the answered call connects on the page's voice-exchange report, mute reaches the SIP page and
 * shows on the screen, a PSTN call puts the far end on hold and back (the far end's own hold ending
 * first keeps the audio muted), and hang-up from the screen ends the call for both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OngoingCallTest {

    @Test
    public void muteAndHoldReachTheFarEndAndHangUpEndsTheCall() throws Exception {
        Application app = TestServer.device(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        TestServer.initSdk(app, "alice");
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            Ongoing call = Ongoing.answer(app, bob);
            SignedCallActivity screen = call.screen;
            assertTrue(screen.findViewById(R.id.iv_mute).isEnabled());
            assertTrue(screen.findViewById(R.id.iv_speaker).isEnabled());
            // A Chronometer only ticks while its window is visible, so without this call the timer
            // text would not update.
            screen.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
            Ongoing.elapse(3500);
            // 3500 ms of idling reads as 00:03 because the timer shows whole seconds.
            assertEquals("00:03", text(screen, R.id.tv_timer));

            // The mute control shows on the screen's background, and on differs from off.
            int background = ((ColorDrawable) screen.findViewById(R.id.root_view_background).getBackground()).getColor();
            int[] off = Ongoing.drawn(screen, R.id.iv_mute);
            assertEquals("mute()", call.nextScript(() -> screen.findViewById(R.id.iv_mute).performClick()));
            int[] on = Ongoing.drawn(screen, R.id.iv_mute);
            assertTrue(Arrays.stream(off).anyMatch(p -> p != background) && Arrays.stream(on).anyMatch(p -> p != background));
            assertFalse(Arrays.equals(off, on));

            TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
            // RINGING then OFFHOOK simulates a PSTN call being answered on the device.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            // The hold message names bob, the party being held.
            JSONObject hold = new JSONObject(bob.await("hold-unhold"));
            assertTrue(hold.getBoolean("hold"));
            assertEquals("bob", hold.getString("cuid"));
            // This text is for a hold the user's side places, unlike the far end's "Call is put on
            // hold".
            assertEquals("Call is on hold", text(screen, R.id.tv_hold_state));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertFalse(new JSONObject(bob.await("hold-unhold")).getBoolean("hold"));
            assertNull(text(screen, R.id.tv_hold_state));
            assertEquals("mute()", call.lastScript()); // the user's own mute is back

            // The far end's unhold during a PSTN call leaves the audio muted until the PSTN call ends.
            assertEquals("unMute()", call.nextScript(() -> screen.findViewById(R.id.iv_mute).performClick()));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            assertTrue(new JSONObject(bob.await("hold-unhold")).getBoolean("hold"));
            assertEquals("mute()", call.nextScript(() -> bob.send("hold")));
            // Blanks the last script so the check after the unhold can show that no command ran.
            call.page.evaluateJavascript("", null);
            bob.send("unhold");
            TestServer.waitFor("the far end's unhold", 5000, () -> text(screen, R.id.tv_hold_state) == null);
            // An empty script means the far end's unhold sends nothing while the PSTN call still
            // keeps the audio muted.
            assertEquals("", call.lastScript());
            // Only the end of the PSTN call unmutes.
            assertEquals("unMute()", call.nextScript(() -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE)));

            screen.findViewById(R.id.iv_hangup).performClick();
            bob.await("call:hangup");
            call.awaitStatus(VoIPCallStatus.CALL_OVER);
            assertTrue(screen.isFinishing());
            assertFalse(Ongoing.ongoingNotification(app));
            // The server must have recorded an SCEnd event for alice.
            TestServer.waitFor("SC_END", 5000, () -> TestServer.serverEvents("alice").toString().contains("\"SCEnd\""));
            // Idling 500 ms lets the delayed reset to NO_CALL run.
            Ongoing.elapse(500);
            assertEquals(SCCallState.NO_CALL, SignedCallAPI.getInstance().getCallController().getCallState());
        }
    }
}
