/*
 * Covers minimising a call with back press and returning to it through getBackToCall. Mute and
 * speaker are set before the back press, a far-end hold arrives while minimised, and five seconds
 * pass. The rebuilt screen must then show all three states and a timer that has run at least five
 * seconds. endCall from the controller then hangs up, after which getBackToCall returns false. A
 * second call is minimised before it connects, and its timer must start when it connects.
 */
package com.clevertap.android.signedcall.ongoing;

import static com.clevertap.android.signedcall.ongoing.Ongoing.icon;
import static com.clevertap.android.signedcall.ongoing.Ongoing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.widget.Chronometer;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.callmanagement.SCCallController;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.enums.VoIPCallStatus;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 7: back press keeps the call (a far-end hold still mutes it), getBackToCall reopens the screen
 * with mute, speaker, hold and the running timer restored, and endCall from the app hangs up; a call
 * minimised before it connects times the call from its connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class MinimiseAndReturnTest {

    @Test
    public void backPressKeepsTheCallAndTheAppReturnsToItAndEndsIt() throws Exception {
        Application app = TestServer.device(Manifest.permission.RECORD_AUDIO);
        TestServer.initSdk(app, "alice");
        SCCallController controller = SignedCallAPI.getInstance().getCallController();
        AudioManager audio = app.getSystemService(AudioManager.class);
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            Ongoing call = Ongoing.answer(app, bob);
            call.screen.findViewById(R.id.iv_mute).performClick();
            call.screen.findViewById(R.id.iv_speaker).performClick();

            // Back press finishes the activity but must leave the controller in ONGOING_CALL.
            call.screen.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(call.screen.isFinishing());
            assertEquals(SCCallState.ONGOING_CALL, controller.getCallState());
            // The hold still reaches the page while no call screen is showing.
            assertEquals("mute()", call.nextScript(() -> bob.send("hold")));
            // Five seconds of looper time give the timer a known minimum to check after the
            // return.
            Ongoing.elapse(5000);

            // A true result means a screen start was requested; Robolectric only records started
            // activities, so the test builds that activity from the recorded intent itself.
            assertTrue(controller.getBackToCall(app));
            SignedCallActivity screen = Robolectric.buildActivity(SignedCallActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // Lets posted work, such as the fragment transaction, run before the checks.
            Ongoing.elapse(10);
            assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    instanceof SignedOngoingCallFragment);
            // The filled icons show that mute and speaker were restored, and the speaker routing
            // is also checked on the AudioManager itself.
            assertEquals(R.drawable.sc_mute_filled, icon(screen, R.id.iv_mute));
            assertEquals(R.drawable.sc_speaker_filled, icon(screen, R.id.iv_speaker));
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
            assertEquals("Call is put on hold", text(screen, R.id.tv_hold_state));
            Chronometer timer = screen.findViewById(R.id.tv_timer);
            // The Chronometer base is on the elapsedRealtime clock; a base kept from the original
            // connection makes the difference at least the 5000 ms idled earlier.
            assertTrue(SystemClock.elapsedRealtime() - timer.getBase() >= 5000);

            controller.endCall();
            // The controller's endCall must reach bob as a hangup and the status listener as
            // CALL_OVER.
            bob.await("call:hangup");
            call.awaitStatus(VoIPCallStatus.CALL_OVER);
            assertTrue(screen.isFinishing());
            // The reset to NO_CALL runs after a delay, hence the 500 ms of idling.
            Ongoing.elapse(500);
            assertEquals(SCCallState.NO_CALL, controller.getCallState());
            assertFalse(controller.getBackToCall(app));

            // Minimised before it connects, the next call's timer starts when it connects.
            Ongoing next = Ongoing.accept(app, bob);
            Ongoing.elapse(5000);
            next.screen.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(controller.getBackToCall(app));
            SignedCallActivity back = Robolectric.buildActivity(SignedCallActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // The page reports the voice exchange while the returned screen is showing.
            next.connect(back);
            Chronometer nextTimer = back.findViewById(R.id.tv_timer);
            // Under one second shows that the timer counts from the connection, not from the
            // accept five seconds earlier.
            assertTrue(SystemClock.elapsedRealtime() - nextTimer.getBase() < 1000);
        }
    }
}
