package com.gallevo.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Passes the GPS points of a trip to the trip processor, or buffers them while there is none, and
 * starts loading a {@link StopSignGrid} for every grid cell the trip enters for the first time.
 *
 * {@link TripDataHandler} {@link StopSignGrid}
 */
public final class StopSignViolationDetector extends TripDataHandler {
  final Context context;
  private final String driverId;
  final Scheduler scheduler;
  TripProcessor tripProcessor;
  final SlidingTimeWindow<GPS> gpsBuffer;
  final ArrayList<StopSignGrid> stopSignCandidates;
  boolean active;

  public StopSignViolationDetector(
      Context context,
      String driverId,
      Scheduler scheduler,
      DataStore dataStore,
      long tripStartTimestamp,
      boolean active) {

    super(dataStore, tripStartTimestamp, active);
    this.context = context;
    this.driverId = driverId;
    this.scheduler = scheduler;
    // Buffers GPS points of the last 120 units of the sliding window while there is no trip
    // processor.
    this.gpsBuffer = new SlidingTimeWindow<>(120, GPS.class);
    this.stopSignCandidates = new ArrayList<>();
    // Always starts active, whatever the active argument says; only checkTimeout clears it.
    this.active = true;
  }

  void logDebug(String method, String message) {
    SdkLogger.debug("StopSignViolationDetector", method, message);
  }

  @Override
  public void processGps(GPS gps) {
    if (!this.active) {
      return;
    }

    // Points go straight to the processor when one exists and are buffered otherwise.
    if (tripProcessor != null) {
      tripProcessor.processGps(gps);
    } else {
      gpsBuffer.add(gps);
    }

    Collection<StopSignGrid> stopSignCandidates = this.stopSignCandidates;
    boolean doesContain = false;
    /* The grid cell of a point is its floored latitude and longitude. A new grid is created only
     * when no candidate covers the cell of this point yet.
     */
    for (Object element : stopSignCandidates) {
      BaseGrid stopSignViolation = (BaseGrid) element;
      boolean gridExists = false;
      // Example: latitude 37.8 and longitude -122.4 fall in cell (37, -123), since floor rounds
      // toward negative infinity.
      if (stopSignViolation.gridLat == (long) Math.floor(gps.latitude)
          && stopSignViolation.gridLong == (long) Math.floor(gps.longitude)) {
        gridExists = true;
      }
      if (gridExists) {
        doesContain = true;
        break;
      }
    }
    // Each cell is loaded at most once per trip, because the candidate is added before loading
    // starts.
    if (!doesContain) {
      StopSignGrid stopSignViolation = new StopSignGrid(gps, this.driverId);
      this.stopSignCandidates.add(stopSignViolation);
      GallevoSharedPreferences scp = GallevoSharedPreferences.getInstance(context);
      GallevoConfiguration zc = scp.getConfiguration();
      String apiKey = zc.getSdkKey();
      Context context = this.context;
      DataStore dataStore = this.dataStore;
      SQLiteDatabase database = dataStore.database;
      Scheduler scheduler = this.scheduler;
      GridFetchCallback2 gc = new GridFetchCallback2(this, stopSignViolation);
      stopSignViolation.loadGrid(context, new StopSignGridTable(context, database, driverId), scheduler, apiKey, gc);
    }
  }

  @Override
  public void processMotion(Motion motion) {
  }

  @Override
  public void checkTimeout(long currentTimestamp) {
    if (tripProcessor != null) {
      // Ends the trip as a drive timeout before the native processor is released; the order
      // matters because release comes after endTrip.
      tripProcessor.endTrip(currentTimestamp, null, TripStopReason.DriveTimeout);
    }

    CTripProcessor processor = this.tripProcessor;
    if (processor != null) {
      processor.release();
    }
    this.tripProcessor = null;
    // After this, processGps ignores all points and the candidates are cleared.
    this.active = false;
    this.stopSignCandidates.clear();
  }
}
