package com.gallevo.sdk.core;

import java.util.concurrent.ScheduledFuture;

public class TaskHandle {
    public ScheduledFuture<?> future;

    public TaskHandle(DriveContext driveContext, Scheduler taskGroup) {
    }

    /**
     * taskId is not used; cancel(false) lets a task that is already running finish.
     */
    public synchronized void cancelTask(int taskId) {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

}
