/*
 * Runs init with a fully customised configuration, clears the configuration held in memory, and
 * calls reinitializeSdk. The configuration read back must be a new object whose values match the
 * original. The checks cover the init JSON, socket persistence, the notification permission flag,
 * and the missed-call actions and host. Session-level settings are checked through the session
 * config: the phone-state prompt, swipe-off behaviour and branding.
 */
package com.clevertap.android.signedcall.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.clevertap.android.signedcall.SignedCallSessionConfig;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration.SCSwipeOffBehaviour;
import com.clevertap.android.signedcall.models.MissedCallAction;
import com.clevertap.android.signedcall.models.SignedCallScreenBranding;
import com.clevertap.android.signedcall.utils.DataStore;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14, init-config persistence: init stores its config and a reinit without it in memory restores it. */
@RunWith(RobolectricTestRunner.class)
public class InitConfigPersistenceTest {

    @Test
    public void aReinitRestoresTheStoredInitConfig() throws Exception {
        Application app = TestServer.device();
        JSONObject options = new JSONObject().put("accountId", TestServer.ACCOUNT).put("apiKey", TestServer.API_KEY)
                .put("cuid", "alice").put("name", "Alice");
        // The builder is given false, and isAllowPersistSocketConnection is later checked false on
        // the restored copy.
        SignedCallInitConfiguration config = new SignedCallInitConfiguration.Builder(options, false)
                .setNotificationPermissionRequired(false)
                .promptReceiverReadPhoneStatePermission(true)
                .overrideDefaultBranding(new SignedCallScreenBranding("#112233", "#445566", "", "light"))
                .setSwipeOffBehaviourInForegroundService(SCSwipeOffBehaviour.PERSIST_CALL)
                .setMissedCallActions(Collections.singletonList(new MissedCallAction("back", "Call back")), "app.Receiver")
                .build();
        // Both init and the reinit answer through this one result, so the wait is for 1 success
        // and then 2.
        InitResult result = new InitResult();
        SignedCallAPI sdk = SignedCallAPI.getInstance();
        sdk.init(app, config, TestServer.cleverTap(app, TestServer.domain()), result);
        TestServer.waitFor("init", 20000, () -> result.successes == 1);

        // Without this line the reinit could read the original object from memory, and the restore
        // from storage would not be tested.
        DataStore.getInstance().setInitConfiguration(null); // as in a process that did not run init
        sdk.reinitializeSdk(app);
        TestServer.waitFor("reinit", 20000, () -> result.successes == 2);

        SignedCallInitConfiguration restored = DataStore.getInstance().getInitConfiguration();
        // A different instance with the same values shows the configuration was rebuilt from what
        // was stored.
        assertNotSame(config, restored);
        assertEquals("Alice", restored.getInitJson().getString("name"));
        assertFalse(restored.isAllowPersistSocketConnection());
        assertFalse(restored.isNotificationPermissionRequired());
        assertEquals("back", restored.getMissedCallActions().get(0).getActionId());
        assertEquals("Call back", restored.getMissedCallActions().get(0).getActionLabel());
        assertEquals("app.Receiver", restored.getMissedCallHost());
        // These settings are read from the session config that the reinit built, not from the
        // restored init configuration.
        SignedCallSessionConfig session = sdk.getSignedCallConfig();
        assertTrue(session.canPromptReceiverReadPhoneStatePermission());
        assertEquals(SCSwipeOffBehaviour.PERSIST_CALL, session.getSwipeOffBehaviour());
        assertEquals("#112233", session.getBranding().getBgColor());
        assertEquals("light", session.getBranding().getButtonTheme());
    }
}
