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
     * Maps only "" to null; null and all other strings pass through unchanged.
     */
    public static String emptyToNull(String str) {
        return "".equals(str) ? null : str;
    }

    /**
     * Returns one past the end of the latest PhoneTap in [start, end], or start when there is
     * none; events are walked newest first, so the first match is the latest.
     */
    public static long getPhoneTapEndTime(DataStore dataStore, long start, long end) {
        Iterator it = dataStore.getSortedDataPoints(Event.class, start, end, -1, DataStore.SortOrder.DESC).iterator();
        Event event = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Event event2 = (Event) it.next();
            if (event2.eventType == DrivingEvent.PhoneTap) {
                event = event2;
                break;
            }
        }
        return event == null ? start : event.timestampEnd + 1;
    }

    /**
     * Assembles the summary and trims it to the upload budget: events first, then trail points
     * from what is left, then speed limit data only if it still fits.
     */
    public static TripSummary buildTripSummary(Trip trip, DataStore dataStore) {
        TripSummary tripSummary = new TripSummary();
        tripSummary.timestamp = trip.timestamp;
        tripSummary.trip = trip;
        tripSummary.tripSummaryVersion = trip.version;
        tripSummary.events = dataStore.getEvents(trip.timestamp, trip.timestampEnd, -1, false);
        tripSummary.tripTrail = getTripTrail(dataStore, trip.timestamp, trip.timestampEnd);
        // Insight and speed limit data are looked up at the trip start timestamp only, taking at
        // most one entry.
        List tripInsights = dataStore.getTripInsights(trip.timestamp, trip.timestamp, 1);
        tripSummary.tripInsight = tripInsights.isEmpty() ? null : (TripInsight) tripInsights.get(0);
        List speedLimitDataPoints = dataStore.getSpeedLimitDataPoints(trip.timestamp, trip.timestamp, 1);
        tripSummary.speedLimitData = speedLimitDataPoints.isEmpty() ? null : ((SpeedLimitDataPoint) speedLimitDataPoints.get(0)).speedLimitData;
        ArrayList detectorInfos = dataStore.getDataPoints(DetectorInfo.class, trip.timestamp, trip.timestampEnd, -1);
        // The HashSet drops duplicate detector entries before the split into prod and non-prod,
        // and it also leaves their order unspecified.
        HashSet hashSet = new HashSet(detectorInfos);
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        Iterator it = hashSet.iterator();
        while (it.hasNext()) {
            DetectorInfo detectorInfo = (DetectorInfo) it.next();
            if (detectorInfo.isProd) {
                arrayList.add(detectorInfo);
            } else {
                arrayList2.add(detectorInfo);
            }
        }
        tripSummary.prodDetectors = arrayList;
        tripSummary.nonProdDetectors = arrayList2;
        // Events, trip trail points and speed limit data share an upload budget of 196608 bytes.
        int i = 0;
        if (tripSummary.events != null) {
            List<Event> arrayList3 = new ArrayList<>();
            for (int i2 = 0; i2 < tripSummary.events.size(); i2++) {
                Event event = (Event) tripSummary.events.get(i2);
                // Accident events are considered past the event-count cap; any event, accident or
                // not, that would overflow the budget stops the loop, so the events after it are
                // dropped too.
                if (i2 < tripSummary.getMaxNumEventsToUpload() || event.eventType == DrivingEvent.Accident) {
                    int uploadSizeBytes = event.eventType == DrivingEvent.Accident ? event.uploadSizeBytesForAccident() : event.uploadSizeBytes();
                    if (i + uploadSizeBytes <= 196608) {
                        arrayList3.add(event);
                        i += uploadSizeBytes;
                    } else {
                        break;
                    }
                }
            }
            tripSummary.events = arrayList3;
        }
        int i3 = 0;
        if (!(tripSummary.tripTrail == null || tripSummary.tripTrail.isEmpty())) {
            List<TripTrail> arrayList4 = new ArrayList<>();
            // Assumes every trail point has the size of the first one. For example, with 190000
            // bytes left and 100-byte points, up to 1900 points fit, limited further by the trail
            // cap.
            int uploadSizeBytes2 = (196608 - i) / ((TripTrail) tripSummary.tripTrail.get(0)).uploadSizeBytes();
            // When not even one point fits, the trail ends up empty.
            if (uploadSizeBytes2 > 0) {
                if (uploadSizeBytes2 >= tripSummary.getMaxNumTripTrailsToUpload()) {
                    uploadSizeBytes2 = tripSummary.getMaxNumTripTrailsToUpload();
                }
                // Drop evenly spaced inner points, always keeping the first and last one.
                int size = tripSummary.tripTrail.size() - uploadSizeBytes2;
                // Drop stride. For example, 10 points with 7 allowed: size is 3, stride 10/4 = 2,
                // so inner indices 1, 3 and 5 are dropped.
                int size2 = size > 0 ? tripSummary.tripTrail.size() / (size + 1) : 0;
                int i4 = 0;
                for (int i5 = 0; i5 < tripSummary.tripTrail.size(); i5++) {
                    TripTrail tripTrail = (TripTrail) tripSummary.tripTrail.get(i5);
                    if (i5 != 0 && i5 != tripSummary.tripTrail.size() - 1 && i4 < size && size2 != 0 && (i5 + 1) % size2 == 0) {
                        i4++;
                    } else {
                        i3 += tripTrail.uploadSizeBytes();
                        arrayList4.add(tripTrail);
                    }
                }
            }
            tripSummary.tripTrail = arrayList4;
        }
        // Drops speed limit data when its length is at least the remaining budget, so even an
        // exact fit is removed.
        if (tripSummary.speedLimitData != null && tripSummary.speedLimitData.length >= 196608 - (i + i3)) {
            tripSummary.speedLimitData = null;
        }
        return tripSummary;
    }

    /**
     * Returns null when there is no SDK instance or the trip did not start automatically.
     */
    public static AutoStartConfig getAutoStartConfig(Trip trip, Context context) {
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance == null || !trip.isAutoStart()) {
            return null;
        }
        return instance.getSharedPreferences().getSdkConfig().tripDetection;
    }

    /**
     * Builds one query per consecutive pair of speed-limit-marked trail points, using the GPS fix
     * midway between their matching GPS indices. Pairs where either timestamp has no exact GPS
     * match are counted and reported instead.
     */
    public static List<SpeedLimitPoint> buildSpeedLimitQueries(DataStore dataStore, long start, long end, List<TripTrail> list) {
        ArrayList arrayList = new ArrayList();
        for (TripTrail tripTrail : list) {
            if (tripTrail.isSpeedLimitPoint) {
                arrayList.add(tripTrail);
            }
        }
        // Timestamps must be ascending for binarySearch; this relies on getGpsPoints returning
        // them in time order.
        List gpsPoints = dataStore.getGpsPoints(start, end, -1, 65);
        ArrayList arrayList2 = new ArrayList();
        for (int i = 0; i < gpsPoints.size(); i++) {
            arrayList2.add(Long.valueOf(((GPS) gpsPoints.get(i)).timestamp));
        }
        ArrayList arrayList3 = new ArrayList();
        int i2 = 0;
        for (int i3 = 1; i3 < arrayList.size(); i3++) {
            TripTrail tripTrail2 = (TripTrail) arrayList.get(i3 - 1);
            TripTrail tripTrail3 = (TripTrail) arrayList.get(i3);
            int binarySearch = Collections.binarySearch(arrayList2, Long.valueOf(tripTrail2.timestamp));
            int binarySearch2 = Collections.binarySearch(arrayList2, Long.valueOf(tripTrail3.timestamp));
            if (binarySearch > -1 && binarySearch2 > -1) {
                int i4 = (binarySearch + binarySearch2) / 2;
                if (i4 < gpsPoints.size()) {
                    GPS gps = (GPS) gpsPoints.get(i4);
                    SpeedLimitPoint speedLimitPoint = new SpeedLimitPoint();
                    speedLimitPoint.timestamp = tripTrail2.timestamp;
                    speedLimitPoint.speed = gps.estimatedSpeed;
                    speedLimitPoint.latitude = gps.smoothedLatitude;
                    speedLimitPoint.longitude = gps.smoothedLongitude;
                    double d = tripTrail2.latitude;
                    double d2 = tripTrail2.longitude;
                    double d3 = tripTrail3.latitude;
                    double d4 = tripTrail3.longitude;
                    double radians = Math.toRadians(d);
                    double radians2 = Math.toRadians(d3);
                    double radians3 = Math.toRadians(d4 - d2);
                    // Initial bearing in degrees from the first point to the second, in [0, 360).
                    speedLimitPoint.bearing = (int) ((Math.toDegrees(Math.atan2(Math.sin(radians3) * Math.cos(radians2), (Math.cos(radians) * Math.sin(radians2)) - ((Math.sin(radians) * Math.cos(radians2)) * Math.cos(radians3)))) + 360.0d) % 360.0d);
                    arrayList3.add(speedLimitPoint);
                }
            } else {
                i2++;
            }
        }
        if (i2 > 0) {
            String message = "Speed limit marked pts in Trip Trail don't match GPS timestamp: " + i2;
            SdkLogger.debug("SpeedLimitQueryPointGenerator", "computeSpeedLimitQueryPoints", message);
            ExceptionLogger.reportMessage(message);
        }
        return arrayList3;
    }

    /**
     * Does nothing when an insight already exists at the trip start, so repeated calls do not
     * score twice.
     */
    public static void calculateTripScore(Context context, Trip trip, DataStore dataStore) {
        if (dataStore.getTripInsights(trip.timestamp, trip.timestamp, 1).isEmpty()) {
            List events = dataStore.getEvents(trip.timestamp, trip.timestampEnd, -1, true);
            List<EnabledEventDetector> eventsToUpload = GallevoUtil.getEventsToUpload(GallevoSharedPreferences.getInstance(context.getApplicationContext()).getSdkConfig().eventDetection);
            List<String> arrayList = new ArrayList<>();
            for (EnabledEventDetector enabledEventDetector : eventsToUpload) {
                boolean enabled = false;
                // Only the listed detector types are checked against user-enabled states; any
                // other type is left out of scoring.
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
                        // Hard turn scoring also needs both turn counts to be non-negative.
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.HARD_TURN)).booleanValue() && trip.numLeftTurns >= 0 && trip.numRightTurns >= 0;
                        break;
                    case 19:
                        enabled = ((Boolean) EventDetectorManager.eventTypeStates(context).get(GallevoEventType.STOP_SIGN_VIOLATION)).booleanValue();
                        break;
                    default:
                        break;
                }
                if (enabled) {
                    // Only production detectors feed the score; a null isProd counts as false.
                    if (Boolean.TRUE.equals(enabledEventDetector.isProd)) {
                        arrayList.add(enabledEventDetector.eventDetectorId);
                    }
                }
            }
            CEventDataList cEventDataList = new CEventDataList();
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
            // Turn counts are narrowed to short; values above 32767 wrap.
            cTripInfo.setNumTotalLeftTurns((short) trip.numLeftTurns);
            cTripInfo.setNumTotalRightTurns((short) trip.numRightTurns);
            CTripScorer.Config config = new CTripScorer.Config();
            config.setLoggerConfig(new CLoggerConfig(SdkLogger.getLevel(), JLoggerSink.instance));
            CTripScore score = new CTripScorer(config).score(cTripInfo, cEventDataList);
            TripInsight tripInsight = new TripInsight(score.getRapidAccelerationScore(), EventManagerUtil.toRating(score.getRapidAccelerationRating()), score.getHardBrakeScore(), EventManagerUtil.toRating(score.getHardBrakeRating()), score.getHardTurnScore(), EventManagerUtil.toRating(score.getHardTurnRating()), score.getPhoneUseScore(), EventManagerUtil.toRating(score.getPhoneUseRating()), score.getOverspeedingScore(), EventManagerUtil.toRating(score.getOverspeedingRating()), score.getOverallScore(), trip.timestamp);
            SdkLogger.debug("GallevoScorer", "calculateTripScore", "Created %s", tripInsight.toString());
            StringBuilder sb = new StringBuilder();
            sb.append("Saving tripInsight: ");
            sb.append(tripInsight.toString());
            SdkLogger.debug("CentralDataStore", "saveTripInsight", sb.toString());
            dataStore.saveDataPoint(tripInsight);
            // Marks the store dirty so the new insight is picked up later.
            dataStore.setDirty(true);
        }
    }

    public static void saveTrip(GallevoSharedPreferences gallevoSharedPreferences, DataStore dataStore, Trip trip) {
        boolean hasAccident;
        // A trip counts as having an accident if it has a production accident event that is not a
        // mock collision, or else a high-confidence near accident.
        Iterator it = dataStore.getEventsOfType(trip.timestamp, trip.timestampEnd, DrivingEvent.Accident, -1).iterator();
        while (true) {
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
            // Stores the current time as the debug timestamp, not the trip end that is logged.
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
     * Sums straight-line segment distances over the trail, including any GPS end points that
     * getTripTrail added; fewer than two points give 0.
     */
    public static double getTripDistance(DataStore dataStore, Trip trip) {
        List<TripTrail> tripTrail = getTripTrail(dataStore, trip.timestamp, trip.timestampEnd);
        double d = 0.0d;
        for (int i = 1; i < tripTrail.size(); i++) {
            int i2 = i - 1;
            d += GallevoUtil.distanceMeters(((TripTrail) tripTrail.get(i2)).latitude, ((TripTrail) tripTrail.get(i2)).longitude, ((TripTrail) tripTrail.get(i)).latitude, ((TripTrail) tripTrail.get(i)).longitude);
        }
        return d;
    }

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
        // A mount fraction of 0.8 or more counts as mounted.
        return trip.mountFraction >= 0.8d ? PhoneMountType.Mount : PhoneMountType.Unknown;
    }

    /**
     * Extends the stored trail with at most one accurate GPS fix (accuracy 30 or better) before it
     * and one after it. With no stored trail, both fixes are taken from the whole window.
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
        // Returns "" with no telephony service; if the network ISO is empty, it falls back to the
        // SIM ISO, which may be empty too.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            return "";
        }
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        if (networkCountryIso.isEmpty()) {
            networkCountryIso = telephonyManager.getSimCountryIso();
        }
        return networkCountryIso.toLowerCase(Locale.US);
    }

    /**
     * Exact, case-sensitive match; unknown strings give null, and a null argument throws
     * NullPointerException.
     */
    public static TripStopReason parseStopReason(String str) {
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
        // Throws if there is no SDK instance; a null enabled flag counts as false.
        return Boolean.TRUE.equals(GallevoImpl.getInstance(context).getSharedPreferences().getSdkConfig().upload.fullUploadOnAccident);
    }
}
