/*
 * Implements the SDK entry points for the mock-drive testing library: most component accessors
 * return null, feedback, session and insurance operations return UNSUPPORTED_OPERATION failures,
 * and several lifecycle and scheduling hooks do nothing. Setup, detection mode and session id are
 * pushed by reflection to a mock singleton class looked up by name, with every reflective failure
 * swallowed. A simulated drive is held in drive, waypointTimes, playbackRate and lastWaypointTime,
 * which resetState clears; getActiveTrip maps elapsed wall-clock time onto that drive's waypoints
 * and fillDriveRecord copies it into a caller's record.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveSegment;
import com.gallevo.sdk.DriverAttributes;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestingGallevoSdk extends GallevoImpl {
    public Context context;
    public GallevoSharedPreferences prefs;
    public DriveInfo drive;
    /**
     * Must be non-null and sorted ascending whenever playbackRate is positive, since getActiveTrip
     * reads its size and binary-searches it; drive.waypoints needs at least as many entries.
     */
    public ArrayList<Long> waypointTimes;
    /**
     * Divides elapsed real time in getActiveTrip; zero, as set by resetState, turns waypoint
     * lookup off.
     */
    public double playbackRate;
    /**
     * Wall-clock time that elapsed real time is measured from; -1 after resetState.
     */
    public long lastWaypointTime;

    public TestingGallevoSdk(Context context) {
        this.context = context;
        this.prefs = GallevoSharedPreferences.getInstance(context);
        resetState();
    }

    /**
     * True only when the mock already holds both a broadcast receiver and a notification provider
     * and the preferences record external setup with the default notification provider and default
     * intent service; any reflection error, including the mock class being absent, gives false.
     */
    public static boolean isSDKSetup(Context context) {
        try {
            Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Method getInstanceMethod = clazz.getMethod("getInstance");

            // getInstance is static, so it is invoked with a null receiver each time it is needed.
            Object broadcastReceiver = clazz.getMethod("getAppBroadcastReceiver").invoke(getInstanceMethod.invoke(null));
            Object notificationProvider = clazz.getMethod("getAppNotificationProvider").invoke(getInstanceMethod.invoke(null));

            GallevoSharedPreferences prefs = GallevoImpl.getPreferenceStore(context);
            return broadcastReceiver != null && notificationProvider != null && prefs.isSdkSetupExternally()
                    && prefs.shouldUseDefaultNotificationProvider(context) && prefs.isUsingDefaultAppIntentService();
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public ServiceStateMonitor getServiceStateMonitor() {
        return null;
    }

    @Override
    public NoPowerLocationUpdateManager getNoPowerLocationUpdateManager() {
        return null;
    }

    @Override
    public TripManager getTripManager() {
        return null;
    }

    @Override
    public UserActivityManager getUserActivityManager() {
        return null;
    }

    @Override
    public Result stopInsurancePeriodInternal(Context context) {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public SettingsManager getSettings() {
        return new SettingsManager(prefs, null, null);
    }

    /**
     * Clears every stored preference and drops the shared static instance.
     */
    @Override
    public Result teardown(Context context) {
        prefs.clear();
        sInstance = null;
        return Result.success();
    }

    @Override
    public void pauseTracking() {
    }

    /**
     * Hands the mock the app intent service class, the notification provider's class name and the
     * stored detection mode; the detection mode has its own try so its failure is swallowed
     * separately, while an earlier failure skips it entirely.
     */
    @Override
    public void startServices() {
        try {
            Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Method getInstanceMethod = clazz.getMethod("getInstance");
            Method set = clazz.getMethod("setAppBroadcastReceiver", Class.class);
            set.invoke(getInstanceMethod.invoke(null), prefs.getAppIntentService());
            set = clazz.getMethod("setAppNotificationProvider", String.class);
            set.invoke(getInstanceMethod.invoke(null), prefs.getNotificationProviderClass().getName());

            GallevoDriveDetectionMode driveDetectionMode = prefs.getDriveDetectionMode();
            try {
                clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
                getInstanceMethod = clazz.getMethod("getInstance");
                set = clazz.getMethod("setDriveDetectionMode", GallevoDriveDetectionMode.class);
                set.invoke(getInstanceMethod.invoke(null), driveDetectionMode);
            } catch (Exception e) {
            }
            Result.success();
        } catch (Exception e) {
        }
    }

    @Override
    public void stopServices() {
    }

    @Override
    public void resumeServices() {
    }

    @Override
    public Result closeInsurancePeriod() {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public void cleanup() {
    }

    public void resetState() {
        this.drive = null;
        this.waypointTimes = null;
        this.playbackRate = 0.0D;
        this.lastWaypointTime = -1L;
    }

    @Override
    public Result applyAccidentConfidence(Context context,
                                          GallevoAccidentConfidence confidence) {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    /**
     * Reports success even when the reflective call fails, and does not store the mode in
     * preferences.
     */
    @Override
    public Result applyDriveDetectionMode(Context context,
                                          GallevoDriveDetectionMode mode) {
        try {
            Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Method getInstanceMethod = clazz.getMethod("getInstance");
            Object gallevoMock = getInstanceMethod.invoke(null);
            Method set = clazz.getMethod("setDriveDetectionMode", GallevoDriveDetectionMode.class);
            set.invoke(gallevoMock, mode);
        } catch (Exception e) {
        }

        return Result.success();
    }

    @Override
    public void scheduleTask(int task, UserState state, String tag, ActivityTransition transition) {
    }

    @Override
    public void setForegroundState(Context context, int setState) {
    }

    /**
     * Requires drive and record.score to be non-null. The tracking id is always cleared and the
     * session id comes from preferences rather than the drive; the event, waypoint and rating
     * lists are shared by reference, not copied.
     */
    public void fillDriveRecord(DriveInfo record) {
        record.trackingId = null;
        record.sessionId = prefs.getSessionId();
        record.averageSpeed = drive.averageSpeed;
        record.distanceMeters = drive.distanceMeters;
        record.driveId = drive.driveId;
        record.driveType = drive.driveType;
        record.endTimeMillis = drive.endTimeMillis;
        record.maxSpeed = drive.maxSpeed;
        record.phonePosition = drive.phonePosition;
        record.score.value = drive.score.value;
        record.events = drive.events;
        record.startTimeMillis = drive.startTimeMillis;
        record.userMode = drive.userMode;
        record.waypoints = drive.waypoints;
        record.eventRatings = drive.eventRatings;
    }

    @Override
    public void setFilterHolder(FilterHolder listener) {
    }

    @Override
    public void updateDriverAttributes(DriverAttributes attrs) {
    }

    @Override
    public void setupDriver(String driverId, GallevoConfiguration config,
                            String packageName, SensorAvailability availability) {
    }

    @Override
    public Result submitEventFeedback(EventFeedback eventFeedback) {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public Result submitTripFeedback(TripFeedback tripFeedback) {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public Result startSessionInternal(Context context, String sessionId) {
        return Result.failure(ErrorCode.UNSUPPORTED_OPERATION, "Operation not supported by GallevoSDK-testing library");
    }

    @Override
    public Scheduler getScheduler() {
        return null;
    }

    @Override
    public GallevoSharedPreferences getSharedPreferences() {
        return prefs;
    }

    /**
     * Only the mock receives the id; preferences are left unchanged.
     */
    @Override
    public void setSessionId(String sessionId) {
        try {
            Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
            Method getInstanceMethod = clazz.getMethod("getInstance");
            Object gallevoMock = getInstanceMethod.invoke(null);
            Method set = clazz.getMethod("setSessionId", String.class);
            set.invoke(gallevoMock, sessionId);
        } catch (Exception e) {
        }
    }

    @Override
    public List<String> getDriverIds(String sessionId) {
        return null;
    }

    @Override
    public void stopTracking() {
    }

    @Override
    public DriveSegment getActiveTrip() {
        if (drive == null) {
            return null;
        }

        DriveSegment driveSegment = new DriveSegment();
        // The drive's tracking id becomes the tag and its session id the details; location and
        // heading stay unset unless playback is active.
        driveSegment.tag = drive.trackingId;
        driveSegment.segmentId = drive.driveId;
        driveSegment.timestampMillis = drive.startTimeMillis;
        driveSegment.speed = drive.averageSpeed;
        driveSegment.details = drive.sessionId;
        driveSegment.location = null;
        driveSegment.heading = 0.0D;

        if (playbackRate > 0.0D && waypointTimes.size() > 0) {
            double realTime = Clock.now() - lastWaypointTime;
            // Scales elapsed real time into drive time: 10,000 ms elapsed at playbackRate 0.5
            // gives 20,000 ms past startTimeMillis.
            long simTimestamp = (long)(realTime / playbackRate);
            // Boxed Longs are compared with the Long key; a miss returns -(insertion point) - 1.
            int insertionPoint = Arrays.binarySearch(waypointTimes.toArray(), drive.startTimeMillis + simTimestamp);
            int idx = insertionPoint < 0 ? (-1 * (insertionPoint + 1)) : insertionPoint;
            // With times [1000, 2000, 3000], a key of 2500 returns -3 and maps to index 2; a key
            // of 3500 maps to 3, which equals the size and is clamped to the last waypoint, 2.
            idx = idx == waypointTimes.size() ? idx - 1 : idx;
            driveSegment.location = drive.waypoints.get(idx).location;
            // heading receives the share of distanceMeters matching the waypoint's position: index
            // 2 of 3 waypoints over 900 m gives 600.
            driveSegment.heading = idx * 1.0D / waypointTimes.size() * drive.distanceMeters;
        }

        return driveSegment;
    }

    @Override
    public FilterHolder getFilterHolder() {
        return null;
    }

    @Override
    public Context getAppContext() {
        return context;
    }


    @Override
    public DataStore getDataStore() {
        return null;
    }

    @Override
    public MetricsBuilder getMetricsCollector() {
        return null;
    }
}
