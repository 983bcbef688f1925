/*
 * Runs one caller through each refusal of SignedCallAPI.call, ordering the steps so that each
 * removes the previous cause: not initialised, bad receivers, a call already being placed, no
 * microphone permission, no or poor network, and a closed signalling socket. Permissions and
 * network state are set through Robolectric shadows. At the end the call slot must be free and no
 * call status may have been reported, so no refusal leaves a call behind.
 */
package com.clevertap.android.signedcall.outgoing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.clevertap.android.signedcall.SCStorageHelper;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.exception.BaseException;
import com.clevertap.android.signedcall.exception.CallException;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.OutgoingCallResponse;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Job 2 (place a call): the refusals reach the callback, and each frees the call slot for the next call. */
@RunWith(RobolectricTestRunner.class)
public class CallRefusalsTest {

    @Test
    public void refusedCallsReachTheCallback() throws Exception {
        // Not initialised; only the microphone permission is granted.
        Caller alice = new Caller(Manifest.permission.RECORD_AUDIO);
        assertSame(CallException.CallFeatureNotAvailable, alice.call(Caller.to("bob")).failure);
        // After a restart the enabled flag is still stored, but init has not run yet.
        SCStorageHelper.putBoolean(alice.app, "isSCServiceEnabled", true);
        assertSame(CallException.CallFeatureNotAvailable, alice.call(Caller.to("bob")).failure);

        TestServer.initSdk(alice.app, "alice");
        // Calling one's own cuid gives the same exception as a receiver with no receiver_cuid.
        assertSame(CallException.InvalidCalleeCuidException, alice.call(Caller.to("alice")).failure);
        assertSame(CallException.InvalidCalleeCuidException, alice.call(new JSONObject().put("call_context", "x")).failure);
        // A receiver_cuid without call_context is refused with a different exception.
        assertSame(CallException.CallContextRequiredException, alice.call(new JSONObject().put("receiver_cuid", "bob")).failure);

        // a second call while the first one is placed; the first finds its receiver offline
        BaseException[] first = new BaseException[1];
        // The first call gets its own callback because Caller.call resets succeeded and failure
        // for the next call and would overwrite its result.
        SignedCallAPI.getInstance().call(alice.app, "alice", null, Caller.to("carol"), new OutgoingCallResponse() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(BaseException exception) {
                first[0] = exception;
            }
        });
        // While the first call is still being placed, a second request is refused at once.
        assertSame(CallException.CanNotProcessCallRequest, alice.call(Caller.to("bob")).failure);
        // No phone is opened for carol, and the first call ends with CalleeUnavailableException.
        TestServer.waitFor("the first call's result", 15000, () -> first[0] != null);
        assertSame(CallException.CalleeUnavailableException, first[0]);

        // The permission is denied for one call and granted again so the later steps fail for
        // other causes.
        shadowOf(alice.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertSame(CallException.MicrophonePermissionNotGrantedException, alice.call(Caller.to("bob")).failure);
        shadowOf(alice.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // No internet capability gives NoInternetException; internet at 50 kbps downstream gives
        // BadNetworkException.
        network(alice, false, 0);
        assertSame(BaseException.NoInternetException, alice.call(Caller.to("bob")).failure);
        network(alice, true, 50);
        assertSame(CallException.BadNetworkException, alice.call(Caller.to("bob")).failure);
        // With internet and 0 kbps the next call is refused for the socket, not for the network.
        network(alice, true, 0);

        // Closes the signalling socket and waits up to 5 s until SocketIOManager reports it
        // closed.
        SignedCallAPI.getInstance().disconnectSignallingSocket(alice.app);
        TestServer.waitFor("the socket to close", 5000, () -> !SocketIOManager.isSocketConnected());
        assertSame(CallException.SignallingSocketConnectionRequiredException, alice.call(Caller.to("bob")).failure);
        // After every refusal the SDK can take a new call request, so none kept the slot.
        assertTrue(SignedCallAPI.getInstance().canProcessCallRequest());
        assertTrue(alice.statuses.isEmpty());
    }

    /**
     * Replaces the active network's capabilities with a fresh set, so a capability from an earlier
     * call does not carry over; the bandwidth is set even without internet.
     */
    private static void network(Caller caller, boolean internet, int downstreamKbps) {
        ConnectivityManager connectivity = caller.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(downstreamKbps);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
