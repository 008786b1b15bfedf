/*
 * Events are usually made through Builder, which fixes type, detector id, start timestamp and
 * production flag at construction and lets end time, severity, data and locations be filled in
 * before build. Equality identifies an event by the DataPoint comparison plus type, detector id
 * and end time only, so severity, data, flag and coordinates do not affect it. Two size estimates
 * exist: the plain one ignores data, while the accident one adds the data length.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.DrivingEvent;

/**
 * A driving event detected during a trip: its type, the detector that found it, its time span and
 * start and end locations, a severity (a SignalQuality value) and detector data as JSON.
 */
public class Event extends DataPoint {

  public static final String LOG_TAG = "Event";

  public DrivingEvent eventType;

  public String eventDetectorId;

  public long timestampEnd;

  public boolean prod;

  public int severity;

  public String data;

  public double latitudeStart;

  public double longitudeStart;

  public double latitudeEnd;

  public double longitudeEnd;

  public Event() {
  }

  /**
   * Stores every argument as given; note that timestamp (start) comes before timestampEnd, and the
   * four coordinates come last in start-then-end, latitude-then-longitude order.
   */
  public Event(DrivingEvent eventType, String eventDetectorId, long timestamp, long timestampEnd,
               boolean prod, int severity, String data, double latitudeStart,
               double longitudeStart, double latitudeEnd, double longitudeEnd) {
    this.eventType = eventType;
    this.eventDetectorId = eventDetectorId;
    this.timestamp = timestamp;
    this.timestampEnd = timestampEnd;
    this.prod = prod;
    this.severity = severity;
    this.data = data;
    this.latitudeStart = latitudeStart;
    this.longitudeStart = longitudeStart;
    this.latitudeEnd = latitudeEnd;
    this.longitudeEnd = longitudeEnd;
  }

  /**
   * Fixed fields (type, times, flags, four coordinates) plus the detector id; the data is left out.
   */
  @Override
  public int uploadSizeBytes() {
    // E.g. a 10-character detector id gives 64 + 10 = 74 bytes; a null id gives 64.
    return 64 + (eventDetectorId != null ? eventDetectorId.length() : 0);
  }

  /**
   * An accident event is uploaded with its data, which carries the accident id and details.
   */
  public int uploadSizeBytesForAccident() {
    // E.g. 74 bytes for the base plus 200 characters of data gives 274; null data adds nothing.
    return uploadSizeBytes() + (data != null ? data.length() : 0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || Event.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    Event that = (Event) o;

    // Beyond the inherited comparison, only end time, type and detector id count, so two
    // detections of the same span by the same detector are equal even if their severity, data or
    // locations differ.
    if (timestampEnd != that.timestampEnd) return false;
    if (eventType != that.eventType) return false;
    return eventDetectorId != null ? eventDetectorId.equals(that.eventDetectorId) : that.eventDetectorId == null;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so events that are equal also hash alike.
    int result = super.hashCode();
    result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
    result = 31 * result + (eventDetectorId != null ? eventDetectorId.hashCode() : 0);
    // Folds the 64-bit end time into an int by XORing its high and low halves.
    result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // Coordinates are left out of the text.
    return "Event{eventType=" + eventType + ", eventDetectorId=" + eventDetectorId
        + ", timestamp=" + timestamp + ", timestampEnd=" + timestampEnd + ", prod=" + prod
        + ", severity=" + severity + ", data=" + data + "}";
  }

  public static class Builder {
    private final DrivingEvent eventType;
    private final String eventDetectorId;
    private final long timestamp;
    private final boolean prod;
    private double latitudeStart;
    private double longitudeStart;
    private double latitudeEnd;
    private double longitudeEnd;

    public String data;

    public int severity;

    public long timestampEnd;

    /**
     * Start values are final; the public fields stay open for direct assignment before build.
     */
    public Builder(DrivingEvent eventType, String eventDetectorId, long timestamp, boolean prod) {
      this.eventType = eventType;
      this.eventDetectorId = eventDetectorId;
      this.timestamp = timestamp;
      this.prod = prod;
      // The end defaults to the start, so an event built without setting timestampEnd spans zero
      // time.
      this.timestampEnd = timestamp;
    }

    /**
     * Copies every field of an existing event, so a caller can change, say, severity and build a
     * modified copy.
     */
    public Builder(Event event) {
      this(event.eventType, event.eventDetectorId, event.timestamp, event.prod);
      this.data = event.data;
      this.severity = event.severity;
      this.timestampEnd = event.timestampEnd;
      this.latitudeStart = event.latitudeStart;
      this.longitudeStart = event.longitudeStart;
      this.latitudeEnd = event.latitudeEnd;
      this.longitudeEnd = event.longitudeEnd;
    }

    public Builder setStartLocation(double latitude, double longitude) {
      this.latitudeStart = latitude;
      this.longitudeStart = longitude;
      return this;
    }

    public Builder setEndLocation(double latitude, double longitude) {
      this.latitudeEnd = latitude;
      this.longitudeEnd = longitude;
      return this;
    }

    /**
     * Each call makes a new Event from the current builder values; the builder can be reused.
     */
    public Event build() {
      return new Event(eventType, eventDetectorId, timestamp, timestampEnd, prod, severity, data,
          latitudeStart, longitudeStart, latitudeEnd, longitudeEnd);
    }
  }
}
