/*
 * Turns Bluetooth broadcasts into calls on one BluetoothStateChangeListener. Adapter state changes
 * pass their raw state through. Headset connection, SCO audio and ACL link broadcasts are reduced
 * to onDeviceConnected or onDeviceDisconnected, and other states or actions are ignored. The
 * AudioManager is used only by resetSco, which stops the SCO link on demand. When the listener is
 * null, every broadcast is dropped.
 */
package com.clevertap.android.signedcall.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.BluetoothStateChangeListener;

/**
 * Turns Bluetooth adapter, headset and ACL broadcasts into BluetoothStateChangeListener calls.
 */
public class BluetoothConnectionReceiver extends BroadcastReceiver {

    private final BluetoothStateChangeListener listener;
    private final AudioManager audioManager;

    public BluetoothConnectionReceiver(BluetoothStateChangeListener listener, AudioManager audioManager) {
        this.listener = listener;
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || listener == null) {
            return;
        }
        String action = intent.getAction();
        SignedCallAPI.getLogger().debug("[SignedCall]", "Bluetooth broadcast: " + action);
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // The adapter state goes to the listener as is; a broadcast without the extra
                // reports BluetoothAdapter.ERROR.
                listener.onBlueToothStateChanged(
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                // A missing extra counts as disconnected. The in-between states (connecting,
                // disconnecting) match neither branch, so they produce no call.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    listener.onDeviceConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    listener.onDeviceDisconnected();
                }
                break;
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                // Only a drop from connected to disconnected counts as a loss. A link that goes
                // from connecting to disconnected produces no call, because the previous state is
                // not SCO_AUDIO_STATE_CONNECTED. A missing previous state reads as -1 and matches
                // nothing.
                if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                        && intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    listener.onDeviceDisconnected();
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                // ACL links also come from devices that are not audio devices, so the device class
                // is checked before the listener is told.
                if (isAudioDevice(intent)) {
                    listener.onDeviceConnected();
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                if (isAudioDevice(intent)) {
                    listener.onDeviceDisconnected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the Bluetooth SCO audio link, e.g. when the user moves the call to the speaker.
     */
    public void resetSco() {
        // With no AudioManager given at construction, resetSco does nothing.
        if (audioManager == null) {
            return;
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * A device whose class can't be read (no BLUETOOTH_CONNECT permission) counts as audio.
     */
    private boolean isAudioDevice(Intent intent) {
        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass bluetoothClass = device != null ? device.getBluetoothClass() : null;
            // A missing device or an unreadable class counts as audio, so the listener may be told
            // of non-audio links rather than miss an audio one.
            return bluetoothClass == null
                    || bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
        } catch (SecurityException e) {
            // Reading the class can throw without the needed permission; the device is then
            // treated as audio, as in the null case above.
            return true;
        }
    }
}
