/*
 * Keeps the Java-side detectors for a trip and feeds them the motion, GPS and screen-tap readings
 * that arrive as local broadcasts. Other detector kinds are switched on inside the TripProcessor
 * instead. For each configured detector that the device supports, loadDetectors and enableDetector
 * decide whether to build a Java handler, enable a detector in the processor or native layer, or
 * start collision motion updates; eventTypeStates reports device support per public event type.
 * stopAll undoes all of this: it times out each handler, empties the list, unregisters from the
 * broadcaster, disables the processor's detectors and stops collision updates.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains and provides access to list of trip data handlers.
 */
public class EventDetectorManager extends BroadcastHandler {

    public Context context;
    public LocalBroadcaster broadcaster;
    public SdkConfig sdkConfig;
    public DataStore dataStore;
    public TripProcessor tripProcessor;

    // Motion manager for collision detection, set while accident detection is enabled.
    public DetectorManager collisionMotionManager;

    public EventDetectorManager(final Context context,
                                DataStore dataStore,
                                SdkConfig sdkConfig,
                                TripProcessor tripProcessor) {
        this.context = context;
        this.broadcaster = LocalBroadcaster.getInstance(context);
        // Starts empty. loadDetectors never touches this list; it returns its handlers to the
        // caller instead.
        this.detectors = new ArrayList<>();
        this.dataStore = dataStore;
        this.sdkConfig = sdkConfig;
        this.tripProcessor = tripProcessor;
    }

    /**
     * Prefixes the enum constant's name, so PhoneUse gives "com.gallevo.sdk.PhoneUse".
     */
    public static String eventName(DrivingEvent event) {
        return MessageUtil.newStringBuilder("com.gallevo.sdk.").append(event.name()).toString();
    }

    /**
     * Reads the event detection config from shared preferences rather than from an instance's
     * sdkConfig, which lets it run statically. PhoneUse and PhoneTap produce handlers only when
     * the device supports them and the id is exactly "sdk_phoneuse_v1" or "sdk_phone_tap_v1".
     * HardTurn is enabled in tripProcessor and adds no handler, and any other event type is
     * ignored here. A null isProd counts as false.
     */
    public static List<TripDataHandler> loadDetectors(DataStore dataStore,
                                                      long tripId,
                                                      Context context,
                                                      TripProcessor tripProcessor) {
    
        final EventDetectionSdkConfig edConf =
                GallevoSharedPreferences.getInstance(context).getSdkConfig().eventDetection;
        final SensorAvailability sensorAvailability = SensorAvailability.detect(context);
        final List<EnabledEventDetector> eventsToRecord =
                GallevoUtil.getEventsToUpload(edConf);
        final List<TripDataHandler> managers = new ArrayList<>();

        // For example, PhoneUse configured with id "sdk_phoneuse_v2" on a supported device adds
        // nothing, because only the v1 id builds a handler.
        for (final EnabledEventDetector eedc : eventsToRecord) {
            if (eedc.eventType == DrivingEvent.PhoneUse &&
                    PhoneUseDetector.isSupportedOnDevice(sensorAvailability)) {
                if ("sdk_phoneuse_v1".equals(eedc.eventDetectorId)) {
                    managers.add(
                            new PhoneUseDetector(tripId, dataStore,
                                    Boolean.TRUE.equals(eedc.isProd)));
                }
                // Other algorithm versions are skipped.
            } else if (eedc.eventType == DrivingEvent.PhoneTap &&
                    PhoneScreenTapDetector.isSupportedOnDevice(context)) {
                if ("sdk_phone_tap_v1".equals(eedc.eventDetectorId)) {
                    managers.add(
                            new PhoneScreenTapDetector(dataStore, tripId, Boolean.TRUE.equals(eedc.isProd)));
                }
                // Other algorithm versions are skipped.
            } else if (eedc.eventType == DrivingEvent.HardTurn &&
                    EventManagerUtil.isSupportedOnDevice(DrivingEvent.HardTurn, sensorAvailability,
                            context)) {
                // HardTurn runs in the trip processor, so the returned list can be empty even
                // while detection is enabled.
                tripProcessor.enableEventDetector(eedc.eventDetectorId,
                        Boolean.TRUE.equals(eedc.isProd));
            }
        }
        return managers;
    }

