/*
 * With default init, removing the app's task during an answered call must hang up at bob, remove
 * the ongoing notification, stop the cleanup service and reset the call state.
 */
package com.clevertap.android.signedcall.ongoing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.enums.SCCallState;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.services.SCTaskCleanupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13 (default END_CALL): swiping the app away during a call ends it for both parties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class SwipeOffEndsCallTest {

    @Test
    public void swipingTheAppAwayEndsTheCall() throws Exception {
        Application app = TestServer.device(Manifest.permission.RECORD_AUDIO);
        TestServer.initSdk(app, "alice");
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            Ongoing.answer(app, bob);
            assertTrue(Ongoing.ongoingNotification(app));
            // Answering starts SCTaskCleanupService; Robolectric only records the start, so the
            // test builds the service from that intent and runs create and startCommand itself.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SCTaskCleanupService.class.getName(), started.getComponent().getClassName());
            SCTaskCleanupService service = Robolectric.buildService(SCTaskCleanupService.class, started)
                    .create().startCommand(0, 1).get();

            // onTaskRemoved is what the system calls when the user swipes the task away; here it
            // is called directly.
            service.onTaskRemoved(new Intent());
            bob.await("call:hangup");
            assertFalse(Ongoing.ongoingNotification(app));
            // isStoppedBySelf is true only if the service called stopSelf.
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The reset to NO_CALL comes after a delay, hence the idling.
            Ongoing.elapse(500);
            assertEquals(SCCallState.NO_CALL, SignedCallAPI.getInstance().getCallController().getCallState());
        }
    }
}
