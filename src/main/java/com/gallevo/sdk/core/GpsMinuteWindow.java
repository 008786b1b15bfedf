/*
 * Groups smoothed GPS fixes into one-minute buckets and tracks the largest straight-line distance
 * between the mean positions of the buckets held in a sliding time window. addGps fills the
 * current bucket; when a fix falls outside it, the bucket's mean is computed, the bucket is pushed
 * into the window if it had samples, a new bucket aligned to whole minutes from the old start is
 * opened, and, once the configured window has passed since construction, maxDistance is
 * recomputed.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.List;

public class GpsMinuteWindow {
  /**
   * -1 means no distance has been computed yet, or fewer than two buckets were in the window.
   */
  public double maxDistance = -1.0d;
  public long maxDistanceTimestamp = -1;
  public final SlidingTimeWindow<MinuteBucket> buckets;
  public MinuteBucket currentBucket;
  public final long startTimestamp;
  public final int windowSeconds;

  private static final long MILLIS_IN_MINUTES = 60 * 1000;

  private class LocationSample implements Timestamped {
    public double latitude;
    public double longitude;
    public long timestamp;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  private class MinuteBucket implements Timestamped {
    public List<LocationSample> samples;
    public long startTimestamp;
    public double meanLatitude = -1;
    public double meanLongitude = -1;

    public MinuteBucket(long startTimestamp) {
      this.startTimestamp = startTimestamp;
      this.samples = new ArrayList<>();
    }

    public final boolean contains(long timestamp) {
      return timestamp >= startTimestamp &&
              timestamp < startTimestamp + MILLIS_IN_MINUTES;
    }

    public final void add(LocationSample sample) {
      if (contains(sample.timestamp)) {
        samples.add(sample);
      }
    }

    @Override
    public long getTimestamp() {
      return startTimestamp;
    }
  }

  public GpsMinuteWindow(long startTimestamp, int windowMinutes) {
    currentBucket = new MinuteBucket(startTimestamp);
    windowSeconds  = windowMinutes * 60;
    // The sliding window gets the window length minus one minute, in seconds; e.g. 5 minutes gives
    // 240.
    buckets = new SlidingTimeWindow<>(windowSeconds - 60, MinuteBucket.class);
    this.startTimestamp = startTimestamp;
  }

  public double getMaxDistance() {
    return maxDistance;
  }

  public synchronized void addGps(GPS gps) {
    LocationSample sample = new LocationSample();
    sample.latitude = gps.smoothedLatitude;
    sample.longitude = gps.smoothedLongitude;
    sample.timestamp = gps.timestamp;

    if (!currentBucket.contains(sample.timestamp)) {
      long newBucketTimestamp = sample.timestamp;

      double meanLat = 0;
      double meanLong = 0;

      for (LocationSample s: currentBucket.samples) {
        meanLat += s.latitude;
        meanLong += s.longitude;
      }

      int size = currentBucket.samples.size();
      if (size > 0) {
        currentBucket.meanLatitude = meanLat / size;
        currentBucket.meanLongitude = meanLong / size;
      }

      // A bucket with no samples keeps the -1 sentinel means and is not added to the window.
      if (currentBucket.meanLatitude != -1.0 && currentBucket.meanLongitude != -1.0) {
        buckets.add(currentBucket);
      }

      // Set bucket accordingly.
      long bucketTimestamp = currentBucket.startTimestamp;
      // Advances in whole minutes from the old start: start 0 and a fix at 150000 ms steps to
      // 60000, then 120000, and stops, giving a bucket from 120000 to 180000 that contains the
      // fix.
      while (bucketTimestamp + MILLIS_IN_MINUTES < newBucketTimestamp) {
        bucketTimestamp += MILLIS_IN_MINUTES;
      }
      currentBucket = new MinuteBucket(bucketTimestamp);

      // Update computed max distance for the window.
      if (sample.timestamp > startTimestamp +  windowSeconds * 1000) {
        double maxDistance = -1.0d;
        List<MinuteBucket> pointBuckets = buckets.getPoints();
        for (int i = 0; i < pointBuckets.size(); i++) {
          // Every pair of bucket means is compared, so the cost grows with the square of the
          // bucket count.
          for (int j = i + 1; j < pointBuckets.size(); j++) {
            MinuteBucket bucket1 = pointBuckets.get(i);
            MinuteBucket bucket2 = pointBuckets.get(j);

            double distance = GallevoUtil.distanceMeters(bucket1.meanLatitude,
                    bucket1.meanLongitude, bucket2.meanLatitude, bucket2.meanLongitude);
            maxDistance = Math.max(maxDistance, distance);
          }
        }
        this.maxDistance = maxDistance;
        this.maxDistanceTimestamp = currentBucket.startTimestamp;
      }
    }
    currentBucket.add(sample);
  }
}
