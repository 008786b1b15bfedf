package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

/**
 * Task that replays the data of a trip through the post trip analyzer.
 */
public class TripPersistTask implements Runnable {
    public final PostTripAnalyzer analyzer;
    public final DataStore dataStore;
    public final Trip trip;

    public TripPersistTask(PostTripAnalyzer analyzer, DataStore dataStore,
                           Trip trip) {
        this.analyzer = analyzer;
        this.dataStore = dataStore;
        this.trip = trip;
    }

    @Override
    public void run() {
        // Replays the trip through the analyzer, passing null and false for the last two
        // arguments.
        analyzer.replayTripData(dataStore,  trip,
                null, false);
    }
}
