/*
 * Bundles the data about one trip: the Trip record, its events and trail points, an optional
 * insight, speed-limit query points and raw speed-limit bytes, plus detector lists and flags.
 * asMapForUpload builds a nested map by calling asMapForUpload or asObjectForUpload on each child.
 * equals and hashCode cover the same eleven fields after the DataPoint fields. isPartOfTripSummary
 * tells which data point classes belong to this bundle.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.SpeedLimitPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upload object containing all data about a trip.
 */
public class TripSummary extends DataPoint {

  public static final String LOG_TAG = "TripSummary";

  public Trip trip;

  public List<Event> events;

  public List<TripTrail> tripTrail;

  public TripInsight tripInsight;

  public List<SpeedLimitPoint> speedLimitQueryPoints;

  public boolean summaryOnly;

  public String experimentId;

  public int tripSummaryVersion;

  public byte[] speedLimitData;

  public List<DetectorInfo> prodDetectors;

  public List<DetectorInfo> nonProdDetectors;

  public TripSummary() {
  }

  @Override
  public int uploadSizeBytes() {
    // 150 * 1024 = 153600, a fixed figure that does not depend on how many events or trail points
    // are held.
    return 150 * 1024; // 150Kb
  }

  public int getMaxNumEventsToUpload() {
    // Nothing in this class trims events or tripTrail to these counts; the getters only report the
    // caps.
    return 600;
  }

  public int getMaxNumTripTrailsToUpload() {
    return 6666;
  }

  /**
   * Method to find whether a data point belongs to TripSummary data points.
   * @param p type of data point
   * @return true if the data point is to be included in TripSummary.
   */
  public static boolean isPartOfTripSummary(Class<? extends DataPoint> p) {
    // Compares Class objects by identity, so a subclass of any of these six types returns false.
    return p == TripSummary.class
        || p == Trip.class
        || p == Event.class
        || p == TripTrail.class
        || p == GPSDerivedFeature.class
        || p == SpeedLimitDataPoint.class;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // trip, events and tripTrail are dereferenced without null checks, so all three must be set
    // before calling.
    Map<String, Object> mapRepresentation = new HashMap<>();
    mapRepresentation.put("trip", trip.asMapForUpload());
    List<Object> eventsForUpload = new ArrayList<>();
    for (Event event : events) {
      eventsForUpload.add(event.asMapForUpload());
    }
    mapRepresentation.put("events", eventsForUpload);
    List<Object> tripTrailForUpload = new ArrayList<>();
    for (TripTrail trail : tripTrail) {
      tripTrailForUpload.add(trail.asMapForUpload());
    }
    mapRepresentation.put("trail", tripTrailForUpload);
    // A null or empty list omits the key entirely, whereas an empty events or trail list still
    // produces an empty list.
    if (speedLimitQueryPoints != null && !speedLimitQueryPoints.isEmpty()) {
      List<Object> speedLimitPointsForUpload = new ArrayList<>();
      for (SpeedLimitPoint speedLimitPoint : speedLimitQueryPoints) {
        speedLimitPointsForUpload.add(speedLimitPoint.asObjectForUpload());
      }
      mapRepresentation.put("speed_limit_query_points", speedLimitPointsForUpload);
    }
    if (tripInsight != null) {
      mapRepresentation.put("trip_insight", tripInsight.asMapForUpload());
    }
    // These four keys are always present; experimentId and speedLimitData may map to null, which
    // HashMap accepts.
    mapRepresentation.put("summary_only", summaryOnly);
    mapRepresentation.put("experimentId", experimentId);
    mapRepresentation.put("trip_summary_version", tripSummaryVersion);
    // The byte array goes into the map as it is, without any encoding here.
    mapRepresentation.put("speed_limit_data", speedLimitData);

    // Unlike speed-limit points, an empty detector list is still written as an empty list; only
    // null omits the key.
    if (prodDetectors != null) {
      List<Object> prodDetectorsForUpload = new ArrayList<>();
      for (DetectorInfo detectorInfo : prodDetectors) {
        prodDetectorsForUpload.add(detectorInfo.asMapForUpload());
      }
      mapRepresentation.put("prod_detectors", prodDetectorsForUpload);
    }

    if (nonProdDetectors != null) {
      List<Object> nonProdDetectorsForUpload = new ArrayList<>();
      for (DetectorInfo detectorInfo : nonProdDetectors) {
        nonProdDetectorsForUpload.add(detectorInfo.asMapForUpload());
      }
      mapRepresentation.put("non_prod_detectors", nonProdDetectorsForUpload);
    }
    return mapRepresentation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || TripSummary.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    TripSummary that = (TripSummary) o;

    // The lists are compared element by element in order, so the same events in a different order
    // make two summaries unequal.
    if (summaryOnly != that.summaryOnly) return false;
    if (tripSummaryVersion != that.tripSummaryVersion) return false;
    if (trip != null ? !trip.equals(that.trip) : that.trip != null) return false;
    if (events != null ? !events.equals(that.events) : that.events != null) return false;
    if (tripTrail != null ? !tripTrail.equals(that.tripTrail) : that.tripTrail != null)
      return false;
    if (tripInsight != null ? !tripInsight.equals(that.tripInsight) : that.tripInsight != null)
      return false;
    if (speedLimitQueryPoints != null ? !speedLimitQueryPoints.equals(that.speedLimitQueryPoints) : that.speedLimitQueryPoints != null)
      return false;
    if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null)
      return false;
    // Arrays.equals compares byte contents and treats two nulls as equal, whereas equals on arrays
    // would only check identity.
    if (!Arrays.equals(speedLimitData, that.speedLimitData)) return false;
    if (prodDetectors != null ? !prodDetectors.equals(that.prodDetectors) : that.prodDetectors != null)
      return false;
    return nonProdDetectors != null ? nonProdDetectors.equals(that.nonProdDetectors) : that.nonProdDetectors == null;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (trip != null ? trip.hashCode() : 0);
    result = 31 * result + (events != null ? events.hashCode() : 0);
    result = 31 * result + (tripTrail != null ? tripTrail.hashCode() : 0);
    result = 31 * result + (tripInsight != null ? tripInsight.hashCode() : 0);
    result = 31 * result + (speedLimitQueryPoints != null ? speedLimitQueryPoints.hashCode() : 0);
    result = 31 * result + (summaryOnly ? 1 : 0);
    result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
    result = 31 * result + tripSummaryVersion;
    // Hashes the array contents to match Arrays.equals above, giving 0 for null.
    result = 31 * result + Arrays.hashCode(speedLimitData);
    result = 31 * result + (prodDetectors != null ? prodDetectors.hashCode() : 0);
    result = 31 * result + (nonProdDetectors != null ? nonProdDetectors.hashCode() : 0);
    return result;
  }
}
