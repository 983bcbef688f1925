/*
 * Process-wide singleton that, while registered, listens through the application context for
 * Bluetooth adapter and device changes, headset plugging, proximity readings and PSTN calls.
 * Bluetooth callbacks from BluetoothConnectionReceiver update SCCallStateManager, the ongoing-call
 * fragment's Bluetooth controls and AudioManager routing. Proximity readings hold or release a
 * screen-off wake lock. registerReceivers and unRegisterReceivers share one flag, so repeating
 * either call does nothing until the other one runs.
 */
package com.clevertap.android.signedcall.callmanagement.backButtonSupport;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import com.clevertap.android.signedcall.enums.BluetoothControllerVisibility;
import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.interfaces.BluetoothStateChangeListener;
import com.clevertap.android.signedcall.receivers.AudioJackReceiver;
import com.clevertap.android.signedcall.receivers.BluetoothConnectionReceiver;
import com.clevertap.android.signedcall.ui.SignedOngoingCallFragment;
import com.clevertap.android.signedcall.utils.AudioSwitchUtil;
import com.clevertap.android.signedcall.utils.DataStore;
import com.clevertap.android.signedcall.utils.SignedCallUtils;
import com.clevertap.android.signedcall.utils.WakeLockUtils;

import java.lang.ref.WeakReference;

public class SCBroadcastManager implements BluetoothStateChangeListener {
    private final WeakReference<Context> context;
    private final SensorManager mSensorManager;
    private final BluetoothConnectionReceiver bluetoothConnectionReceiver;
    private final AudioJackReceiver audioJackReceiver;
    private final Sensor mProximity;
    private boolean areReceiversRegistered = false;
    private static SCBroadcastManager instance;
    /**
     * Taken from DataStore when it has one, otherwise from the system service. The same manager is
     * handed to the Bluetooth receiver and to AudioSwitchUtil.
     */
    private AudioManager audioManager;

    private SCBroadcastManager(Application application) {
        context = new WeakReference<>(application);
        audioManager = DataStore.getInstance().getAudioManager();
        if (audioManager == null) {
            audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        }
        bluetoothConnectionReceiver = new BluetoothConnectionReceiver(this, audioManager);
        audioJackReceiver = new AudioJackReceiver();
        mSensorManager = (SensorManager) context.get().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no proximity sensor.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * The Application passed on the first call builds the instance, and the argument is ignored on
     * every later call.
     */
    public static synchronized SCBroadcastManager getInstance(Application application) {
        if (instance == null) {
            instance = new SCBroadcastManager(application);
        }
        return instance;
    }

    private void updateBluetoothControllerVisibility(BluetoothControllerVisibility visibility,
                                                     boolean isBlueToothOn) {
        // Does nothing when no ongoing-call fragment exists, so changes made before the call
        // screen is created reach only SCCallStateManager. When Bluetooth is coming on while the
        // speaker is on, the fragment's speaker state is switched before its controls are updated.
        // Only onDeviceConnected passes true.
        SignedOngoingCallFragment fragment = SignedOngoingCallFragment.getInstance();

        if (fragment != null) {
            if (isBlueToothOn && SCCallStateManager.isSpeakerOn()) {
                fragment.switchSpeakerState();
            }
            fragment.setBluetoothControllerVisibility(visibility);
            fragment.setBlueToothOn(isBlueToothOn);
        }
    }

    @Override
    public void onBlueToothStateChanged(int state) {
        // Adapter power alone does not mean a device is connected, so the flag is cleared on every
        // state change. STATE_ON shows PARTIAL controls and STATE_OFF hides them. Transitional
        // states such as turning on change only the flag.
        SCCallStateManager.setBluetoothOn(false);
        if (state == BluetoothAdapter.STATE_OFF) {
            updateBluetoothControllerVisibility(BluetoothControllerVisibility.HIDDEN, false);
        } else if (state == BluetoothAdapter.STATE_ON) {
            updateBluetoothControllerVisibility(BluetoothControllerVisibility.PARTIAL, false);
        }
    }

    @Override
    public void onDeviceConnected() {
        SCCallStateManager.setBluetoothOn(true);
        SCCallStateManager.setShouldEnableExternalSpeaker(true);
        updateBluetoothControllerVisibility(BluetoothControllerVisibility.FULL, true);

        // startBluetoothSco connects asynchronously, so the switch to MODE_IN_COMMUNICATION and
        // the speakerphone shutoff wait for the 1000 delay given to delayedHandler.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        SignedCallUtils.delayedHandler(1000, () -> {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        });
    }

    @Override
    public void onDeviceDisconnected() {
        SCCallStateManager.setBluetoothOn(false);
        SCCallStateManager.setShouldEnableExternalSpeaker(false);
        updateBluetoothControllerVisibility(BluetoothControllerVisibility.HIDDEN, false);
        // Once the Bluetooth device leaves, output routing is handed back to AudioSwitchUtil.
        AudioSwitchUtil.getInstance(audioManager).setupAudioOutputDevice(false, false);
    }

    public void registerReceivers() {
        try {
            // The flag is set only after every registration returns. If one throws, the error is
            // logged and the flag stays false.
            if (!areReceiversRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                context.get().registerReceiver(bluetoothConnectionReceiver, filter);
                // ACTION_HEADSET_PLUG is a sticky broadcast, so the jack receiver can get the
                // current headset state as soon as it is registered.
                context.get().registerReceiver(audioJackReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                mSensorManager.registerListener(mSensorListener, mProximity,
                        SensorManager.SENSOR_DELAY_NORMAL);
                SCPstnCallListener.register(context.get());
                areReceiversRegistered = true;
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "failed to register the receiver: " + e);
        }
    }

    public void resetSco() {
        bluetoothConnectionReceiver.resetSco();
    }

    public void unRegisterReceivers() {
        try {
            // Returning early avoids the IllegalArgumentException that unregisterReceiver throws
            // for a receiver that was never registered.
            if (!areReceiversRegistered) return;
            if (context != null) {
                context.get().unregisterReceiver(audioJackReceiver);
                context.get().unregisterReceiver(bluetoothConnectionReceiver);
            }
            mSensorManager.unregisterListener(mSensorListener);
            SCPstnCallListener.unregister(context.get());
            // If any earlier step throws, this line is skipped, so the flag stays true and a later
            // call tries again.
            areReceiversRegistered = false;
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]",
                    "failed to un-register the receiver: " + e);
        }
    }


    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    // Readings from -4 to 4 inclusive count as near. A reading of 0 holds
                    // PROXIMITY_SCREEN_OFF_WAKE_LOCK, while a reading of 5 releases it.
                    if (event.values[0] >= -4 && event.values[0] <= 4) {
                        // near
                        if (context.get() != null){
                            // The lock is taken only while the application context is still
                            // reachable. Releasing it needs no context.
                            WakeLockUtils.holdWakeLock(context.get(),
                                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                        }
                    } else {
                        // away
                        WakeLockUtils.releaseWakeLock();
                    }
                }
            } catch (Exception e) {
                SignedCallAPI.getLogger().debug("[SignedCall]",
                        "Exception handling the state changes in Proximity sensor: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // Accuracy changes play no part in the near or away decision, so they are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
