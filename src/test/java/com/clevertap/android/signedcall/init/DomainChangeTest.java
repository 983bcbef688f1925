/*
 * Changes the signalling domain while a call is active, then sets it to null. During the call, the
 * new domain only sets the stored "needSdkResetForDomain" flag and the session keeps the old
 * domain. Ending the call triggers a reset, which reports a second success through the same init
 * callback and switches to the new domain. The null domain disables the SDK and leaves the socket
 * closed.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12, domain change: a new domain during a call resets the SDK once the call ends; an unavailable
 * domain disables it.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainChangeTest {

    @Test
    public void aNewDomainWaitsForTheCallToEndAndAMissingOneDisablesTheSdk() throws Exception {
        Application app = TestServer.device();
        // The reset after the call answers through this same callback, so successes counts 1 for
        // init and 2 for the reset.
        InitResult result = new InitResult();
        SignedCallAPI sdk = SignedCallAPI.getInstance();
        CleverTapAPI cleverTap = TestServer.cleverTap(app, TestServer.domain());
        sdk.init(app, TestServer.config("alice"), cleverTap, result);
        TestServer.waitFor("init", 20000, () -> result.successes == 1);
        // This starts a second server and returns its domain, which becomes the new domain.
        String newDomain = TestServer.start();

        try (TestServer.Phone bob = TestServer.phone("bob")) {
            bob.send("call alice hello");
            bob.await("ack:make-call");
            // The domain is changed only once the SDK reports being busy on a call, so the
            // deferred path is taken.
            TestServer.waitFor("the incoming call", 10000, () -> DataStore.getInstance().isClientBusyOnVoIP());
            cleverTap.updateSCDomain(newDomain);
            TestServer.waitFor("the deferred reset", 5000,
                    () -> SCStorageHelper.getBoolean(app, "needSdkResetForDomain", false));
            assertEquals(TestServer.domain(), sdk.getSignedCallConfig().getSignallingDomain());

            // Cancelling the call is what lets the pending reset run.
            bob.send("cancel");
            TestServer.waitFor("the reset after the call", 20000, () -> result.successes == 2);
        }
        assertEquals(newDomain, sdk.getSignedCallConfig().getSignallingDomain());
        assertFalse("reset still pending", SCStorageHelper.getBoolean(app, "needSdkResetForDomain", false));

        cleverTap.updateSCDomain(null);
        TestServer.waitFor("disabled", 5000, () -> !sdk.isEnabled(app));
        assertFalse(SocketIOManager.isSocketConnected());
    }
}
