/*
 * Bundles the SDK key, driver id, drive detection mode and driver attributes that
 * GallevoInitializer.register passes on to set up the SDK. The main constructor rejects null for
 * the first three fields and starts with empty attributes. toJson and the JSONObject constructor
 * convert the object to and from JSON with the same four keys, nesting DriverAttributes through
 * its own toJson and JSON constructor. equals and hashCode cover all four fields.
 */
package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.core.SdkLogger;

public class GallevoConfiguration {

  public String                   sdkKey;

  public String                   driverId;

  public DriverAttributes         driverAttributes;

  public GallevoDriveDetectionMode driveDetectionMode;

  /**
   * Creates a configuration object.
   *
   * @param sdkKey SDK key. Must not be null.
   * @param driverId A unique user identifier for the driver. Must not be <code>null</code>.
   * @param driveDetectionMode Drive detection mode for the application. Must not be null.
   */
  public GallevoConfiguration(
      String sdkKey,
      String driverId,
      GallevoDriveDetectionMode driveDetectionMode) {
    // Each null argument throws NullPointerException before any field is set, so no partly built
    // object is returned.
    if (sdkKey == null) {
      throw new NullPointerException("sdkKey  must not be null");
    }
    if (driverId == null) {
      throw new NullPointerException("driverId  must not be null");
    }
    if (driveDetectionMode == null) {
      throw new NullPointerException("driveDetectionMode  must not be null");
    }
    driverAttributes = new DriverAttributes();
    this.sdkKey = sdkKey;
    this.driverId = driverId;
    this.driveDetectionMode = driveDetectionMode;
  }

  public DriverAttributes getDriverAttributes() {
    return driverAttributes;
  }

  public String getDriverId() {
    return driverId;
  }

  public String getSdkKey() {
    return sdkKey;
  }

  public GallevoDriveDetectionMode getDriveDetectionMode() {
    return driveDetectionMode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    GallevoConfiguration that = (GallevoConfiguration) o;

    if (sdkKey.equals(that.sdkKey) == false) { return false; }
    if (driverId.equals(that.driverId) == false) { return false; }
    if (driverAttributes != null ?
        driverAttributes.equals(that.driverAttributes) == false : that.driverAttributes != null) {
      return false;
    }
    return driveDetectionMode == that.driveDetectionMode;
  }

  public void setDriverAttributes(DriverAttributes driverAttributes) {
    // Null is replaced with an empty DriverAttributes rather than stored, because toJson calls
    // driverAttributes.toJson() without a null check.
    this.driverAttributes = driverAttributes != null ? driverAttributes : new DriverAttributes();
  }

  public void setDriveDetectionMode(GallevoDriveDetectionMode detectionMode) {
    this.driveDetectionMode = detectionMode;
  }

  @Override
  public int hashCode() {
    int result = sdkKey.hashCode();
    result = 31 * result + driverId.hashCode();
    result = 31 * result + (driverAttributes != null ? driverAttributes.hashCode() : 0);
    result = 31 * result + driveDetectionMode.hashCode();
    return result;
  }

  /**
   * Gets the configuration details in JSON format.
   *
   * @return JSON Object with the configuration details, or null on error.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("sdkKey", sdkKey);
      json.put("driverId", driverId);
      // The mode is stored by its constant name, which the JSON constructor turns back into the
      // enum with valueOf.
      json.put("driveDetectionMode", driveDetectionMode.name());
      // The attributes nest as the object from DriverAttributes.toJson, which holds the count and
      // the attribute map.
      json.put("driverAttributes", driverAttributes.toJson());
    } catch (JSONException e) {
      SdkLogger.debug("GallevoConfiguration", "toJson",
          "GallevoConfiguration.toJson() error: %s", e.getMessage());
      return null;
    }
    return json;
  }

  /**
   * Reverses toJson: a missing key throws JSONException, and a mode name with no matching constant
   * makes valueOf throw IllegalArgumentException.
   */
  public GallevoConfiguration (JSONObject jsonObject) throws JSONException {
    sdkKey = jsonObject.getString("sdkKey");
    driverId = jsonObject.getString("driverId");
    driveDetectionMode = GallevoDriveDetectionMode.valueOf(
        jsonObject.getString("driveDetectionMode")
    );
    driverAttributes = new DriverAttributes(jsonObject.getJSONObject("driverAttributes"));
  }
}
