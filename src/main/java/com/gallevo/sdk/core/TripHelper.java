/*
 * Static helpers that work on one recorded trip by querying a DataStore for events, trail points,
 * GPS fixes, insights and detector records within the trip's start and end timestamps.
 * getTripTrail is the shared base: buildTripSummary and getTripDistance both start from its trail,
 * which it extends at each end with an accurate GPS fix. buildTripSummary trims events, trail
 * points and speed limit data so that together they fit one byte budget, while calculateTripScore
 * feeds the events of enabled production detectors into the native CTripScorer and stores the
 * resulting TripInsight at most once per trip start. The remaining methods map strings, ordinals
 * and config values onto SDK types.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gallevo.sdk.TripPeriod;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.cdetectorlib.CEventData;
import com.gallevo.sdk.cdetectorlib.CEventDataList;
import com.gallevo.sdk.cdetectorlib.CEventList;
import com.gallevo.sdk.cdetectorlib.CLoggerConfig;
import com.gallevo.sdk.cdetectorlib.CTripInfo;
import com.gallevo.sdk.cdetectorlib.CTripScore;
import com.gallevo.sdk.cdetectorlib.CTripScorer;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.utilities.JLoggerSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TripHelper {
    /**
     * Only the exact empty string becomes null; null passes through unchanged and whitespace-only
     * strings are kept.
     */
    public static String emptyToNull(String str) {
        return "".equals(str) ? null : str;
    }

    /**
     * Walks events in the window newest first and takes the first PhoneTap, returning one past its
     * end so a following window begins after it; a PhoneTap ending at 5000 yields 5001. With no
     * PhoneTap, the window start is returned.
     */
    public static long getPhoneTapEndTime(DataStore dataStore, long start, long end) {
        Iterator<Event> it = dataStore.getSortedDataPoints(Event.class, start, end, -1, DataStore.SortOrder.DESC).iterator();
        Event event = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Event candidate = it.next();
            if (candidate.eventType == DrivingEvent.PhoneTap) {
                event = candidate;
                break;
            }
        }
        return event == null ? start : event.timestampEnd + 1;
    }

    public static TripSummary buildTripSummary(Trip trip, DataStore dataStore) {
        TripSummary tripSummary = new TripSummary();
        tripSummary.timestamp = trip.timestamp;
        tripSummary.trip = trip;
        tripSummary.tripSummaryVersion = trip.version;
        tripSummary.events = dataStore.getEvents(trip.timestamp, trip.timestampEnd, -1, false);
        tripSummary.tripTrail = getTripTrail(dataStore, trip.timestamp, trip.timestampEnd);
        // Insight and speed limit data are looked up with start and end both equal to the trip
        // start and a limit of 1, so at most one record is used and none leaves the field null.
        List<TripInsight> tripInsights = dataStore.getTripInsights(trip.timestamp, trip.timestamp, 1);
        tripSummary.tripInsight = tripInsights.isEmpty() ? null : tripInsights.get(0);
        List<SpeedLimitDataPoint> speedLimitDataPoints = dataStore.getSpeedLimitDataPoints(trip.timestamp, trip.timestamp, 1);
        tripSummary.speedLimitData = speedLimitDataPoints.isEmpty() ? null : speedLimitDataPoints.get(0).speedLimitData;
        List<DetectorInfo> detectorInfos = dataStore.getDataPoints(DetectorInfo.class, trip.timestamp, trip.timestampEnd, -1);
        // The HashSet removes duplicate DetectorInfo records, and because its iteration order is
        // unspecified, the order inside the prod and non-prod lists can vary between calls.
        HashSet<DetectorInfo> hashSet = new HashSet<>(detectorInfos);
        List<DetectorInfo> prodDetectors = new ArrayList<>();
        List<DetectorInfo> nonProdDetectors = new ArrayList<>();
        Iterator<DetectorInfo> it = hashSet.iterator();
        while (it.hasNext()) {
            DetectorInfo detectorInfo = it.next();
            if (detectorInfo.isProd) {
                prodDetectors.add(detectorInfo);
            } else {
                nonProdDetectors.add(detectorInfo);
            }
        }
        tripSummary.prodDetectors = prodDetectors;
        tripSummary.nonProdDetectors = nonProdDetectors;
        // Events, trip trail points and speed limit data share an upload budget of 196608 bytes.
        int eventBytes = 0;
        if (tripSummary.events != null) {
            List<Event> eventsToUpload = new ArrayList<>();
            // Events past getMaxNumEventsToUpload are passed over unless they are Accident events,
            // which are measured with their own size method. The first event that would push the
            // total past the budget ends the loop, so every later event is dropped too, accidents
            // included.
            for (int i = 0; i < tripSummary.events.size(); i++) {
                Event event = tripSummary.events.get(i);
                if (i < tripSummary.getMaxNumEventsToUpload() || event.eventType == DrivingEvent.Accident) {
                    int uploadSizeBytes = event.eventType == DrivingEvent.Accident ? event.uploadSizeBytesForAccident() : event.uploadSizeBytes();
                    if (eventBytes + uploadSizeBytes <= 196608) {
                        eventsToUpload.add(event);
                        eventBytes += uploadSizeBytes;
                    } else {
                        break;
                    }
                }
            }
            tripSummary.events = eventsToUpload;
        }
        int trailBytes = 0;
        if (!(tripSummary.tripTrail == null || tripSummary.tripTrail.isEmpty())) {
            List<TripTrail> trailToUpload = new ArrayList<>();
            // The first point's size is used for every point. When the room left after events
            // cannot hold even one point, trailToUpload stays empty and the summary's trail
            // becomes an empty list.
            int maxTrailPoints = (196608 - eventBytes) / tripSummary.tripTrail.get(0).uploadSizeBytes();
            if (maxTrailPoints > 0) {
                if (maxTrailPoints >= tripSummary.getMaxNumTripTrailsToUpload()) {
                    maxTrailPoints = tripSummary.getMaxNumTripTrailsToUpload();
                }
                // Drop evenly spaced inner points, always keeping the first and last one.
                int pointsToDrop = tripSummary.tripTrail.size() - maxTrailPoints;
                // Drop stride. For example, 10 points with 7 allowed: pointsToDrop is 3, stride 10/4 = 2,
                // so inner indices 1, 3 and 5 are dropped.
                int dropStride = pointsToDrop > 0 ? tripSummary.tripTrail.size() / (pointsToDrop + 1) : 0;
                int dropped = 0;
                for (int i = 0; i < tripSummary.tripTrail.size(); i++) {
                    TripTrail tripTrail = tripSummary.tripTrail.get(i);
                    // Points that are not dropped are counted into trailBytes. When the trail
                    // already fits, pointsToDrop is at most 0 and dropStride is 0, so every point
                    // is kept.
                    if (i != 0 && i != tripSummary.tripTrail.size() - 1 && dropped < pointsToDrop && dropStride != 0 && (i + 1) % dropStride == 0) {
                        dropped++;
                    } else {
                        trailBytes += tripTrail.uploadSizeBytes();
                        trailToUpload.add(tripTrail);
                    }
                }
            }
            tripSummary.tripTrail = trailToUpload;
        }
        // Speed limit data survives only when its length is strictly below the remaining budget;
        // with 100000 bytes of events and 90000 of trail, 6608 bytes remain, so data of length
        // 6608 is removed.
        if (tripSummary.speedLimitData != null && tripSummary.speedLimitData.length >= 196608 - (eventBytes + trailBytes)) {
            tripSummary.speedLimitData = null;
        }
        return tripSummary;
    }

    /**
     * Returns null when no GallevoImpl instance exists or the trip was not auto-started; otherwise
     * returns the tripDetection section of the stored SDK config.
     */
    public static AutoStartConfig getAutoStartConfig(Trip trip, Context context) {
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance == null || !trip.isAutoStart()) {
            return null;
        }
        return instance.getSharedPreferences().getSdkConfig().tripDetection;
    }

    /**
     * Pairs consecutive speed-limit-marked trail points and builds one query for each pair whose
     * two timestamps both match a GPS fix exactly. Binary search requires the GPS timestamps in
     * ascending order. Pairs with an unmatched end are only counted and reported once after the
     * loop.
     */
    public static List<SpeedLimitPoint> buildSpeedLimitQueries(DataStore dataStore, long start, long end, List<TripTrail> list) {
        List<TripTrail> speedLimitTrail = new ArrayList<>();
        for (TripTrail tripTrail : list) {
            if (tripTrail.isSpeedLimitPoint) {
                speedLimitTrail.add(tripTrail);
            }
        }
        List<GPS> gpsPoints = dataStore.getGpsPoints(start, end, -1, 65);
        List<Long> gpsTimestamps = new ArrayList<>();
        for (int i = 0; i < gpsPoints.size(); i++) {
            gpsTimestamps.add(Long.valueOf(gpsPoints.get(i).timestamp));
        }
        List<SpeedLimitPoint> queries = new ArrayList<>();
        int unmatched = 0;
        for (int i = 1; i < speedLimitTrail.size(); i++) {
            TripTrail from = speedLimitTrail.get(i - 1);
            TripTrail to = speedLimitTrail.get(i);
            int fromIndex = Collections.binarySearch(gpsTimestamps, Long.valueOf(from.timestamp));
            int toIndex = Collections.binarySearch(gpsTimestamps, Long.valueOf(to.timestamp));
            if (fromIndex > -1 && toIndex > -1) {
                // The query uses the fix midway between the two matched indices, for example index
                // 15 for matches at 10 and 20, but keeps the earlier trail point's timestamp.
                int midIndex = (fromIndex + toIndex) / 2;
                if (midIndex < gpsPoints.size()) {
                    GPS gps = gpsPoints.get(midIndex);
                    SpeedLimitPoint speedLimitPoint = new SpeedLimitPoint();
                    speedLimitPoint.timestamp = from.timestamp;
                    speedLimitPoint.speed = gps.estimatedSpeed;
                    speedLimitPoint.latitude = gps.smoothedLatitude;
                    speedLimitPoint.longitude = gps.smoothedLongitude;
                    // For a move due east along the equator from longitude 0 to 1, atan2 gets a
                    // positive first argument and a second argument of 0, giving a bearing of 90;
                    // the int cast truncates, so 359.7 becomes 359.
                    double fromLatitudeRadians = Math.toRadians(from.latitude);
                    double toLatitudeRadians = Math.toRadians(to.latitude);
                    double longitudeDelta = Math.toRadians(to.longitude - from.longitude);
                    // Initial bearing in degrees from the first point to the second, in [0, 360).
                    speedLimitPoint.bearing = (int) ((Math.toDegrees(Math.atan2(Math.sin(longitudeDelta) * Math.cos(toLatitudeRadians), (Math.cos(fromLatitudeRadians) * Math.sin(toLatitudeRadians)) - ((Math.sin(fromLatitudeRadians) * Math.cos(toLatitudeRadians)) * Math.cos(longitudeDelta)))) + 360.0d) % 360.0d);
                    queries.add(speedLimitPoint);
                }
            } else {
                unmatched++;
            }
        }
        if (unmatched > 0) {
            String message = "Speed limit marked pts in Trip Trail don't match GPS timestamp: " + unmatched;
            SdkLogger.debug("SpeedLimitQueryPointGenerator", "computeSpeedLimitQueryPoints", message);
            ExceptionLogger.reportMessage(message);
        }
        return queries;
    }

    public static void calculateTripScore(Context context, Trip trip, DataStore dataStore) {
        // Scoring runs only when no insight is stored at the trip start, so calling this again for
        // the same trip neither rescores nor saves a second insight.
        if (dataStore.getTripInsights(trip.timestamp, trip.timestamp, 1).isEmpty()) {
            List events = dataStore.getEvents(trip.timestamp, trip.timestampEnd, -1, true);
            List<EnabledEventDetector> eventsToUpload = GallevoUtil.getEventsToUpload(GallevoSharedPreferences.getInstance(context.getApplicationContext()).getSdkConfig().eventDetection);
            List<String> arrayList = new ArrayList<>();
            for (EnabledEventDetector enabledEventDetector : eventsToUpload) {
                boolean enabled = false;
                // Maps the detector's event type ordinal to the matching on or off switch; any
                // other ordinal leaves the detector disabled. Hard turn also needs both turn
                // counts to be non-negative.
                switch (enabledEventDetector.eventType.ordinal()) {
                    case 1:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.AGGRESSIVE_ACCELERATION)).booleanValue();
                        break;
                    case 2:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.HARD_BRAKE)).booleanValue();
                        break;
                    case 7:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.PHONE_HANDLING)).booleanValue();
                        break;
                    case 9:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.SPEEDING)).booleanValue();
                        break;
                    case 12:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.COLLISION)).booleanValue();
                        break;
                    case 17:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.PHONE_SCREEN_INTERACTION)).booleanValue();
                        break;
                    case 18:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.HARD_TURN)).booleanValue() && trip.numLeftTurns >= 0 && trip.numRightTurns >= 0;
                        break;
                    case 19:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.STOP_SIGN_VIOLATION)).booleanValue();
                        break;
                    default:
                        break;
                }
                if (enabled) {
                    // Only detectors whose isProd is exactly TRUE are scored; a null isProd counts
                    // as not production.
                    if (Boolean.TRUE.equals(enabledEventDetector.isProd)) {
                        arrayList.add(enabledEventDetector.eventDetectorId);
                    }
                }
            }
            CEventDataList cEventDataList = new CEventDataList();
            // One CEventData is built per selected detector id, holding the trip events whose
            // eventDetectorId matches it; an id with no matching events still gets an empty list.
            for (String detectorId : arrayList) {
                CEventData cEventData = new CEventData();
                cEventData.setDetectorId(detectorId);
                CEventList cEventList = new CEventList(cdetectorlibJNI.new_CEventList__SWIG_0(), true);
                for (Event event : (List<Event>) events) {
                    if (detectorId.equals(event.eventDetectorId)) {
                        cEventList.add(new EventToCEventConverter(event));
                    }
                }
                cEventData.setEvents(cEventList);
                cEventDataList.add(cEventData);
                SdkLogger.debug("GallevoScorer", "calculateTripScore", "Added " + cEventData.getEvents().size() + " events for detector_id: " + cEventData.getDetectorId() + " to eventDataList.");
            }
            CTripInfo cTripInfo = new CTripInfo();
            cTripInfo.setCountryCode(trip.countryCode);
            cTripInfo.setDistance(trip.distance);
            cTripInfo.setNonIdleTimeMillisecond(trip.nonIdleTimeMillis);
            // Turn counts are cast to short, so values above 32767 wrap.
            cTripInfo.setNumTotalLeftTurns((short) trip.numLeftTurns);
            cTripInfo.setNumTotalRightTurns((short) trip.numRightTurns);
            CTripScorer.Config config = new CTripScorer.Config();
            config.setLoggerConfig(new CLoggerConfig(SdkLogger.getLevel(), JLoggerSink.instance));
            CTripScore score = new CTripScorer(config).score(cTripInfo, cEventDataList);
            // The insight is stamped with trip.timestamp, the same key the check at the top of
            // this method looks up.
            TripInsight tripInsight = new TripInsight(score.getRapidAccelerationScore(), EventManagerUtil.toRating(score.getRapidAccelerationRating()), score.getHardBrakeScore(), EventManagerUtil.toRating(score.getHardBrakeRating()), score.getHardTurnScore(), EventManagerUtil.toRating(score.getHardTurnRating()), score.getPhoneUseScore(), EventManagerUtil.toRating(score.getPhoneUseRating()), score.getOverspeedingScore(), EventManagerUtil.toRating(score.getOverspeedingRating()), score.getOverallScore(), trip.timestamp);
            SdkLogger.debug("GallevoScorer", "calculateTripScore", "Created %s", tripInsight.toString());
            StringBuilder sb = new StringBuilder();
            sb.append("Saving tripInsight: ");
            sb.append(tripInsight.toString());
            SdkLogger.debug("CentralDataStore", "saveTripInsight", sb.toString());
            dataStore.saveDataPoint(tripInsight);
            dataStore.setDirty(true);
        }
    }

    /**
     * Checks the trip window for a production, non-mock Accident event or a high-confidence
     * NearAccident event, and if one exists stores the current clock time as the debug timestamp.
     * The trip is saved in either case.
     */
    public static void saveTrip(GallevoSharedPreferences gallevoSharedPreferences, DataStore dataStore, Trip trip) {
        boolean hasAccident;
        Iterator it = dataStore.getEventsOfType(trip.timestamp, trip.timestampEnd, DrivingEvent.Accident, -1).iterator();
        while (true) {
            // Reset to true on each pass, so breaking out on a match leaves it true; only running
            // through both event lists without a match sets it false.
            hasAccident = true;
            if (!it.hasNext()) {
                Iterator it2 = dataStore.getEventsOfType(trip.timestamp, trip.timestampEnd, DrivingEvent.NearAccident, -1).iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        hasAccident = false;
                        break;
                    } else if (EventManagerUtil.isHighConfidenceNearAccident((Event) it2.next())) {
                        break;
                    }
                }
                break;
            } else {
                Event event = (Event) it.next();
                if (event.prod && !EventManagerUtil.isMockCollision(event)) {
                    break;
                }
            }
        }
        if (hasAccident) {
            SdkLogger.debug("TripUtil", "setDebugTimestampOnAccident", "Set debug timestamp on accident : %d", trip.timestampEnd);
            gallevoSharedPreferences.setDebugTimestamp(Clock.now());
        }
        StringBuilder sb = MessageUtil.newStringBuilder("Saving Trip: ");
        sb.append(trip.timestamp);
        sb.append('.');
        sb.append(trip.timestampEnd);
        SdkLogger.debug("CentralDataStore", "saveTripPoint", sb.toString());
        dataStore.saveDataPoint(trip);
    }

    /**
     * Sums the distance between each pair of neighbouring points, including the GPS end points
     * added by getTripTrail; a trail with fewer than two points gives 0.
     */
    public static double getTripDistance(DataStore dataStore, Trip trip) {
        List<TripTrail> tripTrail = getTripTrail(dataStore, trip.timestamp, trip.timestampEnd);
        double distance = 0.0d;
        for (int i = 1; i < tripTrail.size(); i++) {
            distance += GallevoUtil.distanceMeters(tripTrail.get(i - 1).latitude, tripTrail.get(i - 1).longitude, tripTrail.get(i).latitude, tripTrail.get(i).longitude);
        }
        return distance;
    }

    /**
     * Maps by declaration position: ordinals 0, 1 and 2 become Period1, Period2 and Period3, while
     * null or any other ordinal gives null.
     */
    public static TripPeriod toPeriod(com.gallevo.sdk.core.TripPeriod tripPeriod) {
        if (tripPeriod == null) {
            return null;
        }
        int ordinal = tripPeriod.ordinal();
        if (ordinal == 0) {
            return TripPeriod.Period1;
        }
        if (ordinal == 1) {
            return TripPeriod.Period2;
        }
        if (ordinal != 2) {
            return null;
        }
        return TripPeriod.Period3;
    }

    public static PhoneMountType getMountType(Trip trip) {
        // The threshold is inclusive, so a fraction of 0.8 gives Mount and 0.79 gives Unknown.
        return trip.mountFraction >= 0.8d ? PhoneMountType.Mount : PhoneMountType.Unknown;
    }

    /**
     * Extends the stored trail with the first fix accurate to 30 or better found before its first
     * point and the last such fix found after its last point, inserting them into the list
     * returned by getTripTrails. With no stored trail, both scans read the same whole-window GPS
     * list, so a single accurate fix becomes both the first and the last point.
     */
    public static List<TripTrail> getTripTrail(DataStore dataStore, long start, long end) {
        List tripTrails = dataStore.getTripTrails(start, end, -1);
        List gpsBefore;
        List gpsAfter;
        if (tripTrails.isEmpty()) {
            gpsBefore = dataStore.getGpsPoints(start, end, -1, 65);
            gpsAfter = gpsBefore;
        } else {
            gpsBefore = dataStore.getGpsPoints(start, ((TripTrail) tripTrails.get(0)).timestamp - 1, -1, 65);
            gpsAfter = dataStore.getGpsPoints(((TripTrail) tripTrails.get(tripTrails.size() - 1)).timestamp + 1, end, -1, 65);
        }
        // First accurate fix before the trail and last accurate fix after it.
        GPS gps = null;
        GPS gps2 = null;
        for (int i = 0; i < gpsBefore.size(); i++) {
            if (((GPS) gpsBefore.get(i)).horizontalAccuracy <= 30) {
                gps2 = (GPS) gpsBefore.get(i);
                break;
            }
        }
        for (int size = gpsAfter.size() - 1; size >= 0; size--) {
            if (((GPS) gpsAfter.get(size)).horizontalAccuracy <= 30) {
                gps = (GPS) gpsAfter.get(size);
                break;
            }
        }
        if (gps2 != null) {
            tripTrails.add(0, TripTrail.getTripTrailPoint(gps2));
        }
        if (gps != null) {
            tripTrails.add(TripTrail.getTripTrailPoint(gps));
        }
        tripTrails.isEmpty();
        return tripTrails;
    }

    public static String getCountryCode(Context context) {
        // "phone" is the telephony service name; without that service the result is an empty
        // string.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            return "";
        }
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        // The network country is preferred, with the SIM country used when it is empty;
        // lowercasing with Locale.US keeps the result independent of the device's default locale.
        if (networkCountryIso.isEmpty()) {
            networkCountryIso = telephonyManager.getSimCountryIso();
        }
        return networkCountryIso.toLowerCase(Locale.US);
    }

    public static TripStopReason parseStopReason(String str) {
        // Matching is exact and case-sensitive; an unknown string returns null, and a null
        // argument throws NullPointerException from the string switch.
        switch (str) {
            case "PartialTrip":
                return TripStopReason.PartialTrip;
            case "Teardown":
                return TripStopReason.Teardown;
            case "FalseDetection":
                return TripStopReason.FalseDetection;
            case "LowDisplacement":
                return TripStopReason.LowDisplacement;
            case "WalkingDetector":
                return TripStopReason.WalkingDetector;
            case "DriveTimeout":
                return TripStopReason.DriveTimeout;
            case "ManualStop":
                return TripStopReason.ManualStop;
            case "InvalidTrip":
                return TripStopReason.InvalidTrip;
            case "MaxTripTime":
                return TripStopReason.MaxTripTime;
            case "AutoOff":
                return TripStopReason.AutoOff;
            case "WalkingActivity":
                return TripStopReason.WalkingActivity;
            case "ManualStart":
                return TripStopReason.ManualStart;
            default:
                return null;
        }
    }

    public static boolean isDiagnosticsEnabled(Context context) {
        // True only when fullUploadOnAccident is Boolean.TRUE; a null or false setting gives
        // false.
        return Boolean.TRUE.equals(GallevoImpl.getInstance(context).getSharedPreferences().getSdkConfig().upload.fullUploadOnAccident);
    }
}
