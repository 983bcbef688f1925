/*
 * Stand-in for the analytics core SDK's Task: runs a callable on its executor, then hands the result to
 * the success listeners on the main thread. A callable that throws is logged and reaches no listener.
 */
package com.clevertap.android.sdk.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final Executor executor;
    private final List<OnSuccessListener<TResult>> successListeners = new CopyOnWriteArrayList<>();

    Task(Executor executor) {
        this.executor = executor;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        successListeners.add(listener);
        return this;
    }

    public void execute(String logTag, Callable<TResult> callable) {
        executor.execute(() -> {
            try {
                TResult result = callable.call();
                Handler main = new Handler(Looper.getMainLooper());
                for (OnSuccessListener<TResult> listener : successListeners) {
                    main.post(() -> listener.onSuccess(result));
                }
            } catch (Exception e) {
                Log.d("CTExecutor", logTag + " task failed: " + e);
            }
        });
    }
}
