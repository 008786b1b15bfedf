/*
 * Receives callbacks from the native detector library during a trip and turns its events, trail
 * points, turns and walking signals into SDK records in the DataStore or into TripProcessor
 * fields. setTripProcessor must run before any callback, because every callback reads
 * tripProcessor.tripActive. processTripStart records the trip start and builds a per-detector map
 * of the latest event end time already stored, and saveEvent uses that map to skip events it has
 * already seen. processTripEnd clears that map and the cached partial trip. Turn callbacks update
 * the PartialTrip whose timestamp matches tripStartTimestamp.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.CTripProcessorCallbackIf;
import com.gallevo.sdk.cdetectorlib.CTripTrailPoint;
import com.gallevo.sdk.core.Clock;
import com.gallevo.sdk.core.DataStore;
import com.gallevo.sdk.core.DrivingEvent;
import com.gallevo.sdk.core.EventManagerUtil;
import com.gallevo.sdk.core.MessageUtil;
import com.gallevo.sdk.core.SdkLogger;
import com.gallevo.sdk.core.TripProcessor;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.TripTrail;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JTripProcessorCallback extends CTripProcessorCallbackIf {

  public static final String LOG_TAG = "JTripProcessorCallback";

  /**
   * Receives converted events, trail points and partial-trip updates, and is flushed right after
   * each event save.
   */
  public DataStore dataStore;

  // Since Gallevo events can overlap with processTripStart events, we need to de-dupe them
  public HashMap<String, Long> lastKnownTimestampForEventDetectors;

  /**
   * Start time of the current trip, set by processTripStart and used as the lookup key for the
   * PartialTrip that turn counts go into.
   */
  public long tripStartTimestamp;

  /**
   * Cached row for the current trip, reloaded when its timestamp no longer matches
   * tripStartTimestamp and set to null by processTripEnd.
   */
  public PartialTrip partialTrip;

  /**
   * Every callback dereferences this, so it must be set through setTripProcessor first or the
   * callbacks throw NullPointerException.
   */
  public TripProcessor tripProcessor;

  private enum TurnDirection {
    LEFT,
    RIGHT,
  }

  public JTripProcessorCallback(DataStore dataStore) {
    super();
    lastKnownTimestampForEventDetectors = null;
    tripStartTimestamp = 0;
    partialTrip = null;
    this.dataStore = dataStore;
  }

  /*
   * Method to augment an accident event with the accidentId
   */
  private Event appendAccidentIdToEvent(final Event event) {
    // Parses the event's JSON data, adds an accidentId built from the event timestamp and the
    // driver id, and returns a rebuilt copy. If the data is not valid JSON it logs and returns the
    // original event unchanged.
    try {
      JSONObject data = new JSONObject(event.data);
      String accidentId = EventManagerUtil.buildAccidentId(event.timestamp,
          GallevoImpl.sInstance.getSharedPreferences().getDriverId());
      data.put("accidentId", accidentId);
      Event.Builder builder = new Event.Builder(event);
      builder.data = data.toString();
      return builder.build();
    } catch (JSONException e) {
      SdkLogger.debug(LOG_TAG, "appendAccidentIdToEvent",
          "Cannot add accidentId, error in event data json parsing");
    }
    return event;
  }

  /**
   * Near-accident events and detectors missing from tripProcessor.eventDetectorStates get a
   * production flag of false, and only the missing-detector case is logged. Otherwise the stored
   * flag for that detector is used.
   */
  private Event getEventFromCEvent(CEvent event) {
    DrivingEvent eventType = EventManagerUtil.toDrivingEvent(event.getEventType());

    boolean isProductionValue = false;
    String eventDetectorId = event.getEventDetectorId();
    if (eventType == DrivingEvent.NearAccident) {
      // no production value for near accident events
      isProductionValue = false;
    } else if (!tripProcessor.eventDetectorStates.containsKey(eventDetectorId)) {
      tripProcessor.maybeLogError("Cannot find prod value for the detector id: " + eventDetectorId);
      isProductionValue = false;
    } else {
      isProductionValue = tripProcessor.eventDetectorStates.get(eventDetectorId).booleanValue();
    }

    // Copies data, severity value, start and end coordinates and end timestamp from the native
    // event into the SDK event.
    Event.Builder builder = new Event.Builder(
        eventType, eventDetectorId, event.getTimestamp(), isProductionValue
    );
    builder.data = event.getData();
    builder.severity = event.getSeverity().value;
    builder = builder.setStartLocation(
        event.getLatitudeStart(), event.getLongitudeStart()
    ).setEndLocation(event.getLatitudeEnd(), event.getLongitudeEnd());
    builder.timestampEnd = event.getTimestampEnd();
    return builder.build();
  }

  /**
   * Copies position, course, speed-limit mark and timestamp. Any other TripTrail fields keep their
   * defaults.
   */
  private TripTrail getTripTrailFromCTripTrail(CTripTrailPoint point) {
    TripTrail tripTrail = new TripTrail();
    tripTrail.latitude = point.getLatitude();
    tripTrail.longitude = point.getLongitude();
    tripTrail.course = point.getCourse();
    tripTrail.isSpeedLimitPoint = point.getSpeedLimitMark();
    tripTrail.timestamp = point.getTimestamp();
    return tripTrail;
  }

  private void incrementLeftOrRightTurns(final TurnDirection direction) {
    // Per the log message, tripEndFlag marks replay mode, and turns reported then are not counted.
    if (tripProcessor.tripEndFlag) {
      SdkLogger.debug(LOG_TAG, "incrementLeftOrRightTurns",
          "Trip Processor in replay mode, Ignoring any detected Turn");
      return;
    }
    if (!tripProcessor.tripActive) {
      maybeLogError("Left or Right turn detected without Trip start in TripProcessor");
      return;
    }

    // Reloads from the store when nothing is cached or the cache belongs to another trip. For
    // example, a cached timestamp of 1000 with tripStartTimestamp now 5000 triggers a lookup for
    // 5000.
    if (partialTrip == null || partialTrip.timestamp != tripStartTimestamp) {
      partialTrip = dataStore.findByTimestamp(
          PartialTrip.class, tripStartTimestamp);
    }
    if (partialTrip == null) {
      maybeLogError("TripProcessor running without a partial trip in progress");
      return;
    }
    switch (direction) {
      case LEFT:
        partialTrip.numLeftTurns++;
        break;
      case RIGHT:
        partialTrip.numRightTurns++;
        break;
    }
    // Each turn writes the whole partial trip back right away.
    dataStore.savePartialTrip(partialTrip);
  }

  private void maybeLogError(final String message) {
    SdkLogger.debug(LOG_TAG, "maybeLogError", message);
  }

  @Override
  public void leftTurnDetected() {
    incrementLeftOrRightTurns(TurnDirection.LEFT);
  }

  /**
   * Resets per-trip state so the next trip has no dedupe map and reloads its partial trip.
   */
  public void processTripEnd() {
    lastKnownTimestampForEventDetectors = null;
    partialTrip = null;
  }

  /**
   * Loads events stored between trip start and now, then keeps the largest timestampEnd for each
   * detector id. For example, detector "a" with end times 200 and 150 maps to 200.
   */
  public void processTripStart(long tripStartTimestamp) {
    this.tripStartTimestamp = tripStartTimestamp;
    final long endTimestamp = Clock.now();
    List<Event> events =
        dataStore.getEvents(
            tripStartTimestamp, endTimestamp, -1, false);
    SdkLogger.debug(
        LOG_TAG, "processTripStart", MessageUtil.newStringBuilder("No. of events found in db: ")
            .append(events.size()).toString()
    );

    // With no stored events the map is left as it was, which is null after processTripEnd or
    // construction, so saveEvent does no filtering.
    if (events.isEmpty()) {
      return;
    }
    // A fresh map replaces any earlier one, so only this trip's stored events count.
    lastKnownTimestampForEventDetectors = new HashMap<>(4);
    for (Event event : events) {
      String eventDetectorId = event.eventDetectorId;

      long lastKnownTimestamp = event.timestampEnd;
      Long previousTimestamp =
          lastKnownTimestampForEventDetectors.get(
              eventDetectorId);
      if (previousTimestamp != null) {
        lastKnownTimestamp = Math.max(previousTimestamp, lastKnownTimestamp);
      }
      lastKnownTimestampForEventDetectors.put(eventDetectorId, lastKnownTimestamp);
    }
  }

  @Override
  public void rightTurnDetected() {
    incrementLeftOrRightTurns(TurnDirection.RIGHT);
  }

  @Override
  public void saveEvent(CEvent event) {
    if (!tripProcessor.tripActive) {
      maybeLogError("Event callback without any active trip");
      return;
    }

    String detectorId = event.getEventDetectorId();
    // Drops a native event whose start is at or before the latest stored end time for its
    // detector. With a→200, an event at 200 is skipped and one at 201 is saved.
    if (lastKnownTimestampForEventDetectors != null
        && lastKnownTimestampForEventDetectors.containsKey(detectorId)
        && lastKnownTimestampForEventDetectors.get(detectorId) >= event.getTimestamp()) {
      // Event of same type has already been populated into the Data Store
      // from processTripStart. Ignore.
      return;
    }

    Event eventToPersist = getEventFromCEvent(event);
    SdkLogger.debug(LOG_TAG, "saveEvent",
        MessageUtil.newStringBuilder("Event callback from clib: ")
            .append(eventToPersist.toString()).toString()
    );
    if (eventToPersist.eventType == DrivingEvent.Accident) {
      // append accidentId to accident json
      eventToPersist = appendAccidentIdToEvent(eventToPersist);
    }

    // The save is flushed before any accident handling reads the event.
    dataStore.saveDataPoint(eventToPersist);
    dataStore.flush(true);
    // High-confidence near accidents and accidents also pass the saved event and the trip start to
    // the trip-type data collector.
    if (EventManagerUtil.isHighConfidenceNearAccident(eventToPersist)
        || eventToPersist.eventType == DrivingEvent.Accident) {
      tripProcessor.tripTypeDataCollector.saveDataOnAccident(eventToPersist, tripProcessor.tripStartTimestamp);
    }
  }

  @Override
  public void saveTripTrailPoint(CTripTrailPoint point) {
    if (!tripProcessor.tripActive) {
      maybeLogError("Trip trail callback without any active trip");
      return;
    }

    dataStore.saveDataPoint(getTripTrailFromCTripTrail(point));
  }

  public void setTripProcessor(TripProcessor tripProcessor) {
    this.tripProcessor = tripProcessor;
  }

  @Override
  public void walkingDetected(long timestamp) {
    // Sets the walking flag only while a trip is active. Otherwise it logs and returns.
    boolean tripActive = tripProcessor.tripActive;
    if (!tripActive) {
      maybeLogError("Trip trail callback without any active trip");
      return;
    }

    if (tripActive) {
      tripProcessor.walking = true;
    } else {
      tripProcessor.maybeLogError("Cannot update walking status, no active trip");
    }
  }

  @Override
  public void walkingStopped(long timestamp) {
    // Clears the walking flag under the same active-trip check as walkingDetected.
    boolean tripActive = tripProcessor.tripActive;
    if (!tripActive) {
      maybeLogError("Trip trail callback without any active trip");
      return;
    }

    if (tripActive) {
      tripProcessor.walking = false;
    } else {
      tripProcessor.maybeLogError("Cannot update walking status, no active trip");
    }
  }
}
