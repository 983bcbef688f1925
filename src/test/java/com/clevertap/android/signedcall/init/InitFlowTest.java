/*
 * Runs a full successful init with a push primer and the notification permission granted. It then
 * checks the results: the push token written into the options, the socket connected, the cached
 * hello endpoint, and the session config. The session config must be the same instance held in
 * SCPubSubState, and it must carry the cuid, the CleverTap account and id, and the domain.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.pubsub.SCPubSubState;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, init: push primer granted, push token, analytics id, hello, session, socket authenticated, success. */
@RunWith(RobolectricTestRunner.class)
public class InitFlowTest {

    @Test
    public void initOpensAnAuthenticatedSessionAndAnswersSuccess() throws Exception {
        // POST_NOTIFICATIONS is granted so that the push primer step passes.
        Application app = TestServer.device(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject options = new JSONObject().put("accountId", TestServer.ACCOUNT).put("apiKey", TestServer.API_KEY)
                .put("cuid", "alice").put("pushPrimer", new JSONObject().put("inAppType", "half-interstitial"));
        SignedCallInitConfiguration config = new SignedCallInitConfiguration.Builder(options, true).build();
        InitResult result = new InitResult();

        SignedCallAPI sdk = SignedCallAPI.getInstance();
        sdk.init(app, config, TestServer.cleverTap(app, TestServer.domain()), result);
        // The wait ends on either a success or a failure; the next two lines tell which one it
        // was.
        TestServer.waitFor("init", 20000, result::answered);

        assertNull(result.failure);
        assertEquals(1, result.successes);
        // Init writes the push token into the options object passed to the builder, so it is read
        // back from that same object.
        assertEquals("push-token", options.getString("fcmToken"));
        assertTrue(sdk.isEnabled(app));
        assertTrue(SocketIOManager.isSocketConnected());
        assertEquals("https://" + TestServer.domain() + "/hello", sdk.getCachedHelloEndpoint(app));
        SignedCallSessionConfig session = sdk.getSignedCallConfig();
        // The SDK and the pub/sub state must share one session config instance, not copies.
        assertSame(session, SCPubSubState.sessionConfig);
        assertEquals("alice", session.getCuid());
        // These values are expected from the CleverTap instance made by TestServer.cleverTap.
        assertEquals("ct-account", session.getCtAccountId());
        assertEquals("guid-1", session.getCleverTapId());
        assertEquals(TestServer.domain(), session.getSignallingDomain());
    }
}
