/*
 * WorkManager worker that hands each run over to the SDK's handler. startWork posts a
 * StartWorkRunnable and returns a future that the runnable completes. The runnable sets the
 * coroutine job and timing fields through the internal accessors, calls runJob2 to pick and run a
 * task from the job tag, and turns the TaskOutcome into a WorkManager Result. onStopped cancels
 * whatever coroutine job the runnable stored.
 */
package com.gallevo.sdk.services

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.gallevo.sdk.core.CleanUpTask
import com.gallevo.sdk.core.DataStore
import com.gallevo.sdk.core.KillSwitchPoller
import com.gallevo.sdk.core.LameDuckCleanUpTask
import com.gallevo.sdk.core.SdkLogger
import com.gallevo.sdk.core.ResetConnectionsJob
import com.google.common.util.concurrent.SettableFuture
import com.gallevo.sdk.core.UploaderTask
import com.gallevo.sdk.core.WorkScheduler
import com.gallevo.sdk.core.ZdHandlers
import kotlinx.coroutines.Job

class GallevoWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    /**
     * Stays null until StartWorkRunnable launches its coroutine, so a stop that comes before then
     * has nothing to cancel.
     */
    private var coroutineJob: Job? = null

    // We keep track of jobStartTime and delayMillis variables to create an internal
    // analytics event when the job is finished.
    private var jobStartTime: Long = 0
    private var delayMillis: Long = 0

    /**
     * Each value maps one-to-one onto a WorkManager Result in toResult.
     */
    enum class TaskOutcome {
        SUCCESS,
        FAILURE,
        RETRY
    }

    override fun onStopped() {
        log("onStopped", "Cancelling job with tags: " + tags.toString())
        coroutineJob?.cancel()
    }

    /**
     * Hands the work over to the SDK; the result of the job is delivered
     * through the returned future.
     */
    override fun startWork(): ListenableFuture<Result> {
        // The runnable fills this future later on the SDK handler, so startWork returns at once
        // without waiting for the task.
        val resultFuture = SettableFuture.create<Result>()
        ZdHandlers.post(
            applicationContext,
            StartWorkRunnable(this, resultFuture)
        )
        return resultFuture
    }

    @SuppressWarnings("kotlin:S2201")
    fun toResult(taskOutcome: TaskOutcome): Result {
        return when (taskOutcome) {
            TaskOutcome.SUCCESS -> Result.success()
            TaskOutcome.FAILURE -> Result.failure()
            TaskOutcome.RETRY -> Result.retry()
        }
    }

    /**
     * Matches by substring, so a tag only has to contain a job type's name; the branches are
     * checked top to bottom and the first hit runs, and a tag that matches none gives FAILURE
     * without running any task.
     */
    fun runJob2(coroutineJob: Job?, jobTag: String): TaskOutcome {
        log("runJob", "Running job with tag: $jobTag")
            val context = this.applicationContext
            return when {
                jobTag.contains(WorkScheduler.JobType.CLEANUP.name) ->
                    CleanUpTask(context, DataStore.instance).runJob(
                        coroutineJob
                    )
                jobTag.contains(WorkScheduler.JobType.KILL_SWITCH_POLLER.name) ->
                    KillSwitchPoller(context).checkApplication(coroutineJob)
                jobTag.contains(WorkScheduler.JobType.LAME_DUCK_WATERMARK.name) ->
                    LameDuckCleanUpTask.runCleanUpTask(
                        context,
                        inputData,
                        coroutineJob
                    )
                jobTag.contains(WorkScheduler.JobType.RESET_CONNECTIONS.name) ->
                    ResetConnectionsJob(context).runResetConnections(coroutineJob)
                jobTag.contains(WorkScheduler.JobType.UPLOAD.name) ->
                        UploaderTask(context).runJob(coroutineJob)
                else -> {
                    log("runJob", "Failed to run job with tag: $jobTag")
                    TaskOutcome.FAILURE
                }
            }
    }

    private fun log(tag: String, message: String) {
        SdkLogger.debug("GallevoWorker", tag, message)
    }

    /**
     * These internal accessors let StartWorkRunnable read and write the private timing fields and
     * the coroutine job.
     */
    internal fun getDelayMillis(): Long {
        return this.delayMillis
    }

    internal fun setJobStartTime(timestamp: Long) {
        this.jobStartTime = timestamp
    }

    internal fun getJobStartTime(): Long {
        return this.jobStartTime
    }

    internal fun setDelayMillis(delayMillis: Long) {
        this.delayMillis = delayMillis
    }

    internal fun setCoroutineJob(job: Job?) {
        this.coroutineJob = job
    }

    internal fun logWith(tag: String, message: String) {
        this.log(tag, message)
    }

    internal fun toResultOf(taskOutcome: TaskOutcome): Result {
        return this.toResult(taskOutcome)
    }

    /**
     * Returns how long the work ran after its scheduled time, or -1 when no timestamp was given;
     * for example, scheduled 3000 and now 5000 gives 2000.
     */
    internal fun computeDelay(now: Long): Long {
        val scheduledTimestamp =
            this.inputData.getLong("scheduledTimestamp", -1)
        return if (scheduledTimestamp != -1L) {
            (now - scheduledTimestamp)
        } else {
            scheduledTimestamp
        }
    }
}
