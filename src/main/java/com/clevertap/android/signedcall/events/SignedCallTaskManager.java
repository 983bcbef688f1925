package com.clevertap.android.signedcall.events;

import com.clevertap.android.signedcall.init.SignedCallAPI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SDK background work (e.g. pushing system events) in order on one background thread.
 */
public class SignedCallTaskManager {

    private static SignedCallTaskManager instance;
    private final ExecutorService executor;

    private SignedCallTaskManager() {
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SignedCallTaskManager");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static synchronized SignedCallTaskManager getInstance() {
        if (instance == null) {
            instance = new SignedCallTaskManager();
        }
        return instance;
    }

    /**
     * Queues the runnable; an exception it throws is logged with the task name and does not stop
     * later tasks.
     */
    public void postAsyncSafely(final String name, final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    SignedCallAPI.getLogger().debug("[SignedCall]", "Task " + name + " failed", t);
                }
            });
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Unable to schedule the task " + name, e);
        }
    }
}
