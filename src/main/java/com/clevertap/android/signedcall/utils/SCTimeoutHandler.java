package com.clevertap.android.signedcall.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a timeout (in seconds) passes, unless cancelled first.
 */
public class SCTimeoutHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    /**
     * Schedules the task timeoutSeconds seconds from now, replacing any pending one.
     */
    public synchronized void scheduleTimeout(long timeoutSeconds, final Runnable task) {
        cancelTimeout();
        if (task == null) {
            return;
        }
        pending = new Runnable() {
            @Override
            public void run() {
                synchronized (SCTimeoutHandler.this) {
                    if (pending != this) {
                        return;
                    }
                    pending = null;
                }
                task.run();
            }
        };
        handler.postDelayed(pending, Math.max(0L, timeoutSeconds) * 1000L);
    }

    /** Cancels the pending task; no effect once it has run. */
    public synchronized void cancelTimeout() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
