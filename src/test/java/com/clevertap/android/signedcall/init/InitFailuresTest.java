/*
 * Checks that init reports each kind of failure through its callback and leaves the SDK disabled.
 * The init helper runs one init, waits for an answer, asserts there was no success and returns the
 * exception. The first two tests use a domain where no test server is started, so their errors
 * come from checks on the arguments and the device. The third test uses a real server whose
 * session tokens expire at once.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.Manifest;
import android.app.Application;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.InitException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, init's failures: invalid config, notification permission denied, refused account, refused socket. */
@RunWith(RobolectricTestRunner.class)
public class InitFailuresTest {

    /**
     * The failure comes back as the return value; a success fails the assertion instead.
     */
    private static BaseException init(Application app, SignedCallInitConfiguration config, CleverTapAPI cleverTap)
            throws Exception {
        InitResult result = new InitResult();
        SignedCallAPI.getInstance().init(app, config, cleverTap, result);
        TestServer.waitFor("init result", 20000, result::answered);
        assertEquals(0, result.successes);
        return result.failure;
    }

    private static SignedCallInitConfiguration config(JSONObject options) {
        // The builder is used with no settings, so the notification permission requirement keeps
        // its builder default, which the second test relies on.
        return new SignedCallInitConfiguration.Builder(options, true).build();
    }

    private static JSONObject options(String apiKey, String cuid) throws Exception {
        return new JSONObject().put("accountId", TestServer.ACCOUNT).put("apiKey", apiKey).put("cuid", cuid);
    }

    @Test
    public void anInvalidConfigIsRefusedBeforeAnyWork() throws Exception {
        Application app = TestServer.device();
        CleverTapAPI cleverTap = TestServer.cleverTap(app, "127.0.0.1:1");
        // A null config and a null CleverTap instance both give InitConfigRequiredException.
        assertSame(InitException.InitConfigRequiredException, init(app, null, cleverTap));
        assertSame(InitException.InitConfigRequiredException, init(app, TestServer.config("alice"), null));
        // An apiKey of a single space counts as missing, like an empty one.
        assertSame(InitException.MissingAccountIdOrApiKeyException, init(app, config(options(" ", "alice")), cleverTap));
        assertSame(InitException.MissingCuidException, init(app, config(options(TestServer.API_KEY, "")), cleverTap));
        assertFalse(SignedCallAPI.getInstance().isEnabled(app));
    }

    @Test
    public void aDeniedNotificationPermissionFailsInit() throws Exception {
        // The device is made without POST_NOTIFICATIONS granted, unlike the other tests.
        Application app = TestServer.device();
        CleverTapAPI cleverTap = TestServer.cleverTap(app, "127.0.0.1:1");
        assertSame(InitException.NotificationPermissionRequiredException,
                init(app, config(options(TestServer.API_KEY, "alice")), cleverTap));
        // An empty push primer object does not change the result; the permission is still denied.
        JSONObject withPrimer = options(TestServer.API_KEY, "alice").put("pushPrimer", new JSONObject());
        assertSame(InitException.NotificationPermissionRequiredException, init(app, config(withPrimer), cleverTap));
        assertFalse(SignedCallAPI.getInstance().isEnabled(app));
    }

    @Test
    public void theBackEndsRefusalsReachTheCallback() throws Exception {
        Application app = TestServer.device(Manifest.permission.POST_NOTIFICATIONS);
        // this server's session tokens are expired when the socket authenticates with them
        CleverTapAPI cleverTap = TestServer.cleverTap(app, TestServer.start("SESSION_TTL_SECONDS", "0"));
        // A wrong apiKey is refused when the account is checked, before the socket step.
        assertSame(InitException.AuthenticationFailedException, init(app, config(options("wrong", "alice")), cleverTap));
        // With the right key, init gets as far as the socket, which refuses the expired session
        // token.
        assertSame(InitException.SignallingSocketUnauthorizedException,
                init(app, config(options(TestServer.API_KEY, "alice")), cleverTap));
        assertFalse(SignedCallAPI.getInstance().isEnabled(app));
    }
}
