/*
 * Java side of the native trip processor: create() builds the native config and a callback that
 * points back at the new processor. startTrip() and endTrip() bracket a trip with the tripActive
 * flag. The process* methods reject input outside a trip, flush the event router's buffer, then
 * pass each sample on through it. Alongside the native calls, a trip end detector and a trip type
 * classifier run in Java: processGps() feeds both, and endTrip() settles them and returns the trip
 * type. Event detectors may only be enabled while no trip is active.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.CGps;
import com.gallevo.sdk.cdetectorlib.CLoggerConfig;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.manager.JTripProcessorCallback;
import com.gallevo.sdk.utilities.JLoggerSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripProcessor extends CTripProcessor {
  private static final String TAG = "TripProcessor";
  public Context context;
  public JTripProcessorCallback callback;
  public SensorBatchDispatcher eventRouter;
  /**
   * Null unless end detection was enabled for the current or last trip; it is kept after endTrip()
   * so its final state can still be read, and the next startTrip() replaces it.
   */
  public DetectionSession tripEndDetector;
  public TripDetectionState tripTypeClassifier;
  /**
   * True between startTripTypeClassifier() and stopTripTypeClassifier(), even when no detector was
   * enabled.
   */
  public boolean tripTypeClassifierStarted;
  public DataStore dataStore;
  public Scheduler scheduler;

  /**
   * Guards every process* method and the start/end pair; set at the end of startTrip() and cleared
   * in endTrip().
   */
  public boolean tripActive;
  public long tripStartTimestamp;
  public boolean tripDetected;
  public CollisionEventHandler tripTypeDataCollector;
  public boolean tripEndPending;
  public boolean tripStartPending;
  public boolean bicyclingEnabled;
  public boolean dvpEnabled;
  public boolean tripEndFlag;
  public boolean walking;
  /**
   * Last interest flag for each id passed to enableEventDetector(); a repeated id overwrites its
   * entry.
   */
  public HashMap<String, Boolean> eventDetectorStates = new HashMap<String, Boolean>();

  public static TripProcessor create(DataStore dataStore,
                                     Scheduler scheduler,
                                     Context context) {
    // The callback needs the processor, and the processor's base constructor needs the callback.
    // So the callback is created first and linked by setTripProcessor() before create() returns.
    JTripProcessorCallback callback = new JTripProcessorCallback(dataStore);
    CTripProcessor.Config cconfig = new CTripProcessor.Config();
    cconfig.setCountryCode(TripHelper.getCountryCode(context));
    cconfig.setDeviceType(TripTracker.getDeviceType());
    cconfig.setLoggerConfig(new CLoggerConfig(SdkLogger.getLevel(), JLoggerSink.instance));
    cconfig.setSensors(new SensorSetup(context));

    TripProcessor processor = new TripProcessor(callback, dataStore, scheduler, context,
        cconfig);
    callback.setTripProcessor(processor);
    return processor;
  }

  public TripProcessor(JTripProcessorCallback callback,
                       DataStore dataStore,
                       Scheduler scheduler,
                       Context context,
                       CTripProcessor.Config cconfig) {
    super(cconfig, callback);

    this.callback = callback;
    this.tripTypeDataCollector = new CollisionEventHandler(dataStore, context);
    this.eventRouter = new SensorBatchDispatcher(this);
    this.dataStore = dataStore;
    this.scheduler = scheduler;
    this.context = context;
  }

  public TripType endTrip(long tripEndTimestamp,
                          GPS lastFavorableGps,
                          TripStopReason endReason) {
    // With no active trip, nothing is stopped and Drive is returned.
    if (!tripActive) {
      maybeLogError("No active trip in progress");
      return TripType.Drive;
    }

    // flush eventRouter buffer
    eventRouter.flushBuffer();

    NativeGps nativeGps = lastFavorableGps == null ? null : new NativeGps(lastFavorableGps);

    TripEndReasonCode endReasonCode;
    if (endReason == null) {
      endReasonCode = TripEndReasonCode.OTHER;
    } else {
      // Maps by ordinal, so the result depends on the declaration order of TripStopReason. Ordinal
      // 1 gives MANUAL, 5 WALKING and 6 TIMEOUT; any other value, or a null reason, gives OTHER.
      switch (endReason.ordinal()) {
        case 1:
          endReasonCode = TripEndReasonCode.MANUAL;
          break;
        case 5:
          endReasonCode = TripEndReasonCode.WALKING;
          break;
        case 6:
          endReasonCode = TripEndReasonCode.TIMEOUT;
          break;
        case 0:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
          endReasonCode = TripEndReasonCode.OTHER;
          break;
        default:
          SdkLogger.debug("CLibEnumUtil", "getCTripEndReason",
              "Incorrect trip end reason: " + endReason);
          endReasonCode = TripEndReasonCode.OTHER;
      }
    }
    // The native end call with the mapped reason code runs before the callback's trip end handling
    // and before tripActive is cleared.
    cdetectorlibJNI.s9cad45b_s3c421d5(swigCPtr, this, tripEndTimestamp,
        CGps.getCPtr(nativeGps),
        nativeGps,
        endReasonCode.code);

    callback.processTripEnd();

    tripActive = false;

    TripType tripType = TripType.Drive;

    // The classifier is stopped only when startTrip() received an AutoStartConfig; otherwise the
    // result stays Drive.
    if (tripTypeClassifierStarted) {
      tripType = stopTripTypeClassifier(lastFavorableGps);
    }

    if (tripEndDetector != null) {
      stopTripEndDetection();
      // Keep the final trip end state and release the detector's helpers.
      DetectionSession detector = tripEndDetector;
      // An unfinished movement check is evaluated now on the fixes gathered so far. Either way,
      // its result becomes the final end state before the helpers are dropped and started is
      // cleared.
      if (detector.started) {
        TripStats check = detector.movementCheck;
        boolean stateOn = check.finished ? check.result.booleanValue() : check.evaluate();
        check.release();
        detector.tripEndStateOn = stateOn;
        detector.movementCheck = null;
        detector.candidateDetector = null;
        detector.started = false;
      }
    }
    // Pending flags are cleared through the clearPending* calls and then reset here, so the next
    // trip starts without them.
    if (tripEndPending) {
      clearPendingTripEnd();
    }
    if (tripStartPending) {
      clearPendingTripStart();
    }

    tripEndPending = false;
    tripStartPending = false;

    return tripType;
  }

  public void startTrip(long tripStartTimestamp,
                        DetectionSource detectionSource,
                        AutoStartConfig autoStartConfig,
                        boolean enableTripEndDetector,
                        boolean tripEndPending_,
                        boolean tripStartPending_) {
    // A second start during an active trip is ignored with a debug log, and the first trip's state
    // is kept.
    if (tripActive) {
      maybeLogError("An active trip in progress");
      return;
    }

    if (autoStartConfig != null) {
      startTripTypeClassifier(tripStartTimestamp, autoStartConfig);
    }

    // Drops the previous trip's detector, so a trip without end detection reports the no-detector
    // defaults of the isTripEnd* methods.
    tripEndDetector = null;
    if (enableTripEndDetector) {
      startTripEndDetection();
      tripEndDetector = getDetectionSession(tripStartTimestamp);
    }

    if (tripEndPending_) {
      setPendingTripEnd();
    }
    if (tripStartPending_) {
      setPendingTripStart();
    }

    callback.processTripStart(tripStartTimestamp);
    
    TripStartType startType = null;
    // Ordinal 0 of DetectionSource maps to MANUAL and ordinals 1 to 8 map to AUTO, so this also
    // depends on that enum's declaration order.
    switch (detectionSource.ordinal()) {
      case 0:
        startType = TripStartType.MANUAL;
        break;

      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        startType = TripStartType.AUTO;
        break;

      default:
        break;
    }
    cdetectorlibJNI.s9cad45b_s2fc397f(swigCPtr, this, tripStartTimestamp,
        startType.sequence);

    this.tripStartTimestamp = tripStartTimestamp;
    this.tripActive = true;
    this.tripEndPending = tripEndPending_;
    this.tripStartPending = tripStartPending_;
  }

  public void processGps(GPS gps) {
    if (!tripActive) {
      maybeLogError("Cannot process gps, no active trip");
      return;
    }
    NativeGps nativeGps = gps == null ? null : new NativeGps(gps);
    eventRouter.flushBuffer();
    eventRouter.tripProcessor.addGps(nativeGps);

    DetectionSession detector = this.tripEndDetector;
    if (detector != null) {
      if (!detector.started) {
        SdkLogger.debug("TripEndDetector", "processGPS", "TripEndDetector.processGPS() called when not started");
      } else {
        TripStats check = detector.movementCheck;
        long startTimestamp = check.startTimestamp;
        // Accurate fixes are collected until 8 minutes have passed, then the result is fixed.
        if (startTimestamp != -1L && !(gps.horizontalAccuracy > 65.0) && !check.finished) {
          check.elapsedMillis = gps.timestamp - startTimestamp;
          if (gps.estimatedSpeed >= 7.5) {
            check.fastFixCount++;
          }
          GPS firstGps = check.firstGps;
          if (firstGps == null) {
            check.firstGps = gps;
            check.maxDistance = 0.0;
          } else {
            // maxDistance is the farthest any accepted fix has been from the first accepted fix,
            // not the total path length.
            check.maxDistance = Math.max(check.maxDistance,
                GallevoUtil.distanceMeters(firstGps.latitude, firstGps.longitude, gps.latitude, gps.longitude));
          }
          if (check.elapsedMillis >= 480000L) {
            check.result = check.evaluate();
            check.finished = true;
          }
        }
        // Once a result exists, it is copied into tripEndStateOn on every later fix.
        Boolean result = check.result;
        if (result != null) {
          detector.tripEndStateOn = result;
        }
        // The candidate detector sees every fix, inaccurate ones included, and its low-speed
        // verdict becomes the end candidate flag.
        detector.candidateDetector.update(gps);
        detector.tripEndCandidate = detector.candidateDetector.isLowSpeed();
      }
    }

    TripDetectionState classifier = this.tripTypeClassifier;
    // While the transit classifier is active, fixes go to its nested processor if one is set, and
    // otherwise into its buffer.
    if (classifier != null && classifier.active) {
      TripProcessor nestedProcessor = classifier.listener;
      if (nestedProcessor != null) {
        nestedProcessor.processGps(gps);
      } else {
        classifier.gpsBuffer.add(gps);
      }
      GisGridRequest request = new GisGridRequest(gps);
      // Starts a grid load only for a request not already pending, using the SDK key from the
      // saved configuration; GridLoadCallback receives the outcome.
      if (!classifier.pendingItems.contains(request)) {
        classifier.pendingItems.add(request);
        String sdkKey = GallevoSharedPreferences.getInstance(classifier.context).getConfiguration().getSdkKey();
        request.loadGrid(classifier.context, new TransitGridTable(classifier.context, classifier.session.database),
            classifier.scheduler, sdkKey, new GridLoadCallback(classifier, request, gps));
      }
    }
  }

  public void processHighFreqGps(HighFreqGps highFreqGps) {
    if (!tripActive) {
      maybeLogError("Cannot process high frequency gps, no active trip");
      return;
    }
    NativeGps nativeGps = highFreqGps == null ? null : new NativeGps(highFreqGps);
    eventRouter.flushBuffer();
    eventRouter.tripProcessor.addGpsFix(nativeGps);
  }

  public void processMotion(Motion motion) {
    if (!tripActive) {
      maybeLogError("Cannot process motion, no active trip");
      return;
    }
    NativeMotion nativeMotion = motion == null ? null : new NativeMotion(motion);
    eventRouter.flushBuffer();
    eventRouter.tripProcessor.addMotion(nativeMotion);
  }

  /**
   * Records a detector state, tagged with the Client role, in the data store.
   */
  public void saveDetectorInfo(String id, long timestamp, boolean active) {
    DetectorInfo info = new DetectorInfo(id, timestamp, active);
    info.modelEnvironment = EndpointRole.Client;
    dataStore.saveDetectorInfo(info);
  }

  /**
   * Allowed only between trips; the native enable runs before the interest flag is stored.
   */
  public void enableEventDetector(String identifier, boolean interested) {
    // do not enable any event detector if trip is in progress
    if (tripActive) {
      maybeLogError("Cannot enable event during active trip");
    } else {
      SdkLogger.debug(TAG, "enableEventDetector", "Enabling event detector with id: " + identifier);
      ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_sd4a02a3__SWIG_0(swigCPtr, this, identifier));
      eventDetectorStates.put(identifier, interested);
    }
  }

  public boolean isTripEndCandidate() {
    if (tripEndDetector != null) {
      return tripEndDetector.tripEndCandidate;
    } else {
      maybeLogError("Error, trip end detector was not started for this trip");
      return false;
    }
  }

  /**
   * Unlike isTripEndCandidate(), this defaults to true when the trip has no end detector.
   */
  public boolean isTripEndStateOn() {
    if (tripEndDetector != null) {
      return tripEndDetector.tripEndStateOn;
    } else {
      maybeLogError("Error, trip end detector was not started for this trip");
      return true;
    }
  }

  public boolean isTripDetected() {
    if (tripActive) {
      return tripDetected;
    } else {
      maybeLogError("Error, no active trip");
      return false;
    }
  }

  /**
   * Only writes a debug log; misuse is never raised as an exception.
   */
  public final void maybeLogError(String msg) {
    SdkLogger.debug(TAG, "maybeLogError", msg);
  }

  private DetectionSession getDetectionSession(long tripStartTimestamp) {
    DetectionSession ds = new DetectionSession();
    ds.start(tripStartTimestamp);
    return ds;
  }

  /**
   * Each detector turns on only when its flag is exactly Boolean.TRUE, so a null flag means off.
   * DVP also needs a non-null dvpConfig. tripTypeClassifierStarted is set even when none are
   * enabled.
   */
  private void startTripTypeClassifier(long tripStartTimestamp,
                                       final AutoStartConfig config) {

    if (tripActive) {
      maybeLogError("Cannot enable trip classifier during active drive");
      return;
    }

    if (tripTypeClassifierStarted) {
      maybeLogError("Cannot restart TripTypeClassifier on active instance");
      return;
    }

    if (Boolean.TRUE.equals(config.cyclingClassifierEnabled)) {
      startBicycleDetector();
      bicyclingEnabled = true;
      SdkLogger.debug(TAG, "startTripTypeClassifier", "Bicycling detector enabled");
    }

    if (Boolean.TRUE.equals(config.transitClassifierEnabled)) {
      tripTypeClassifier = new TripDetectionState(dataStore, scheduler,
          tripStartTimestamp, context);
    }

    if (config.dvpConfig != null && Boolean.TRUE.equals(config.dvpConfig.enabled)) {
      startDvpDetector();
      dvpEnabled = true;
      SdkLogger.debug(TAG, "startTripTypeClassifier", "Dvp Detector enabled");
    }

    tripTypeClassifierStarted = true;
  }

  private TripType stopTripTypeClassifier(GPS gps) {
    TripType tripType = TripType.Drive;

    if (!tripTypeClassifierStarted) {
      maybeLogError("Cannot stop TripTypeClassifier without start");
      return tripType;
    }

    if (tripTypeClassifier != null) {
      // Gives the transit classifier the last favourable fix before its stopped flag is read
      // below.
      tripTypeClassifier.onDriveTimeout(gps);
    }

    if(!tripTypeClassifierStarted) {
      maybeLogError("Trip Type classifier is not started");
    } else {
      // Candidates are added in priority order, Bicycle then Transit, and the first one wins; with
      // none, Drive is kept.
      List<TripType> detectedTripTypes = new ArrayList<TripType>(4);

      boolean isBicycling = false;
      if (bicyclingEnabled) {
        isBicycling = isWalking();
        if (isBicycling) {
          detectedTripTypes.add(TripType.Bicycle);
        }
      }

      boolean isTransit = tripTypeClassifier != null && tripTypeClassifier.stopped;
      if (isTransit) {
        detectedTripTypes.add(TripType.Transit);
      }

      SdkLogger.debug(TAG, "getTripType", "Bicycling detector status: %s", isBicycling);
      SdkLogger.debug(TAG, "getTripType", "Transit detector status: %s", isTransit);

      if (!detectedTripTypes.isEmpty()) {
        tripType = detectedTripTypes.get(0);
      }
    }
    
    if (bicyclingEnabled) {
      stopBicycleDetector();
    }
    
    if (dvpEnabled) {
      stopDvpDetector();
    }

    // Resets all classifier state so the next startTrip() can start it again.
    tripTypeClassifierStarted = false;
    bicyclingEnabled = false;
    tripTypeClassifier = null;
    dvpEnabled = false;

    return tripType;
  }
}
