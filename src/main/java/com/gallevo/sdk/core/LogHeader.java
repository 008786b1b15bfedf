/*
 * Builds a header from the current runtime, or from another header with new application and user
 * ids, or parses one from a JSON line. writeTo serializes it as a single JSON line tagged with
 * log_version 1, and parse accepts only lines that carry that key. equals and hashCode cover the
 * nine descriptive fields but not the log version. This lets a stored header be compared with the
 * current runtime's.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the runtime that wrote a log file: one JSON line at the start of every file. A file
 * whose header differs from the current runtime's is archived before new entries are written.
 */
public class LogHeader {
  public final String buildVersion;
  public final String deviceVersion;
  public final String deviceType;
  public final String installationId;
  public final String packageName;
  public final String applicationId;
  public final String userId;
  public final String appVersion;
  public final String driverId;

  /** The header of the current runtime. */
  public LogHeader(Context context) {
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    // The build version is a fixed string and is not read from the runtime.
    buildVersion = "android-6.0.0";
    deviceVersion = AndroidApiHelper.osVersion;
    // The device type is formed as manufacturer, a hyphen, then model.
    deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    installationId = GallevoUtil.getAndroidId(context);
    packageName = context.getPackageName();
    applicationId = prefs.getApplicationKey();
    userId = GallevoUtil.getUserId();
    appVersion = GallevoUtil.getAppVersion(context, packageName);
    driverId = prefs.getDriverId();
  }

  /** A copy of a header with the application and user ids replaced. */
  public LogHeader(LogHeader header, String applicationId, String userId) {
    buildVersion = header.buildVersion;
    deviceVersion = header.deviceVersion;
    deviceType = header.deviceType;
    installationId = header.installationId;
    packageName = header.packageName;
    this.applicationId = applicationId;
    this.userId = userId;
    appVersion = header.appVersion;
    driverId = header.driverId;
  }

  private LogHeader(JSONObject json) {
    buildVersion = optString(json, Field.BUILD_VERSION);
    deviceVersion = optString(json, Field.DEVICE_VERSION);
    deviceType = optString(json, Field.DEVICE_TYPE);
    installationId = optString(json, Field.INSTALLATION_ID);
    packageName = optString(json, Field.PACKAGE_NAME);
    applicationId = optString(json, Field.APPLICATION_ID);
    userId = optString(json, Field.USER_ID);
    appVersion = optString(json, Field.APP_VERSION);
    driverId = optString(json, Field.DRIVER_ID);
  }

  private static String optString(JSONObject json, Field field) {
    // In org.json, isNull is true both for a missing key and for JSON null, so either gives null
    // here instead of the empty string optString would return.
    return json.isNull(field.key) ? null : json.optString(field.key);
  }

  /**
   * Reads a header line; a JSON line that is not a header (no log version) gives null.
   */
  public static LogHeader parse(String line) throws JSONException {
    JSONObject json = new JSONObject(line);
    // Only the presence of the key is checked, and its value is not compared with 1.
    if (!json.has(Field.LOG_VERSION.key)) {
      return null;
    }
    return new LogHeader(json);
  }

  /** Writes the header as one JSON line. */
  public void writeTo(Writer writer) throws IOException {
    JSONObject json = new JSONObject();
    try {
      // org.json's put with a null value removes the key, so a null among these first five fields
      // is simply left out, and parse reads it back as null.
      json.put(Field.BUILD_VERSION.key, buildVersion);
      json.put(Field.DEVICE_VERSION.key, deviceVersion);
      json.put(Field.DEVICE_TYPE.key, deviceType);
      json.put(Field.INSTALLATION_ID.key, installationId);
      json.put(Field.PACKAGE_NAME.key, packageName);
      // These four fields write an explicit JSON null, so the key is present even when the value
      // is absent.
      json.put(Field.APPLICATION_ID.key, applicationId == null ? JSONObject.NULL : applicationId);
      json.put(Field.USER_ID.key, userId == null ? JSONObject.NULL : userId);
      json.put(Field.APP_VERSION.key, appVersion == null ? JSONObject.NULL : appVersion);
      json.put(Field.DRIVER_ID.key, driverId == null ? JSONObject.NULL : driverId);
      json.put(Field.LOG_VERSION.key, 1);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    // Any newline is replaced so the header stays exactly one line, followed by a single newline
    // terminator.
    writer.write(json.toString().replace('\n', ' '));
    writer.write('\n');
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LogHeader)) {
      return false;
    }
    LogHeader that = (LogHeader) other;
    // A header parsed from disk compares equal to the runtime's when all nine values match, with
    // nulls equal to nulls.
    return Objects.equals(buildVersion, that.buildVersion)
        && Objects.equals(deviceVersion, that.deviceVersion)
        && Objects.equals(deviceType, that.deviceType)
        && Objects.equals(installationId, that.installationId)
        && Objects.equals(packageName, that.packageName)
        && Objects.equals(applicationId, that.applicationId)
        && Objects.equals(userId, that.userId)
        && Objects.equals(appVersion, that.appVersion)
        && Objects.equals(driverId, that.driverId);
  }

  @Override
  public int hashCode() {
    // The same nine fields as equals are hashed, which keeps the two consistent.
    return Objects.hash(buildVersion, deviceVersion, deviceType, installationId, packageName,
        applicationId, userId, appVersion, driverId);
  }

  /** The JSON keys of a header and of a log file's upload key. */
  public enum Field {
    BUILD_VERSION("build_version"),
    DEVICE_VERSION("device_version"),
    DEVICE_TYPE("device_type"),
    INSTALLATION_ID("installation_id"),
    PACKAGE_NAME("package_name"),
    APPLICATION_ID("application_id"),
    USER_ID("user_id"),
    APP_VERSION("app_version"),
    DRIVER_ID("driver_id"),
    /**
     * The file timestamp, level and uploaded-by keys are not written in a header by this class.
     */
    FILE_START_TIMESTAMP("file_start_timestamp"),
    FILE_END_TIMESTAMP("file_end_timestamp"),
    LEVEL("level"),
    UPLOADED_BY("uploaded_by"),
    LOG_VERSION("log_version");

    public final String key;

    Field(String key) {
      this.key = key;
    }
  }
}
