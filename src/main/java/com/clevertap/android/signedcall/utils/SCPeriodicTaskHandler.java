package com.clevertap.android.signedcall.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every N seconds until cancelled.
 */
public class SCPeriodicTaskHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable periodicRunnable;

    /**
     * Runs the task every periodSeconds seconds (first run one period from now), replacing any
     * task scheduled before.
     */
    public synchronized void schedulePeriodicTask(int periodSeconds, final Runnable task) {
        cancelPeriodicTask();
        if (task == null) {
            return;
        }
        final long periodMs = Math.max(1, periodSeconds) * 1000L;
        periodicRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                synchronized (SCPeriodicTaskHandler.this) {
                    if (periodicRunnable == this) {
                        handler.postDelayed(this, periodMs);
                    }
                }
            }
        };
        handler.postDelayed(periodicRunnable, periodMs);
    }

    public synchronized void cancelPeriodicTask() {
        if (periodicRunnable != null) {
            handler.removeCallbacks(periodicRunnable);
            periodicRunnable = null;
        }
    }
}
