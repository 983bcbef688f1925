package com.clevertap.android.signedcall.interfaces;

/**
 * Receives Bluetooth adapter and headset connection changes.
 */
public interface BluetoothStateChangeListener {

    /** The adapter state changed; state is a BluetoothAdapter.STATE_* value. */
    void onBlueToothStateChanged(int state);

    /** A Bluetooth audio device connected. */
    void onDeviceConnected();

    /** A Bluetooth audio device disconnected. */
    void onDeviceDisconnected();
}