    /**
     * Returns a map of event types to whether they are supported on this device.
     *
     * @param context  context for resolving capabilities.
     * @return         map of events and their availabilities.
     */
    public static Map<GallevoEventType, Boolean> eventTypeStates(final Context context) {
        // Each of the eight listed types is put once. A GallevoEventType not listed here is
        // absent, so get returns null for it rather than false.
        final Map<GallevoEventType, Boolean> states = new HashMap<>();
        final SensorAvailability sensorAvailability = SensorAvailability.detect(context);

        states.put(GallevoEventType.SPEEDING, sensorAvailability.isGpsAvailable());

        final boolean phoneUseAvailable =
                PhoneUseDetector.isSupportedOnDevice(sensorAvailability);
        states.put(GallevoEventType.PHONE_HANDLING, phoneUseAvailable);

        // Hard brake uses the detector's own eligibility check instead of EventManagerUtil.
        states.put(GallevoEventType.HARD_BRAKE,
                HardBrakeDetector.isEligible(sensorAvailability));

        states.put(GallevoEventType.AGGRESSIVE_ACCELERATION,
                EventManagerUtil.isSupportedOnDevice(DrivingEvent.AggressiveAcceleration,
                        sensorAvailability, context));

        // Collision needs only an accelerometer, not the wider sensor support check used for the
        // other types.
        final boolean collisionAvailable = EventManagerUtil.hasAccelerometer(context);
        states.put(GallevoEventType.COLLISION, collisionAvailable);

        states.put(GallevoEventType.HARD_TURN,
                EventManagerUtil.isSupportedOnDevice(DrivingEvent.HardTurn,
                        sensorAvailability, context));

        states.put(GallevoEventType.PHONE_SCREEN_INTERACTION,
                PhoneScreenTapDetector.isSupportedOnDevice(context));

        states.put(GallevoEventType.STOP_SIGN_VIOLATION,
                EventManagerUtil.isSupportedOnDevice(
                        DrivingEvent.StopSignViolation,
                        sensorAvailability,
                        context));

        return states;
    }

    /**
     * Stops all the trip data handlers and clears them.
     */
    public void stopAll(long now) {
        // Each handler gets checkTimeout(now) before the list is cleared. After clearing,
        // onReceive has nothing left to feed.
        for (TripDataHandler detector : detectors) {
            detector.checkTimeout(now);
        }
        detectors.clear();
        unregister(broadcaster);
        // This covers detectors that were enabled inside the processor, such as HardTurn or
        // Accident, which never had a Java handler.
        tripProcessor.disableEventDetectors();

        // Stop receiving accelerometer updates.
        final DetectorManager collisionMotionManager = this.collisionMotionManager;
        if (collisionMotionManager != null) {
            if (!collisionMotionManager.started) {
                SdkLogger.debug("CollisionMotionManager", "stopMotionUpdates",
                        "Cannot stop, Accident motion manager not started.");
            } else {
                collisionMotionManager.motionManager.stop();
                collisionMotionManager.started = false;
                SdkLogger.debug("CollisionMotionManager", "stopMotionUpdates",
                        "Stopped motion updates for accident detection");
            }

            // The field is cleared on both branches, so a later Accident enable builds and starts
            // a fresh manager.
            this.collisionMotionManager = null;
        }
    }

    /**
     * Holds the handlers that onReceive feeds. enableDetector adds stop-sign handlers here, and
     * stopAll empties the list.
     */
    public ArrayList<TripDataHandler> detectors;

