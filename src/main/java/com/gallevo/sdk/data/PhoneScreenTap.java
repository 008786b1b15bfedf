package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.ObjectBuilder;

/**
 * This data point contains the angle of a screen tap and a flag set if the tap happened
 * inside the application.
 */
public class PhoneScreenTap extends DataPoint {

  public static class Builder extends ObjectBuilder {

    public int angle;
    public boolean inApp;
    public long timestamp;

    @Override
    public DataPoint build() {
      // The builder's fields start at zero and false, so a build with no fields set yields a tap
      // at timestamp 0 with angle 0 outside the app.
      return new PhoneScreenTap(timestamp, angle, inApp);
    }
  }

  @Keep
  public static Class<?> getBuilderClass() {
    return Builder.class;
  }

  public final int angle;
  public final boolean inApp;

  public static final String LOG_TAG = "PhoneScreenTap";

  /**
   * Creates an instance of PhoneScreenTap.
   *
   * @param timestamp timestamp of the tap
   * @param angle the angle of the tap
   * @param inApp whether the tap happened inside the application
   */
  public PhoneScreenTap(long timestamp, int angle, boolean inApp) {
    this.timestamp = timestamp;
    this.angle = angle;
    this.inApp = inApp;
  }

  @Override
  public int uploadSizeBytes() {
    // 8 (timestamp) + 4 (angle) + 1 (boolean)
    return 13;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass instance is never equal to a PhoneScreenTap, which keeps
    // equals symmetric.
    if (o == null || PhoneScreenTap.class != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    PhoneScreenTap that = (PhoneScreenTap) o;
    return angle == that.angle
        && inApp == that.inApp;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The base hash comes first, then each field is folded in with the usual multiplier of 31.
    result = 31 * result + angle;
    result = 31 * result + (inApp ? 1 : 0);
    return result;
  }
}
