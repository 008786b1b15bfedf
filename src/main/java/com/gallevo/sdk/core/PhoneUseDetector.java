/*
 * Detects stretches of handheld phone use during a trip from gyroscope and orientation readings.
 * processMotion smooths gyroscope noise with short-window standard deviations and long-window
 * medians, feeds them to stateTracker to get candidate windows, and turns each new non-overlapping
 * window into a Segment whose rotation statistics come from the quaternion samples buffered
 * meanwhile. checkTimeout closes the last window and judges from the share of trip time covered by
 * segments whether the trip is suspected. If it is, stored motion and GPS are re-read per segment
 * to drop low-rotation, walking or erratic segments, and a PhoneUse event is recorded for each
 * moving GPS run that remains.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PhoneUseDetector extends TripDataHandler {
  private static final String TAG = "PhoneUseDetector";

  /**
   * One orientation reading kept for computeWindowStats, which only uses samples whose timestamps
   * fall inside a window.
   */
  private static class Sample {
    public long timestamp;
    // Quaternion {w, x, y, z}
    public Bounds rotation;
  }

  /**
   * Rotation statistics of one segment, filled by computeWindowStats; all three stay 0.0 when no
   * triple of samples fell inside the window.
   */
  private static class WindowStats {
    public double meanAngle;
    public double meanRotationChange;
    public double meanSwing;
  }

  /**
   * Pairs an accepted window with statistics computed from the samples buffered before it was
   * accepted.
   */
  private static class Segment {
    public GpsTracker window;
    public WindowStats  stats;
  }

  /**
   * shortWindow holds Defaults.accelerometerFrequency values and longWindow twice that; they size
   * the raw and standard-deviation series and set how many readings must arrive before any window
   * is computed.
   */
  public int                         shortWindow;
  public int                         longWindow;

  /**
   * Last shortWindow raw gyroscope readings per axis; their standard deviations feed the
   * longWindow series below, whose medians drive stateTracker.
   */
  public SlidingWindow<Double>       gyroXSeries;
  public SlidingWindow<Double>       gyroYSeries;
  public SlidingWindow<Double>       gyroZSeries;
  public SlidingWindow<Double>       gyroXStd;
  public SlidingWindow<Double>       gyroYStd;
  public SlidingWindow<Double>       gyroZStd;
  /**
   * Keeps per-axis state and, in result, the last accepted window; result persists between calls,
   * so the same window can be offered again and has to be filtered by shouldAddSegment.
   */
  public TimeWindowCalculator        stateTracker;
  /**
   * Accepted windows in time order, kept non-overlapping by shouldAddSegment; phoneUseWindows
   * collects the final moving GPS runs that checkTimeout turns into events.
   */
  public List<Segment>               segments;
  public List<GpsTracker>            phoneUseWindows;
  /**
   * Quaternion samples gathered since the last accepted segment; cleared whenever a segment is
   * added and on every checkTimeout.
   */
  public List<Sample>                samples = null;

  public PhoneUseDetector(long tripStartTime, DataStore dataStore, boolean isProd) {
    super(dataStore, tripStartTime, isProd);
    SdkLogger.debug(TAG, "<init>", "Starting phoneuse detector");

    shortWindow       = Defaults.accelerometerFrequency * 1;
    longWindow        = Defaults.accelerometerFrequency * 2;
    gyroXSeries       = new SlidingWindow<>(shortWindow, Double.class);
    gyroYSeries       = new SlidingWindow<>(shortWindow, Double.class);
    gyroZSeries       = new SlidingWindow<>(shortWindow, Double.class);
    gyroXStd          = new SlidingWindow<>(longWindow, Double.class);
    gyroYStd          = new SlidingWindow<>(longWindow, Double.class);
    gyroZStd          = new SlidingWindow<>(longWindow, Double.class);
    stateTracker      = new TimeWindowCalculator();
    segments          = new ArrayList<>();
    phoneUseWindows   = new ArrayList<>();
    samples           = new ArrayList<>();
  }

  /**
   * GPS is not consumed live; checkTimeout reads GPS points back from dataStore for each segment.
   */
  @Override
  public void processGps(GPS gps) {
    // NO-OP
  }

  /**
   * Gyroscope data drives the windows and statistics, and GPS decides which parts of a segment
   * were moving, so both are required.
   */
  public static Boolean isSupportedOnDevice(SensorAvailability sensors) {
    return (sensors.isGyroscopeAvailable() && sensors.isGpsAvailable());
  }

  /**
   * Sample standard deviation by the one-pass formula sqrt((Σx² − (Σx)²/n)/(n−1)); for 1, 2, 3
   * this is sqrt((14 − 36/3)/2) = 1. Returns -1 for a null list or one shorter than shortWindow,
   * which processMotion avoids by checking the series size first.
   */
  public final double standardDeviation(LinkedList<Double> list) {
    if (list == null || list.size() < shortWindow) {
      return -1;
    }

    double sumSq = 0.0;
    double sum = 0.0;
    for (int i = 0; i < list.size(); i++) {
      sumSq += list.get(i) * list.get(i);
      sum += list.get(i);
    }

    int n = list.size();
    return Math.sqrt((sumSq - sum * sum / n) / (n - 1));
  }

  /**
   * Runs per motion reading in stages: buffer raw gyroscope values, take short-window standard
   * deviations, then long-window medians; each stage returns early until its window is full, so no
   * candidate window or sample exists before both windows have filled.
   */
  @Override
  public synchronized void processMotion(Motion motion) {
    if(motion == null)
      return;

    double roll = motion.roll;
    double pitch = motion.pitch;
    double yaw = motion.yaw;

    // Skip any bogus roll pitch yaw values
    if(0.0 == roll && 0.0 == pitch && 0.0 == yaw)
      return;

    gyroXSeries.add(motion.gyroscopeX);
    gyroYSeries.add(motion.gyroscopeY);
    gyroZSeries.add(motion.gyroscopeZ);

    if(gyroXSeries.getPoints().size() < shortWindow)
      return; // return until short window full

    // Standard deviation over the short window
    double xStd = standardDeviation(gyroXSeries.getPoints());
    double yStd = standardDeviation(gyroYSeries.getPoints());
    double zStd = standardDeviation(gyroZSeries.getPoints());

    gyroXStd.add(xStd);
    gyroYStd.add(yStd);
    gyroZStd.add(zStd);

    if (gyroXStd.getPoints().size() < longWindow)
      return; // return until long window full

    // Median of the standard deviations over the long window
    double medianOfGyroXStd = MedianFilter.median(gyroXStd.getPoints());
    double medianOfGyroYStd = MedianFilter.median(gyroYStd.getPoints());
    double medianOfGyroZStd = MedianFilter.median(gyroZStd.getPoints());

    // Each axis tracker gets its median with the reading's timestamp; computeWindow then combines
    // the three axis states into a candidate window or null.
    long timestamp = motion.timestamp;
    stateTracker.xAxis.update(timestamp, medianOfGyroXStd);
    stateTracker.yAxis.update(timestamp, medianOfGyroYStd);
    stateTracker.zAxis.update(timestamp, medianOfGyroZStd);
    GpsTracker completedWindow = stateTracker.computeWindow(stateTracker.xAxis.getState(),
        stateTracker.yAxis.getState(), stateTracker.zAxis.getState());
    // Only take windows that ended more than 15 seconds ago
    if (completedWindow != null && timestamp - completedWindow.endTimestamp > 15000) {
      stateTracker.result = completedWindow;
    }

    // May be a window accepted on an earlier call, since result is kept between calls.
    GpsTracker phoneuseWindow = stateTracker.result;

    Bounds q = new Bounds(motion.quaternionW, motion.quaternionX,
                                 motion.quaternionY, motion.quaternionZ);

    Sample sample = new Sample();
    sample.rotation = q;
    sample.timestamp = motion.timestamp;


    // Accepting a segment computes its stats from the samples gathered so far and then clears
    // them, so the next segment starts from an empty buffer.
    if (shouldAddSegment(phoneuseWindow)) {
      Segment segment = new Segment();
      segment.window = phoneuseWindow;
      segment.stats = computeWindowStats(phoneuseWindow);
      segments.add(segment);
      samples.clear();
    }

    boolean windowActive;
    // Collection starts only when all three medians exceed 0.2, so 0.25, 0.3 and 0.21 start it but
    // 0.19 on any axis does not; once a sample is buffered, every later reading is collected until
    // a segment clears the buffer.
    if (samples.isEmpty()) {
      double threshold = 0.2;
      windowActive = medianOfGyroXStd > threshold && medianOfGyroYStd > threshold
          && medianOfGyroZStd > threshold;
    } else {
      windowActive = true;
    }

    if (windowActive) {
      // Squared norm of the quaternion; samples below Bounds.MIN_NORMAL are not stored.
      double n = sample.rotation.minX * sample.rotation.minX
               + sample.rotation.minY * sample.rotation.minY
               + sample.rotation.maxX  * sample.rotation.maxX
               + sample.rotation.maxY * sample.rotation.maxY;
      if (n >= Bounds.MIN_NORMAL) {
        samples.add(sample);
      }
    }
  }

  /**
   * Adds a per-reading angle change to a running total after shifting it by one full turn when it
   * lies outside −180..180, which unwraps a jump across ±180; roll going from 170 to −170 gives
   * target −340, shifted to 20, so the total grows by 20 instead of falling by 340.
   */
  public final double addAngleDelta( double target, double val ) {
    if( target < -180 ) {
      target += 360.0;
    } else if( target > 180 ) {
      target -= 360.0;
    }
    return val + target;
  }

  /**
   * Compute the relative rotation between two quaternions.
   * @param a quaternion
   * @param b quaternion
   * @return relative rotation (angle and axis)
   */
  public final double[] relativeRotation(Bounds a, Bounds b) {
    // r0 is the squared norm; dividing the conjugate by it gives the inverse, so the product below
    // is b times the inverse of a, the rotation carrying a to b.
    double r0 = a.minX * a.minX + a.minY * a.minY + a.maxX * a.maxX + a.maxY * a.maxY;
    // Invert the base quaternion unless it is zero
    if(r0 >= Bounds.MIN_NORMAL) {
      a = new Bounds(a.minX / r0, -a.minY / r0, -a.maxX / r0, -a.maxY / r0);
    }

    // Hamilton product of b and the inverted a, one component per line.
    double t0 =  b.minX * a.minX - b.minY * a.minY - b.maxX * a.maxX - b.getMaxY() * a.getMaxY();
    double t1 =  b.minX * a.minY + b.minY * a.minX + b.maxX * a.getMaxY() - b.getMaxY() * a.maxX;
    double t2 =  b.getMaxY() * a.minY + (b.maxX * a.minX + (b.minX * a.maxX - b.minY * a.getMaxY()));
    double t3 =  b.getMaxY() * a.minX + (b.minY * a.maxX + b.minX * a.getMaxY() - b.maxX * a.minY);

    Bounds rotation = new Bounds(t0, t1, t2, t3);
    // Angle in radians from the scalar part; the axis is the vector part divided by sin(angle/2).
    // When a equals b the angle is zero and the axis components are not finite, and the axes are
    // only read through quaternionDot, which ignores them unless both angles are positive.
    double angle = 2.0 * Math.acos(rotation.minX);

    double sinTheta = Math.sin(angle / 2.0);

    double x = rotation.minY / sinTheta;
    double y = rotation.maxX / sinTheta;
    double z = rotation.maxY / sinTheta;

    double[] ret = {angle, x, y, z};
    return ret;
  }

  /**
   * Scans consecutive triples of samples and skips any triple with a timestamp outside the window,
   * bounds inclusive; with 5 samples all inside, N is 3. meanAngle averages the first change's
   * angle, meanRotationChange the absolute axis dot of the two changes in a triple, and meanSwing
   * the absolute axis dot between successive changes above 0.175 rad, the first of which counts in
   * windows but adds nothing. Fewer than three samples leave all three at 0.0.
   */
  public final WindowStats computeWindowStats(GpsTracker phoneuseWindow) {
    int N = 0;

    double averageRotationChange = 0.0;
    double averageAngularChange = 0.0;
    int windows = 0;
    double totalLeftRightSwing = 0.0;
    double[] previous = null;

    for(int i = 0; i < samples.size() - 2; i++) {
      Sample s0 = samples.get(i);
      Sample s1 = samples.get(i + 1);
      Sample s2 = samples.get(i + 2);

      if (s0.timestamp < phoneuseWindow.startTimestamp
          || s0.timestamp > phoneuseWindow.endTimestamp) {
        continue;
      } else if (s1.timestamp < phoneuseWindow.startTimestamp
          || s1.timestamp > phoneuseWindow.endTimestamp) {
        continue;
      } else if (s2.timestamp < phoneuseWindow.startTimestamp
          || s2.timestamp > phoneuseWindow.endTimestamp) {
        continue;
      }

      double[] rotationChange1 = relativeRotation(s0.rotation, s1.rotation);
      double[] rotationChange2 = relativeRotation(s1.rotation, s2.rotation);

      N++;
      averageAngularChange += rotationChange1[0];

      // Accumulate the absolute dot product of consecutive rotation changes within a 3 sample period.
      double dot = quaternionDot(rotationChange1, rotationChange2);
      averageRotationChange += Math.abs(dot);

      // Sum the total left-right motion
      if(rotationChange1[0] > 0.175) {
        if (previous == null) {
          windows++;
          previous = rotationChange1;
        } else {
          totalLeftRightSwing += Math.abs(quaternionDot(previous, rotationChange1));
          windows++;
          previous = rotationChange1;
        }
      }
    }

    WindowStats stats = new WindowStats();
    stats.meanAngle = N == 0 ? 0.0 : averageAngularChange / N;
    stats.meanRotationChange = N == 0 ? 0.0 : averageRotationChange / N;
    stats.meanSwing = windows == 0 ? 0.0 : totalLeftRightSwing / windows;
    return stats;
  }

  /**
   * Accepts a non-null window whose end is not before its start, provided it starts at or after
   * the last segment's end; windows must therefore arrive in time order, and a stored result of
   * positive length offered again on a later call is turned away.
   */
  public final boolean shouldAddSegment(GpsTracker window) {
    if (window != null && window.endTimestamp >= window.startTimestamp) {
      if (segments.isEmpty()) {
        return true;
      } else {
        Segment previous = segments.get(segments.size() - 1);
        return previous.window.endTimestamp <= window.startTimestamp;
      }
    } else {
      return false;
    }
  }

  /**
   * Closes detection at the given time. Unlike processMotion it takes whatever window
   * computeWindow returns, without the 15-second age check, adds it as a segment if
   * shouldAddSegment allows, and clears the sample buffer; the rest runs only when segments exist
   * and the trip is suspected.
   */
  @Override
  public void checkTimeout(long timestamp) {
    GpsTracker phoneuseWindow = stateTracker.computeWindow(stateTracker.xAxis.getState(),
        stateTracker.yAxis.getState(), stateTracker.zAxis.getState()); // Try to derive a window from available samples before evaluating

    if (phoneuseWindow != null) {
      stateTracker.result = phoneuseWindow;
    }
    phoneuseWindow = stateTracker.result;

    if (shouldAddSegment(phoneuseWindow)) {
      Segment segment = new Segment();
      segment.window = phoneuseWindow;
      segment.stats = computeWindowStats(phoneuseWindow);
      segments.add(segment);
    }

    samples.clear();

    if(segments == null || segments.isEmpty()) {
      return;
    } else if (segments != null && !segments.isEmpty()) {
      /*
       * Evaluate windows to determine if they qualify as trip-for-phone use.
       */
      boolean suspectedTrip = false;
      double fractionOfMotionSpentInSuspectedWindows = 0.0;

      // Sums segment lengths in milliseconds; divided by the time since tripStartTimestamp this
      // becomes the share of the trip covered by segments.
      for (Segment segment : segments) {
        GpsTracker phoneuseWindow0 = segment.window;
        long window0Length = phoneuseWindow0.endTimestamp - phoneuseWindow0.startTimestamp;
        fractionOfMotionSpentInSuspectedWindows += window0Length;
      }

      long tripDurationMillis = timestamp - tripStartTimestamp;
      fractionOfMotionSpentInSuspectedWindows /= (double) tripDurationMillis;

      // A negative duration is reported and leaves suspectedTrip false, so the method returns
      // without recording events.
      if (tripDurationMillis < 0) {
        ExceptionLogger.report(new IllegalStateException("tripDuration negative. start:"
            + tripStartTimestamp + " end:" + timestamp));
      } else {
        // Pick the threshold by trip duration, in 10 minute buckets
        final double defaultThreshold = 0.2067597;
        // Each 10-minute bucket has its own threshold: a 25-minute trip falls in bucket 2 and uses
        // 0.4169170, while trips of 170 minutes or more run past the 17 entries and use the
        // default.
        int tripDurationBucket = (int) Math.floor( (double) tripDurationMillis / (10.0 * 60.0 * 1000.0));
        double threshold = defaultThreshold;
        if (tripDurationBucket < durationThresholds.length) {
          threshold = durationThresholds[tripDurationBucket];
        }

        // Suspected when segments cover less than the threshold share, as with 4 minutes of
        // segments in a 25-minute trip: 0.16 < 0.4169170.
        suspectedTrip = fractionOfMotionSpentInSuspectedWindows < threshold;
      }

      if (!suspectedTrip) {
        return;
      }
    }

    List<Double> roll = new ArrayList();
    List<Double> pitch = new ArrayList();

    // Each segment is judged on its own and may add zero or more runs to phoneUseWindows.
    for(int i = 0; i < segments.size(); i++) {

      Segment segments0 = segments.get(i);
      GpsTracker phoneuseWindow0 = segments0.window;


      // Replays stored motion from 2000 ms before the segment start up to its end.
      BufferIterator<Motion> iterator
          = new BufferIterator(dataStore, Motion.class,
                                           phoneuseWindow0.startTimestamp - 2000,
                                           phoneuseWindow0.endTimestamp,
                                           2000);

      roll.clear();
      pitch.clear();
      final int DT = 10;
      double maxR = Double.NEGATIVE_INFINITY;
      double minR = Double.POSITIVE_INFINITY;
      double maxP = Double.NEGATIVE_INFINITY;
      double minP = Double.POSITIVE_INFINITY;
      int count = 0;
      double prevR = 0.0;
      double prevP = 0.0;
      double cumulativeR = 0.0;
      double cumulativeP = 0.0;
      double compareR = 0.0;
      double compareP = 0.0;
      double r = 0.0;
      double p = 0.0;
      // Roll and pitch are converted to degrees and unwrapped into running totals; from the tenth
      // reading on, the change over the last 10 readings divided by 10 gives an average
      // per-reading rate whose maximum and minimum are tracked per angle.
      while(iterator.hasNext()) {
        Motion row = iterator.next();
        r = row.roll * 180.0  / Math.PI;
        p = row.pitch * 180.0  / Math.PI;

        cumulativeR = addAngleDelta(r - prevR, cumulativeR);
        cumulativeP = addAngleDelta( p - prevP, cumulativeP );
        roll.add(cumulativeR);
        pitch.add(cumulativeP);
        if (count >= DT) {
          compareR = roll.get(count - DT);
          compareP = pitch.get(count - DT);
        }
        count += 1;

        if (count >= DT) {
          double diffR = (cumulativeR - compareR) / (double) DT;
          double diffP  = (cumulativeP - compareP) / (double) DT;
          maxR = Math.max(maxR, diffR);
          minR = Math.min(minR, diffR);
          maxP = Math.max(maxP, diffP);
          minP = Math.min(minP, diffP);
        }
        prevP = p;
        prevR = r;
      }

      // Larger spread between the fastest and slowest 10-reading rate of roll or pitch; below 28.5
      // the segment is dropped, and fewer than 10 readings leave it at negative infinity, which
      // also drops it.
      double approximateDegreesPerSecond = Math.max((maxR - minR), (maxP - minP));

      // walking holds when swing is strong (meanSwing at least 0.94) or motion is regular, meaning
      // meanRotationChange at least 0.69 and meanAngle below 0.10; either way the segment is
      // dropped.
      boolean leftRightSwing = segments0.stats.meanSwing >= 0.94 ;
      boolean irregularMotion = (segments0.stats.meanRotationChange < 0.69) || segments0.stats.meanAngle >= 0.10;
      boolean walking =  leftRightSwing || !irregularMotion;
      int erraticWindow = 0;
      {
        // A segment longer than 203000 ms is erratic when the iterator's buffer holds more than
        // one entry; otherwise the in-window gyroscope readings decide.
        int threshold = 203000;
        BufferIterator<Motion> bumpIterator
            = new BufferIterator(dataStore, Motion.class,
                                             phoneuseWindow0.startTimestamp - 2000,
                                             phoneuseWindow0.endTimestamp,
                                             2000);

        if (((phoneuseWindow0.endTimestamp - phoneuseWindow0.startTimestamp > threshold)
            && (bumpIterator.buffer != null && bumpIterator.buffer.size() > 1))) {
          erraticWindow = 1;

        } else if(bumpIterator.hasNext()) {
          List<Double> xs = new ArrayList<Double>();
          List<Double> ys = new ArrayList<Double>();
          List<Double> zs = new ArrayList<Double>();
          double s2z = 0.0;
          double sz = 0;
          double s2x = 0.0;
          double sx = 0;
          double s2y = 0.0;
          double sy = 0;

          int n = 0;
          while (bumpIterator.hasNext()) {
            Motion row = bumpIterator.next();
            // n counts only in-window rows, matching the sums; the 2000 ms lead-in is skipped.
            if ((row.timestamp >= phoneuseWindow0.startTimestamp) && (row.timestamp <= phoneuseWindow0.endTimestamp)) {
                n += 1;
                xs.add(row.gyroscopeX);
                ys.add(row.gyroscopeY);
                zs.add(row.gyroscopeZ);
                s2y += row.gyroscopeY * row.gyroscopeY;
                s2z += row.gyroscopeZ * row.gyroscopeZ;
                sy += row.gyroscopeY;
                sz += row.gyroscopeZ;
                s2x += row.gyroscopeX * row.gyroscopeX;
                sx += row.gyroscopeX;
            }
          }


          // Sample standard deviation per axis over in-window readings only; with none, xs is
          // empty and the check below marks the segment erratic before these values matter.
          double stdDevX = Math.sqrt((s2x - sx * sx / (n)) / (n - 1));
          double stdDevY = Math.sqrt((s2y - sy * sy / (n)) / (n - 1));
          double stdDevZ = Math.sqrt((s2z - sz * sz / (n)) / (n - 1));
          double revX = 1.32;
          double revY = 1.75;
          double revZ = 1.36;
          if (xs.isEmpty() || stdDevX > revX || stdDevY > revY || stdDevZ > revZ) {
            erraticWindow = 1;

          } else {
            // Otherwise the 90th percentile of each axis's raw readings must stay at or below
            // 1.85; with 20 readings, index 18 of the sorted list is compared.
            double revh = 0.9;
            double percentileLimit = 1.85;
            double q1 = percentile(xs, revh * 100.0);
            double q2 = percentile(ys, revh * 100.0);
            double q3 = percentile(zs, revh * 100.0);

            if (q1 > percentileLimit || q2 > percentileLimit || q3 > percentileLimit) {
              erraticWindow = 1;
            }
          }
        } else {
          // No stored motion at all for the segment also marks it erratic.
          erraticWindow = 1;
        }
      }


      if (approximateDegreesPerSecond < 28.5) {
        continue;
      } else if (walking) {
        continue;
      } else if (erraticWindow == 1) {
        continue;
      }

      // Collect the moving GPS windows within the segment.
      {
        // Splits the segment into runs of GPS points with rawSpeed above 5.0. A stationary point
        // parks the current run in previous; moving again within 15000 ms of previous.endTimestamp
        // resumes it, while a longer gap closes it through addWindowIfLongEnough. A run starting
        // at the first GPS point is stretched back to the segment start, and one still open at the
        // end is stretched to the segment end.
        boolean firstPoint = true;
        GpsTracker current = null;
        GpsTracker previous = null;

        Iterator<GPS> gpsIterator = dataStore.getGpsPoints(phoneuseWindow0.startTimestamp, phoneuseWindow0.endTimestamp, -1).iterator();
        while (gpsIterator.hasNext()) {
          GPS g1 = gpsIterator.next();
          boolean stationary = !(g1.rawSpeed > 5.0);

          if(!stationary) {

            if (current == null && previous == null) {
              current = new GpsTracker();
              current.setStart(g1);
              if (firstPoint) {
                current.startTimestamp = phoneuseWindow0.startTimestamp;
              } else {
                current.startTimestamp = g1.timestamp;
              }
            } else if (current == null) {

              if (g1.timestamp - previous.endTimestamp <= 15000) {
                // resume previous segment
                current = previous;
                previous = null;
              } else {
                addWindowIfLongEnough(previous);
                previous = null;
                current = new GpsTracker();
                current.setStart(g1);
              }

            }

            current.setEnd(g1);

          } else if (stationary && current == null && previous != null) {

            if (g1.timestamp - previous.endTimestamp > 15000) {
              addWindowIfLongEnough(previous);
              previous = null;
            }
          } else if (stationary && current != null) {
            previous = current;
            current = null;
          }
          firstPoint = false;
        }
        if(current != null) {
          current.endTimestamp = phoneuseWindow0.endTimestamp;
        } else {
          current = previous;
        }

        addWindowIfLongEnough(current);
      }
    }



    // Records one PhoneUse event per entry in phoneUseWindows with the run's start and end
    // coordinates; the list accumulates across calls and is not cleared here.
    for(GpsTracker window : phoneUseWindows) {
      DrivingEvent eventType = DrivingEvent.PhoneUse;
      recordEvent(new Event(eventType, "sdk_phoneuse_v1", window.startTimestamp, window.endTimestamp,
              prod, 0, null, window.startGps.latitude, window.startGps.longitude,
              window.endGps.latitude, window.endGps.longitude));
    }
  }

  /**
   * Works on relativeRotation results {angle, x, y, z}: returns the dot product of the two axes,
   * or 0 when either angle is not positive; axes (1,0,0) and (0,1,0) give 0, equal unit axes give
   * 1.
   */
  public final double quaternionDot(double[] s1, double[] s2) {
    double t0 =  s1[0] > 0 && s2[0] > 0 ? s1[1] * s2[1] + s1[2] * s2[2] + s1[3] * s2[3] : 0;
    return t0;
  }

  /**
   * Sorts the given list in place, so the caller's list is reordered, then returns the element at
   * floor(percentile × size / 100); 90 on 20 values picks index 18. The list must not be empty.
   */
  public final double percentile(List<Double> points, double percentile) {
    Collections.sort( points );
    return points.get((int)Math.floor((percentile * (double)points.size())/100.0));
  }

  /**
   * Keeps only windows longer than 3000 ms; null is ignored, so callers can pass a run that never
   * started.
   */
  public final void addWindowIfLongEnough(GpsTracker window) {
    if(window != null && window.endTimestamp - window.startTimestamp > 3000) {
      phoneUseWindows.add(window);
    }
  }

  /**
   * Suspected-trip thresholds indexed by 10-minute duration bucket, from under 10 minutes at index
   * 0 to 160–170 minutes at index 16.
   */
  public static double durationThresholds[] = {
      0.5459491,
      0.4730827,
      0.4169170,
      0.3807970,
      0.3584156,
      0.3030378,
      0.2804689,
      0.2878930,
      0.2811310,
      0.2714341,
      0.2558540,
      0.2269352,
      0.2171674,
      0.2248798,
      0.2038208,
      0.2255760,
      0.2220471,
  };
}
