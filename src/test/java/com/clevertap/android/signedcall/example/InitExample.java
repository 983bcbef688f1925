/*
 * Shows a host app setting up the SDK by hand with the same settings and options that TestServer's
 * helpers build. It initialises as alice, waits on the main looper until a callback fills the
 * result, prints the result and logs out.
 */
package com.clevertap.android.signedcall.example;

import android.app.Application;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;
import com.clevertap.android.signedcall.interfaces.SignedCallInitResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the host app initialises the SDK against the server replacement on this machine, prints the
 * result and logs out. Run: mvn -q test -Dtest=InitExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class InitExample {

    @Test
    public void initThenLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Bundle settings = new Bundle();
        settings.putString("accountId", "ct-account");
        settings.putString("pushToken", "push-token-1");
        settings.putString("cleverTapId", "guid-1");
        // Calling TestServer.domain() starts the local server on first use, and the SDK is pointed
        // at it through scDomain.
        settings.putString("scDomain", TestServer.domain());
        CleverTapAPI cleverTapAPI = new CleverTapAPI(app, settings);

        JSONObject options = new JSONObject()
                .put("accountId", TestServer.ACCOUNT)
                .put("apiKey", TestServer.API_KEY)
                .put("cuid", "alice");
        SignedCallInitConfiguration config = new SignedCallInitConfiguration.Builder(options, true)
                .setNotificationPermissionRequired(false)
                .build();

        // A one-element array lets the anonymous callback store the outcome that the wait below
        // polls for.
        String[] result = new String[1];
        SignedCallAPI.getInstance().init(app, config, cleverTapAPI, new SignedCallInitResponse() {
            @Override
            public void onSuccess() {
                result[0] = "init succeeded";
            }

            @Override
            public void onFailure(BaseException exception) {
                result[0] = "init failed: " + exception.getMessage();
            }
        });
        // Either callback ends the wait, so a failed init is printed rather than failing the test.
        // Only a 20 s timeout throws.
        TestServer.waitFor("the init result", 20000, () -> result[0] != null);
        System.out.println(result[0]);

        // Logout runs whatever the init outcome was.
        SignedCallAPI.getInstance().logout(app);
    }
}
