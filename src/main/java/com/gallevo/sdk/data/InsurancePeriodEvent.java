package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.TripBoundary;
import com.gallevo.sdk.core.TripPeriod;

/**
 * This data point marks the start or the end of an insurance period.
 */
public class InsurancePeriodEvent extends DataPoint {

  public TripPeriod period;
  public TripBoundary boundary;

  public InsurancePeriodEvent() {
  }

  /**
   * Creates an instance of InsurancePeriodEvent.
   *
   * @param period the insurance period
   * @param timestamp when the period started or ended
   * @param boundary whether the period started or ended
   */
  public InsurancePeriodEvent(TripPeriod period, long timestamp, TripBoundary boundary) {
    // timestamp is the field inherited from DataPoint.
    this.timestamp = timestamp;
    this.period = period;
    this.boundary = boundary;
  }

  @Override
  public int uploadSizeBytes() {
    // 8 (timestamp) + 4 (period) + 4 (boundary)
    return 16;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass instance is never equal to this type and equals stays
    // symmetric.
    if (o == null || InsurancePeriodEvent.class != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    InsurancePeriodEvent that = (InsurancePeriodEvent) o;
    // Enum values compare by identity; a null field equals only null.
    return period == that.period
        && boundary == that.boundary;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields equals compares, so equal events get equal hash codes.
    int result = super.hashCode();
    result = 31 * result + (period != null ? period.hashCode() : 0);
    result = 31 * result + (boundary != null ? boundary.hashCode() : 0);
    return result;
  }
}
