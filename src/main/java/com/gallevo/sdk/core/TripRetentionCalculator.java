/*
 * Computes how long stored data may be kept: non-trip data by a day count and trip data by a
 * cutoff timestamp derived from accumulated drive time. Both read their defaults from
 * DatastoreConfig. Both take the first ConfigOverride that has the relevant limit set and a data
 * type matching the class.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TripRetentionCalculator {

  public static final long TEN_MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(10);
  public Context context;
  public DataStore driveDatabase;

  public TripRetentionCalculator(Context context, DataStore driveDatabase) {
    this.context = context;
    this.driveDatabase = driveDatabase;
  }

  public static long getNonTripRetentionMillis(DatastoreConfig config, Class<? extends DataPoint> clazz) {
    short retentionDays = config.maxDefaultNonTripRetentionDays;
    List<ConfigOverride> customDataTypes = config.customDataTypesCleanupAndroid;
    if (customDataTypes != null) {
      // Later matching overrides are ignored; a null override list keeps the default.
      for (ConfigOverride cfg : customDataTypes) {
        if (cfg.maxNonTripRetentionDays != null &&
            cfg.dataType != null &&
            cfg.dataType.equals(DataTypeRegistry.toDataType(clazz))) {
          retentionDays = cfg.maxNonTripRetentionDays;
          break;
        }
      }
    }
    // E.g. 7 days gives 604,800,000 ms.
    return TimeUnit.DAYS.toMillis(retentionDays);
  }

  public final long getTripCutoffTimestamp(
      ArrayList<Trip> trips,
      DatastoreConfig config,
      Class<? extends DataPoint> clazz,
      long firstUnprocessedTimestamp) {

    short retentionHours = config.maxDefaultTripDataRetentionHours;
    List<ConfigOverride> customDataTypes = config.customDataTypesCleanupAndroid;

    if (customDataTypes != null) {
      for (ConfigOverride cfg : customDataTypes) {
        if (cfg.maxTripDataRetentionHours != null &&
            cfg.dataType != null &&
            cfg.dataType.equals(DataTypeRegistry.toDataType(clazz))
        ) {
          retentionHours = cfg.maxTripDataRetentionHours;
          break;
        }
      }
    }

    int secondsWithTripData = 0;

    // Walk the trips from the end of the list.
    int i = trips.size() - 1;
    // Stays 0 when the summed drive time never exceeds the retention, including for an empty list.
    long tripCutoffTimestamp = 0;
    // Sums drive time from the last list entry backwards until it exceeds the retention in
    // seconds; the cutoff is just before the end of the trip that crossed it. E.g. 1 hour (3600 s)
    // with drive times 1000, 2000, 3000: after the last trip the sum is 3000, after the middle one
    // 5000, so the cutoff is the middle trip's timestampEnd - 1.
    for (; i >= 0; i--) {
      secondsWithTripData += trips.get(i).driveTime;
      long retentionSeconds = TimeUnit.HOURS.toSeconds(retentionHours);
      if (secondsWithTripData > retentionSeconds) {
        tripCutoffTimestamp = trips.get(i).timestampEnd - 1;
        break;
      }
    }

    // Do not go past the first unprocessed timestamp, if given.
    if (firstUnprocessedTimestamp != -1) {
      // Math.min can only move the cutoff earlier; -1 means no limit applies.
      tripCutoffTimestamp = Math.min(tripCutoffTimestamp, firstUnprocessedTimestamp);
    }

    return tripCutoffTimestamp;
  }
}
