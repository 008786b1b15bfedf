/*
 * Schedules background work for each JobType with WorkManager as two one-time requests. One runs
 * under the regular tag with the regular constraints, and one under the required tag with the
 * required constraints. scheduleType delays the first pair by what is left of the job's interval.
 * onWorkFinished records the finish time and posts the scheduling of the next pair, so recurrence
 * comes from each finished job rescheduling itself. scheduledTypes is shared by these paths:
 * cancelAll adds types, scheduleType removes them, and onWorkFinished skips rescheduling for any
 * type it contains. getInstance keeps one instance in a static field.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gallevo.sdk.services.GallevoWorker;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * WorkScheduler schedules WorkManager jobs for each {@link JobType}, once under its required tag
 * and once under its regular tag.
 */
public class WorkScheduler {
  public final GallevoSharedPreferences store;
  /**
   * Starts empty, so finished jobs of every type reschedule themselves until cancelAll adds their
   * type.
   */
  public EnumSet<JobType> scheduledTypes = EnumSet.noneOf(JobType.class);

  @SuppressLint("StaticFieldLeak")
  public static WorkScheduler scheduler = null;
  public Context context;
  public WorkManager workManager;

  public WorkScheduler(Context context, GallevoSharedPreferences store) {
    this.context = context;
    this.store = store;
  }

  public static synchronized WorkScheduler getInstance(Context applicationContext) {
    if (null == scheduler) {
      // Only the application context is kept; calls after the first ignore their argument.
      Context context = applicationContext.getApplicationContext();
      GallevoSharedPreferences store = GallevoSharedPreferences.getInstance(context);
      scheduler = new WorkScheduler(context, store);
    }
    return scheduler;
  }

  /**
   * Cancels the queued work of every job type. Finished jobs of these types do not reschedule
   * themselves until the type is scheduled again.
   */
  public void cancelAll() {
    for (JobType jobType : JobType.values()) {
      // If WorkManager is unavailable nothing is cancelled and the type is not added to
      // scheduledTypes.
      WorkManager workManager = getWorkManager();
      if (null != workManager) {
        workManager.cancelAllWorkByTag(jobType.getRequiredTag());
        workManager.cancelAllWorkByTag(jobType.getTag());
        scheduledTypes.add(jobType);
      }
    }
  }

  /**
   * Schedules a job under both of its tags, replacing any queued instance. Unless
   * rescheduleImmediately is set, the job is delayed by what remains of its interval since its
   * last recorded run, or not at all once the interval has passed.
   */
  public void scheduleType(JobType jobType, Data data, boolean rescheduleImmediately) {
    int diff = 0;
    if (!rescheduleImmediately) {
      long referenceTime;
      switch (jobType) {
        case UPLOAD:
          referenceTime = store.getLastUploadJobTimestamp();
          break;
        case CLEANUP:
          referenceTime = store.getLastCleanupJobTimestamp();
          break;
        case LAME_DUCK_WATERMARK:
          referenceTime = store.getLastLameDuckWatermarkTimestamp();
          break;
        case KILL_SWITCH_POLLER:
          referenceTime = store.getLastAuthenticationSuccessTimestamp();
          break;
        case RESET_CONNECTIONS:
          referenceTime = store.getLastResetConnectionsTimestamp();
          break;
        default:
          referenceTime = -1;
      }

      // Elapsed seconds since the reference: UPLOAD (3600 s) last run 1000 s ago gives a delay of
      // 2600 s, 5000 s ago gives 0, and a reference in the future is capped at the full interval.
      long elapsedTime = (Clock.now() - referenceTime) / 1000;
      int delay = (int) elapsedTime;
      int intervalDiff = jobType.intervalSeconds - delay;
      if (intervalDiff > 0) {
        diff = Math.min(jobType.intervalSeconds, intervalDiff);
      }
    }

    String requiredTag = jobType.getRequiredTag();
    scheduleWork(requiredTag, diff, jobType.requiredConstraints, data, true);

    String tag = jobType.getTag();
    scheduleWork(tag, diff, jobType.constraints, data, true);

    scheduledTypes.remove(jobType);
  }

