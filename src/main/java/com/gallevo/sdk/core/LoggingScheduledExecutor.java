/*
 * ScheduledThreadPoolExecutor that logs failed tasks at debug level. Scheduled and submitted tasks
 * run as Futures that capture their own exceptions, so afterExecute pulls the failure out of the
 * completed Future. It then unwraps a RuntimeException whose cause is an
 * OperationInterruptedException, and it logs neither that case nor cancellations.
 */
package com.gallevo.sdk.core;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class LoggingScheduledExecutor extends ScheduledThreadPoolExecutor {

    public LoggingScheduledExecutor(int poolSize, ThreadFactory factory) {
        super(poolSize, factory);
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // For Future-wrapped tasks t arrives null, because the exception is stored in the Future.
        // Calling get on a done Future returns without blocking.
        if (t == null && r instanceof Future<?>) {
            Future<?> f = (Future<?>)r;
            if (f.isDone()) {
                try {
                    f.get();
                } catch (CancellationException e) {
                } catch (ExecutionException e) {
                    t = e.getCause();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get cleared when it threw.
                    Thread.currentThread().interrupt(); // ignore/reset
                }
            }
        }

        // Unwraps only one level, so an OperationInterruptedException nested any deeper is still
        // logged.
        if (t instanceof RuntimeException) {
            Throwable cause = t.getCause();
            if (cause instanceof  OperationInterruptedException) {
                t = cause;
            }
        }

        if (t != null && !(t instanceof OperationInterruptedException)) {
            SdkLogger.debug("GallevoScheduledExecutor", "afterExecute", t.getMessage());
        }
    }
}
