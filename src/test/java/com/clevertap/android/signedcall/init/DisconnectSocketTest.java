/*
 * After init, disconnectSignallingSocket must close the socket, store that the socket should not
 * be kept open, and make bob's call fail with "receiver unavailable".
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11, disconnectSignallingSocket: the user leaves the signalling server and the socket is not kept open. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectSocketTest {

    @Test
    public void disconnectTakesTheUserOffTheSignallingServer() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");

        SignedCallAPI.getInstance().disconnectSignallingSocket(app);
        TestServer.waitFor("socket closed", 5000, () -> !SocketIOManager.isSocketConnected());

        // The default passed is true, so reading false proves that false was actually stored.
        assertFalse(SCStorageHelper.getBoolean(app, "keepSignallingSocketOpened", true));
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            bob.send("call alice hello");
            assertTrue(bob.await("ack:make-call").contains("receiver unavailable"));
        }
    }
}
