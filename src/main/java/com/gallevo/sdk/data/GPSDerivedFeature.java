package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

/**
 * A feature derived from a trip's GPS fixes; a data type of the trip summary.
 */
public class GPSDerivedFeature extends DataPoint {

  public GPSDerivedFeature() {
  }

  @Override
  public int uploadSizeBytes() {
    // Fixed size counted for upload; this type declares no fields of its own.
    return 8;
  }
}
