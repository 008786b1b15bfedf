/*
 * Static helpers shared by event handling convert between the DrivingEvent, EventType,
 * SignalQuality, SignalLevel and public rating enums, derive accident ids, and decide which
 * detectors and events the device supports. Detector checks combine lookups in the native detector
 * library with the local id list and the upload-disabled setting. Accident ids come either from an
 * event's JSON data or from a hash of the timestamp and the driver id held by the GallevoImpl
 * singleton. createMockAccidentEvent uses that same id scheme and saves its event through the
 * singleton's DataStore.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoStarRating;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManagerUtil {

    /**
     * Used to check for known detector IDs.
     */
    public static final String[] detectorIds = {
            "sdk_hard_brake_v1",
            "sdk_phoneuse_v1",
            "sdk_speeding_v1",
            "sdk_phone_tap_v1"
    };

    /**
     * Detector names provided by the native library.
     */
    public static final String[] nativeDetectorNames = {
            cdetectorlibJNI.s2aade0e(),
            cdetectorlibJNI.s103131b(),
            cdetectorlibJNI.s870f0a4(),
            cdetectorlibJNI.s54a9424()
    };

    /**
     * @return whether the detector is accepted by the native library and upload is allowed
     */
    public static boolean isDetectorUsable(Context context, String eventDetectorId) {
        // Both conditions must hold: a detector the native library accepts is still unusable while
        // upload is disabled.
        return cdetectorlibJNI.sbbbf9d0(eventDetectorId) && !ConnectivityUtil.isUploadDisabled(context);
    }

    public static boolean isKnownDetector(String id) {
        // The native check runs first, and the local list can only widen the result, so an id the
        // library rejects still counts as known if it appears in detectorIds.
        if (cdetectorlibJNI.s000ad23(id)) {
            return true;
        }

        for (String knownId : detectorIds) {
            if (knownId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    public static String getAccidentIdFromEvent(Event event) {
        String accidentId;
        try {
            // If data is not valid JSON or has no accidentId, the id is derived instead; that
            // fallback reads GallevoImpl.sInstance, so the SDK instance must exist by then.
            JSONObject eventData = new JSONObject(event.data);
            accidentId = eventData.getString("accidentId");
        } catch (JSONException ex) {
            SdkLogger.debug("EventManagerUtil", "getAccidentIdFromEvent",
                    "Cannot fetch accidentId from accident event");
            final GallevoImpl instance = GallevoImpl.sInstance;
            accidentId = buildAccidentId(event.timestamp, instance.getSharedPreferences().getDriverId());
        }
        return accidentId;
    }

    /**
     * Maps ten EventType values to their DrivingEvent, and any other value gives null;
     * toDetectorType below is the inverse over the same ten pairs. A null argument throws from the
     * switch.
     */
    public static DrivingEvent toDrivingEvent(EventType type) {
        switch (type) {
            case Collision:
                return DrivingEvent.Accident;
            case PhoneUse:
                return DrivingEvent.PhoneUse;
            case HardBrake:
                return DrivingEvent.HardBrake;
            case OverSpeeding:
                return DrivingEvent.OverSpeeding;
            case NearCollision:
                return DrivingEvent.NearAccident;
            case AggressiveAcceleration:
                return DrivingEvent.AggressiveAcceleration;
            case StopSignViolation:
                return DrivingEvent.StopSignViolation;
            case DeviceInMount:
                return DrivingEvent.DeviceInMount;
            case PhoneTap:
                return DrivingEvent.PhoneTap;
            case HardTurn:
                return DrivingEvent.HardTurn;
            default:
                return null;
        }
    }

    public static EventType toDetectorType(DrivingEvent type) {
        switch (type) {
            case Accident:
                return EventType.Collision;
            case PhoneUse:
                return EventType.PhoneUse;
            case HardBrake:
                return EventType.HardBrake;
            case OverSpeeding:
                return EventType.OverSpeeding;
            case NearAccident:
                return EventType.NearCollision;
            case AggressiveAcceleration:
                return EventType.AggressiveAcceleration;
            case StopSignViolation:
                return EventType.StopSignViolation;
            case PhoneTap:
                return EventType.PhoneTap;
            case DeviceInMount:
                return EventType.DeviceInMount;
            case HardTurn:
                return EventType.HardTurn;
            default:
                return null;
        }
    }

    /**
     * Long.hashCode folds the value as (int)(v ^ (v >>> 32)), which is then XORed with the driver
     * id's hash. For example, timestamp 5 hashes to 5, and a driver hash of 3 gives 5 ^ 3 = 6, so
     * the id is "6". Results can be negative, the same inputs always give the same id, and
     * driverId must not be null.
     */
    public static String buildAccidentId(long accidentTimestamp, String driverId) {
        Long timestamp = accidentTimestamp;
        return Integer.toString(timestamp.hashCode() ^ driverId.hashCode());
    }

    public static GallevoAccidentConfidence toAccidentConfidence(SignalQuality quality) {
        GallevoAccidentConfidence accidentConfidence = null;
        // Only HIGH maps to HIGH; LOW and every other quality give LOW, and a null quality throws
        // from the switch.
        switch (quality) {
            case HIGH:
                accidentConfidence = GallevoAccidentConfidence.HIGH;
                break;
            case LOW:
                accidentConfidence = GallevoAccidentConfidence.LOW;
                break;
            default:
                accidentConfidence = GallevoAccidentConfidence.LOW;
                break;
        }
        return accidentConfidence;
    }

    public static boolean isHighConfidenceNearAccident(final Event event) {
        // Requires both the NearAccident type and a severity that SignalQuality.fromValue turns
        // into a HIGH confidence; createMockAccidentEvent stores a SignalQuality value in this
        // same severity field.
        return event.eventType == DrivingEvent.NearAccident &&
                toAccidentConfidence(SignalQuality.fromValue(event.severity)) ==
                        GallevoAccidentConfidence.HIGH;
    }

    public static SignalLevel toRating(SignalLevel level) {
        if (null == level) {
            return SignalLevel.NA;
        }

        // Levels map to ratings by their position.
        switch (level.ordinal()) {
            // Ordinal 0 and any ordinal above 5 fall through to NA, as does the null level handled
            // above.
            case 1:
                return SignalLevel.ONE;
            case 2:
                return SignalLevel.TWO;
            case 3:
                return SignalLevel.THREE;
            case 4:
                return SignalLevel.FOUR;
            case 5:
                return SignalLevel.FIVE;
            default:
                return SignalLevel.NA;
        }
    }

    public static GallevoStarRating toStarRating(SignalLevel rating) {
        // Unlike toRating, a null rating here is not turned into NOT_AVAILABLE; it throws from the
        // switch.
        switch (rating) {
            case TWO:
                return GallevoStarRating.TWO;
            case ONE:
                return GallevoStarRating.ONE;
            case FIVE:
                return GallevoStarRating.FIVE;
            case FOUR:
                return GallevoStarRating.FOUR;
            case THREE:
                return GallevoStarRating.THREE;
            case NA:
            default:
                return GallevoStarRating.NOT_AVAILABLE;
        }
    }

    public static boolean isMockCollision(Event event) {
        // Matches the detector id that createMockAccidentEvent assigns; a null eventDetectorId
        // throws.
        return event.eventDetectorId.equals("mock_collision");
    }

    public static Event createMockAccidentEvent(long receiveTime, GallevoAccidentConfidence confidence,
                                         GeoPoint location) {
        // save fake event
        JSONObject data = null;
        // If building the JSON fails, data stays null and the event is stored with empty data, so
        // getAccidentIdFromEvent later has to derive an id from the event timestamp and driver id.
        try {
            data = new JSONObject();
            data.put("accidentId", buildAccidentId(receiveTime,
                    GallevoImpl.sInstance.getSharedPreferences().getDriverId()));
        } catch (JSONException ex) {
            data = null;
            SdkLogger.debug("EventManagerUtil", "saveAndGetFakeAccidentEvent", "Cannot add accident id to fake event");
        }

        // build the event
        Event.Builder builder = new Event.Builder(DrivingEvent.Accident, "mock_collision", receiveTime, true);
        // Any confidence other than HIGH, including null, is recorded as LOW severity.
        SignalQuality quality = (confidence == GallevoAccidentConfidence.HIGH) ?
                SignalQuality.HIGH : SignalQuality.LOW;
        builder.severity = quality.value;
        // Start and end share one point, so location must not be null.
        Event.Builder locatedBuilder = builder
                .setStartLocation(location.latitude, location.longitude)
                .setEndLocation(location.latitude, location.longitude);
        locatedBuilder.data = data == null ? "" : data.toString();

        Event event = locatedBuilder.build();

        // persist the accident to disk
        DataStore datastore = GallevoImpl.sInstance.getDataStore();
        // Saving and committing happen before the return, so the mock accident is already
        // persisted when the caller gets the event.
        datastore.saveEvent(event);
        datastore.commit(true);

        return event;
    }

    public static boolean isSupportedOnDevice(
            final DrivingEvent event,
            final SensorAvailability sensors,
            final Context context) {
        boolean ret;

        // Unlisted events return false at once without logging; every handled case reaches the log
        // line below.
        switch (event) {
            case AggressiveAcceleration:
            case OverSpeeding:
            case StopSignViolation:
                ret = sensors.isGpsAvailable();
                break;
            case HardBrake: ret = HardBrakeDetector.isEligible(sensors); break;
            case PhoneUse: ret = PhoneUseDetector.isSupportedOnDevice(sensors); break;
            case PhoneTap: ret = PhoneScreenTapDetector.isSupportedOnDevice(context); break;
            case Accident: ret = hasAccelerometer(context); break;
            case HardTurn:
                // Hard turns need all four sources: GPS, gyroscope, gravity and magnetometer.
                ret = sensors.isGpsAvailable() && sensors.isGyroscopeAvailable() &&
                        sensors.isAvailable("gravity") &&
                        sensors.isAvailable("magnetometer");
                break;
            case DeviceInMount:
                ret = sensors.isAccelerometerAvailable() && sensors.isGpsAvailable();
                break;
            default:
                return false;
        }

        String message = event.name() + " isSupported on device: " + String.valueOf(ret);
        SdkLogger.debug("EventManagerUtil", "isSupportedOnDevice", message);

        return ret;
    }

    public static boolean hasAccelerometer(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // A device with no default accelerometer stops here, before getMaximumRange is read; the
        // sensor is looked up a second time below.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            return false;
        }

        // Accelerometer range should be at least 2G.
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getMaximumRange() >= 19.6;
    }
}
