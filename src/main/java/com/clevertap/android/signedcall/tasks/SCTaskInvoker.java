package com.clevertap.android.signedcall.tasks;

/**
 * Runs the task last given to {@link #setTask(SCTaskCommand)}.
 */
public class SCTaskInvoker {

    private SCTaskCommand task;

    public synchronized SCTaskInvoker setTask(SCTaskCommand task) {
        this.task = task;
        return this;
    }

    /**
     * Runs the current task's execute() on the caller's thread; does nothing without a task.
     */
    public void executeTask() {
        SCTaskCommand current;
        synchronized (this) {
            current = task;
        }
        if (current != null) {
            current.execute();
        }
    }
}
