package com.gallevo.sdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;

import com.gallevo.sdk.GallevoDriveDetectionMode;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkSchedulerTest {
  private Context context;
  private GallevoSharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    SdkTestState.storeSetUpState(context, GallevoDriveDetectionMode.INSURANCE);
    prefs = GallevoSharedPreferences.getInstance(context);
  }

  /** The SDK keeps process-wide state in statics: none of it outlives the test. */
  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /**
   * A scheduled CLEANUP runs through WorkManager and GallevoWorker on the SDK's scheduler, is
   * recorded as finished, and runs again one interval (a day) later.
   */
  @Test
  public void scheduledCleanupRunsThroughWorkManagerAndReschedulesItself() throws Exception {
    WorkScheduler.getInstance(context).scheduleType(WorkScheduler.JobType.CLEANUP, Data.EMPTY, true);

    SdkTestState.runUntil(() -> prefs.getLastCleanupJobTimestamp() > 0);
    long firstRun = prefs.getLastCleanupJobTimestamp();
    assertTrue("the CLEANUP work ran and reported back", firstRun > 0);
    // The other copy (required and regular tag) has run, or was replaced, once a task queued
    // behind it on the scheduler's one thread runs; then both reschedules are on the SDK thread.
    AtomicBoolean drained = new AtomicBoolean();
    GallevoImpl.sInstance.getScheduler().launch(job -> drained.set(true));
    SdkTestState.runUntil(drained::get);
    // The reschedules are posted to the SDK thread, so it is idled before time moves on.
    SdkTestState.idleSdkThread();

    // The finished job rescheduled itself a day later (the SDK clock moves only with the loopers').
    long oneDay = Duration.ofDays(1).toMillis();
    // A day on the main looper makes the rescheduled work due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(oneDay));
    // Compared with >= because the work may run later than exactly one day after the first run.
    SdkTestState.runUntil(() -> prefs.getLastCleanupJobTimestamp() >= firstRun + oneDay);
    assertTrue(prefs.getLastCleanupJobTimestamp() >= firstRun + oneDay);
  }
}
