/*
 * Task run for a ResetConnectionsJob: run sets up pending intents through the owner and marks a
 * reset as in progress, and stop wakes one thread waiting on the owner's lock.
 */
package com.gallevo.sdk.core;

public class ResetConnectionsTask implements StoppableTask {
    public final kotlinx.coroutines.Job job;
    public final ResetConnectionsJob owner;

    public ResetConnectionsTask(ResetConnectionsJob resetConnectionsJob, kotlinx.coroutines.Job job) {
        this.owner = resetConnectionsJob;
        this.job = job;
    }

    @Override
    public void stop() {
        synchronized (this.owner.lock) {
            // notify must be called while holding the lock's monitor, otherwise it throws
            // IllegalMonitorStateException.
            this.owner.lock.notify();
        }
    }

    @Override
    public void run() {
        GallevoImpl impl = GallevoImpl.getInstance(this.owner.context);
        // Does nothing when no SDK instance exists or the coroutine job is already cancelled.
        if (impl != null && !this.job.isCancelled()) {
            SdkLogger.debug("ResetConnectionsTask", "run", "Reset connections job in progress");
            this.owner.maybeSetupPendingIntents(impl);
            ResetConnectionsJob.resetInProgress = true;
        }
    }
}
