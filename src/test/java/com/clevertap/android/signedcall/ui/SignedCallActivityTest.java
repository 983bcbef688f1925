/*
 * Builds a CallConfig from an incoming-call payload and starts SignedCallActivity with the intent
 * from getStartIntent. It checks that the incoming fragment fills the container with visible
 * accept and decline buttons, a brand logo view and the call context shown as given.
 */
package com.clevertap.android.signedcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.models.CallConfig;
import com.clevertap.android.signedcall.utils.DataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignedCallActivityTest {

    @Test
    public void anIncomingCallConfigShowsTheIncomingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The DataStore singleton gets the application context before the config is built and the
        // activity starts.
        DataStore.getInstance().setContext(app);
        // The payload names the call, its context, caller bob and callee alice, the incoming
        // direction and the SOCKET channel.
        JSONObject payload = new JSONObject()
                .put("callId", "call-1").put("context", "Order #42 delivery")
                .put("from", new JSONObject().put("cuid", "bob")).put("to", new JSONObject().put("cuid", "alice"))
                .put("callDirection", "incoming").put("signallingChannel", "SOCKET");
        // The second argument of createInstance is null here.
        CallConfig callConfig = CallConfig.createInstance(payload, null);

        // setup() takes the activity through create, start and resume before the checks.
        SignedCallActivity activity = Robolectric.buildActivity(SignedCallActivity.class,
                SignedCallActivity.getStartIntent(app, callConfig)).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SignedIncomingCallFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_accept).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_decline).getVisibility());
        assertNotNull(activity.findViewById(R.id.iv_brand_logo));
        // The context text is shown unchanged, as the payload's "context" value.
        assertEquals("Order #42 delivery", ((TextView) activity.findViewById(R.id.tv_callContext)).getText().toString());
    }
}
