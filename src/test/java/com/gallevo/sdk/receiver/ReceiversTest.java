/*
 * Hands intents straight to the SDK's broadcast receivers, as the system would, then checks what
 * each receiver leaves behind: alarms in the shadow AlarmManager, whether the SDK is still set up,
 * and whether drive detection has started. Every test begins and ends with SdkTestState.reset, so
 * static SDK state never carries over. deliver attaches a pending result, calls onReceive, waits
 * until that result is finished, and drains the SDK thread, so the assertions see settled state.
 * alarmsFor narrows the shadow's scheduled alarms to those whose PendingIntent targets one
 * receiver class.
 */
package com.gallevo.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.location.Location;
import android.os.SystemClock;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.AutoStartMode;
import com.gallevo.sdk.core.BaseSetupReceiverHandlers;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.SdkTestState;
import com.gallevo.sdk.core.UserState;
import com.google.android.gms.location.PlayServicesFeed;

import backend.BackendStandIns;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The SDK's receivers, reached as the system reaches them. (The activity receiver starting drive
 * detection is the first step of DrivePipelineTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Application app;
  private AlarmManager alarmManager;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  }

  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /** Delivers the intent to a new receiver as the system does, with a result to finish. */
  private BroadcastReceiver.PendingResult deliver(BroadcastReceiver receiver, Intent intent)
      throws InterruptedException {
    // Result code 0, no data or extras, neither ordered nor sticky. The receiver needs a pending
    // result set so that goAsync hands one back for it to finish later.
    BroadcastReceiver.PendingResult result =
        new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
    receiver.setPendingResult(result);
    receiver.onReceive(app, intent);
    ShadowBroadcastPendingResult shadow = Shadow.extract(result);
    // Polls every 5 ms for up to 20 s of wall time. A receiver that never finishes returns at the
    // deadline and then fails the finished() assertion.
    long deadline = System.currentTimeMillis() + 20000;
    while (!shadow.getFuture().isDone() && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    // Runs whatever the receiver posted to the SDK thread before the caller asserts on alarms or
    // set-up state.
    SdkTestState.idleSdkThread();
    return result;
  }

  private static boolean finished(BroadcastReceiver.PendingResult result) {
    return ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone();
  }

  private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
    List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
    // Keeps only the alarms whose saved intent names the given receiver class, so counts ignore
    // alarms armed for other receivers.
    alarms.removeIf(alarm -> !new ComponentName(app, receiver).equals(
        shadowOf(alarm.operation).getSavedIntent().getComponent()));
    return alarms;
  }

  @Test
  public void setupAlarmArmsItselfAgainAndFinishesTheBroadcast() throws Exception {
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    // Storing the set-up has already armed a SetupReceiver alarm (get(0) would throw otherwise).
    // Cancelling it shows that the single alarm found afterwards was armed by the receiver itself.
    alarmManager.cancel(alarmsFor(SetupReceiver.class).get(0).operation);

    BroadcastReceiver.PendingResult result =
        deliver(new SetupReceiver(), new Intent(app, SetupReceiver.class));

    assertTrue(finished(result));
    List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(SetupReceiver.class);
    assertEquals(1, alarms.size());
    // 364 × 86,400,000 ms is 364 days, so the re-armed alarm must lie more than that past now on
    // the elapsed-realtime clock.
    assertTrue(alarms.get(0).getTriggerAtMs() > SystemClock.elapsedRealtime() + 364L * 86400000L);
    assertTrue(GallevoImpl.isSdkSetup(app));
  }

  @Test
  public void wakeupAlarmIsSetForFifteenMinutesWhileNoDriveIsTracked() throws Exception {
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.AUTO_OFF);

    BroadcastReceiver.PendingResult result =
        deliver(new WakeupReceiver(), new Intent(app, WakeupReceiver.class));

    assertTrue(finished(result));
    List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(WakeupReceiver.class);
    assertEquals(1, alarms.size());
    long delay = alarms.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
    // The trigger must fall after 840,000 ms (14 min) and no later than 900,000 ms (15 min) from
    // now.
    assertTrue(delay > 14 * 60000L && delay <= 15 * 60000L);
  }

  @Test
  public void packageReplacedStartsTheServicesOfAStoredSetUp() throws Exception {
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    // As in the setup-alarm test, the existing alarm is removed, so the count of one below proves
    // that the package-replaced path armed it again.
    alarmManager.cancel(alarmsFor(SetupReceiver.class).get(0).operation);

    BroadcastReceiver.PendingResult result = deliver(new GallevoPackageReplacedReceiver(),
        new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

    assertTrue(finished(result));
    assertEquals(1, alarmsFor(SetupReceiver.class).size());
    assertEquals(1, alarmsFor(WakeupReceiver.class).size());
  }

  @Test
  public void packageReplacedTearsDownWhenTheAppReceiverNoLongerLoads() throws Exception {
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    // Stores a class name for the app receiver that cannot be loaded, then resets the preferences
    // instance before the broadcast.
    GallevoSharedPreferences.getInstance(app).preferences.edit()
        .putString("gallevo_app_intent_service", "com.galrizo.boomrangdriver.Removed").commit();
    GallevoSharedPreferences.reset();

    BroadcastReceiver.PendingResult result = deliver(new GallevoPackageReplacedReceiver(),
        new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

    assertTrue(finished(result));
    assertFalse(GallevoImpl.isSdkSetup(app));
    assertNull(GallevoImpl.getInstance(app));
  }

  @Test
  public void packageReplacedFetchesAnOldConfigAgainAndTearsDownWhenTheKeyIsRefused()
      throws Exception {
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE, AutoStartMode.Default, 2);
    // Backend replies come from stubs/data and records land in the temporary folder; the single
    // line in auth/attempts.jsonl shows exactly one auth attempt.
    BackendStandIns backend = BackendStandIns.start(new File("stubs/data"), folder.getRoot());
    try {
      deliver(new GallevoPackageReplacedReceiver(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
      // Tear-down ends after the broadcast has finished, so the backend stays up until the SDK
      // instance has been cleared.
      SdkTestState.runUntil(() -> GallevoImpl.sInstance == null);
    } finally {
      backend.stop();
    }
    assertEquals(1, Files.readAllLines(
        new File(folder.getRoot(), "auth/attempts.jsonl").toPath()).size());
    assertNull(GallevoImpl.getInstance(app));
    assertNull(GallevoSharedPreferences.getInstance(app).getConfiguration());
  }

  @Test
  public void passiveFixesOfAMovingPhoneStartDriveDetection() throws Exception {
    SdkTestState.startAutoDetection(app, AutoStartMode.FallbackNoPowerLocation);

    // 10 m/s northwards for seven minutes, a fix every 20 s.
    for (int i = 0; i < 21 && GallevoImpl.sInstance.getTripManager() == null; i++) {
      // 0.0018° of latitude is about 200 m, so each 20 s step matches the stated 10 m/s. 21 steps
      // make seven minutes, and the loop stops early once a trip manager exists.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
      Location location = new Location("passive");
      location.setLatitude(48.0 + i * 0.0018);
      location.setLongitude(11.0);
      location.setSpeed(10f);
      location.setAccuracy(10f);
      location.setTime(System.currentTimeMillis());
      // Wall time and elapsed time both follow the advanced clock, so the SDK sees the fixes 20 s
      // apart.
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      PlayServicesFeed.location(location);
      // Runs the main looper, the setup handler's looper and the SDK thread in turn, so each fix
      // is processed before the next one is fed.
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(BaseSetupReceiverHandlers.handler.getLooper()).idle();
      SdkTestState.idleSdkThread();
    }

    assertNotNull(GallevoImpl.sInstance.getTripManager());
    // Detection starting leaves the trip state machine in MAYBE_IN_DRIVE.
    assertEquals(UserState.MAYBE_IN_DRIVE,
        GallevoImpl.sInstance.getTripManager().stateMachine.currentState.getState());
  }
}
