/*
 * Runs one long scenario on a call answered from bob: speaker toggling, a Bluetooth headset
 * connecting and disconnecting, far-end hold and unhold, a dropped and restored signalling link,
 * and the SIP page ending the call offline. Ongoing.accept offers only the earpiece and speaker as
 * devices, and the test adds a Bluetooth SCO device before the connect broadcast. Page commands
 * are read through Ongoing.nextScript, which blanks the last script before each action, so each
 * returned command comes from that action. SipPage is registered as a Robolectric shadow, which
 * gives access to the page and its bridge.
 */
package com.clevertap.android.signedcall.ongoing;

import static com.clevertap.android.signedcall.ongoing.Ongoing.icon;
import static com.clevertap.android.signedcall.ongoing.Ongoing.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.clevertap.android.signedcall.R;
import com.clevertap.android.signedcall.SipPage;
import com.clevertap.android.signedcall.TestServer;
import com.clevertap.android.signedcall.ui.SignedCallActivity;
import com.clevertap.android.signedcall.utils.SocketIOManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import io.socket.client.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Job 6's branches on the ongoing screen: speaker and Bluetooth routing, the far end's hold and unhold
 * restoring the user's mute, a signalling reconnect restoring it too, and the page's end of the call
 * releasing the call audio while offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SipPage.class)
public class CallControlsTest {

    @Test
    public void speakerBluetoothFarEndHoldAndReconnect() throws Exception {
        Application app = TestServer.device(Manifest.permission.RECORD_AUDIO);
        TestServer.initSdk(app, "alice");
        AudioManager audio = app.getSystemService(AudioManager.class);
        try (TestServer.Phone bob = TestServer.phone("bob")) {
            Ongoing call = Ongoing.answer(app, bob);
            SignedCallActivity screen = call.screen;
            View speaker = screen.findViewById(R.id.iv_speaker);
            // The clicks alternate: speaker on, back to the earpiece, then speaker on again before
            // the headset arrives.
            speaker.performClick();
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
            speaker.performClick();
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
            speaker.performClick();

            // A headset takes the audio from the speaker; the control shows while it is connected.
            shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(audio.getCommunicationDevice(),
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
            // A fixed, well-formed address; getRemoteDevice rejects strings that are not valid
            // Bluetooth addresses.
            BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
            // Idles the main looper for a second so the connect broadcast is handled before the
            // checks.
            Ongoing.elapse(1000);
            View bluetooth = screen.findViewById(R.id.iv_bluetooth);
            // The control must be both visible and enabled; visibility alone would also accept a
            // disabled button.
            assertTrue(bluetooth.getVisibility() == View.VISIBLE && bluetooth.isEnabled());
            assertTrue(audio.isBluetoothScoOn());
            assertFalse(audio.isSpeakerphoneOn());
            // Once Bluetooth holds the audio, the speaker icon is back in its outline form even
            // though the speaker was last switched on.
            assertEquals(R.drawable.sc_speaker_outline, icon(screen, R.id.iv_speaker));
            // The speaker, then Bluetooth again: the audio leaves the speaker.
            speaker.performClick();
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
            bluetooth.performClick();
            assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
            // Choosing Bluetooth after the speaker leaves the speaker icon in outline again.
            assertEquals(R.drawable.sc_speaker_outline, icon(screen, R.id.iv_speaker));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
            // A short idle is enough here for the disconnect broadcast to hide the control and end
            // SCO.
            Ongoing.elapse(10);
            assertEquals(View.GONE, bluetooth.getVisibility());
            assertFalse(audio.isBluetoothScoOn());

            assertEquals("mute()", call.nextScript(() -> screen.findViewById(R.id.iv_mute).performClick()));
            // The far end's hold sends mute() again, even though the user is already muted.
            assertEquals("mute()", call.nextScript(() -> bob.send("hold")));
            assertEquals("Call is put on hold", text(screen, R.id.tv_hold_state));
            assertEquals("mute()", call.nextScript(() -> bob.send("unhold"))); // after unMute(), the user's mute
            // Ongoing.text returns null for a hidden view, so this checks that the hold label
            // disappeared.
            assertNull(text(screen, R.id.tv_hold_state));

            // The signalling connection drops and comes back.
            Field engine = Manager.class.getDeclaredField("engine");
            // Manager keeps its Engine.IO socket in a private field, so reflection is needed to
            // close the transport under the Socket.IO client.
            engine.setAccessible(true);
            // Closing the engine makes the client see a dropped link rather than a deliberate
            // disconnect; the lambda checks the reconnecting state while the link is down, and the
            // returned script is the one the page ran after it came back.
            String restored = call.nextScript(() -> {
                ((io.socket.engineio.client.Socket) engine.get(SocketIOManager.getSocket().io())).close();
                TestServer.waitFor("reconnecting", 5000, () -> "Reconnecting...".equals(text(screen, R.id.tv_callScreen_label)));
                // Mute is disabled while the signalling link is down.
                assertFalse(screen.findViewById(R.id.iv_mute).isEnabled());
            });
            // The reconnect reapplies the user's mute, which was still on from before the hold.
            assertEquals("mute()", restored);
            assertEquals("Ongoing call", text(screen, R.id.tv_callScreen_label));
            assertTrue(screen.findViewById(R.id.iv_mute).isEnabled());

            // The page ends the call while the phone is offline: the call audio is let go all the same.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // A bare NetworkCapabilities has no transports and no internet capability, so the
            // active network now looks offline.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
            // The end comes from the page's bridge, not from a control on the screen.
            SipPage.bridge(call.page).endCall();
            // MODE_NORMAL shows that the call audio mode was released with no network available.
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        }
    }
}
