package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This step performs the following operations on the raw gps samples:
 * 1) Filters out all GPS samples with horizontal accuracy over 65m and 500ms samples.
 * 2) Computes speeds between various lags to remove outliers in GPS.
 * 3) Applies median filter to the speed data.
 * 4) Applies median filter on the positional data.
 */
@Deprecated
public class GpsSampleProcessor {
    public List<GPS> gpsPoints;

    public GpsSampleProcessor(List<GPS> gpsPoints) {
        this.gpsPoints = gpsPoints;
    }

    /**
     * @param index1            First GPS point.
     * @param index2            Second GPS point.
     * @param processedGpsPoint All valid GPS points.
     * @return Computed speed between two valid GPS points.
     */
    public static double speedBetween(int index1, int index2, List<GPS> processedGpsPoint) {
        // An out-of-range index gives 0, so near the ends of the list some lag entries are 0
        // rather than real speeds.
        if (Math.min(index1, index2) < 0 || Math.max(index1, index2) >= processedGpsPoint.size()) {
            return 0;
        }

        GPS point1 = processedGpsPoint.get(index1);
        GPS point2 = processedGpsPoint.get(index2);
        double distance = GallevoUtil.distanceMeters(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
        double time = (double) Math.abs(point2.timestamp - point1.timestamp) / 1000.0;

        // Returns speed in meters per second; -1 marks two points with the same timestamp.
        return (time > 0) ? (distance / time) : -1;
    }

    public List<LocationPoint> process() {
        // Constants
        final int MEDIAN_FILTER_LONG = 7;
        final int MEDIAN_FILTER_SHORT = 3;
        final int MAX_SPEED = 70;
        // Filter out points with high horizontal accuracy
        List<GPS> validPoints = new ArrayList<>();
        GPS lastValidGPS = null;
        for (GPS point : gpsPoints) {
            // A point is kept when its accuracy is at most 65 m and it is at least 500 ms after
            // the last kept point. Example: with points at 0, 300 and 600 ms, the 300 ms point is
            // dropped.
            if (!(point.horizontalAccuracy > 65) && (lastValidGPS == null || (point.timestamp - lastValidGPS.timestamp >= 500))) {
                validPoints.add(point);
                lastValidGPS = point;
            }
        }

        List<Double> computedSpeeds = new ArrayList<Double>();
        for (int i = 0; i < validPoints.size(); ++i) {
            // Calculate all speeds with +1 -1 +2 -2 lag
            // Note: Speed -1 to 70{MAX_SPEED} will be taken into account
            List<Double> speeds = new ArrayList<>();
            speeds.add(speedBetween(i, i + 1, validPoints));
            speeds.add(speedBetween(i - 1, i, validPoints));
            speeds.add(speedBetween(i, i + 2, validPoints));
            speeds.add(speedBetween(i - 2, i, validPoints));
            speeds.add(speedBetween(i - 1, i + 1, validPoints));
            speeds.add(speedBetween(i - 2, i + 1, validPoints));
            speeds.add(speedBetween(i - 1, i + 2, validPoints));
            speeds.add(speedBetween(i - 3, i, validPoints));
            speeds.add(speedBetween(i, i + 3, validPoints));
            speeds.add(speedBetween(i - 2, i + 2, validPoints));

            // Check if maximum speed calculated with lag is > 70
            double maxVal = Collections.max(speeds);
            // If any lag speed is above 70 m/s, the whole point is marked -1 instead of using the
            // median.
            double finalSpeed = maxVal > MAX_SPEED ? -1 : MedianFilter.median(speeds);
            computedSpeeds.add(finalSpeed);
        }

        // Median filter #1
        if (computedSpeeds.size() >= MEDIAN_FILTER_LONG) {
            MedianFilter medianFilter = new MedianFilter(MEDIAN_FILTER_LONG);
            computedSpeeds = medianFilter.movingMedian(computedSpeeds);
        }

        List<Double> rawSpeeds = new ArrayList<>();
        for (GPS point : validPoints) {
            // Raw speeds above 70 are marked -1, so the computed speed is used for those points.
            double rawSpeed = point.rawSpeed <= MAX_SPEED ? point.rawSpeed : -1;
            rawSpeeds.add(rawSpeed);
        }

        // Median filter #2
        if (rawSpeeds.size() >= MEDIAN_FILTER_SHORT) {
            MedianFilter medianFilter = new MedianFilter(MEDIAN_FILTER_SHORT);
            rawSpeeds = medianFilter.movingMedian(rawSpeeds);
        }

        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();
        for (GPS point : validPoints) {
            latitudes.add(point.latitude);
            longitudes.add(point.longitude);
        }

        // Median filter on latitude, longitude
        int MEDIAN_FILTER_POSITION = 5;
        // Position smoothing runs with no size check, unlike the speed filters.
        MedianFilter medianFilter = new MedianFilter(MEDIAN_FILTER_POSITION);
        List<Double> medianLatitudes = medianFilter.movingMedian(latitudes);
        List<Double> medianLongitudes = medianFilter.movingMedian(longitudes);

        List<LocationPoint> computedLocationPoints = new ArrayList<>();
        // Use either median filtered speed or computed speed based on the following conditions
        // Use computed speed only if raw speed is < 0
        for (int i = 0; i < rawSpeeds.size(); ++i) {
            // A negative raw speed, either unknown or too large, falls back to the lag-based
            // computed speed.
            double finalSpeed = rawSpeeds.get(i) < 0 ? computedSpeeds.get(i) : rawSpeeds.get(i);
            LocationPoint locationPoint = new LocationPoint();
            locationPoint.speed = finalSpeed;
            locationPoint.timestamp = validPoints.get(i).timestamp;
            locationPoint.latitude = medianLatitudes.get(i);
            locationPoint.longitude = medianLongitudes.get(i);
            computedLocationPoints.add(locationPoint);
        }
        return computedLocationPoints;
    }

    /**
     * Returns -1 when no points are left after filtering.
     */
    public double get99thPercentileSpeed() {
        List<LocationPoint> processedGpsPoints = process();
        if (processedGpsPoints.isEmpty()) {
            return -1;
        }
        Collections.sort(processedGpsPoints, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                LocationPoint point1 = (LocationPoint) o;
                LocationPoint point2 = (LocationPoint) o1;
                if (point1.speed < point2.speed) {
                    return -1;
                }
                else if (point1.speed == point2.speed) {
                    return 0;
                }
                return 1;
            }
        });
        double percentile = 99f;
        // Example: 50 points give index (int)(99*50/100) = 49, the largest value; 200 points give
        // index 198.
        int index = (int) ((percentile *(double)processedGpsPoints.size()) / 100f);
        LocationPoint p = processedGpsPoints.get(index);
        return p.speed;
    }
}
