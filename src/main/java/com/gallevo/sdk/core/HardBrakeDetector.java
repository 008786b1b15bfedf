/*
 * Detects hard-braking events from GPS fixes and motion readings using two weighted linear scores.
 * processGps filters fixes, keeps a five-fix buffer, derives a jerk sample and a robust
 * deceleration sample per fix, and moves back-to-back 30-second windows forward. processMotion
 * turns each motion reading into an averaged horizontal-acceleration sample. When a fix lands past
 * the current window, or on checkTimeout, detectHardBrakes scores a window: it picks the strongest
 * deceleration and jerk, applies a first screen, then refines with an acceleration peak near the
 * event and gyroscope RMS, and records an Event when the final score is low enough.
 */
package com.gallevo.sdk.core;

import android.text.format.DateUtils;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HardBrakeDetector extends TripDataHandler {
  /**
   * The window bounds are static, so every detector instance reads and moves the same four values;
   * a second live detector shifts the windows of the first.
   */
  public static long windowStart = -1;
  public static long windowEnd = -1;
  public static long prevWindowStart = -1;
  public static long prevWindowEnd = -1;
  private static final long WINDOW_SIZE_MS = 30 * DateUtils.SECOND_IN_MILLIS;
  /**
   * Valid fixes counted since the last scoring; it is cleared only when a window is scored, so a
   * count below 10 carries over into the next window.
   */
  public int gpsCount = 0;
  // If window is initialized durng this drive
  public boolean windowInitialized = false;
  public SlidingWindow<Motion> recentMotions = new SlidingWindow<>(6, Motion.class);
  public SlidingTimeWindow<Motion> motionHistory = new SlidingTimeWindow<>(90, Motion.class);
  public SlidingTimeWindow<DecelSample> decelSamples = new SlidingTimeWindow<>(90,
                                                                               DecelSample.class);
  public SlidingTimeWindow<JerkSample> jerkSamples = new SlidingTimeWindow<>(90, JerkSample.class);
  /**
   * Last five accepted fixes; jerk needs four and deceleration needs all five, so the first three
   * fixes this instance accepts produce neither.
   */
  public SlidingWindow<GPS> gpsWindow = new SlidingWindow<>(5, GPS.class);
  public SlidingTimeWindow<AccelSample> accelSamples = new SlidingTimeWindow<>(90,
                                                                               AccelSample.class);
  public GPS lastGps;

  public HardBrakeDetector(DataStore dataStore, long tripID, boolean prod) {
    super(dataStore, tripID, prod);
    gpsCount = 0;
    lastGps = null;
  }

  public static Boolean isEligible(SensorAvailability sensorAvailability) {
    return sensorAvailability.isAccelerometerAvailable() && sensorAvailability.isGpsAvailable();
  }

  private static class DecelSample implements Timestamped {
    public long timestamp;
    public GPS location;
    public double decelMagnitude;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  private static class JerkSample implements Timestamped {
    public long timestamp;
    public double jerk;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  private static class AccelSample implements Timestamped {
    public long timestamp;
    public double accel;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  private static class SmoothedSample implements Timestamped {
    public long timestamp;
    public double smoothedAccel;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  private static class PeakSample implements Timestamped {
    public long timestamp;
    public double peakAccel;

    @Override
    public long getTimestamp() {
      return timestamp;
    }
  }

  public final double medianRawSpeed(GPS g1, GPS g2, GPS g3) {
    return MedianFilter.median(Arrays.asList(g1.rawSpeed, g2.rawSpeed, g3.rawSpeed));
  }

  /**
   * Change in averaged acceleration per second; equal timestamps return 0 instead of dividing by
   * zero. Example: 1.0 then 1.5 read 250 ms apart gives 0.5 / 0.25 = 2.0.
   */
  public final double rateOfChange(AccelSample s1, AccelSample s2) {
    double dt = (s2.timestamp - s1.timestamp) / 1000.0;
    if (dt == 0) {
      return 0;
    }
    return (s2.accel - s1.accel) / dt;
  }

  @Override
  public void processGps(GPS gps) {
    if (gps == null) {
      return;
    }
    // Accept accurate fixes that are not within 500 ms of the previous one
    boolean isValidGps = gps.horizontalAccuracy <= 30 && !(lastGps != null &&
                                                           (gps.timestamp - lastGps.timestamp <= 500)) &&
                         (gps.rawSpeed >= 0);
    if (isValidGps) {
      // On the first valid fix after construction or a timeout, anchor two back-to-back windows
      // with the previous one starting at this fix. Example: a fix at t=0 gives previous [0,
      // 30000] and current [30000, 60000].
      if (!windowInitialized) {
        prevWindowStart = gps.timestamp;
        prevWindowEnd = prevWindowStart + WINDOW_SIZE_MS;
        windowStart = prevWindowEnd;
        windowEnd = windowStart + WINDOW_SIZE_MS;
        windowInitialized = true;
      }
      // Windows shift by exactly one length even if the fix is several windows late, and the
      // previous window is scored only if at least 10 fixes arrived. Example: a fix at 60500
      // scores [0, 30000] and moves to previous [30000, 60000], current [60000, 90000], so scoring
      // lags one window behind the newest data.
      if (gps.timestamp > windowEnd) {
        if (gpsCount >= 10) {
          detectHardBrakes(prevWindowStart, prevWindowEnd);
          gpsCount = 0;
        }
        prevWindowStart = windowStart;
        prevWindowEnd = windowEnd;
        windowStart = prevWindowEnd;
        windowEnd = windowStart + WINDOW_SIZE_MS;
      }
      gpsWindow.add(gps);
      gpsCount++;
      lastGps = gps;

      // Jerk sample: the median raw speed of buffer entries 1 to 3 minus that of entries 0 to 2,
      // divided by the seconds between entries 1 and 2, stamped with entry 1's time.
      if (gpsWindow.getPoints().size() >= 4) {
        List<GPS> gpsSamples = gpsWindow.getPoints();
        GPS ggP3 = gpsSamples.get(0);
        GPS ggP2 = gpsSamples.get(1);
        GPS ggP1 = gpsSamples.get(2);
        GPS ggM1 = gpsSamples.get(3);
        double accel1 = (medianRawSpeed(ggP2, ggP1, ggM1) - medianRawSpeed(ggP3, ggP2, ggP1)) /
                        ((ggP1.timestamp - ggP2.timestamp) / 1000.0);
        JerkSample jerkSample = new JerkSample();
        jerkSample.timestamp = ggP2.timestamp;
        jerkSample.jerk = accel1;
        this.jerkSamples.add(jerkSample);
      }

      if (gpsWindow.getPoints().size() < 5) {
        return;
      }
      List<GPS> gpsSamples = gpsWindow.getPoints();
      GPS gP3 = gpsSamples.get(0);
      GPS gP2 = gpsSamples.get(1);
      GPS gP1 = gpsSamples.get(2);
      GPS gM1 = gpsSamples.get(3);
      GPS gM2 = gpsSamples.get(4);
      double sF1 = gP1.rawSpeed;
      long tF1 = gP1.timestamp;
      long tB1 = gP3.timestamp;
      long tB2 = gM2.timestamp;
      // Four speed-change rates relative to the middle fix, entry 2: from entries 0 and 1 to it,
      // and from it to entries 3 and 4, each per second.
      double accelP2 = (sF1 - gP3.rawSpeed) / ((tF1 - tB1) / 1000.0);
      double accelP1 = (sF1 - gP2.rawSpeed) / ((tF1 - gP2.timestamp) / 1000.0);
      double accelM1 = (gM1.rawSpeed - sF1) / ((gM1.timestamp - tF1) / 1000.0);
      double accelM2 = (gM2.rawSpeed - sF1) / ((tB2 - tF1) / 1000.0);
      // Distance-based estimate: average speeds over the two halves of the five-fix span, taken
      // from positions rather than reported speed; their difference, times 2 over the whole span
      // in seconds, becomes another rate.
      double bf1 = GallevoUtil.distanceMeters(gP3.latitude, gP3.longitude,
                                          gP1.latitude, gP1.longitude);
      double bf2 = GallevoUtil.distanceMeters(gM2.latitude, gM2.longitude,
                                          gP1.latitude, gP1.longitude);
      double speedBR = bf1 / ((tF1 - tB1) / 1000.0);
      double speedBF = bf2 / ((tB2 - tF1) / 1000.0);
      double speedDiff = (speedBF - speedBR) * 2.0 / ((tB2 - tB1) / 1000.0);
      // Weighted trimmed mean: the outer rates appear twice and the distance-based rate three
      // times, then the nine values are sorted and only the middle three are averaged. Example:
      // sorted [-3, -3, -2, -2, -2, -1, 0, 1, 1] gives (-2 - 2 - 1) / 3 = -1.67.
      double[] accels = new double[]{accelP2, accelP2, accelP1, accelM1,
                                     accelM2, accelM2, speedDiff, speedDiff, speedDiff
                                    };
      Arrays.sort(accels);

      double middleThreeMean = (accels[3] + accels[4] + accels[5]) / 3.0;
      DecelSample sample = new DecelSample();
      // Stamped and located at the middle fix, which later supplies the event time and
      // coordinates.
      sample.timestamp = gP1.timestamp;
      sample.location = gP1;
      sample.decelMagnitude = middleThreeMean;
      decelSamples.add(sample);
    }
  }

  @Override
  public void processMotion(Motion motion) {
    if (motion == null) {
      return;
    }
    recentMotions.add(motion);
    motionHistory.add(motion);

    AccelSample accelSample;
    List<Motion> motionSamples = recentMotions.getPoints();
    // When no readings are buffered, the sample keeps timestamp 0 and accel 0 but is still added.
    if (motionSamples == null || motionSamples.size() == 0) {
      accelSample = new AccelSample();
    } else {
      double sum = 0;
      for (Motion s : motionSamples) {
        sum += s.accelerationXYMagnitude();
      }
      accelSample = new AccelSample();
      // Each sample is the mean horizontal acceleration magnitude over up to six recent readings,
      // stamped with the reading at index 0 of that buffer.
      accelSample.timestamp = motionSamples.get(0).timestamp;
      accelSample.accel = sum / motionSamples.size();
    }
    accelSamples.add(accelSample);
  }

  public final void detectHardBrakes(long windowStart, long windowEnd) {
    double maxDecelMagnitude = -1;
    int maxIndex = -1;
    List<DecelSample> decelSamples = this.decelSamples.getPointsInRange(windowStart, windowEnd);
    for (int i = 0; i < decelSamples.size(); i++) {
      // Despite the names, these loops keep the lowest value, because a sample replaces the
      // current pick when it is less than or equal to it; the result is the most negative
      // deceleration or jerk, with ties going to the later sample.
      if (i == 0 || maxDecelMagnitude >= decelSamples.get(i).decelMagnitude) {
        maxDecelMagnitude = decelSamples.get(i).decelMagnitude;
        maxIndex = i;
      }
    }
    double maxJerkMagnitude = -1;
    int maxJerkIndex = -1;
    List<JerkSample> jerkSamples = this.jerkSamples.getPointsInRange(windowStart, windowEnd);
    for (int i = 0; i < jerkSamples.size(); i++) {
      if (i == 0 || maxJerkMagnitude >= jerkSamples.get(i).jerk) {
        maxJerkMagnitude = jerkSamples.get(i).jerk;
        maxJerkIndex = i;
      }
    }
    // Scoring needs at least one deceleration and one jerk sample inside the window.
    if (maxIndex == -1 || maxJerkIndex == -1) {
      return;
    }
    double decelJerkSum = 0.7325 * decelSamples.get(maxIndex).decelMagnitude +
                          0.7527 * jerkSamples.get(maxJerkIndex).jerk;
    // First screen. Example: deceleration -1.0 and jerk -0.6 give 0.7325 * -1.0 + 0.7527 * -0.6 -
    // 0.3811 = -1.565, which passes the -1.5 cutoff.
    double decelFeatureSum = -0.3811 + decelJerkSum;
    if (decelFeatureSum <= -1.5) {
      long eventTimestamp = decelSamples.get(maxIndex).timestamp;
      // Reads 8 s either side of the event so the smoothed samples can reach 7 s either side; each
      // output is the mean of three consecutive rates of change over samples i to i+3, stamped at
      // i+1. Fewer than four samples give no smoothed output.
      List<AccelSample> accelWindow = accelSamples.getPointsInRange(
          eventTimestamp - 8 * DateUtils.SECOND_IN_MILLIS,
          eventTimestamp + 8 * DateUtils.SECOND_IN_MILLIS);
      List<SmoothedSample> smoothedSamples = new ArrayList<>();
      for (int i = 0; i < accelWindow.size() - 3;
           i++) {
        double sum = rateOfChange(accelWindow.get(i), accelWindow.get(i + 1)) +
                     rateOfChange(accelWindow.get(i + 1), accelWindow.get(i + 2)) +
                     rateOfChange(accelWindow.get(i + 2), accelWindow.get(i + 3));
        SmoothedSample sample = new SmoothedSample();
        sample.timestamp = accelWindow.get(i + 1).timestamp;
        sample.smoothedAccel = sum / 3.0;
        if (sample.timestamp >= eventTimestamp - 7 * DateUtils.SECOND_IN_MILLIS &&
            (sample.timestamp <= eventTimestamp + 7 * DateUtils.SECOND_IN_MILLIS)) {
          smoothedSamples.add(sample);
        }
      }
      // Raw samples within 7 s are matched to smoothed samples by position; the loop runs to the
      // shorter list.
      accelWindow = accelSamples.getPointsInRange(eventTimestamp - 7 * DateUtils.SECOND_IN_MILLIS,
                                                  eventTimestamp + 7 * DateUtils.SECOND_IN_MILLIS);
      boolean belowThreshold = false;
      PeakSample currentPeak = null;
      long currentPeakStart = -1;
      List<PeakSample> peaks = new ArrayList<>();
      int size = Math.min(smoothedSamples.size(), accelWindow.size());
      for (int i = 0; i < size; i++) {
        double val = smoothedSamples.get(i).smoothedAccel;
        // A peak opens when the smoothed rate exceeds 0.75 and tracks the largest raw
        // acceleration, ties going to the later sample. It closes only after the smoothed rate has
        // gone below -0.1 and then back above it; a peak still open at the end is dropped.
        if (val > 0.75 && currentPeakStart == -1) {
          currentPeakStart = smoothedSamples.get(i).timestamp;
          currentPeak = new PeakSample();
          currentPeak.timestamp = accelWindow.get(i).timestamp;
          currentPeak.peakAccel = accelWindow.get(i).accel;
        } else if (currentPeakStart != -1) {
          if (currentPeak.peakAccel <= accelWindow.get(i).accel) {
            currentPeak.timestamp = accelWindow.get(i).timestamp;
            currentPeak.peakAccel = accelWindow.get(i).accel;
          }
          if (val < -0.1) {
            belowThreshold = true;
          } else if (belowThreshold && val > -0.1) {
            peaks.add(currentPeak);
            currentPeakStart = -1;
            belowThreshold = false;
          }
        }
      }
      double peakAccel = 0;
      double peakOffset = -1;
      // Of the closed peaks, keep the one nearest the event time, ties going to the later one;
      // with none, peakAccel stays 0.
      for (int i = 0; i < peaks.size();
           i++) {
        double peakOffsetCandidate = Math.abs(peaks.get(i).timestamp - eventTimestamp);
        if (i == 0 || (peakOffsetCandidate <= peakOffset)) {
          peakAccel = peaks.get(i).peakAccel;
          peakOffset = peakOffsetCandidate;
        }
      }
      double maxRms = 0;

      // Gyroscope term: the largest per-axis RMS over the whole scored window, used only when the
      // window holds at least 10 motion readings, else 0.
      List<Motion> motions = motionHistory.getPointsInRange(windowStart, windowEnd);
      if (!motions.isEmpty() && (motions.size() >= 10)) {
        double sumRmsX = 0;
        double sumRmsY = 0;
        double sumRmsZ = 0;
        int count = 0;
        for (Motion motion : motions) {
          sumRmsX += (motion.gyroscopeX * motion.gyroscopeX);
          sumRmsY += (motion.gyroscopeY * motion.gyroscopeY);
          sumRmsZ += (motion.gyroscopeZ * motion.gyroscopeZ);
          count++;
        }
        double rmsX = Math.sqrt(sumRmsX / count);
        double rmsY = Math.sqrt(sumRmsY / count);
        double rmsZ = Math.sqrt(sumRmsZ / count);
        maxRms = Math.max(Math.max(rmsX, rmsY), rmsZ);
      }
      // Final score. Continuing the example with gyroscope RMS 0.1 and peak acceleration 4.0:
      // 0.129 - 2.3364 - 0.17346 - 0.4895 - 0.9336 = -3.804, below -3.6, so an event is recorded
      // with magnitude 3.804.
      double hardBrakeLogReg = (maxRms * 1.29) + ((peakAccel * -0.5841) +
                               (0.2891 * jerkSamples.get(maxJerkIndex).jerk +
                                0.4895 * decelSamples.get(maxIndex).decelMagnitude)) - 0.9336;
      if (hardBrakeLogReg <= -3.6) {
        JSONObject metadata = new JSONObject();
        try {
          metadata.put("magnitude_mps2", Math.abs(hardBrakeLogReg));
        } catch (JSONException e) {
          // IGNORE
        }
        // The event is a single instant: start and end time are both the deceleration sample's
        // time, and start and end coordinates are both taken from its fix.
        Event event = new Event(DrivingEvent.HardBrake, "sdk_hard_brake_v1",
                                eventTimestamp, eventTimestamp, prod, 0, metadata.toString(),
                                decelSamples.get(maxIndex).location.latitude,
                                decelSamples.get(maxIndex).location.longitude,
                                decelSamples.get(maxIndex).location.latitude,
                                decelSamples.get(maxIndex).location.longitude);
        recordEvent(event);
      }
    }
  }

  @Override
  public void checkTimeout(long timestamp) {
    // On a timeout the pending previous window and the current, possibly partial, window are
    // scored with no minimum fix count; the windows restart at the next valid fix.
    if (windowInitialized) {
      detectHardBrakes(prevWindowStart, prevWindowEnd);
    }
    detectHardBrakes(windowStart, windowEnd);
    windowInitialized = false;
    gpsCount = 0;
  }
}
