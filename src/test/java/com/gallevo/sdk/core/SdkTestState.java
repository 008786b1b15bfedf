package com.gallevo.sdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import backend.BackendStandIns;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.Result;
import com.galrizo.boomrangdriver.MyGallevoBroadcastReceiver;
import com.galrizo.boomrangdriver.MyGallevoNotificationProvider;
import com.google.android.gms.location.PlayServicesFeed;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper. Robolectric gives each test a new Application, while the SDK keeps process-wide
 * state in statics: {@link #reset} drops it. {@link #storeSetUpState} writes what a setup that
 * passed the licence check leaves behind (tests never pass the check itself).
 */
public final class SdkTestState {

  public static final String DRIVER_ID = "driver-1";

  private SdkTestState() {
  }

  public static void reset() {
    // Each static is dropped so that it is built again against the current test's Application
    // rather than a previous one's.
    GallevoImpl.sInstance = null;
    DataStore.instance = null;
    GallevoUtil.appContext = null;
    WorkScheduler.scheduler = null;
    GallevoSharedPreferences.INSTANCE.preferences = null;
    GallevoSharedPreferences.reset();
  }

  /**
   * Runs what is due, closes the SDK's store and drops the work the SDK left for later (timeouts,
   * checks), which must not run in the next test; then {@link #reset}.
   */
  public static void closeSdk() {
    // Idled first so that work already posted finishes before the store under it is closed.
    idleSdkThread();
    shadowOf(Looper.getMainLooper()).idle();
    if (GallevoImpl.sInstance != null) {
      GallevoImpl.sInstance.getDataStore().close();
    }
    // Only now are pending callbacks dropped. Anything still queued is delayed work that would
    // otherwise run in the next test.
    ZdHandlers.dispatchHandler.removeCallbacksAndMessages(null);
    ZdHandlers.handler.removeCallbacksAndMessages(null);
    // reset comes last, since the close above needs sInstance.
    reset();
  }

  /**
   * A test rule: a temporary folder where the backend stand-ins, serving during the test, keep
   * what they receive.
   */
  public static final class BackendStore extends TemporaryFolder {
    private BackendStandIns backend;

    @Override
    protected void before() throws Throwable {
      // super.before() creates the folder first, so getRoot() has a directory to hand over.
      super.before();
      backend = BackendStandIns.start(new File("stubs/data"), getRoot());
    }

    @Override
    protected void after() {
      // Stopped before the folder is deleted, so nothing is written into it while it goes.
      backend.stop();
      super.after();
    }
  }

  /**
   * The device plugged in (on a device the battery state is a sticky broadcast).
   */
  public static void plugIn(Context context) {
    // Sticky, so a receiver registered later, or registerReceiver with a null receiver, still gets
    // this state.
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
  }

  /**
   * The preferences setup writes (driver, app classes, configuration, the SDK config and the time
   * of the last successful authentication) and the setup alarm that isSdkSetup looks for.
   */
  public static void storeSetUpState(Context context, GallevoDriveDetectionMode mode)
      throws IOException {
    storeSetUpState(context, mode, AutoStartMode.Default);
  }

  /**
   * The same, with the config's way of noticing that a drive may have started.
   */
  public static void storeSetUpState(Context context, GallevoDriveDetectionMode mode,
      AutoStartMode autoStartMode) throws IOException {
    storeSetUpState(context, mode, autoStartMode, 3);
  }

  /**
   * The same, with the SDK config's schema version (below 3 an app update fetches it again).
   */
  public static void storeSetUpState(Context context, GallevoDriveDetectionMode mode,
      AutoStartMode autoStartMode, int schemaVersion) throws IOException {
    Credentials.SdkKeyBuilder key = new Credentials.SdkKeyBuilder();
    key.setApplicationId("application-1");
    key.awsAccessKey = "access-key";
    key.awsSecretKey = "secret-key";
    key.awsRegion = "us-east-1";
    key.sqsUrl = "https://queue.sqs.example/1/driving-data";

    SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
    config.schemaVersion = schemaVersion;
    AutoStartConfig.Builder tripDetection = new AutoStartConfig.Builder();
    tripDetection.tripStartDetectionModeAndroid = autoStartMode;
    config.tripDetection = tripDetection.build();
    config.sdkKey = sdkKey(key.build());

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    prefs.setDriverId("hashed" + DRIVER_ID);
    prefs.setSdkConfigBytes(SdkConfigTest.toBytes(config.build()));
    prefs.setLastAuthenticationSuccessTimestamp(Clock.now());
    prefs.setAppIntentService(MyGallevoBroadcastReceiver.class);
    prefs.setNotificationProviderClass(MyGallevoNotificationProvider.class);
    prefs.setConfiguration(new GallevoConfiguration("stored-sdk-key", DRIVER_ID, mode));
    prefs.setSdkSetupInternally(true);
    prefs.setSdkSetupExternally(true);
    // Without this alarm isSdkSetup does not count the SDK as set up, whatever the preferences
    // say.
    GallevoUtil.setSetupAlarm(context);
  }

  /**
   * The SDK key as the SDK config carries it: the credentials, Base64-encoded.
   */
  public static String sdkKey(Credentials credentials) throws IOException {
    BufferTransport bytes = new BufferTransport();
    Credentials.ADAPTER.write(new BinaryProtocol(bytes), credentials);
    // NO_WRAP keeps the encoding on one line; the default flags would insert line breaks.
    return Base64.encodeToString(bytes.b.readByteArray(), Base64.NO_WRAP);
  }

  /**
   * The stored set-up state in AUTO_ON, with the location and activity permissions granted and the
   * SDK's services started, as after a restart.
   */
  public static void startAutoDetection(Context context, AutoStartMode autoStartMode)
      throws IOException {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION);
    storeSetUpState(context, GallevoDriveDetectionMode.AUTO_ON, autoStartMode);
    GallevoImpl.initializeServices(context);
    // Twice, so that work posted to the SDK thread while the first pass ran is run too.
    idleSdkThread();
    idleSdkThread();
  }

  /**
   * Starts a period-3 (manual) drive through the public API and feeds it a fix through Play
   * services, as the device reports it, until the app is told that the drive started.
   */
  public static TripManager startManualDriveWithAFix(Context context, double latitude,
      double longitude, float speed) throws InterruptedException {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    AtomicReference<Result> started = new AtomicReference<>();
    // The answer comes to the callback; await runs the main looper until it has arrived.
    Gallevo.startDriveWithPeriod3(context, "booking-9", started::set);
    assertTrue(await(started).isSuccess());
    TripManager tracker = GallevoImpl.sInstance.getTripManager();
    // The fix waits for active location updates, so there is a subscriber to deliver it to.
    runUntil(() -> tracker.locationUpdates != null && tracker.locationUpdates.updatesActive);
    Location fix = new Location("fused");
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setSpeed(speed);
    fix.setAccuracy(5f);
    fix.setTime(System.currentTimeMillis());
    PlayServicesFeed.location(fix);
    // Returns only once the drive_start broadcast reached the app, not merely once the drive was
    // requested.
    runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .anyMatch(intent -> "com.gallevo.sdk.drive_start".equals(intent.getAction())));
    return tracker;
  }

  /**
   * Runs the main looper until the SDK has answered (its work runs on its own thread).
   */
  public static Result await(AtomicReference<Result> answer) throws InterruptedException {
    awaitOnMainLooper(() -> answer.get() != null);
    return answer.get();
  }

  /**
   * Runs the main looper until the condition holds, at most 30 s (a setup includes an HTTPS
   * round trip), and fails if it never does.
   */
  public static void awaitOnMainLooper(BooleanSupplier done) throws InterruptedException {
    // The deadline is 30000 ms from now. Each pass idles the main looper, then sleeps 5 ms so that
    // the SDK's own thread can move on.
    long deadline = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    // Checked once more after the loop, so a condition met during the final pass still counts.
    if (!done.getAsBoolean()) {
      throw new AssertionError("no answer from the SDK");
    }
  }

  /**
   * Runs the SDK thread and the main looper until the condition holds, at most 10 s.
   */
  public static void runUntil(BooleanSupplier done) throws InterruptedException {
    // 1000 passes of at least 10 ms each, about 10 s. When time runs out it returns silently, so
    // callers assert afterwards, as SettingsManagerTest.check does.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(ZdHandlers.getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * Waits until the SDK thread has run everything posted to it so far.
   */
  public static void idleSdkThread() {
    shadowOf(ZdHandlers.getLooper()).idle();
  }
}
