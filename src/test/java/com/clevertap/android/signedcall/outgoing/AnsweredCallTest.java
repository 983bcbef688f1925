/*
 * Places calls from alice to bob's test phone and follows one answered call from the ringing
 * outgoing screen to the ongoing screen, checking the SIP details and the status order. bob then
 * hangs up that call, and after the call slot is free a second answered call is ended by alice's
 * hangup button. It finishes by reading the system events that reached the back end.
 * alice.statuses collects the statuses of both calls, so it is cleared between them, and
 * Caller.awaitEnded must return before the second call or that call could be refused.
 */
package com.clevertap.android.signedcall.outgoing;

import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_ANSWERED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IN_PROGRESS;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_IS_PLACED;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_OVER;
import static com.clevertap.android.signedcall.enums.VoIPCallStatus.CALL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.TextView;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;
import com.clevertap.android.signedcall.ui.SignedOutgoingCallFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 2 (place a call) answered, hung up by the callee, then by the caller; jobs 8 (status listener) and 9 (system events). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class AnsweredCallTest {

    @Test
    public void answeredCallsConnectAndAHangupOnEitherSideEndsThemForBoth() throws Exception {
        // alice is initialised and holds the microphone permission; her listener appends every
        // reported status to statuses, in order.
        Caller alice = Caller.alice();
        // try-with-resources closes bob's phone when the test ends, whether it passes or fails.
        try (TestServer.Phone bob = TestServer.phone("bob", "--auto-ring")) {
            alice.call(Caller.to("bob"));
            // call() has already waited up to 15 s for one callback; the failure is the message,
            // so a refusal names its exception.
            assertTrue(String.valueOf(alice.failure), alice.succeeded);
            // bob.await gives the message payload as JSON text; its context is the "Order #42"
            // that Caller.to put in call_context.
            JSONObject incoming = new JSONObject(bob.await("incoming_call"));
            assertEquals("Order #42", incoming.getString("context"));

            SignedCallActivity activity = alice.screen();
            assertTrue(Caller.shown(activity) instanceof SignedOutgoingCallFragment);
            TextView label = activity.findViewById(R.id.tv_callScreen_label);
            // Polls up to 15 s for the label to read the ringing string; getText may be any
            // CharSequence, hence contentEquals.
            TestServer.waitFor("Ringing", 15000, () -> activity.getString(R.string.sc_ringing).contentEquals(label.getText()));
            // The exact status list asserted below holds CALL_RINGING once, so this repeated ring
            // must add no second entry.
            bob.send("ring"); // a second ringing of the same call is not reported again

            WebView page = SipPage.load(); // the SIP page loads while it rings
            bob.send("answer");
            TestServer.waitFor("the ongoing screen", 15000, () -> Caller.shown(activity) instanceof SignedOngoingCallFragment);
            // Ties bob's RTC session request to the same call by comparing its callId with the
            // incoming call's.
            assertEquals(incoming.getString("callId"), new JSONObject(bob.await("call:rtc-session-request")).getString("callId"));
            // The page bridge's call detail is JSON whose sipUserName starts with "alice-" and
            // whose host is the test server's domain.
            JSONObject sip = new JSONObject(SipPage.bridge(page).getCallDetail());
            assertTrue(sip.getString("sipUserName").startsWith("alice-"));
            assertEquals(TestServer.domain(), sip.getString("host"));
            SipPage.bridge(page).setVoiceExchangeStarted(true);
            alice.await(CALL_IN_PROGRESS);
            // The label is looked up again because the ongoing fragment now fills the container.
            TextView ongoingLabel = activity.findViewById(R.id.tv_callScreen_label);
            TestServer.waitFor("connected", 5000, () -> activity.getString(R.string.sc_ongoing_call).contentEquals(ongoingLabel.getText()));

            bob.send("hangup");
            alice.await(CALL_OVER);
            assertTrue(activity.isFinishing());
            // Compares the full sequence, so a missing, repeated or reordered status fails the
            // test.
            assertEquals(Arrays.asList(CALL_IS_PLACED, CALL_RINGING, CALL_ANSWERED, CALL_IN_PROGRESS, CALL_OVER), alice.statuses);
            // Idles the main looper 100 ms per poll until the state is NO_CALL and a new call
            // request can be processed.
            Caller.awaitEnded();

            // a new call, answered while the caller's screen is in the background, hung up by the
            // caller: the callee is told through its call socket
            alice.statuses.clear();
            // statuses was cleared just above; otherwise the first call's CALL_OVER would already
            // be in the list and the CALL_OVER await below would pass at once.
            alice.call(Caller.to("bob"));
            bob.await("incoming_call");
            // The controller is kept, not just the activity, so the test can move the screen
            // through pause, stop, start and resume.
            ActivityController<SignedCallActivity> shown = alice.screenController();
            SignedCallActivity second = shown.get();
            SipPage.load();
            // pause then stop moves the screen to the background in the lifecycle order; start
            // then resume brings it back after the answer.
            shown.pause().stop(); // the caller leaves the screen while it rings
            bob.send("answer");
            bob.await("call:rtc-session-request");
            // The switch to the ongoing fragment has to happen while the screen is stopped.
            TestServer.waitFor("the ongoing screen", 5000, () -> Caller.shown(second) instanceof SignedOngoingCallFragment);
            shown.start().resume();
            second.findViewById(R.id.iv_hangup).performClick();
            bob.await("call:hangup");
            alice.await(CALL_OVER);
            assertTrue(second.isFinishing());

            // the back end got SC_OUTGOING and SC_END of each call, the first call's SC_END with its epochs
            JSONArray events = Caller.events("alice", 4);
            JSONObject outgoing = events.getJSONObject(0).getJSONObject("props");
            assertEquals("SCOutgoing", events.getJSONObject(0).getString("name"));
            assertEquals(incoming.getString("callId"), outgoing.getString("call_id"));
            assertEquals("Order #42", outgoing.getString("context"));
            JSONObject end = events.getJSONObject(1).getJSONObject("props");
            assertEquals("SCEnd", events.getJSONObject(1).getString("name"));
            assertEquals(incoming.getString("callId"), end.getString("call_id"));
            assertEquals("over", end.getString("call_status"));
            // Only the presence of each key in the first call's end props is checked, not its
            // value.
            for (String epoch : new String[]{"sciwt_d", "scrt_d", "scved_total", "scdod"}) {
                assertTrue(epoch, end.has(epoch));
            }
            assertEquals("SCEnd", events.getJSONObject(3).getString("name"));
        }
    }
}
