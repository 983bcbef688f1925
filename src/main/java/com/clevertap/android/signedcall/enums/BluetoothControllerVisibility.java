package com.clevertap.android.signedcall.enums;

/**
 * How much of the Bluetooth control the ongoing call screen shows.
 */
public enum BluetoothControllerVisibility {
    /** No Bluetooth device, the control is hidden. */
    HIDDEN,
    /** Bluetooth is on but no audio device is connected. */
    PARTIAL,
    /** A device is connected and routable. */
    FULL,
    /** The state to restore when the screen is reopened after a back press. */
    AFTER_BACK_PRESS
}
