/* Stand-in for the analytics core SDK's executors: an IO pool and one serial queue, both really run tasks. */
package com.clevertap.android.sdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CTExecutors {

    private final ExecutorService io = Executors.newCachedThreadPool();
    private final ExecutorService serial = Executors.newSingleThreadExecutor();

    public <T> Task<T> ioTask() {
        return new Task<>(io);
    }

    public <T> Task<T> postAsyncSafelyTask() {
        return new Task<>(serial);
    }
}
