package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.cpp.JDataSource;
import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.List;

// Holds the processing state of a detected trip.
public class TripDetectionState {
  // Data source feeding the trip listener.
  public JDataSource dataSource;
  // If we have detected a trip, this is the listener.
  public TripProcessor listener;
  // Whether this state is still active; cleared on drive timeout.
  public boolean active;
  public Context context;
  /**
   * Session database.
   */
  public DataStore session;

  public final Scheduler scheduler;
  // Start of the trip.
  public long startTime;
  // Taken from the listener when the drive times out.
  public boolean stopped;

  // Buffer of recent gps locations.
  public final SlidingTimeWindow<GPS> gpsBuffer;

  // Pending grid requests, cleared on drive timeout.
  public final List<GisGridRequest> pendingItems;

  public TripDetectionState(DataStore session, Scheduler scheduler,
                            long now, Context context) {
    // Keeps recent fixes within a window sized 120.
    this.gpsBuffer = new SlidingTimeWindow<GPS>(120, GPS.class);
    this.pendingItems = new ArrayList<GisGridRequest>();
    this.session = session;
    this.context = context;
    this.active = true;
    this.scheduler = scheduler;
    this.startTime = now;
  }

  /**
   * Ends the trip with the current time, records whether the listener was still active before
   * releasing it, then drops all per-trip references.
   */
  public void onDriveTimeout(GPS last_gps) {
    if (listener != null) {
      listener.endTrip(Clock.now(), last_gps, /* reason= */TripStopReason.DriveTimeout);
      // Read before release, since release may change the listener's state.
      this.stopped = listener.isActive();
      listener.release();
    }
    listener = null;
    active = false;
    dataSource = null;
    pendingItems.clear();
  };
}
