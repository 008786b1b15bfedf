/*
 * Records which motion and location sensors the device has, keyed by name, each with an
 * "available" flag plus optional attributes. detect asks SensorManager for the default sensor of
 * each type, and the package manager for the GPS feature. It records everything through putSensor,
 * and the is* helpers read the flags back. Only the accelerometer gets an extra attribute, its
 * maximum range as text.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SensorAvailability {
  /**
   * Maps each sensor name to a map holding "available" as a Boolean and any attribute strings.
   */
  public Map<String, Map<String, Object>> sensors = new HashMap<String, Map<String, Object>>();

  public static SensorAvailability detect(Context context) {
    SensorAvailability capabilities = new SensorAvailability();


    SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

    {
      Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accelerometer != null) {
        double maxRange = accelerometer.getMaximumRange();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("maxRange",
        new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US)).format(maxRange));
        capabilities.putSensor("accelerometer", true, attributes);
      } else {
        capabilities.putSensor("accelerometer", false, null);
      }
    }


    capabilities.putSensor("magnetometer",
    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null, null);

    capabilities.putSensor("gravity", 
    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null, null);

    capabilities.putSensor("gyroscope", 
    sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null, null);

    capabilities.putSensor("proximity", 
    sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null, null);

    capabilities.putSensor("gps", 
    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS), null);

    return capabilities;
  }

  /**
   * Replaces any earlier entry for the same name. Attribute keys sit next to "available", so an
   * attribute named "available" would overwrite the flag.
   */
  public final void putSensor(String sensor, boolean available, Map<String, String> attributes) {
    Map<String, Object> sensorObject = new HashMap<String, Object>();
    sensorObject.put("available", available);
    if (attributes != null) {
      sensorObject.putAll(attributes);
    }

    sensors.put(sensor, sensorObject);
  }

  @SuppressWarnings("unchecked")
  public final boolean isAvailable(final String sensor) {
    // Only names already stored by detect or putSensor can be queried; any other name gives a null
    // map and a NullPointerException.
    return (Boolean)sensors.get(sensor).get("available");
  }

  public boolean isAccelerometerAvailable() {
    return isAvailable("accelerometer");
  }

  public boolean isGpsAvailable() {
    return isAvailable("gps");
  }

  public boolean isGyroscopeAvailable() {
    return isAvailable("gyroscope");
  }

  @Override
  public int hashCode() {
    return sensors.hashCode();
  }
}
