package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripFeatures;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;

import com.google.android.gms.location.LocationRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One detection episode of the SDK: the trip state machine, the inputs it is fed (location and
 * motion updates, activity results, received through {@link DataPointReceiver}), the trip
 * processor and the drive being recorded. It exists while the SDK tracks; the states call it to
 * start, resume and end drives.
 */
public class TripManager {

  private static final String TAG = "TripManager";

  /**
   * A partial trip whose last moving fix is at most this old is resumed rather than ended.
   */
  private static final long RESUME_GAP_MILLIS = 5 * 60 * 1000L;

  public final Context context;
  public final String driverId;
  public final DataStore dataStore;
  public final GallevoSharedPreferences prefs;
  public final TripProcessor tripProcessor;
  public final TripStateMachine stateMachine;
  public final DataPointReceiver receiver;
  public final Scheduler scheduler;

  /**
   * The drive being recorded, null between drives.
   */
  public TripTracker activeDrive;
  public EventDetectorManager eventDetectorManager;
  public LocationUpdateManager locationUpdates;
  public MotionManager motionManager;
  public long lastActivityTimestamp;
  /**
   * Fixes handed over by the state that detected the drive, fed to it once it starts.
   */
  public List<GPS> pendingFixes;

  public TripManager(Context context, DataStore dataStore, Scheduler scheduler,
                     GallevoDriveDetectionMode detectionMode, AutoStartMode autoStartMode) {
    // The application context is kept because the manager lives for the whole episode.
    this.context = context.getApplicationContext();
    this.dataStore = dataStore;
    this.prefs = GallevoSharedPreferences.getInstance(this.context);
    this.driverId = prefs.getDriverId();
    this.scheduler = scheduler;
    this.tripProcessor = TripProcessor.create(dataStore, scheduler, this.context);
    this.stateMachine = new TripStateMachine(detectionMode, this, scheduler, autoStartMode,
        tripProcessor, this.context);
    // The receiver is registered here and unregistered only in release(), so every manager must be
    // stopped or released.
    this.receiver = new DataPointReceiver(this);
    receiver.registerReceiver(LocalBroadcaster.getInstance(this.context));
  }

  /**
   * Starts the state machine in the state, or, while it runs, starts a manual drive when asked
   * to. A machine started for a partial trip is moved on at once: the trip is resumed if it is
   * recent, else ended.
   */
  public void start(UserState state, String trackingId, ActivityTransition transition) {
    // While running, only a MANUAL_DRIVE start is honored. Starts in other states are logged and
    // ignored.
    if (stateMachine.started) {
      if (state == UserState.MANUAL_DRIVE) {
        stateMachine.startManualDrive(trackingId);
      } else {
        SdkLogger.debug(TAG, "start", "Already tracking, ignoring start in %s", state.name());
      }
      return;
    }
    stateMachine.start(state, trackingId, transition);
    // This runs after start because it transitions the running machine.
    if (state == UserState.PARTIAL_TRIP) {
      fixPartialTrip();
    }
  }

