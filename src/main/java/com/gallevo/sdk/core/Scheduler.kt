package com.gallevo.sdk.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.Executors

/**
 * This is the coroutine scheduler of the SDK.
 * We use a single thread executor to run all scheduled tasks, so
 * the developer needs to be careful about never blocking in the
 * context of this coroutine scope.
 */
class Scheduler {

    /**
     * Children of a SupervisorJob fail independently, so one failing task does not cancel the
     * other tasks launched on this scope.
     */
    private val supervisorJob: Job = SupervisorJob()
    private val dispatcher: ExecutorCoroutineDispatcher
    val scope: CoroutineScope

    init {
        // Every coroutine on the scope runs on this one thread, so tasks never run in parallel
        // with each other and a blocking call stalls all of them.
        val executor = Executors.newSingleThreadExecutor(NamedThreadFactory("ZDExecService1"))
        this.dispatcher = executor.asCoroutineDispatcher()
        // The handler only receives exceptions from coroutines started with launch; failures in
        // async are kept in the Deferred instead.
        this.scope = CoroutineScope(
            supervisorJob +
                this.dispatcher +
                SchedulerExceptionHandler()
        )
    }

    /**
     * The block receives the Job of its own coroutine so it can check for cancellation or pass the
     * Job on.
     */
    fun launch(block: ResultCallback<Job?>): Job {
        return scope.launch { block.onResult(this.coroutineContext[Job]) }
    }

    /**
     * Tears down the scheduler. Must be called on the SDK looper.
     * The supervisor job is cancelled and we wait up to [timeoutMillis]
     * for the jobs running on this scheduler to finish; the dispatcher
     * is closed in any case.
     */
    fun shutdown(timeoutMillis: Long) {
        GallevoUtil.assertOnLooper(ZdHandlers.getLooper())
        GallevoUtil.logScheduler("cancelAll", "Tearing down scheduler.")

        try {
            // This blocks the calling looper thread for at most timeoutMillis while the children
            // finish.
            runBlocking {
                withTimeout(timeoutMillis) {
                    // cancel the supervisor job and wait for its children to complete.
                    supervisorJob.cancelAndJoin()
                }
            }
        } catch (timeoutException: TimeoutCancellationException) {
            // On timeout some children may still be running; the finally block still closes the
            // dispatcher, so those children cannot be dispatched again.
            GallevoUtil.logScheduler("cancelAll", "Failed to cancel scheduler on teardown.")
        } finally {
            // we stop the executor on teardown.
            dispatcher.close()
        }
    }
}
