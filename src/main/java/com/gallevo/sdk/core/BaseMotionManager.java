/*
 * Base for sensor listeners: subclasses supply startMotionUpdates and stopMotionUpdates, and start
 * and stop wrap them with the started flag so a repeated call does nothing. registerSensor and
 * unregisterSensor attach and detach this listener, with sensor events delivered on the handler
 * taken from SensorUpdateHandler, which every instance shares.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public abstract class BaseMotionManager implements SensorEventListener {

  /**
   * Sensor rates for registerSensor are in microseconds, so one event per second is 1,000,000.
   */
  public static final int MICROS_PER_SECOND = (int) Math.pow(10, 6);
  private static final String TAG = "BaseMotionManager";

  public Context context;

  public SensorManager sensorManager;
  public Handler handler;

  public boolean started;

  public BaseMotionManager(Context context) {
    // Keeps only the application context, so a passed-in activity or service is not held by this
    // manager.
    this.context = context.getApplicationContext();
    this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    this.handler = SensorUpdateHandler.handler;
  }

  public abstract void startMotionUpdates();

  public abstract void stopMotionUpdates();

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {
  }

  /**
   * Registers this listener for the default sensor of the type at the given microsecond rate. The
   * result is false when registration fails, for example when the device has no sensor of that
   * type.
   */
  public synchronized boolean registerSensor(int type, int rateInMicroSecond) {
    return sensorManager.registerListener(this, sensorManager.getDefaultSensor(type),
        rateInMicroSecond, handler);
  }

  public synchronized void unregisterSensor() {
    // Detaches this listener from every sensor it was registered for, so a subclass using several
    // sensors stops all of them with one call.
    sensorManager.unregisterListener(this);
  }

  /**
   * Returns true at the first NaN; an empty array gives false.
   */
  public boolean containsNaN(float[] values) {
    for (float v : values) {
      if (Float.isNaN(v)) {
        return true;
      }
    }
    return false;
  }

  public synchronized boolean isStarted() {
    return this.started;
  }

  /**
   * The flag is set only after startMotionUpdates returns, so if that throws, the manager still
   * counts as stopped and a later start tries again.
   */
  public void start() {
    if (this.isStarted()) {
      return;
    }

    this.startMotionUpdates();
    this.started = true;
    SdkLogger.debug(TAG, "start", String.format("%s:Started motion updates", this.getClass()));
  }

  public void stop() {
    if (!this.isStarted()) {
      return;
    }

    this.stopMotionUpdates();
    this.started = false;
  }
}
