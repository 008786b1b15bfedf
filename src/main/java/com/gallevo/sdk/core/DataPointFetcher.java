package com.gallevo.sdk.core;

import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataPointFetcher
{
    public final DataStore store;
    public final SdkConfig config;

    public DataPointFetcher(DataStore store, SdkConfig config) {
        this.store = store;
        this.config = config;
    }

    /**
     * Trips are read in store order and reading stops at the first trip that is not ANALYZED, so
     * later analyzed trips are skipped.
     */
    public List<? extends DataPoint> fetch(DataType type, long start, long end, int maxNumData) {
        if (type == DataType.TripSummary || type == DataType.Trip) {
            List<TripSummary> trips = new ArrayList<>();
            for (Trip trip : store.getTrips(start, end, maxNumData)) {
                if (trip.state == Trip.TripState.ANALYZED) {
                    TripSummary summary = TripHelper.buildTripSummary(trip, store);
                    summary.summaryOnly = Boolean.TRUE.equals(config.upload.summaryOnly);
                    String experimentId = config.experimentId;
                    if (experimentId == null) {
                        experimentId = null;
                    }
                    summary.experimentId = experimentId;
                    trips.add(summary);
                } else {
                    // we only care about trips that have already been analyzed
                    break;
                }
            }
            return trips;
        }
        // High frequency GPS is read as HighFreqGps data points.
        if (isGpsHighFrequency(type)) {
            return store.getDataPoints(HighFreqGps.class, start, end, maxNumData);
        }
        // GeoFence and unknown types both return an empty list; only unknown types are reported as
        // errors.
        @SuppressWarnings("all")
        Class<? extends DataPoint> dataClass = DataTypeRegistry.toDataClass(type);
        if (dataClass != null) {
            return store.getDataPoints(dataClass, start, end, maxNumData);
        } else if (type == DataType.GeoFence) {
            return Collections.emptyList();
        } else {
            ExceptionLogger.report(new IllegalStateException("Unable to fetch data points of unknown type: " + type.name()));
            return Collections.emptyList();
        }
    }

    /**
     * Returns DataPoints for the specified DataType between the start and end timestamps
     * using query chunking. This ensures that only a limited number of results are returned at a time.
     *
     * @param type The type of data to retrieve
     * @param dateRanges The list of date ranges to retrieve data for
     * @return The results of the query if the query was completed before the thread was interrupted,
     * or else an empty list
     */
    public List<? extends DataPoint> fetchForRanges(DataType type, List<TimeRange> dateRanges) {
        final int DEFAULT_PAGE_SIZE = 10000;
        @SuppressWarnings("all")
        Class<? extends DataPoint> dataClass = DataTypeRegistry.toDataClass(type);

        // High frequency GPS is read as HighFreqGps data points.
        if (isGpsHighFrequency(type)) {
            dataClass = HighFreqGps.class;
        }

        if (dataClass != null) {
            List<DataPoint> result = new ArrayList<>();
            int totalResults = 0;
            for (TimeRange dateRange : dateRanges) {
                // Clears the interrupt flag and drops any partial result.
                if (Thread.interrupted()) {
                    return Collections.emptyList();
                }

                // Each range asks only for the rows still allowed under the 10000 total. For
                // example, 9000 rows already gathered means the next range is limited to 1000.
                int numResultsRemaining = DEFAULT_PAGE_SIZE - totalResults;
                List<? extends DataPoint> dataPointsForRange = store.getDataPoints(dataClass, dateRange.start,
                        dateRange.end, numResultsRemaining);

                result.addAll(dataPointsForRange);
                totalResults += dataPointsForRange.size();

                if (totalResults >= DEFAULT_PAGE_SIZE) {
                    break;
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The high-frequency source is used only when the flag is exactly TRUE; null is treated as
     * off.
     */
    public final boolean isGpsHighFrequency(DataType type) {
        return DataType.GPS.equals(type) &&
                Boolean.TRUE.equals(config.misc.enableHighFreqGpsAndroid);
    }
}
