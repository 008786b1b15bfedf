/*
 * Copies the device's sensor availability, probed once by SensorAvailability.detect, into the
 * inherited CSensors flags at construction; gravity, magnetometer and proximity are looked up by
 * name rather than through dedicated getters.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.CSensors;

public class SensorSetup extends CSensors {
  public SensorSetup(Context context) {

    SensorAvailability sensorAvailability = SensorAvailability.detect(context);
    setAccelerometerAvailable(sensorAvailability.isAccelerometerAvailable());
    setGpsAvailable(sensorAvailability.isGpsAvailable());
    setGravityAvailable(sensorAvailability.isAvailable("gravity"));
    setGyroscopeAvailable(sensorAvailability.isGyroscopeAvailable());
    setMagnetometerAvailable(sensorAvailability.isAvailable("magnetometer"));
    setProximityAvailable(sensorAvailability.isAvailable("proximity"));
  }
}
