package com.gallevo.sdk.core;

public class TimeWindowCalculator {

    // Three segment trackers.
    public SpeedSegmentTracker xAxis =
            new SpeedSegmentTracker();
    public SpeedSegmentTracker
            yAxis = new SpeedSegmentTracker();
    public SpeedSegmentTracker zAxis =
            new SpeedSegmentTracker();
    public GpsTracker result;

    /**
     * Finds the intersection of the series, if any
     *
     * @param series1, series element 1
     * @param series2, series element 2
     * @param series3, series element 3
     * @return range of intersection, if one exists,
     * null otherwise
     */
    public final GpsTracker computeWindow(GpsTracker series1,
                                       GpsTracker series2,
                                       GpsTracker series3) {
        // With any series missing there is no overlap.
        if (series1 == null || series2 == null || series3 == null) {
            return null;
        }
        // The overlap is the latest start to the earliest end. For ranges 0 to 10, 5 to 20 and 3
        // to 8 this gives 5 to 8.
        long startDate = Math.max(Math.max(series1.startTimestamp,
                series2.startTimestamp),
                series3.startTimestamp);
        long endDate = Math.min(Math.min(series1.endTimestamp,
                series2.endTimestamp),
                series3.endTimestamp);
        GpsTracker intersection = new GpsTracker();
        intersection.startTimestamp = startDate;
        intersection.endTimestamp = endDate;
        // Ranges that touch at a single timestamp count as an overlap of zero length.
        if (startDate <= endDate) {
            return intersection;
        } else {
            return null;
        }
    }
}
