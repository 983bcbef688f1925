/*
 * Drives a re-init caused by an expired session. The test server starts with a four-second session
 * lifetime, and the test waits past the JWT's exp claim. It then pushes a system event whose
 * requests are refused, and expects init to succeed a second time with a new token while the SDK
 * stays enabled for the same cuid.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.events.SCSystemEvent;
import com.clevertap.android.signedcall.events.SCSystemEventInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12, re-initialise on backoff failure: an expired session's refused requests make the SDK init again. */
@RunWith(RobolectricTestRunner.class)
public class ReinitOnBackoffTest {

    @Test
    public void anExpiredSessionIsRenewedByAReinit() throws Exception {
        Application app = TestServer.device();
        InitResult result = new InitResult();
        SignedCallAPI sdk = SignedCallAPI.getInstance();
        // a short session, still valid while the socket authenticates with it
        String domain = TestServer.start("SESSION_TTL_SECONDS", "4");
        sdk.init(app, TestServer.config("alice"), TestServer.cleverTap(app, domain), result);
        // A second success is the re-init signal, so exactly one must be seen here first.
        TestServer.waitFor("init", 20000, () -> result.successes == 1);
        SharedPreferences prefs = SCStorageHelper.getPreferences(app);
        String jwt = prefs.getString("signallingJwt", null);
        // The JWT payload is the second dot-separated segment, base64url encoded; exp is in
        // seconds, which is why the wait below divides currentTimeMillis by 1000, e.g. 1004500 ms
        // becomes 1004.
        long expiry = new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE))).getLong("exp");
        // Waiting until now reaches exp ensures the stored token has expired before the event is
        // pushed.
        TestServer.waitFor("session expiry", 5000, () -> System.currentTimeMillis() / 1000 >= expiry);

        // the back end refuses the expired token on every retry
        sdk.pushSCSystemEvent(SCSystemEvent.SC_OUTGOING, new SCSystemEventInfo.Builder("call-1", "hello").build(),
                System.currentTimeMillis());
        TestServer.waitFor("reinit", 20000, () -> result.successes == 2);

        // A different token shows that the re-init fetched a new session rather than keeping the
        // expired one.
        assertNotEquals(jwt, prefs.getString("signallingJwt", null));
        assertTrue(sdk.isEnabled(app));
        assertEquals("alice", sdk.getSignedCallConfig().getCuid());
    }
}
