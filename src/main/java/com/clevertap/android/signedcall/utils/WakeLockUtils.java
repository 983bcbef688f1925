package com.clevertap.android.signedcall.utils;

import android.content.Context;
import android.os.PowerManager;

import com.clevertap.android.signedcall.init.SignedCallAPI;

/**
 * Holds the one wake lock of a call, e.g. the proximity lock that turns the screen off while the
 * phone is at the ear.
 */
public class WakeLockUtils {

    private static final long MAX_HOLD_MS = 60 * 60 * 1000L;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Acquires a wake lock of the given level (a PowerManager level) unless one is held.
     */
    public static synchronized void holdWakeLock(Context context, int level) {
        if (context == null || (wakeLock != null && wakeLock.isHeld())) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || !powerManager.isWakeLockLevelSupported(level)) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Wake lock level " + level + " is not supported");
            return;
        }
        wakeLock = powerManager.newWakeLock(level, "SignedCall:callWakeLock");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(MAX_HOLD_MS);
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Releases the lock and forgets it.
     */
    public static synchronized void deallocate() {
        releaseWakeLock();
        wakeLock = null;
    }
}
