package com.gallevo.sdk.core;

import android.content.Context;

import androidx.work.Data;

/**
 * Work that follows a successful setup, on the SDK looper: the drive callbacks the app has not
 * handled yet are sent again, the settings are checked, and the periodic jobs are scheduled.
 */
public class PostSetupTask implements Runnable {
  public final Context context;

  public PostSetupTask(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    // Nothing runs without an SDK instance.
    if (gallevo == null) {
      return;
    }
    GallevoUtil.dispatchPendingCallbacks(context);
    gallevo.getSettings().maybeExecuteCompleteSettingsCheck(context, null);
    GallevoUtil.maybeInit(context, gallevo.getScheduler());
    WorkScheduler workScheduler = WorkScheduler.getInstance(context);
    // Every job type is scheduled on each run, with empty input data.
    for (WorkScheduler.JobType jobType : WorkScheduler.JobType.values()) {
      workScheduler.scheduleType(jobType, Data.EMPTY, false);
    }
    GallevoUtil.maybeLogPowerSaveMode(context);
  }
}
