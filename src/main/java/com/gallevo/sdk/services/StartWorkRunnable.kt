/*
 * Does the work of a GallevoWorker run on the SDK's handler thread. It makes sure the SDK instance
 * exists, then launches a coroutine in the scheduler's scope. That coroutine picks the single job
 * tag, runs the task through the worker, broadcasts a timing metric, tells WorkScheduler the work
 * finished and completes the worker's result future.
 */
package com.gallevo.sdk.services

import androidx.work.ListenableWorker
import com.gallevo.sdk.core.Clock
import com.gallevo.sdk.core.JobSchedulerMetricGenerator
import com.gallevo.sdk.core.LocalBroadcaster
import com.google.common.util.concurrent.SettableFuture
import com.gallevo.sdk.core.UploadHelper
import com.gallevo.sdk.core.WorkScheduler
import com.gallevo.sdk.core.GallevoImpl
import com.gallevo.sdk.core.GallevoUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StartWorkRunnable(
    private val worker: GallevoWorker,
    private val resultFuture: SettableFuture<ListenableWorker.Result>
    ) : Runnable {

    override fun run() {
        // During a work-manager initiation we could not know if the SDK would be initiated
        // before running the job - so we initiate it at this point.
        if (GallevoImpl.sInstance == null) {
            GallevoUtil.initialize(worker.applicationContext)
        }
        // If no instance comes back even after initialization, nothing is launched and the result
        // future is left unset.
        val ic: GallevoImpl? = GallevoImpl.getInstance(worker.applicationContext)
        if (ic != null) {

            UploadHelper.init(worker.applicationContext)
            ic.settings.maybeExecuteCompleteSettingsCheck(worker.applicationContext, null)
            worker.setCoroutineJob(
                CoroutineScope(ic.scheduler.scope.coroutineContext).launch {
                    worker.logWith(
                        "startWork",
                        "Running Gallevo Worker"
                    )

                    val tags: Set<String> = worker.tags
                    val workerClassKey = GallevoWorker::class.java.canonicalName
                    // Drops the tag that equals the worker's class name, which leaves only the job
                    // type tags.
                    val jobTags =
                        tags.filter { t: String -> t != workerClassKey }

                    // The job only runs when exactly one job tag is present.
                    val size = jobTags.size
                    // For example, tags {worker class name, "UPLOAD"} leave one job tag and run,
                    // while two job tags skip the work entirely.
                    if (jobTags.isNotEmpty() && size <= 1) {
                        worker.setJobStartTime(Clock.now())
                        // The delay is measured from a second clock reading taken just after the
                        // start time.
                        worker.setDelayMillis(worker.computeDelay(Clock.now()))

                        val jobTag = jobTags.first()
                        // Passes this coroutine's own Job on to the task.
                        val taskOutcome = worker.runJob2(this.coroutineContext[Job], jobTag)
                        val duration = (Clock.now() - worker.getJobStartTime())

                        // The job metric is only sent when the scheduled timestamp of the work is known.
                        if (worker.getDelayMillis() != -1L) {
                            val isImmediateWork =
                               worker.inputData.getBoolean(
                                    "is_immediate_work_key", false
                                )
                            val intent = JobSchedulerMetricGenerator.createJobEventIntent(
                                jobTag,
                                worker.getDelayMillis(),
                                duration,
                                isImmediateWork
                            )
                            LocalBroadcaster.getInstance(this@StartWorkRunnable.worker.applicationContext).sendBroadcast(intent)
                        }
                        // Runs whether or not the metric was sent, and before the future is
                        // completed.
                        WorkScheduler.getInstance(this@StartWorkRunnable.worker.applicationContext)
                            .onWorkFinished(
                                jobTag,
                                worker.inputData
                            )
                        this@StartWorkRunnable.resultFuture.set(
                            worker.toResultOf(taskOutcome)
                        )
                    }
                }
            )
        }
    }
}
