package com.clevertap.android.signedcall.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.clevertap.android.signedcall.init.SignedCallAPI;

/**
 * Routes the call audio between Bluetooth, the speaker and the earpiece.
 */
public class AudioSwitchUtil {

    private static AudioSwitchUtil instance;

    private final AudioManager audioManager;

    private AudioSwitchUtil(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * One instance per AudioManager: a different manager replaces the shared instance.
     */
    public static synchronized AudioSwitchUtil getInstance(AudioManager audioManager) {
        if (instance == null || instance.audioManager != audioManager) {
            instance = new AudioSwitchUtil(audioManager);
        }
        return instance;
    }

    /**
     * @return true when a Bluetooth headset (SCO, A2DP or LE) is connected as an audio output
     */
    public boolean isBluetoothHeadsetConnected(Context context) {
        try {
            if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                        return true;
                    }
                }
                return false;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to read the Bluetooth headset state: " + e);
            return false;
        }
    }

    /**
     * Puts the call audio on the Bluetooth headset, else on the speaker or the earpiece.
     *
     * @param bluetooth true to route to the connected Bluetooth headset
     * @param speaker   true to route to the speaker (when not on Bluetooth)
     */
    public void setupAudioOutputDevice(boolean bluetooth, boolean speaker) {
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (bluetooth) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(speaker);
        }
        SignedCallAPI.getLogger().debug("[SignedCall]", "Call audio routed to "
                + (bluetooth ? "bluetooth" : speaker ? "speaker" : "earpiece"));
    }
}
