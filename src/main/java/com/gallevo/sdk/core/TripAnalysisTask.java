package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

public class TripAnalysisTask extends PostTripAnalyzer.LockReleaser {
  public final DataStore dataStore;
  public final Trip trip;
  public final Context context;

  public TripAnalysisTask(PostTripAnalyzer analyzer, Trip trip, DataStore dataStore,
      Context context) {
    super(null);
    this.trip = trip;
    this.dataStore = dataStore;
    this.context = context;
  }

  @Override
  public void run() {
    // The trip is stored as ANALYZED before scoring, so a failed score leaves it analyzed without
    // a score.
    trip.state = Trip.TripState.ANALYZED;
    dataStore.updateTrip(trip);

    // If the call below fails,
    // the trip state will remain 'analyzed' but not calculate trip score value.
    TripHelper.calculateTripScore(context, trip, dataStore);
  }
}
