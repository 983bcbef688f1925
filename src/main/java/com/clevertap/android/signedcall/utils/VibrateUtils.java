package com.clevertap.android.signedcall.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Device vibration for the call screens (e.g. the pulses when the other party puts the call on
 * hold).
 */
public class VibrateUtils {

    private static VibrateUtils instance;

    private final Vibrator vibrator;

    private VibrateUtils(Context context) {
        Vibrator v = null;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = manager != null ? manager.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
        }
        vibrator = v;
    }

    public static synchronized VibrateUtils getInstance(Context context) {
        if (instance == null || (instance.vibrator == null && context != null)) {
            instance = new VibrateUtils(context != null ? context.getApplicationContext() : null);
        }
        return instance;
    }

    /**
     * @param pattern off/on durations in ms, starting with a delay
     * @param repeat  index to repeat from, or -1 to play once
     */
    public void vibrate(long[] pattern, int repeat) {
        if (vibrator == null || !vibrator.hasVibrator() || pattern == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    public void cancel() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Drops the shared instance; the next getInstance makes a new one.
     */
    public void free() {
        synchronized (VibrateUtils.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