  public final void fixPartialTrip() {
    long now = Clock.now();
    PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore, now);
    // A trip is resumed only when it is recent and its last fix is at most 300000 ms old. Example:
    // a 4-minute gap resumes, a 6-minute gap ends the trip.
    if (partialTrip != null && PartialTripFixer.isRecent(partialTrip)) {
      long sinceLastGps = new PartialTripFixer(context, dataStore, prefs, null, now)
          .getTimeSinceLastGps(partialTrip);
      if (sinceLastGps <= RESUME_GAP_MILLIS) {
        // An automatic trip resumes in IN_DRIVE, a manual one in MANUAL_DRIVE with its tracking
        // id.
        if (partialTrip.isAutoStart()) {
          stateMachine.transitionTo(UserState.IN_DRIVE);
        } else {
          stateMachine.switchState(UserState.MANUAL_DRIVE, partialTrip.trackingId);
        }
        return;
      }
    }
    // A missing, stale or long-silent partial trip all end here, tagged PartialTrip.
    stateMachine.currentState.info.stateData.attributes.put("kTripEndReason", "PartialTrip");
    stateMachine.transitionTo(UserState.END);
  }

  /**
   * Stops tracking: the state machine is torn down (ending a drive in progress) and every input
   * released.
   */
  public void stop() {
    if (stateMachine.started) {
      stateMachine.stop();
    }
    // Runs whether or not the machine was started.
    release();
  }

  /**
   * Releases the inputs once the episode is over.
   */
  public void release() {
    receiver.unregister(LocalBroadcaster.getInstance(context));
    if (stateMachine.broadcastReceiver != null) {
      stateMachine.broadcastReceiver.unregister(LocalBroadcaster.getInstance(context));
    }
    stopDataCollection();
  }

  // ---- inputs, from DataPointReceiver

  public void onGps(GPS gps) {
    // Each fix goes to the drive, then to the processor while its trip runs, and always to the
    // state machine.
    if (activeDrive != null) {
      activeDrive.onGpsUpdate(gps);
    }
    if (tripProcessor.tripActive) {
      tripProcessor.processGps(gps);
    }
    stateMachine.processGPS(gps);
  }

  public void onHighFreqGps(HighFreqGps gps) {
    // High-frequency fixes reach only the processor, and only during its trip.
    if (tripProcessor.tripActive) {
      tripProcessor.processHighFreqGps(gps);
    }
  }

  public void onMotion(Motion motion) {
    if (tripProcessor.tripActive) {
      tripProcessor.processMotion(motion);
    }
    stateMachine.processMotion(motion);
  }

  public void onRecognizedActivity(RecognizedActivity activity) {
    stateMachine.processRecognizedActivity(activity);
  }

  public void setDriveDetectionMode(GallevoDriveDetectionMode mode) {
    stateMachine.setDetectionMode(mode);
  }

  public void processAccident(Event accident, long tripStartTimestamp) {
    SdkLogger.debug(TAG, "processAccident", "Accident occurred at %d in trip %d",
        accident.timestamp, tripStartTimestamp);
    // The debug timestamp is set even when no drive is active.
    prefs.setDebugTimestamp(Clock.now());
    // The accident's summary (its trip and the trip's events so far) is uploaded at once.
    if (activeDrive != null && scheduler != null) {
      scheduler.launch(new AccidentUploadTask(context, dataStore, activeDrive.trip, Clock.now(),
          new UploaderTask(context).uploader));
    }
  }

  // ---- calls from the states

  /**
   * Begins recording a drive; startTimestamp null means now.
   */
  public void startNewActiveDrive(String trackingId, Long startTimestamp, DetectionSource source) {
    long start = startTimestamp == null ? Clock.now() : startTimestamp;
    activeDrive = new TripTracker(start, trackingId, prefs.getSessionId(),
        prefs.getInsurancePeriod(), source, context);
    // Recording starts before the partial trip is saved. The partial trip is keyed by the trip
    // start, which is how it is found and deleted when the drive ends.
    startRecording(activeDrive.trip);
    PartialTrip partialTrip = new PartialTrip(activeDrive.trip);
    dataStore.savePartialTrip(partialTrip);
    prefs.setPartialTripExists(true);
  }

  /**
   * Recording goes on with the drive that was in progress when the process ended.
   */
  public void resumeActiveDrive() {
    PartialTrip partialTrip = recoverPartialTrip();
    // Without a partial trip nothing is resumed. Otherwise activeDrive has already been set.
    if (partialTrip == null) {
      return;
    }
    startRecording(activeDrive.trip);

    List<GPS> fixes = dataStore.getGpsPoints(partialTrip.timestamp, Clock.now(), -1);
    Event resumeEvent = new Event();
    // The resume event spans the gap, from the last stored fix (or the trip start if there is
    // none) to now. Example: a last fix 90000 ms ago gives a 90000 ms tag.
    resumeEvent.timestamp = fixes.isEmpty() ? partialTrip.timestamp
        : fixes.get(fixes.size() - 1).timestamp;
    resumeEvent.timestampEnd = Clock.now();
    ((SdkCallbackManager) GallevoUtil.getCallbackManager()).driveResume(context, activeDrive.trip,
        resumeEvent);
    Intent intent = new Intent("drive_resumes_event");
    intent.putExtra("drive_resumes_event", new TimestampedTag(driverId,
        resumeEvent.timestampEnd - resumeEvent.timestamp));
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Makes the drive of the last partial trip the active drive again; returns that partial trip,
   * or null when there is none.
   */
  public PartialTrip recoverPartialTrip() {
    PartialTrip partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore, Clock.now());
    if (partialTrip == null) {
      SdkLogger.debug(TAG, "recoverPartialTrip", "No partial trip to recover");
      return null;
    }
    activeDrive = new TripTracker(partialTrip.timestamp, partialTrip.trackingId,
        partialTrip.sessionId, partialTrip.insurancePeriod, partialTrip.tripStartReason, context);
    List<GPS> fixes = dataStore.getGpsPoints(partialTrip.timestamp, Clock.now(), -1);
    // Stored fixes rebuild the tracker's state only; they are not fed to the processor here.
    for (GPS gps : fixes) {
      activeDrive.onGpsUpdate(gps);
    }
    return partialTrip;
  }

  /**
   * Ends the active drive, stores it and tells the app.
   */
  public void stopAndSaveActiveDrive(String endReason) {
    TripTracker drive = activeDrive;
    if (drive == null) {
      SdkLogger.debug(TAG, "stopAndSaveActiveDrive", "No active drive");
      return;
    }
    // Cleared first, so a second call returns at once.
    activeDrive = null;
    Trip trip = drive.trip;
    // An automatic drive ends with its last fix at driving speed; without one it is not valid.
    long end = drive.manualStart ? Clock.now()
        : drive.lastMovingGps == null ? -1 : drive.lastMovingGps.timestamp;
    boolean valid = true;
    if (tripProcessor.tripActive) {
      // Validity comes from the processor's end state, and stays true when the processor has no
      // trip.
      valid = tripProcessor.isTripEndStateOn();
      // An end of -1 means there is no moving fix: the processor and the detectors get now
      // instead, while drive.endTrip receives -1 as is.
      trip.tripTypeV2 = tripProcessor.endTrip(end == -1 ? Clock.now() : end,
          drive.lastMovingGps, TripHelper.parseStopReason(endReason));
      CTripProcessor.MountStats mountStats = tripProcessor.getMountStats();
      trip.nonIdleTimeMillis = mountStats.getNonIdleTimeMilliseconds();
      trip.mountFraction = mountStats.getMountFraction();
      trip.phonePosition = TripHelper.getMountType(trip);
      AutoStartConfig autoStartConfig = TripHelper.getAutoStartConfig(trip, context);
      if (autoStartConfig != null && autoStartConfig.dvpConfig != null
          && Boolean.TRUE.equals(autoStartConfig.dvpConfig.enabled)) {
        saveTripFeatures(trip.timestamp);
      }
    }
    stopEventDetection(end == -1 ? Clock.now() : end);

    PartialTrip partialTrip = dataStore.getById(PartialTrip.class, trip.timestamp);
    // Turn counts kept in the partial trip are copied onto the trip before it is saved.
    if (partialTrip != null) {
      trip.numLeftTurns = partialTrip.numLeftTurns;
      trip.numRightTurns = partialTrip.numRightTurns;
    }
    drive.endTrip(endReason, valid, dataStore, end);
    trip.state = Trip.TripState.ENDED;
    TripHelper.saveTrip(prefs, dataStore, trip);

    // Deleted only after the trip is saved, so the partial trip outlives a failure in between.
    dataStore.delete(PartialTrip.class, trip.timestamp, trip.timestamp);
    prefs.setPartialTripExists(false);
    GallevoUtil.notifyTripEnded(context, trip, driverId);
  }

  /**
   * Ends the trip the processor ran while a drive was only suspected.
   */
  public void endTripForMaybeInDrive(long timestamp, String reason) {
    // Only when no drive is confirmed; a confirmed drive ends the processor trip itself.
    if (activeDrive == null && tripProcessor.tripActive) {
      tripProcessor.endTrip(timestamp, null, TripHelper.parseStopReason(reason));
    }
  }

  /**
   * Runs the processor on the data of a suspected drive, before the drive is confirmed.
   */
  public void startTripForMaybeInDrive(long timestamp, DetectionSource source) {
    if (!tripProcessor.tripActive) {
      tripProcessor.startTrip(timestamp, source, null, false, false, true);
    }
  }

  /**
   * Hands over the fixes gathered before the drive was detected (newest first): they are fed to
   * the drive from its start, once it starts (a state exits before the next one enters). Null
   * drops them.
   */
  public void replayGpsData(List<GPS> fixes) {
    // Replaces any list still pending. Without an active drive, the list waits for startRecording.
    pendingFixes = fixes;
    if (activeDrive != null) {
      replayPendingFixes();
    }
  }

  private void replayPendingFixes() {
    List<GPS> fixes = pendingFixes;
    // Cleared before the replay, so each list is fed at most once.
    pendingFixes = null;
    if (fixes == null) {
      return;
    }
    // The list is newest first, so walking it backwards feeds fixes in time order. Fixes older
    // than the drive start are skipped.
    for (int i = fixes.size() - 1; i >= 0; i--) {
      GPS gps = fixes.get(i);
      if (gps.timestamp >= activeDrive.trip.timestamp) {
        activeDrive.onGpsUpdate(gps);
        tripProcessor.processGps(gps);
      }
    }
  }

  public void startLocationUpdates(int priority) {
    // Fixes are requested every 1000 ms. An existing updater is given the new request instead of
    // being recreated.
    LocationRequest request = new LocationRequest().setPriority(priority).setInterval(1000L);
    if (locationUpdates == null) {
      locationUpdates = ServiceFactories.factory.createLocationUpdatesFallback(context, dataStore,
          request);
      locationUpdates.start();
    } else {
      locationUpdates.updateRequest(request);
    }
  }

  public void stopLocationUpdates() {
    if (locationUpdates != null) {
      locationUpdates.stop();
      // Set to null so the next start creates a new updater.
      locationUpdates = null;
    }
  }

  /**
   * Stops the sensors and detectors that run during a drive.
   */
  public void stopBackgroundTask() {
    if (motionManager != null) {
      motionManager.stopMotionUpdates();
      motionManager = null;
    }
    stopEventDetection(Clock.now());
  }

  public void stopDataCollection() {
    stopBackgroundTask();
    stopLocationUpdates();
  }

  /**
   * Keeps the trip's features for the driver/passenger classification after the trip.
   */
  private void saveTripFeatures(long tripStart) {
    CTripFeatures features = tripProcessor.getTripFeatures();
    CStringList names = features.getFeatureNames();
    JSONObject json = new JSONObject();
    // On a JSON failure the features put so far are still saved.
    try {
      for (int i = 0; i < names.size(); i++) {
        json.put(names.get(i), features.getFeatureValue(names.get(i)));
      }
    } catch (JSONException e) {
      ExceptionLogger.report(e);
    }
    TripAdditionalInfo info = new TripAdditionalInfo();
    info.timestamp = tripStart;
    info.tripFeaturesForDvp = json.toString();
    dataStore.insert(info);
  }

  private void startRecording(Trip trip) {
    if (tripProcessor.tripActive) {
      // A suspected drive still running in the processor gives way to the drive.
      tripProcessor.endTrip(trip.timestamp, null, TripStopReason.FalseDetection);
    }
    // Order: detectors, the processor trip, detector states, replayed fixes, then location and
    // motion updates.
    startEventDetection(trip.timestamp);
    // A trip with no start reason is processed as Auto.
    tripProcessor.startTrip(trip.timestamp, trip.tripStartReason == null
            ? DetectionSource.Auto : trip.tripStartReason,
        TripHelper.getAutoStartConfig(trip, context), trip.isAutoStart(), false, false);
    // Detector states are saved under the trip start, tying them to this trip.
    for (Map.Entry<String, Boolean> detector : tripProcessor.eventDetectorStates.entrySet()) {
      tripProcessor.saveDetectorInfo(detector.getKey(), trip.timestamp, detector.getValue());
    }
    // Runs after the processor trip has started, so replayed fixes reach it.
    replayPendingFixes();
    // A manual or resumed drive has no detecting state before it that started them.
    startLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // A motion manager that is already running is kept.
    if (motionManager == null) {
      motionManager = ServiceFactories.factory.createMotionManager(context, dataStore);
      motionManager.startMotionUpdates();
    }
  }

  private void startEventDetection(long tripStart) {
    SdkConfig sdkConfig = prefs.getSdkConfig();
    EventDetectorManager manager = new EventDetectorManager(context, dataStore, sdkConfig,
        tripProcessor);
    // Without an event detection config no detectors are loaded or enabled, but the manager is
    // still registered.
    if (sdkConfig != null && sdkConfig.eventDetection != null) {
      manager.detectors.addAll(
          EventDetectorManager.loadDetectors(dataStore, tripStart, context, tripProcessor));
      SensorAvailability sensorAvailability = SensorAvailability.detect(context);
      for (EnabledEventDetector detector
          : GallevoUtil.getEventsToUpload(sdkConfig.eventDetection)) {
        manager.enableDetector(sensorAvailability, detector, null, tripStart);
      }
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.gallevo.sdk.GPS");
    filter.addAction("com.gallevo.sdk.Motion");
    filter.addAction("com.gallevo.sdk.PhoneTap");
    manager.register(LocalBroadcaster.getInstance(context), filter);
    eventDetectorManager = manager;
  }

  private void stopEventDetection(long now) {
    // Set to null, so a second call does nothing.
    if (eventDetectorManager != null) {
      eventDetectorManager.stopAll(now);
      eventDetectorManager = null;
    }
  }
}