    /**
     * Dispatches on the intent action and reads the parcelable under "DATA_POINT_EXTRA_KEY".
     * Motion and GPS readings go to every handler, and a null reading is dropped. Taps go only to
     * PhoneScreenTapDetector instances. Any other action is ignored. Because the method is
     * synchronized, one broadcast is fully dispatched before the next one is handled on this
     * object.
     */
    @Override
    public synchronized void onReceive(Context context, final Intent intent) {
        if (intent.getAction().equals("com.gallevo.sdk.Motion")) {
            final Motion reading = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (reading != null) {
                for (TripDataHandler dataReceiver : detectors) {
                    dataReceiver.processMotion(reading);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.GPS")) {
            final GPS reading = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (reading != null) {
                for (TripDataHandler dataReceiver: detectors) {
                    dataReceiver.processGps(reading);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.PhoneTap")){
            final PhoneScreenTap phoneScreenTap = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            for (TripDataHandler dataReceiver: detectors) {
                if (dataReceiver instanceof PhoneScreenTapDetector) {
                    ((PhoneScreenTapDetector) dataReceiver).onTap(phoneScreenTap);
                }
            }
        }
    }

    /**
     * Does nothing when the device does not support the event type. OverSpeeding takes the native
     * route with the config bytes when cdetectorlibJNI.sbbbf9d0 returns true for the id; otherwise
     * it uses the processor's plain enable, which gets no config. StopSignViolation adds a Java
     * handler. Every other type is enabled in the processor, and Accident also starts collision
     * motion updates.
     */
    public final void enableDetector(final SensorAvailability sensorAvailability,
                                     final EnabledEventDetector eedc,
                                     final byte[] config,
                                     final long now) {
        if (EventManagerUtil.isSupportedOnDevice(eedc.eventType, sensorAvailability, context)) {
            final String eventDetectorId = eedc.eventDetectorId;
            final DrivingEvent eventType = eedc.eventType;
            if (eventType == DrivingEvent.OverSpeeding) {
                if (cdetectorlibJNI.sbbbf9d0(eventDetectorId)) {
                    // Enable the detector with its configuration in the native library.
                    final TripProcessor tripProcessor = this.tripProcessor;
                    final boolean isProd = Boolean.TRUE.equals(eedc.isProd);
                    // During an active trip the native enable is refused and only logged, and
                    // eventDetectorStates is left unchanged.
                    if (!tripProcessor.tripActive) {
                        SdkLogger.debug("TripProcessor", "enableEventDetector",
                                MessageUtil.concat("Enabling event detector with id: ", eventDetectorId));
                        ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_sd4a02a3__SWIG_1(
                                tripProcessor.swigCPtr, tripProcessor, eventDetectorId, config));
                        // Records the prod flag for this id. A null isProd is stored as false.
                        tripProcessor.eventDetectorStates.put(eventDetectorId, isProd);
                    } else {
                        tripProcessor.maybeLogError("Cannot enable event during active trip");
                    }
                } else {
                    tripProcessor.enableEventDetector(eventDetectorId,
                            Boolean.TRUE.equals(eedc.isProd));
                }
            } else if (eventType == DrivingEvent.StopSignViolation) {
                // Each call adds a new handler, so enabling the same entry twice leaves two
                // stop-sign detectors in the list.
                final String driverId =
                        GallevoSharedPreferences.getInstance(context).getDriverId();
                detectors.add(
                        new StopSignViolationDetector(context, driverId,
                                GallevoImpl.sInstance.getScheduler(),
                                dataStore, now,
                                Boolean.TRUE.equals(eedc.isProd))
                );
            } else {
                tripProcessor.enableEventDetector(eventDetectorId,
                        Boolean.TRUE.equals(eedc.isProd));
                if (eedc.eventType.equals(DrivingEvent.Accident)) {
                    // Only the first Accident enable creates a manager. Later calls keep the
                    // existing one until stopAll sets it back to null.
                    if (collisionMotionManager == null) {
                        final DetectorManager manager = new DetectorManager(
                                this.context, tripProcessor);
                        collisionMotionManager = manager;
                        if (manager.started) {
                            SdkLogger.debug("CollisionMotionManager", "startMotionUpdates",
                                    "Cannot restart CollisionMotionManager");
                        } else {
                            manager.motionManager.start();
                            manager.started = true;
                            SdkLogger.debug("CollisionMotionManager", "startMotionUpdates",
                                    "Started motion updates for accident detection");
                        }
                    }
                }
            }
        }
    }

    /**
     * Enables the configured speeding detectors on the trip processor before a trip is replayed,
     * with the posted speed limits fetched for that trip.
     */
    public void startPostTripSpeedingDetection(final long tripStartTimestamp, final byte[] postedSpeedLimits) {
        final SensorAvailability sensorAvailability = SensorAvailability.detect(context);
        for (final EnabledEventDetector eedc : GallevoUtil.getEventsToUpload(sdkConfig.eventDetection)) {
            if (eedc.eventType == DrivingEvent.OverSpeeding) {
                // tripStartTimestamp becomes enableDetector's now, and the speed limit bytes
                // become its config. Those bytes reach the native layer only when the id is
                // accepted and no trip is active.
                enableDetector(sensorAvailability, eedc, postedSpeedLimits, tripStartTimestamp);
            }
        }
    }

    /**
     * Returns a new list with the phone-use and screen-tap handlers in list order. Changing that
     * list leaves detectors as it was.
     */
    public List<TripDataHandler> getPhoneDetectors() {
        final ArrayList<TripDataHandler> result = new ArrayList<>();
        for (final TripDataHandler detector : detectors) {
            if (detector instanceof PhoneUseDetector
                    || detector instanceof PhoneScreenTapDetector) {
                result.add(detector);
            }
        }
        return result;
    }

    /**
     * Returns at the first match. An empty list gives false.
     */
    public boolean hasPhoneTapDetector() {
        for (final TripDataHandler detector : detectors) {
            if (detector instanceof PhoneScreenTapDetector) {
                return true;
            }
        }
        return false;
    }
}
