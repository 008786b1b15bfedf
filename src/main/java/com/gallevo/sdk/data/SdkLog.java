/*
 * Builds a log record that pairs a message with the device name, OS API level and a fixed SDK
 * build string, plus the calling component's class and method names. newSdkLog is the factory that
 * fills every string field. Records made through it therefore have the non-null strings that
 * equals and hashCode dereference without checks.
 */
package com.gallevo.sdk.data;

import android.os.Build;

import com.gallevo.sdk.core.Clock;
import com.gallevo.sdk.core.DataPoint;

/**
 * Carries an SDK log message.
 */
public class SdkLog extends DataPoint {

  public String buildVersion;
  public String deviceType;
  public String deviceVersion;
  public int level;
  public String message;
  public String componentClass;
  public String componentMethod;

  public static final String LOG_TAG = "SdkLog";

  /**
   * Creates a new instance of Sdklog
   * Message is trimmed to maximum 128 characters
   * componentClass is trimmed to 64 characters
   * componentMethod is trimmed to 64 characters
   */
  public static SdkLog newSdkLog(final int level, final String message,
                                 final String componentClass, final String componentMethod) {
    // Every argument string must be non-null, since length() is called on each of them.
    final SdkLog log = new SdkLog();
    log.buildVersion = "android-6.0.0";
    // deviceType joins manufacturer and model with a hyphen.
    log.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    // The numeric API level is stored as decimal text, so 33 becomes "33".
    log.deviceVersion = Integer.toString(Build.VERSION.SDK_INT);
    log.level = level;
    // The cut happens before trim, so leading spaces use up part of the 128 characters and the
    // stored message can end up shorter. The component names are only cut, never trimmed.
    log.message = message.substring(0, Math.min(message.length(), 128)).trim();
    log.componentClass = componentClass.substring(0, Math.min(componentClass.length(), 64));
    log.componentMethod = componentMethod.substring(0, Math.min(componentMethod.length(), 64));
    log.timestamp = Clock.now();
    return log;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || SdkLog.class != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    SdkLog sdkLog = (SdkLog) o;
    // All string fields are compared with equals() directly, so a record with any null string
    // throws here instead of returning false.
    return level == sdkLog.level && buildVersion.equals(sdkLog.buildVersion) &&
        deviceVersion.equals(sdkLog.deviceVersion) && deviceType.equals(sdkLog.deviceType) &&
        componentClass.equals(sdkLog.componentClass) &&
        componentMethod.equals(sdkLog.componentMethod) && message.equals(sdkLog.message);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + buildVersion.hashCode();
    result = 31 * result + deviceVersion.hashCode();
    result = 31 * result + deviceType.hashCode();
    result = 31 * result + componentClass.hashCode();
    result = 31 * result + componentMethod.hashCode();
    result = 31 * result + level;
    result = 31 * result + message.hashCode();
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    return 598;
  }
}
