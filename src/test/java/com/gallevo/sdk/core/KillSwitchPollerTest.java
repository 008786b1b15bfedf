/*
 * Calls KillSwitchPoller.checkApplication directly on a stored, set-up SDK and moves Robolectric's
 * main-looper clock forward between calls to cross the 20-hour limit. The first refusal returns
 * SUCCESS and records a timestamp. A refusal 19 hours later changes neither that timestamp nor the
 * setup state. One more at 21 hours makes the SDK tear itself down. Static SDK state is cleared
 * before and after the test, and the rule keeps the backend running only for the test's duration.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.services.GallevoWorker.TaskOutcome;

import java.time.Duration;

import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily kill-switch poll against the authentication stand-in, which refuses every key: a
 * first refusal only starts the count, one more than 20 hours later tears the SDK down.
 */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchPollerTest {
  @Rule public SdkTestState.BackendStore backend = new SdkTestState.BackendStore();

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
  }

  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  @Test
  public void aKeyRefusedForMoreThanTwentyHoursTearsTheSdkDown() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SdkTestState.storeSetUpState(context, GallevoDriveDetectionMode.INSURANCE);
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    KillSwitchPoller poller = new KillSwitchPoller(context);

    // Each call gets a new Job with no parent.
    assertEquals(TaskOutcome.SUCCESS, poller.checkApplication(JobKt.Job(null)));
    // The timestamp is set only on the first refusal, and the 19-hour check below confirms that
    // later refusals keep it.
    long firstRefusal = prefs.getFirstAuthenticationFailureTimestamp();
    assertTrue(firstRefusal > 0);
    // Moves the clock forward 19 hours, which is still below the 20-hour limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(19));
    poller.checkApplication(JobKt.Job(null));
    // Runs whatever the poller posted to the SDK thread, so a teardown would already have happened
    // before the assertion.
    SdkTestState.idleSdkThread();
    assertTrue(GallevoImpl.isSdkSetup(context));
    assertEquals(firstRefusal, prefs.getFirstAuthenticationFailureTimestamp());

    // 19 + 2 = 21 hours since the first refusal, which is past the limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    poller.checkApplication(JobKt.Job(null));
    // Teardown happens on the SDK thread, so the loop runs until it finishes. runUntil returns
    // after 10 s even if the condition never holds, which is why the result is asserted again
    // below.
    SdkTestState.runUntil(() -> !GallevoImpl.isSdkSetup(context));

    assertFalse(GallevoImpl.isSdkSetup(context));
  }
}
