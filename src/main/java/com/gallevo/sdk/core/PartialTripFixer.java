/*
 * Finds the newest stored partial trip that no saved trip has superseded. While no trip manager
 * exists, it then either schedules a PARTIAL_TRIP task to resume that trip or clears the
 * partial-trip flag when none qualifies. An instance holds a fixed now, so its GPS lookups only
 * consider points before that moment. It also measures how long ago an auto-start partial trip
 * last had a GPS point at a plausible speed.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;

import java.util.List;

/**
 * PartialTripFixer looks up the last partial trip on process start and measures
 * the time since its last valid GPS.
 */
public class PartialTripFixer {

  public final Context context;
  public final DataStore driveDatabase;
  public final GallevoSharedPreferences driveStore;
  public final Scheduler scheduler;
  // Fixing of partial trip only considers GPSs before now.
  public final long now;

  public static void fix(Context context) {
    GallevoImpl gallevo = GallevoImpl.getInstance(context);

    if (gallevo == null) {
      return;
    }

    // Nothing is done while a trip manager exists.
    if (gallevo.getTripManager() == null) {
      PartialTrip partialTrip = getLastValidPartialTrip(
          gallevo.getDataStore(),
          Clock.now()
      );

      if (partialTrip != null) {
        SdkLogger.debug(
            "PartialTripFixer",
            "handlePartialTripOnProcessStart",
            "Partial trip found on external api or baseSetUp receiver call"
        );

        // Auto-start and other partial trips differ only in the first argument passed to
        // scheduleTask, 4 versus 2.
        if (partialTrip.isAutoStart()) {
          gallevo.scheduleTask(
              4,
              UserState.PARTIAL_TRIP,
              null,
              new ActivityTransition(partialTrip.tripStartReason)
          );
        } else {
          gallevo.scheduleTask(
              2,
              UserState.PARTIAL_TRIP,
              null,
              new ActivityTransition(partialTrip.tripStartReason)
          );
        }
      } else {
        // No valid partial trip remains, so the stored flag is reset.
        gallevo.getSharedPreferences().setPartialTripExists(false);
      }
    }
  }

  public static PartialTrip getLastValidPartialTrip(DataStore driveDatabase, long now) {
    // Asks for at most one partial trip in the range 0 to now - 1, newest first, so the list holds
    // either nothing or the latest trip strictly before now.
    List<PartialTrip> partialTrips = driveDatabase.getDataPoints(
        PartialTrip.class, 0L, now - 1, 1, DataStore.SortOrder.DESC);

    PartialTrip mostRecentPartialTrip = partialTrips.isEmpty() ? null : partialTrips.get(0);

    if (mostRecentPartialTrip == null) {
      return null;
    } else if (!driveDatabase.getTrips(
        mostRecentPartialTrip.timestamp, Clock.now(), 1).isEmpty()) {
      // Handling old partial trip.
      SdkLogger.debug(
          "PartialTripFixer",
          "getLastValidPartialTrip",
          "Partial trips are old. Ignoring them"
      );
      // A stored trip between the partial trip's timestamp and the current clock means the partial
      // trip was already followed by a saved trip, so it is dropped as stale.
      return null;
    }
    return mostRecentPartialTrip;
  }

  public PartialTripFixer(
      Context context,
      DataStore driveDatabase,
      GallevoSharedPreferences driveStore,
      Scheduler scheduler,
      long now) {
    // The application context is kept instead of the one passed in.
    this.context = context.getApplicationContext();
    this.driveDatabase = driveDatabase;
    this.driveStore = driveStore;
    this.scheduler = scheduler;
    this.now = now;
  }

  public static boolean isRecent(PartialTrip partialTrip) {
    // True when the partial trip's timestamp is at most 5,400,000 ms (90 minutes) before the
    // current clock; a timestamp exactly 90 minutes old still counts.
    return Clock.now() - partialTrip.timestamp <= 5400000L;
  }

  // Returns the last GPS when installed, else the last GPS with a plausible driving speed.
  public GPS selectGps(List<GPS> gpss, boolean isInstalled) {
    GPS mostRecentGps = null;
    if (isInstalled) {
      if (!gpss.isEmpty()) {
        mostRecentGps = gpss.get(gpss.size() - 1);
      }
    } else {
      for (int i = 0; i < gpss.size(); i++) {
        GPS gps = gpss.get(i);
        // Keeps the last point in list order whose speed lies within 2.2351999… to 100 inclusive,
        // e.g. speeds 1.0, 5.0, 150.0 select the 5.0 point. A NaN speed passes the first test but
        // fails the second, so it is skipped. An empty or fully filtered list yields null.
        if (!(gps.estimatedSpeed > 100.0) &&
            gps.estimatedSpeed >= 2.2351999282836914) {
          mostRecentGps = gps;
        }
      }
    }
    return mostRecentGps;
  }

  public Long getTimeSinceLastGps(PartialTrip partialTrip) {
    if (!partialTrip.isAutoStart()) {
      // Non-auto-start trips get -1 without any database query.
      return -1L;
    }
    // Get non-noisy GPS from db for auto start case.
    List<GPS> partialTripGpss = driveDatabase.getGpsPoints(partialTrip.timestamp, now - 1, -1);
    // Passing false applies the speed filter rather than simply taking the last point.
    GPS mostRecentGps = selectGps(partialTripGpss, false);

    // E.g. now = 1000 and last qualifying GPS at 400 gives 600; with no qualifying GPS the result
    // is now itself.
    return (mostRecentGps != null) ? now - mostRecentGps.timestamp : now;
  }
}
