/*
 * Keeps the state of an ongoing call's controls (mute, Bluetooth, speaker, hold) and its elapsed
 * time in static fields, so the state outlives any one screen that reads it. A caller stores a
 * snapshot through saveUserPreferences or the single setters and reads it back through the
 * getters, and resetToDefaults clears everything between calls. The elapsed time only advances
 * while the periodic task started by startTimer runs. startTimer does nothing unless the
 * connection state is already CONNECTED, so setConnectionState must be called first.
 */
package com.clevertap.android.signedcall.callmanagement.backButtonSupport;

import com.clevertap.android.signedcall.enums.BluetoothControllerVisibility;
import com.clevertap.android.signedcall.enums.SCConnectionState;
import com.clevertap.android.signedcall.utils.SCPeriodicTaskHandler;

public class SCCallStateManager {

    /**
     * Written only through setDismissedFromBackPress and resetToDefaults; saveUserPreferences
     * leaves it unchanged.
     */
    private static boolean wasDismissedFromBackPress = false;
    private static boolean isMuteOn;
    private static boolean isBluetoothOn;
    private static BluetoothControllerVisibility bluetoothVisibility;
    private static boolean shouldEnableExternalSpeaker;
    private static boolean isSpeakerOn;
    private static boolean isPutOnHold;
    private static boolean isHoldDueToPSTN;
    /**
     * Grows by 1000 on each run of the periodic task and keeps its value across stopTimer; only
     * resetToDefaults or saveUserPreferences replace it.
     */
    private static long chronometerDuration;
    private static SCConnectionState connectionState;
    /**
     * Non-null only while a counting task is scheduled; stopTimer cancels the task and nulls this
     * field.
     */
    private static SCPeriodicTaskHandler scPeriodicTaskHandler;

    static {
        // default values
        connectionState = SCConnectionState.CONNECTING;
        bluetoothVisibility = BluetoothControllerVisibility.HIDDEN;
    }

    public static BluetoothControllerVisibility getBluetoothVisibility() {
        return bluetoothVisibility;
    }

    public static long getChronometerDuration() {
        return chronometerDuration;
    }

    public static SCConnectionState getConnectionState() {
        return connectionState;
    }

    public static boolean isBluetoothOn() {
        return isBluetoothOn;
    }

    public static boolean isIsHoldDueToPSTN() {
        return isHoldDueToPSTN;
    }

    public static boolean isIsPutOnHold() {
        return isPutOnHold;
    }

    public static boolean isMuted() {
        return isMuteOn;
    }

    public static boolean isShouldEnableExternalSpeaker() {
        return shouldEnableExternalSpeaker;
    }

    public static boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    public static void resetToDefaults() {
        wasDismissedFromBackPress = false;
        isMuteOn = false;
        isBluetoothOn = false;
        bluetoothVisibility = BluetoothControllerVisibility.HIDDEN;
        shouldEnableExternalSpeaker = false;
        isSpeakerOn = false;
        isPutOnHold = false;
        isHoldDueToPSTN = false;
        chronometerDuration = 0L;
        // Stops the counting task, and with the state back at CONNECTING a later startTimer does
        // nothing until setConnectionState(CONNECTED) is called.
        stopTimer();
        connectionState = SCConnectionState.CONNECTING;
    }

    public static void saveUserPreferences(boolean isMuteOn,
            boolean isBluetoothOn,
            BluetoothControllerVisibility bluetoothVisibility,
            boolean shouldEnableExternalSpeaker,
            boolean isSpeakerOn,
            boolean isPutOnHold,
            boolean isHoldDueToPSTN,
            long chronometerDuration) {

        SCCallStateManager.isMuteOn = isMuteOn;
        SCCallStateManager.isBluetoothOn = isBluetoothOn;
        SCCallStateManager.bluetoothVisibility = bluetoothVisibility;
        SCCallStateManager.shouldEnableExternalSpeaker = shouldEnableExternalSpeaker;
        SCCallStateManager.isSpeakerOn = isSpeakerOn;
        SCCallStateManager.isPutOnHold = isPutOnHold;
        SCCallStateManager.isHoldDueToPSTN = isHoldDueToPSTN;
        // The timer resumes from the value passed in, so 65000 becomes 66000 after the next run,
        // but only if the connection state is already CONNECTED.
        SCCallStateManager.chronometerDuration = chronometerDuration;
        startTimer();
    }

    //setters
    public static void setBluetoothOn(boolean bluetoothOn) {
        isBluetoothOn = bluetoothOn;
    }

    public static void setBluetoothVisibility(BluetoothControllerVisibility bluetoothVisibility) {
        SCCallStateManager.bluetoothVisibility = bluetoothVisibility;
    }

    public static void setConnectionState(
            SCConnectionState connectionState) {
        SCCallStateManager.connectionState = connectionState;
    }

    public static void setDismissedFromBackPress(boolean dismissedFromBackPress) {
        wasDismissedFromBackPress = dismissedFromBackPress;
    }

    public static void setHoldDueToPSTN(boolean holdDueToPSTN) {
        isHoldDueToPSTN = holdDueToPSTN;
    }

    public static void setPutOnHold(boolean putOnHold) {
        isPutOnHold = putOnHold;
    }

    public static void setShouldEnableExternalSpeaker(boolean shouldEnableExternalSpeaker) {
        SCCallStateManager.shouldEnableExternalSpeaker = shouldEnableExternalSpeaker;
    }

    public static void setSpeakerOn(boolean speakerOn) {
        isSpeakerOn = speakerOn;
    }

    public static void startTimer() {
        // In any other state, including the default CONNECTING, this call neither starts nor stops
        // a task.
        if (getConnectionState() == SCConnectionState.CONNECTED) {
            // Cancels a running task first, so repeated calls replace it rather than stack two
            // tasks that both add to the duration.
            stopTimer();
            if (scPeriodicTaskHandler == null) {
                scPeriodicTaskHandler = new SCPeriodicTaskHandler();
                // Each run of the task adds 1000 to the shared duration.
                scPeriodicTaskHandler.schedulePeriodicTask(1, () -> {
                    SCCallStateManager.chronometerDuration += 1000L;
                });
            }
        }
    }

    public static void stopTimer() {
        if (scPeriodicTaskHandler != null) {
            // Nulling the handler lets the next startTimer pass its null check and create a fresh
            // handler.
            scPeriodicTaskHandler.cancelPeriodicTask();
            scPeriodicTaskHandler = null;
        }
    }

    public static boolean wasDismissedFromBackPress() {
        return wasDismissedFromBackPress;
    }
}
