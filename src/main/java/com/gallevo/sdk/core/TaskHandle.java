package com.gallevo.sdk.core;

import java.util.concurrent.ScheduledFuture;

public class TaskHandle {
    public ScheduledFuture<?> future;
    public final TripStateMachine machine;
    /**
     * The timer posted on the SDK looper, null when none is pending.
     */
    public Runnable pendingTask;

    public TaskHandle(TripStateMachine machine, Scheduler taskGroup) {
        this.machine = machine;
    }

    /**
     * Runs the task on the SDK looper after the delay, replacing any task still pending.
     */
    public synchronized void schedule(Runnable task, long delayMillis) {
        cancelTask(0);
        pendingTask = task;
        ZdHandlers.postDelayed(machine.context, task, delayMillis);
    }

    /**
     * taskId is not used; cancel(false) lets a task that is already running finish.
     */
    public synchronized void cancelTask(int taskId) {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        if (pendingTask != null) {
            ZdHandlers.dispatchHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

}
