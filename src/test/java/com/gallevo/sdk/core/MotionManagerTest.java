/*
 * Registers a shadow accelerometer and gyroscope, feeds 29 accelerometer readings and then one
 * gyroscope reading, and captures the first "com.gallevo.sdk.Motion" broadcast whose gyroscope Z
 * is non-zero. With gravity along the x axis, the orientation must come out rolled by a quarter
 * turn. The manager is stopped before the assertions.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.data.Motion;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MotionManagerTest {

  /** The SDK keeps process-wide state in statics: none of it outlives the test. */
  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /**
   * The sampled motion carries the gyroscope readings and the orientation worked out from the
   * filtered accelerometer (a phone on its side: rolled by a quarter turn).
   */
  @Test
  public void sensorReadingsReachTheMotionBroadcast() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    // Robolectric's SensorManager starts with no sensors, so both are added for the manager to
    // find.
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(sensors).addSensor(accelerometer);
    shadowOf(sensors).addSensor(gyroscope);
    AtomicReference<Motion> sampled = new AtomicReference<>();
    LocalBroadcaster.getInstance(app).register(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        Motion motion = intent.getParcelableExtra(DataStore.DATA_POINT_EXTRA_KEY);
        // Samples sent before the gyroscope reading have gyroscope Z 0 and are skipped.
        // compareAndSet keeps only the first sample that carries the reading.
        if (motion.gyroscopeZ != 0) {
          sampled.compareAndSet(null, motion);
        }
      }
    }, new IntentFilter("com.gallevo.sdk.Motion"));
    MotionManager manager = ServiceFactories.factory.createMotionManager(app,
        DataStore.getInstance(app, SdkTestState.DRIVER_ID));

    manager.start();
    // The gravity filter needs 29 readings before it gives an estimate.
    for (int i = 0; i < 29; i++) {
      // 9.8 on x alone puts gravity along the device's x axis, as for a phone lying on its side.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(accelerometer).setValues(new float[] {9.8f, 0f, 0f}).build());
    }
    // The gyroscope's third value is Z, which is asserted below as 0.3.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(gyroscope).setValues(new float[] {0.1f, 0.2f, 0.3f}).build());
    SdkTestState.runUntil(() -> sampled.get() != null);
    // Stopped before asserting, so no further sensor callbacks overlap the checks.
    manager.stop();

    Motion motion = sampled.get();
    assertNotNull(motion);
    assertEquals(0.3, motion.gyroscopeZ, 1e-6);
    // Gravity along x gives a roll of ±π/2. abs accepts either sign, with a tolerance of 1e-3 rad.
    assertEquals(Math.PI / 2, Math.abs(motion.roll), 1e-3);
  }
}
