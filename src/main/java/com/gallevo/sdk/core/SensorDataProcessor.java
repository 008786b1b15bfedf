/*
 * Merges four timestamped sensor streams, GPS, motion, screen taps and high-frequency GPS, into
 * one time-ordered pass. Each point goes to the trip tracker, the registered TripDataHandlers, the
 * tap detector or the TripProcessor, depending on its stream. The constructor decides once whether
 * a trip is in progress, which gates motion delivery. It also picks the first
 * PhoneScreenTapDetector among the handlers. process then repeatedly peeks at the head of each
 * iterator and consumes whichever point is earliest.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

import java.util.List;

public class SensorDataProcessor {

  final public List<TripDataHandler> handlers;
  final public TripTracker tripTracker;
  final public TripProcessor tripProcessor;
  public boolean startsTrip;
  public boolean tripInProgress = false;
  public PhoneScreenTapDetector tapDetector = null;

  public SensorDataProcessor(TripTracker tripTracker, TripProcessor tripProcessor,
                                List<TripDataHandler> handlers, boolean startsTrip) {
    this.tripTracker = tripTracker;
    this.tripProcessor = tripProcessor;
    this.handlers = handlers;
    // The trip counts as in progress unless every detector name is a
    // pluggable detector other than the three named ones.
    boolean tripInProgress = false;
    // When the processor's trip is inactive the flag stays false here, and only a non-empty
    // handler list can set it.
    if (tripProcessor.tripActive) {
      String falseAvoidanceEventName = cdetectorlibJNI.s6b1376f();
      String phoneInteractionEventName = cdetectorlibJNI.s17ecdb0();
      CStringList detectorNames = tripProcessor.getEventNames();
      for (int i = 0; i < detectorNames.size(); i++) {
        String detectorName = detectorNames.get(i);
        // One of the three special event names, or any name while a trip start is pending, marks
        // the trip in progress directly; other names are skipped only if they appear in
        // EventManagerUtil.nativeDetectorNames. An empty name list leaves the flag false.
        if (!detectorName.equals(falseAvoidanceEventName) &&
                !detectorName.equals(phoneInteractionEventName) &&
                !detectorName.equals(cdetectorlibJNI.s5211a37()) &&
                !tripProcessor.tripStartPending) {
          boolean pluggableDetector = false;
          for (String pluggableDetectorName : EventManagerUtil.nativeDetectorNames) {
            if (pluggableDetectorName.equals(detectorName)) {
              pluggableDetector = true;
              break;
            }
          }

          if (pluggableDetector) {
            continue;
          }
        }
        tripInProgress = true;
        break;
      }
    } else {
      tripProcessor.maybeLogError("Trip not started, cannot determine");
    }

    // Any handler at all forces the trip in progress, overriding the detector result.
    if (!handlers.isEmpty()) {
      tripInProgress = true;
      for (int i = 0; i < handlers.size(); i++) {
        if (handlers.get(i) instanceof PhoneScreenTapDetector) {
          tapDetector = (PhoneScreenTapDetector) handlers.get(i);
          break;
        }
      }
    }
    // The local result is written to the field only after both checks.
    this.tripInProgress = tripInProgress;
    this.startsTrip = startsTrip;
  }

  public boolean isTripInProgress() {
    return tripInProgress;
  }

  public boolean hasTapDetector() {
    return tapDetector != null;
  }

  public void process(
      GpsBufferIterator gpsIterator,
      BufferIterator motionIterator,
      BufferIterator tapsIterator,
      GpsBufferIterator highFreqGpsIterator) {
    // The counters feed only the summary log at the end.
    int nGps = 0, nMotions = 0, nTaps = 0, nHighFreqGpss = 0;
    // Each variable is a one-point lookahead for its stream: a point pulled from its iterator is
    // held here until it is the earliest and gets consumed.
    GPS gps = null;
    Motion motion = null;
    PhoneScreenTap screenTap = null;
    HighFreqGps highFreqGps = null;
    // A null iterator counts as empty through hasData, so callers may omit any stream.
    while (gps != null || hasData(gpsIterator) ||
        motion != null || hasData(motionIterator) ||
        screenTap != null || hasData(tapsIterator) ||
        highFreqGps != null || hasData(highFreqGpsIterator)) {
      // Long.MAX_VALUE marks an exhausted stream so it never wins the comparison below.
      long gpsTime = Long.MAX_VALUE;
      if (gps != null || hasData(gpsIterator)) {
        if (gps == null) {
          gps = gpsIterator.next();
        }
        gpsTime = gps.timestamp;
      }

      long motionTime = Long.MAX_VALUE;
      if (motion != null || hasData(motionIterator)) {
        if (motion == null) {
          motion = (Motion) motionIterator.next();
        }
        motionTime = motion.timestamp;
      }

      long screenTapTime = Long.MAX_VALUE;
      if (screenTap != null || hasData(tapsIterator)) {
        if (screenTap == null) {
          screenTap = (PhoneScreenTap) tapsIterator.next();
        }
        screenTapTime = screenTap.timestamp;
      }
      long highFreqGpsTime = Long.MAX_VALUE;
      if (highFreqGps != null || hasData(highFreqGpsIterator)) {
        if (highFreqGps == null) {
          highFreqGps = (HighFreqGps) highFreqGpsIterator.next();
        }
        highFreqGpsTime = highFreqGps.timestamp;
      }

      // Strict comparisons decide ties: on equal timestamps motion beats GPS, taps beat both, and
      // high-frequency GPS beats all. E.g. gps 100, motion 100, tap 200 and no high-frequency
      // point picks motion.
      if (gpsTime < motionTime && gpsTime < screenTapTime && gpsTime < highFreqGpsTime) {
        nGps++;
        if (tripTracker != null) {
          // A GPS point reaches the tracker first, then every handler, then the trip processor.
          tripTracker.onGpsUpdate(gps);
        }
        for (int i = 0; i < handlers.size(); i++) {
          handlers.get(i).processGps(gps);
        }
        tripProcessor.processGps(gps);
        // Clearing the held point lets the next pass pull the following one from that stream.
        gps = null;
      } else if (motionTime < screenTapTime && motionTime < highFreqGpsTime) {
        nMotions++;
        // Motion points are always consumed and counted but delivered only when a trip is in
        // progress; otherwise they are dropped.
        if (tripInProgress) {
          for (int i = 0; i < handlers.size(); i++) {
            handlers.get(i).processMotion(motion);
          }
          tripProcessor.processMotion(motion);
        }
        motion = null;
      } else if (screenTapTime < highFreqGpsTime) {
        nTaps++;
        // Without a tap detector, taps are consumed and counted but go nowhere.
        if (tapDetector != null) {
          tapDetector.onTap(screenTap);
        }
        screenTap = null;
      } else {
        nHighFreqGpss++;
        // High-frequency GPS goes only to the trip processor.
        tripProcessor.processHighFreqGps(highFreqGps);
        highFreqGps = null;
      }
    }
    SdkLogger.debug(
        "SensorDataProcessor",
        "process",
        "Number of gps, motion, tap and high freq gps points processed: %d, %d, %d and %d resp.",
        nGps,
        nMotions,
        nTaps,
        nHighFreqGpss);
  }

  public final boolean hasData(BufferIterator iterator) {
    // A null iterator is treated as having no data.
    return iterator != null && iterator.hasNext();
  }

}
