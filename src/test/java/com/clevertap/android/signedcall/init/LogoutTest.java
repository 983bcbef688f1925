/*
 * Checks logout end to end after an init as alice. Logout must remove the stored session, init
 * config, JWT and service flag, drop the socket and clear the pub-sub session config. A later
 * outgoing call must then fail with the feature-unavailable exception.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10, logout: the stored session and init config are cleared, the socket is dropped, calls are refused. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutClearsTheSessionAndRefusesCalls() throws Exception {
        Application app = TestServer.device();
        TestServer.initSdk(app, "alice");
        SharedPreferences prefs = SCStorageHelper.getPreferences(app);
        // Precondition: init must have stored both keys, or the absence checks after logout would
        // pass without proving anything.
        assertTrue(prefs.contains("activeSession") && prefs.contains("signedCallInitConfig"));

        SignedCallAPI sdk = SignedCallAPI.getInstance();
        sdk.logout(app);
        // The socket going null is the sign that teardown has run, so checking the preferences
        // before it could race the logout.
        TestServer.waitFor("logout", 5000, () -> SocketIOManager.getSocket() == null);

        // Each key is passed as the assertion message, so a failure names the key that survived.
        for (String key : new String[]{"activeSession", "signedCallInitConfig", "signallingJwt", "isSCServiceEnabled"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertNull(SCPubSubState.sessionConfig);
        // A one-element array lets the anonymous callback store the exception that the waiting
        // lambda reads.
        BaseException[] failure = new BaseException[1];
        JSONObject receiver = new JSONObject().put("receiver_cuid", "bob").put("call_context", "hello");
        sdk.call(app, "alice", null, receiver, new OutgoingCallResponse() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(BaseException exception) {
                failure[0] = exception;
            }
        });
        TestServer.waitFor("call refused", 5000, () -> failure[0] != null);
        // assertSame: the refusal must be this shared exception instance, not just an equal one.
        assertSame(CallException.CallFeatureNotAvailable, failure[0]);
    }
}
