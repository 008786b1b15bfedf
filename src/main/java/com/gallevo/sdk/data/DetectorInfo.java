/*
 * A data point for the detector behind a trip's results. Its equality and hash combine the
 * inherited DataPoint comparison with all four of its own fields, so two records match only when
 * detector id, production flag, model environment and model id all agree. Its upload size estimate
 * grows with the lengths of the two id strings.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.EndpointRole;

/**
 * Which detector (and model) ran for a trip, and whether its results are production ones.
 */
public class DetectorInfo extends DataPoint {

  public static final String LOG_TAG = "DetectorInfo";

  public String detectorId;

  public boolean isProd;

  public EndpointRole modelEnvironment;

  public String modelId;

  public DetectorInfo() {
  }

  /**
   * Leaves modelEnvironment and modelId null; callers assign them afterwards if known.
   */
  public DetectorInfo(String detectorId, long timestamp, boolean isProd) {
    this.detectorId = detectorId;
    this.timestamp = timestamp;
    this.isProd = isProd;
  }

  @Override
  public int uploadSizeBytes() {
    // Sixteen fixed bytes plus one per character of each id, with a null id counting zero; e.g.
    // detectorId "abc" and a null modelId give 16 + 3 = 19.
    return 16 + (detectorId != null ? detectorId.length() : 0)
        + (modelId != null ? modelId.length() : 0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // An exact class check, so an instance of a subclass never equals a DetectorInfo.
    if (o == null || DetectorInfo.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    DetectorInfo that = (DetectorInfo) o;

    if (isProd != that.isProd) return false;
    if (modelEnvironment != that.modelEnvironment) return false;
    if (detectorId != null ? !detectorId.equals(that.detectorId) : that.detectorId != null)
      return false;
    return modelId != null ? modelId.equals(that.modelId) : that.modelId == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (detectorId != null ? detectorId.hashCode() : 0);
    result = 31 * result + (isProd ? 1 : 0);
    result = 31 * result + (modelEnvironment != null ? modelEnvironment.hashCode() : 0);
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    return result;
  }
}
