/*
 * Turns raw accelerometer, rotation-vector and pressure readings into timestamped samples and
 * hands them to the active trip's processor. startMotionUpdates registers the three sensors and
 * stopMotionUpdates unregisters them. onSensorChanged builds each sample on the sensor thread,
 * then posts a Runnable through ZdHandlers that does the buffering. Each Runnable casts host to
 * ProcessorListener and drops the sample when no trip is active.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.RawAccelerometer;

public class RawMotionManager extends BaseMotionManager {

  private static final String TAG = "RawMotionManager";

  public interface Host {
  }

  /**
   * Every posted Runnable casts this to ProcessorListener, so any other Host implementation fails
   * with ClassCastException on the handler thread.
   */
  public Host host;

  public RawMotionManager(Context context, Host host) {
    super(context);
    this.host = host;
  }

  @Override
  public synchronized void startMotionUpdates() {
    SdkLogger.debug(TAG, "handleStart", "Started motion updates");

    // Periods are in microseconds: 0.01 s gives about 100 samples per second for the accelerometer
    // and rotation vector, and 0.2 s gives 5 per second for pressure.
    final int ACCELEROMETER_SAMPLE_PERIOD_MICROS = (int) (0.01f * MICROS_PER_SECOND);
    final int GYROSCOPE_SAMPLE_PERIOD_MICROS = (int) (0.01f * MICROS_PER_SECOND);
    final int BAROMETER_PERIOD_MICROS = (int) (0.2f * MICROS_PER_SECOND);

    registerSensor(Sensor.TYPE_ACCELEROMETER, ACCELEROMETER_SAMPLE_PERIOD_MICROS);
    registerSensor(Sensor.TYPE_ROTATION_VECTOR, GYROSCOPE_SAMPLE_PERIOD_MICROS);
    registerSensor(Sensor.TYPE_PRESSURE, BAROMETER_PERIOD_MICROS);
  }

  @Override
  public synchronized void stopMotionUpdates() {
    unregisterSensor();
    SdkLogger.debug(TAG, "handleStop", "Stopped motion updates");
  }

  @Override
  public synchronized void onSensorChanged(SensorEvent event) {
    // A reading with any NaN component is dropped whole rather than partly used.
    if (event == null || event.values == null || containsNaN(event.values))
      return;
    // SensorEvent timestamps are nanoseconds since boot; dividing by 1,000,000 gives milliseconds,
    // e.g. 5,000,000,000 ns becomes 5000 ms before conversion to wall time.
    long wallClockTimestamp = Clock.elapsedToWallTime(event.timestamp / 1000000);
    float[] eventValues = event.values;
    Runnable callback = null;
    final Context context = this.context;
    double[] eulerAngles;
    Barometer barometer;
    float q0, q1, q2, q3;
    float[] quaternion;

    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        final RawAccelerometer accelerometer = new RawAccelerometer();
        accelerometer.accelerationX = eventValues[0];
        accelerometer.accelerationY = eventValues[1];
        accelerometer.accelerationZ = eventValues[2];
        accelerometer.timestamp = wallClockTimestamp;

        callback = new Runnable() {
          @Override
          public void run() {
            ProcessorListener processorListener = (ProcessorListener) host;
            TripProcessor processor = processorListener.processor;
            if (processor.tripActive) {
              SensorBatchDispatcher motionProcessor = processor.eventRouter;
              // The flag true marks accelerometer rows in the buffer that orientation rows (false)
              // also fill, so either sensor can trigger the flush.
              motionProcessor.buffer.add(true, accelerometer.timestamp,
                  accelerometer.accelerationX, accelerometer.accelerationY, accelerometer.accelerationZ);
              if (motionProcessor.buffer.isFull()) {
                motionProcessor.flushBuffer();
              }
              processor.tripTypeDataCollector.accelerometerBuffer.add(new AccidentRawAccelerometer(accelerometer));
            }
          }
        };
        break;

      case Sensor.TYPE_ROTATION_VECTOR:

        quaternion = new float[4];
        // Android may or may not supply the scalar part at index 3. Without it, w = sqrt(1 − x² −
        // y² − z²), clamped to 0 when rounding makes it negative; x=0.6, y=z=0 gives 1 − 0.36 =
        // 0.64 and w = 0.8.
        if (eventValues.length >= 4) {
          quaternion[0] = eventValues[3];
        } else {
          // Need to calculate the real part of the quaternion
          quaternion[0] = 1.0f - eventValues[0] * eventValues[0] - eventValues[1] * eventValues[1]
              - eventValues[2] * eventValues[2];
          quaternion[0] = quaternion[0] > 0 ? (float) Math.sqrt(quaternion[0]) : 0;
        }
        quaternion[1] = eventValues[0];  // x
        quaternion[2] = eventValues[1];  // y
        quaternion[3] = eventValues[2];  // z

        eulerAngles = new double[3];
        // Convert the quaternion to roll, pitch and yaw
        q0 = quaternion[0];
        q1 = quaternion[1];
        q2 = quaternion[2];
        q3 = quaternion[3];
        // For the identity quaternion (1,0,0,0), roll is atan2(0,1) = 0, pitch is asin(0) = 0 and
        // yaw is 0.
        double roll = Math.atan2(2 * ((q0 * q2) + (q1 * q3)), -(q1 * q1) - (q2 * q2) + (q3 * q3) + (q0 * q0));
        double pitch = Math.asin(-2 * ((q2 * q3) - (q1 * q0)));
        double yaw = Math.atan2(2 * ((q0 * q3) + (q1 * q2)), -(q1 * q1) + (q2 * q2) - (q3 * q3) + (q0 * q0));
        eulerAngles[0] = roll;
        eulerAngles[1] = pitch;
        eulerAngles[2] = yaw;


        AccidentMotion.AccidentMotionBuilder builder = new AccidentMotion.AccidentMotionBuilder();
        builder.roll = eulerAngles[0];
        builder.pitch = eulerAngles[1];
        builder.yaw = eulerAngles[2];
        builder.timestamp = wallClockTimestamp;
        final AccidentMotion accidentMotion = builder.build();

        callback = new Runnable() {
          @Override
          public void run() {
            ProcessorListener processorListener = (ProcessorListener) host;
            TripProcessor processor = processorListener.processor;
            if (processor.tripActive) {
              processor.tripTypeDataCollector.motionBuffer.add(accidentMotion);
              SensorBatchDispatcher motionProcessor = processor.eventRouter;
              motionProcessor.buffer.add(false, accidentMotion.timestamp,
                  accidentMotion.roll, accidentMotion.pitch, accidentMotion.yaw);
              if (motionProcessor.buffer.isFull()) {
                motionProcessor.flushBuffer();
              }
            }
          }
        };
        break;

      case Sensor.TYPE_PRESSURE:
        barometer = new Barometer();
        barometer.pressure = eventValues[0];
        barometer.timestamp = wallClockTimestamp;
        callback = new Runnable() {
          @Override
          public void run() {
            ProcessorListener processorListener = (ProcessorListener) host;
            TripProcessor processor = processorListener.processor;
            if (processor.tripActive) {
              processor.dataStore.saveBarometer(barometer);
              SensorBatchDispatcher motionProcessor = processor.eventRouter;
              long timestamp = barometer.timestamp;
              double pressure = barometer.pressure;
              // The shared buffer is flushed on every pressure reading, full or not, before the
              // pressure sample goes to addSample.
              motionProcessor.flushBuffer();
              motionProcessor.tripProcessor.addSample(timestamp, pressure);
            }
          }
        };
        break;
    }
    // Sensor types other than the three handled leave callback null, so nothing is posted.
    if (callback != null) {
      ZdHandlers.post(context, callback);
    }
  }
}