  public final void scheduleWork(
          String tag,
          int rescheduleDelay,
          Constraints constraints,
          Data data,
          boolean recurring) {
    WorkManager workManager = getWorkManager();
    if (null != workManager) {

      SdkLogger.debug("PreferentialJobScheduler", "scheduleWork",
              "Scheduling work with tag: " + tag);

      // The scheduler's keys are put after the caller's data, so they overwrite same-named keys,
      // as when onWorkFinished passes back a finished job's input; is_immediate_work_key is true
      // only for a delay of 0.
      Data.Builder builder = new Data.Builder();
      if (data != null) {
        builder.putAll(data);
      }
      builder.putLong(
              "scheduledTimestamp", Clock.now());
      builder.putBoolean(
              "is_recurring_key", recurring);
      builder.putBoolean(
              "is_immediate_work_key", rescheduleDelay == 0);
      Data inputData = builder.build();
      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GallevoWorker.class)
              .addTag(tag)
              .setConstraints(constraints)
              .setInitialDelay(rescheduleDelay, TimeUnit.SECONDS)
              .setInputData(inputData)
              .build();
      // Unique work named by the tag with REPLACE drops any pending request under that tag, so
      // each tag has at most one queued request.
      workManager.beginUniqueWork(tag, ExistingWorkPolicy.REPLACE, request).enqueue();
    }
  }

  /*
   * Call when a job has finished. The finish time of the job is recorded and, unless its type was
   * cancelled through cancelAll(), its next recurring run is scheduled.
   */
  public void onWorkFinished(String tag, Data data) {
    // Both the regular and the required tag resolve to the same type, so either finishing records
    // the time and reschedules both.
    final JobType type = JobType.fromTag(tag);
    if (null == type) {
      return;
    }

    switch (type) {
      case UPLOAD:
        store.setLastUploadJobTimestamp(Clock.now());
        break;
      case CLEANUP:
        store.setLastCleanupJobTimestamp(Clock.now());
        break;
      case LAME_DUCK_WATERMARK:
        store.setLastLameDuckWatermarkTimestamp(Clock.now());
        break;
      case KILL_SWITCH_POLLER:
        store.setLastKillSwitchPollerTimestamp(Clock.now());
        break;
      case RESET_CONNECTIONS:
        store.setLastResetConnectionsTimestamp(Clock.now());
      default:
        break;
    }

    // The check of scheduledTypes happens when the posted Runnable runs, not when the job
    // finished; data must be non-null, and a missing recurring key counts as recurring.
    ZdHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        if (scheduledTypes.contains(type)) {
          return;
        }
        boolean recurring = data.getBoolean("is_recurring_key", true);
        if (recurring) {
          scheduleWork(type.getTag(), type.intervalSeconds, type.constraints, data, true);
          // The required-tag request waits twice the interval, 7200 s against 3600 s for UPLOAD;
          // since every finish replaces both requests, it fires only if neither request of the
          // type finishes first.
          scheduleWork(type.getRequiredTag(), type.intervalSeconds * 2,
                  type.requiredConstraints, data, true);
        }
      }
    });

  }

  public final WorkManager getWorkManager() {
    if (null == workManager) {
      try {
        // The no-argument getInstance throws IllegalStateException before WorkManager is
        // initialized; the field then stays null and the next call tries again.
        workManager = WorkManager.getInstance();
      } catch (IllegalStateException e) {
        SdkLogger.error("PreferentialJobScheduler", "getWorkManager", "Work " +
                "manager instance not yet initialized.");
      }
    }
    return workManager;
  }

  /**
   * Intervals are 3600 s for UPLOAD and LAME_DUCK_WATERMARK, 86 400 s for CLEANUP and
   * KILL_SWITCH_POLLER, and 900 s for RESET_CONNECTIONS; tags are built from the constant names,
   * so renaming a constant changes its tags.
   */
  public enum JobType {
    // gallevo_UPLOAD
    UPLOAD(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(),
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(), 60 * 60),

    // gallevo_CLEANUP
    @SuppressLint("NewApi")
    CLEANUP(new Constraints.Builder().setRequiresDeviceIdle(true).setRequiresCharging(true).build(),
            new Constraints.Builder().build(), 24 * 60 * 60),

    // gallevo_LAME_DUCK_WATERMARK
    LAME_DUCK_WATERMARK(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(),
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(), 60 * 60),

    // gallevo_KILL_SWITCH_POLLER
    KILL_SWITCH_POLLER(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(),
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(), 24 * 60 * 60),

    RESET_CONNECTIONS(new Constraints.Builder().build(),
            new Constraints.Builder().build(), 15 * 60);

    public final int intervalSeconds;
    public final Constraints constraints;
    public final Constraints requiredConstraints;

    JobType(Constraints constraints, Constraints requiredConstraints, int intervalSeconds) {
      this.intervalSeconds = intervalSeconds;
      this.constraints = constraints;
      this.requiredConstraints = requiredConstraints;
    }

    public static JobType fromTag(String tag) {
      try {
        // The longer prefix must be checked first, since required tags also start with
        // "gallevo_".
        if (tag.startsWith("gallevo_required_")) {
          // "gallevo_required_UPLOAD" and "gallevo_UPLOAD" both give UPLOAD; an unknown suffix
          // such as "gallevo_FOO" or an unprefixed tag gives null, while a null tag throws
          // NullPointerException.
          return JobType.valueOf(tag.substring("gallevo_required_".length()));
        } else if (tag.startsWith("gallevo_")) {
          return JobType.valueOf(tag.substring("gallevo_".length()));
        }
      } catch (IllegalArgumentException e) {
        // return null if tag does not resolve to a JobType
      }
      return null;
    }

    public String getTag() {
      return "gallevo_" + name();
    }

    public Constraints getRequiredConstraints() {
      return new Constraints(requiredConstraints);
    }

    public String getRequiredTag() {
      return "gallevo_required_" + name();
    }
  }

}
