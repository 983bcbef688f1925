package com.clevertap.android.signedcall.tasks;

/**
 * A unit of SDK work run through {@link SCTaskInvoker}.
 */
public interface SCTaskCommand {

    /** Runs the task. */
    void execute();

    /** Sets the listener told when the task has finished. */
    void setOnCompleteListener(OnCompleteListener listener);

    /**
     * Told when a task has finished, with the task's results (possibly none).
     */
    interface OnCompleteListener {
        void onComplete(Object... results);
    }
}
