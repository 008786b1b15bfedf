/*
 * Tracks one drive from start to end. The constructor fills the Trip record with the start time,
 * tags and device details, then takes a first DriveSegment snapshot. onGpsUpdate folds each fix
 * into a running distance, a peak speed and the last moving fix, refreshing the snapshot as the
 * distance grows. endTrip settles validity, duration, distance and speeds from the DataStore, then
 * sends two TripStateEvent reports. lastSnapshot links the phases: createSnapshot sets it and
 * endTrip clears it.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallevo.sdk.DriveSegment;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;

public class TripTracker {

    public final Trip trip = new Trip();
    public final Context context;
    public double totalDistance = 0;
    public double peakSpeed = -1;
    public DriveSegment lastSnapshot;
    public boolean manualStart = false;
    public GPS lastGps = null;
    public GPS lastMovingGps = null;

    public TripTracker(long tripStartTime, String tag, String details, TripPeriod insurancePeriod,
                       DetectionSource tripStartReason, Context context) {
        boolean isManualTripStart = (tripStartReason == DetectionSource.Manual);
        // A manual start without a tag and a non-manual start with a tag are both reported, but
        // the trip is built anyway.
        boolean invalidTag =
                tag == null || tag.isEmpty();
        // A valid tag is expected exactly when trip start is manual.
        if (isManualTripStart == invalidTag) {
            ExceptionLogger.reportMessage(tripStartReason.name() + " trip with invalid tracking id: " + tag);
        }

        manualStart = (tripStartReason == DetectionSource.Manual);
        // A null tag or details value is stored as an empty string, and createSnapshot turns it
        // back into null through emptyToNull.
        trip.trackingId = (tag == null ? "" : tag);
        trip.sessionId = (details == null ? "" : details);
        trip.insurancePeriod = insurancePeriod;
        trip.timestamp = tripStartTime;
        trip.accelerometerFrequency = Defaults.accelerometerFrequency;
        trip.buildNumber = "android-6.0.0";
        trip.deviceMode = "Device";
        trip.deviceVersion = android.os.Build.VERSION.RELEASE;
        trip.deviceType = getDeviceType();
        trip.minDriveSpeedMPS = 2.2351999282836914;
        trip.maxIdleTimeSeconds = 300;
        trip.tripTypeV2 = TripType.Drive;
        trip.tripEndReason = "";
        trip.tripStartReason = tripStartReason;
        // Only the application context is kept, not the context the caller passed in.
        this.context = context.getApplicationContext();
        trip.countryCode = TripHelper.getCountryCode(this.context);

        try {
            // If Google Play services is not installed, version -1 is recorded instead of the
            // constructor failing.
            PackageInfo pi = this.context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            trip.playServicesVersion = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            trip.playServicesVersion = -1;
        }
        // This first snapshot has no location because lastGps is still null, which makes
        // onGpsUpdate take a fresh snapshot on the first fix.
        createSnapshot();
    }

    public static String getDeviceType() {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    }

    public DriveSegment createSnapshot() {
        DriveSegment segment = new DriveSegment();
        // segmentId is the trip start time as a decimal string, so every snapshot of one trip
        // carries the same id and timestamp.
        segment.segmentId = Long.valueOf(segment.timestampMillis = trip.timestamp).toString();
        // heading holds the distance travelled when the snapshot was taken, and onGpsUpdate
        // measures its 20 m refresh step against it.
        segment.heading = totalDistance;
        segment.details = TripHelper.emptyToNull(trip.sessionId);
        segment.tag = TripHelper.emptyToNull(trip.trackingId);
        segment.insurancePeriod = TripHelper.toPeriod(trip.insurancePeriod);
        segment.location = (lastGps == null) ? null :
                new GeoPoint(lastGps.smoothedLatitude, lastGps.smoothedLongitude);
        // With no fix, timestamp 0 makes the age check below exceed 30000 ms whenever Clock.now()
        // is past 30000, so speed becomes -1 without lastGps being read.
        long timestamp = (lastGps == null) ? 0 : lastGps.timestamp;

        // if the last speed update was a while ago, set speed to unknown (-1)
        long carrySpeedUntil = 30 * 1000;
        // Example: a fix 10 s old keeps its estimatedSpeed, while one 31 s old gives -1.
        segment.speed = (Clock.now() - timestamp > carrySpeedUntil) ? -1 : lastGps.estimatedSpeed;

        lastSnapshot = segment;
        return segment;
    }

    public void endTrip(String reason, boolean valid, DataStore datastore, long timestampEnd) {
        // A manual trip is always valid and ends at the given time; otherwise timestampEnd -1
        // produces a zero-length, invalid trip.
        if (manualStart) {
            trip.timestampEnd = timestampEnd;
            trip.isValid = true;
        } else if (timestampEnd == -1) {
            trip.timestampEnd = trip.timestamp;
            trip.isValid = false;
        } else {
            trip.timestampEnd = timestampEnd;
            trip.isValid = valid;
        }
        // Converts the millisecond difference to seconds: 90000 ms gives a driveTime of 90.0.
        trip.driveTime = (trip.timestampEnd - trip.timestamp) / 1000.0;

        if (trip.isValid) {
            trip.distance = TripHelper.getTripDistance(datastore, trip);
            // A zero duration gives -1 instead of dividing by zero; for example, 1800 m over 90 s
            // averages 20 m/s.
            trip.averageSpeed =
                    0.0 != trip.driveTime ? trip.distance / trip.driveTime : -1;

            ArrayList<GPS> gpsPoints = datastore.queryGps(
                    trip.timestamp,
                    trip.timestampEnd,
                    -1,
                    65);

            GpsSampleProcessor gpsProcessor = new GpsSampleProcessor(gpsPoints);
            double maxSpeed = gpsProcessor.get99thPercentileSpeed();
            // The 99th-percentile speed is kept only when it exceeds the average speed; otherwise
            // maxSpeed is -1.
            trip.maxSpeed = maxSpeed > trip.averageSpeed ? maxSpeed :-1;
        } else {
            trip.distance = 0;
            trip.averageSpeed = -1;
            trip.maxSpeed = -1;
        }
        trip.tripEndReason = (reason == null ? "" : reason);
        // onGpsUpdate reads lastSnapshot.heading, so it must not be called after this point.
        lastSnapshot = null;

        long tripStartTime = trip.timestamp;
        long tripEndTime = trip.timestampEnd;
        // Counts the points inside the trip for the inTrip report; the second count covers points
        // stored between trip end and now.
        int pointCount = datastore.queryPoints(tripStartTime, tripEndTime, -1).size();

        TripStateEvent.send(context,
                TripStateEvent.TripStatus.inTrip,
                tripEndTime - tripStartTime,
                trip.tripStartReason.name(),
                pointCount);

        long tripEndTimeVerification = Clock.now();
        int afterTripCount = datastore.queryPoints(tripEndTime, tripEndTimeVerification, -1).size();

        TripStateEvent.send(context,
                TripStateEvent.TripStatus.afterTripEnd,
                tripEndTimeVerification - tripEndTime,
                trip.tripEndReason,
                afterTripCount);
    }

    public void onGpsUpdate(GPS update) {
        // update peak speed
        peakSpeed = Math.max(peakSpeed, update.estimatedSpeed);

        // only speeds up to 100 m/s (360 Km/hr) count as moving
        if (!(update.estimatedSpeed > 100.0) && update.estimatedSpeed >= 2.2351999282836914) {
            // A NaN speed fails the lower bound and is never treated as moving; the lower bound
            // equals the minDriveSpeedMPS the constructor sets on the trip.
            lastMovingGps = update;
        }

        // udpate distance
        if (lastGps != null) {
            // The first fix adds no distance; each later fix adds the distance between consecutive
            // smoothed positions, whether or not it counts as moving.
            double distance = GallevoUtil.distanceMeters(lastGps.smoothedLatitude,
                    lastGps.smoothedLongitude,
                    update.smoothedLatitude,
                    update.smoothedLongitude);
            totalDistance += distance;
        }

        lastGps = update;

        // refresh snapshot every 20 meters
        if (totalDistance - lastSnapshot.heading > 20 || lastSnapshot.location == null) {
            // Example: with the last snapshot at 100 m, a total of 121 m triggers a new snapshot,
            // but 119 m does not.
            createSnapshot();
        }
    }
}
