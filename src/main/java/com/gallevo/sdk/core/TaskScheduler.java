/*
 * Runs one kind of background job per TaskRunner and remembers when each kind last succeeded. A
 * TaskRunner is built with its JobType and dependencies. Its onResult dispatches on that type,
 * runs the matching task with the given Job, and writes the current Clock time to the matching
 * timestamp in the preferences store only when the outcome is SUCCESS. isStale lets callers
 * compare such a timestamp against the job's interval.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.services.GallevoWorker;

import java.util.List;

import kotlinx.coroutines.Job;

public class TaskScheduler {

  /**
   * An inner class rather than a static one, so it can call the enclosing scheduler's run helpers
   * and read its appContext.
   */
  class TaskRunner implements ResultCallback<Job> {

    public WorkScheduler.JobType description;
    public Context context;
    public List<String> permissions;
    public GallevoSharedPreferences authStore;
    public DataStore dataStore;

    public TaskRunner(Context context, WorkScheduler.JobType description, DataStore dataStore,
                      List<String> permissions,
                      GallevoSharedPreferences authStore) {
      this.context = context;
      this.description = description;
      this.dataStore = dataStore;
      this.permissions = permissions;
      this.authStore = authStore;
    }

    @Override
    public void onResult(Job job) {
      // A job type with no case here does nothing, and a failed run leaves the previous timestamp
      // in place.
      switch (description) {
        case UPLOAD: {
          GallevoWorker.TaskOutcome taskResult = runUploadTask(context, job);
          if (taskResult == GallevoWorker.TaskOutcome.SUCCESS) {
            authStore.setLastUploadJobTimestamp(Clock.now());
          }
          break;
        }
        case CLEANUP: {
          CleanUpTask purgeTask = new CleanUpTask(appContext, dataStore);
          GallevoWorker.TaskOutcome taskResult = purgeTask.runJob(job);
          if (taskResult == GallevoWorker.TaskOutcome.SUCCESS) {
            authStore.setLastCleanupJobTimestamp(Clock.now());
          }
          break;
        }
        case LAME_DUCK_WATERMARK: {
          // The permission list is copied into an array of the same size, because the lame-duck
          // cleanup takes a String[].
          String[] permissionsArray = new String[permissions.size()];
          permissionsArray = permissions.toArray(permissionsArray);
          GallevoWorker.TaskOutcome taskResult = runLameDuckCleanUp(context, permissionsArray, job);
          if (taskResult == GallevoWorker.TaskOutcome.SUCCESS) {
            authStore.setLastLameDuckWatermarkTimestamp(Clock.now());
          }
          break;
        }
        case KILL_SWITCH_POLLER: {
          GallevoWorker.TaskOutcome taskResult = runKillSwitchPoller(context, job);
          if (taskResult == GallevoWorker.TaskOutcome.SUCCESS) {
            authStore.setLastKillSwitchPollerTimestamp(Clock.now());
          }
          break;
        }
        case RESET_CONNECTIONS: {
          ResetConnectionsJob resetConnectionsJob = new ResetConnectionsJob(context);
          GallevoWorker.TaskOutcome taskResult = resetConnectionsJob.runResetConnections(job);
          if (taskResult == GallevoWorker.TaskOutcome.SUCCESS) {
            authStore.setLastResetConnectionsTimestamp(Clock.now());
          }
          break;
        }
      }
    }
  }

  public static boolean initialized = false;
  public Context appContext;

  public TaskScheduler(Context context) {
    this.appContext = context.getApplicationContext();
  }
  public GallevoWorker.TaskOutcome runUploadTask(Context appContext, Job job) {
    UploaderTask uploaderTask = new UploaderTask(appContext);
    return uploaderTask.runJob(job);
  }

  public GallevoWorker.TaskOutcome runLameDuckCleanUp(Context appContext,String[] permissions, Job job) {
    return LameDuckCleanUpTask.runCleanUpTask(appContext, permissions, job);
  }

  public GallevoWorker.TaskOutcome runKillSwitchPoller(Context context, Job job) {
    final KillSwitchPoller poller = new KillSwitchPoller(context);
    return poller.checkApplication(job);
  }

  /**
   * A job counts as stale once the time since lastTimestamp exceeds four times its interval: 2
   * from the multiplier and 2 more in the formula. Example: intervalSeconds 60 gives a limit of 60
   * * 2 * 2 * 1000 = 240000 ms.
   */
  public final boolean isStale(long lastTimestamp, WorkScheduler.JobType description) {
    long now = Clock.now();
    final int STALE_TIME_MULTIPLIER = 2;
    return (now - lastTimestamp) > description.intervalSeconds * STALE_TIME_MULTIPLIER * 2 * 1000;
  }
}
