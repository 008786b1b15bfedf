/*
 * Wraps a byte payload with a timestamp. Its upload size is the 8 timestamp bytes plus the payload
 * length, so 24 payload bytes count as 32 and a null payload as 8.
 */
package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.core.DataPoint;

/**
 * Raw speed limit data.
 */
public class SpeedLimitDataPoint extends DataPoint {

  public byte[] speedLimitData;

  public static final String LOG_TAG = "SpeedLimitDataPoint";

  @Keep
  public SpeedLimitDataPoint() {
  }

  public SpeedLimitDataPoint(long timestamp, byte[] speedLimitData) {
    this.timestamp = timestamp;
    // The caller's array is stored itself, not copied.
    this.speedLimitData = speedLimitData;
  }

  @Override
  public int uploadSizeBytes() {
    int uploadSize = 8;
    uploadSize += speedLimitData != null ? speedLimitData.length : 0;
    return uploadSize;
  }
}
