/*
 * Static helpers shared across the SDK: thread and looper checks, file and SQLite schema
 * utilities, service start and stop, log queue flushing, conversion of stored trips into the
 * public DriveInfo, and SDK-key authentication. Some state lives in static fields: appContext is
 * filled by initialize or postDelayedWithTag and read by getUserId; instance holds the lazily
 * created callback manager; mainThread exempts one thread from the looper checks;
 * tripServiceEnabled follows startTripService and stopTripService. Drive data flows from
 * populateDriveInfo through getGallevoEvent to getSeverity. Authentication runs from
 * getAuthenticateResponse into authenticateSdk, which may call itself once more. Schema changes
 * chain addColumnAndSetValue to addColumnIfNotExists to columnExists.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadSystemException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.gallevo.sdk.DiagnosticsReport;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.DriverAttributes;
import com.gallevo.sdk.ErrorInfo;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.PhonePosition;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.WarningInfo;
import com.gallevo.sdk.Waypoint;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventSeverity;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoTurnDirection;
import com.gallevo.sdk.GallevoUserMode;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.services.FileUploaderService;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.services.GallevoWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Data;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;

/**
 * Utility methods used across the SDK.
 */
public class GallevoUtil {
    /**
     * Callback manager returned by getCallbackManager, which creates it on first use; because the
     * field is public, anything assigned here replaces what getCallbackManager returns.
     */
    public static DriveInfoCallbacks instance;
    /**
     * Set by startTripService to false only for command 3 and to true for any other command, and
     * reset by stopTripService; it records the last request, not whether the service actually
     * started.
     */
    public static boolean tripServiceEnabled;
    // Thread that is exempt from the looper assertions.
    public static Thread mainThread;
    /**
     * Application context kept for static helpers such as getUserId; it stays null until
     * initialize or postDelayedWithTag fills it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * The check passes on mainThread or when the calling thread's looper is the expected one;
     * otherwise it reports an AssertionError to ExceptionLogger instead of throwing, so execution
     * continues on the wrong thread.
     */
    public static void assertOnLooper(final Looper looper) {
        if (Thread.currentThread() == mainThread) {
            return;
        }

        final Looper myLooper = Looper.myLooper();

        if (myLooper == looper) {
            return;
        }

        // A thread with no looper is named "null" in the report, as is a null expected looper.
        final String actualThread =
                myLooper == null ? "null" : myLooper.getThread().getName();
        final String expectedThread =
                looper == null ? "null" : looper.getThread().getName();

        ExceptionLogger.report(new AssertionError(String.format(
                "Running on unexpected looper thread: %s when expecting %s",
                actualThread, expectedThread)));
    }

    /**
     * Successful results are not logged; a failed result's message is written as a warning under
     * the public API tag.
     */
    public static void maybeLogResultForUser(Result result) {
        if (!result.isSuccess()) {
            SdkLogger.warn("PublicAPIUtility", "maybeLogResultForUser", result.getMessage());
        }
    }

    /**
     * Flushing happens only on the SDK thread as defined by isOnSdkThread; on any other thread the
     * queued entries stay in memory until a later call from the SDK thread.
     */
    public static void maybeFlush(final LogSeverity logSeverity) {
        if(!GallevoUtil.isOnSdkThread())
            return;
        if (logSeverity.entries.size() > 0) {
            LogFileManager manager = new LogFileManager();
            manager.flush(logSeverity);
        }
    }

    /**
     * Always add the command to the processing queue.
     */
    public static void addEventAndMaybeFlush(LogSeverity severity, SdkLogEntry event) {
        // The entry is always queued, but a flush happens only when the queue has reached the
        // severity's threshold and the caller is not on the main looper; main-thread callers leave
        // the flush to a later call.
        LogFileManager manager = new LogFileManager();
        List<SdkLogEntry> entries = severity.entries;
        // The add is locked on the list itself; the size check below runs after the lock is
        // released, so concurrent adders may both see the threshold and both flush.
        synchronized (entries) {
            entries.add(event);
        }
        // Flush only once the threshold is reached and not on the main thread.
        if (entries.size() >= severity.flushThreshold
                && Looper.myLooper() != Looper.getMainLooper()) {
            manager.flush(severity);
        }
    }

    /**
     * Deletes all files starting with the given prefix from a directory.
     */
    public static void deleteFilesWithPrefix(File directory, String prefix) {
        // A null or empty prefix returns at once, since every file name starts with the empty
        // string and would otherwise be deleted.
        if (prefix == null || prefix.equals("")) {
            return;
        }
        if (directory.isDirectory()) {
            // Only plain files directly in this directory are considered; subdirectories are
            // skipped, not searched.
            File[] children = directory.listFiles();
            for (File child : children) {
                if (child.isFile() && child.getName().startsWith(prefix)) {
                    boolean deletion = child.delete();
                    // A failed delete is only logged, and the loop moves on to the next file.
                    if (!deletion) {
                        SdkLogger.debug("FileIOUtil", "deleteFileWithPrefix",
                                MessageUtil.newStringBuilder("Deletion failed for file: ")
                                        .append(child.getName()).toString());
                    }
                }
            }
        }
    }

    /**
     * With append false the file is truncated first; the stream is closed in finally even if write
     * or flush throws, and that exception still reaches the caller.
     */
    public static void writeBytes(File file, byte[] bytes, boolean append)
            throws IOException {
        FileOutputStream os = new FileOutputStream(file, append);
        try {
            os.write(bytes);
            os.flush();
        } finally {
            // An error while closing is swallowed, so it cannot replace an earlier exception from
            // write or flush.
            try {
                os.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Ensures the truth of an expression.
     *
     * @param expression   a boolean expression
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *                     string using {@link String#valueOf(Object)}
     * @param errorMessageArgs the arguments to be substituted into the message template. Arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkArgument(
            boolean expression,
            String errorMessage,
            Object... errorMessageArgs) {
        // The message is built only when the check fails. Each "%s" is filled with the next
        // argument in order, and leftover arguments go in brackets at the end. For example,
        // template "a %s b %s" with arguments 1, 2, 3 becomes "a 1 b 2 [3]". A null template
        // becomes "null" through String.valueOf.
        if (!expression) {
            String template = String.valueOf(errorMessage);
            Object[] args = errorMessageArgs;
            int i = 0;
            int j = 0;
            StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
            for (; j < args.length; j++) {
                // Searching from i, the end of the previous placeholder, keeps text an argument
                // inserted from being treated as a placeholder, since the search runs on the
                // template, not the builder.
                int placeholderStart = template.indexOf("%s", i);
                if (placeholderStart == -1) {
                    break;
                }
                builder.append(template.substring(i, placeholderStart));
                builder.append(args[j]);
                i = placeholderStart + 2;
            }
            builder.append(template.substring(i));
            // j stops early when the template runs out of placeholders, so the remaining arguments
            // are appended as a list in brackets and are not dropped.
            if (j < args.length) {
                builder.append(" [");
                builder.append(args[j++]);
                for (; j < args.length; j++) {
                    builder.append(", ");
                    builder.append(args[j]);
                }
                builder.append(']');
            }
            errorMessage = builder.toString();
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Builds the TripService intent with the command code as extra "calledFrom" and the optional
     * notification provider class name, then starts it through the compat helper.
     */
    public static boolean startTripService(Context context, int calledFrom) {
        SdkLogger.debug("GallevoServiceManager", "startTripService",
                "Starting trip service with command %d", calledFrom);

        final Class notificationProviderClass =
                GallevoSharedPreferences.getInstance(context).getNotificationProviderClass();
        final Intent intent =
                new Intent(context, TripService.class).putExtra("calledFrom", calledFrom);
        // Only the class name travels in the intent; when no provider class is stored, the extra
        // is simply left out.
        if (notificationProviderClass != null) {
            intent.putExtra(
                    "notificationProviderClassName",
                    notificationProviderClass.getName());
        }

        // tripServiceEnabled is updated after the start attempt whether or not it succeeded; the
        // start result is returned separately.
        final boolean success = AndroidApiHelper.startServiceCompat(context, intent);
        // Command 3 does not mark the trip service as enabled.
        tripServiceEnabled = (calledFrom != 3);
        return success;
    }

    /**
     * Stopping clears tripServiceEnabled whatever stopService reports.
     */
    public static void stopTripService(Context context) {
        context.stopService(new Intent(context, TripService.class));
        tripServiceEnabled = false;
    }

    /**
     * Creates the SDK instance from the stored set-up state (after a restart nothing else
     * does) and starts its services.
     */
    public static void initialize(Context context) {
        // The application context is stored, not the given context, so appContext outlives any
        // activity or service that called in. GallevoImpl.getInstance returns null when there is
        // no set-up state, and then no services are started.
        appContext = context.getApplicationContext();
        final GallevoImpl instance = GallevoImpl.getInstance(appContext);
        if (instance != null) {
            instance.startServices();
        }
    }

    /**
     * Fills the caller's DriveInfo from the stored trip with this timestamp and returns false,
     * leaving info untouched, when the store is null or the trip is missing. Trip fields are
     * always copied; distance, speeds, waypoints, events, ratings and score are filled only when
     * the trip is not INVALID.
     */
    public static boolean populateDriveInfo(DataStore centralDataStore, long tripTimestamp,
                                            DriveInfo info) {
        if (centralDataStore == null) {
            SdkLogger.debug("GallevoIntent", "populateDriveInfo",
                    "CentralDataStore is null");
            return false;
        }

        // Trips are keyed by their start timestamp, which also becomes driveId in string form
        // below.
        Trip trip = centralDataStore.getById(Trip.class, tripTimestamp);
        if (trip == null) {
            SdkLogger.debug("GallevoIntent", "populateDriveInfo",
                    "No trip in DB with trip timestamp: %d", tripTimestamp);
            return false;
        }

        // Reads come from the built summary's trip, not the one just loaded, so trip, trail,
        // events and insight all come from one summary.
        TripSummary tripSummary = TripHelper.buildTripSummary(trip, centralDataStore);

        // populate trip info
        Trip finalTrip = tripSummary.trip;
        info.driveId = Long.valueOf(finalTrip.timestamp).toString();
        info.startTimeMillis = finalTrip.timestamp;
        info.endTimeMillis = finalTrip.timestampEnd;
        // Only an end reason of exactly "MaxTripTime" adds the UnexpectedTripDuration warning;
        // other reasons add nothing.
        if (finalTrip.tripEndReason.equals("MaxTripTime")) {
            info.warnings.add(DriveInfo.DriveWarningType.UnexpectedTripDuration);
        }
        info.trackingId = TripHelper.emptyToNull(finalTrip.trackingId);
        info.sessionId = TripHelper.emptyToNull(finalTrip.sessionId);

        // populate motion information
        if (!finalTrip.isValid) {
            // Validity is checked before trip type, so an invalid Bicycle trip is INVALID, not
            // NON_DRIVING; every valid type other than Bicycle and Transit counts as DRIVE.
            info.driveType = GallevoDriveType.INVALID;
        } else if (finalTrip.tripTypeV2 == TripType.Bicycle ||
                finalTrip.tripTypeV2 == TripType.Transit) {
            info.driveType = GallevoDriveType.NON_DRIVING;
        } else {
            info.driveType = GallevoDriveType.DRIVE;
        }
        // userMode is set only for Driver and Passenger trips; every other trip type, Bicycle and
        // Transit included, gets null.
        if (finalTrip.tripTypeV2 == TripType.Driver) {
            info.userMode = GallevoUserMode.DRIVER;
        } else if (finalTrip.tripTypeV2 == TripType.Passenger) {
            info.userMode = GallevoUserMode.PASSENGER;
        } else {
            info.userMode = null;
        }
        // Only Mount maps to a known position; every other mount type becomes UNKNOWN.
        if (finalTrip.phonePosition == PhoneMountType.Mount) {
            info.phonePosition = PhonePosition.MOUNT;
        } else {
            info.phonePosition = PhonePosition.UNKNOWN;
        }
        info.insurancePeriod = TripHelper.toPeriod(finalTrip.insurancePeriod);

        // For INVALID trips the distance, speed, waypoint, event, rating and score fields keep
        // whatever values the caller's DriveInfo already held.
        if (info.driveType != GallevoDriveType.INVALID) {
            // distance and speed
            info.distanceMeters = finalTrip.distance;
            info.averageSpeed = finalTrip.averageSpeed;
            info.maxSpeed = finalTrip.maxSpeed;

            // waypoints
            List<TripTrail> tripTrail = tripSummary.tripTrail;
            List<com.gallevo.sdk.data.Event> events = tripSummary.events;
            ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

            // Trail points come first, then two points per prod event; the sort below puts them in
            // time order, so their insertion order does not matter.
            for (TripTrail point : tripTrail) {
                waypoints.add(new
                        Waypoint(new GeoPoint(point.latitude, point.longitude), point.timestamp));
            }

            // Also include prod events in waypoints
            for (com.gallevo.sdk.data.Event event: events) {
                // Non-prod events add neither waypoints nor public events; the same filter is
                // applied again in the event loop below.
                if (!event.prod) {
                    continue;
                }
                // Each prod event contributes its start location at its start time and its end
                // location at its end time.
                waypoints.add(new Waypoint(
                        new GeoPoint(event.latitudeStart, event.longitudeStart),
                        event.timestamp));
                waypoints.add(new Waypoint(
                        new GeoPoint(event.latitudeEnd, event.longitudeEnd),
                        event.timestampEnd));
            }

            // Sort by timestamp
            Collections.sort(waypoints, new TimestampComparator());
            // The sorted list replaces any waypoint list that info held before.
            info.waypoints = waypoints;

            for (com.gallevo.sdk.data.Event event : tripSummary.events) {
                if (!event.prod) {
                    continue;
                }

                // Events whose type has no public GallevoEventType return null and are dropped
                // here, while their waypoints were already added above.
                GallevoEvent gallevoEvent = getGallevoEvent(event);
                if (gallevoEvent == null) {
                    continue;
                }
                info.events.add(gallevoEvent);
            }

            // populate event insight
            TripInsight tripInsight = tripSummary.tripInsight;
            // Without an insight the star ratings keep their previous values, while the score
            // below is set to -1.
            if (tripInsight != null) {
                info.eventRatings.aggressiveAcceleration
                        = EventManagerUtil.toStarRating(tripInsight.rapidAccelerationRating);
                info.eventRatings.hardBrake
                        = EventManagerUtil.toStarRating(tripInsight.hardBrakeRating);
                info.eventRatings.hardTurn
                        = EventManagerUtil.toStarRating(tripInsight.hardTurnRating);
                info.eventRatings.speeding =
                        EventManagerUtil.toStarRating(tripInsight.overSpeedingRating);
                info.eventRatings.phoneHandling =
                        EventManagerUtil.toStarRating(tripInsight.phoneUseRating);
            }
            // A missing insight or a negative score gives -1; otherwise the fractional score is
            // scaled to a whole number, e.g. 0.873 × 100 = 87.3, rounded to 87.
            info.score.value =
            (tripInsight == null || tripInsight.gallevoScore < 0.0)
                    ? -1
                    : (int) Math.round(tripInsight.gallevoScore * 100.0);
        }
        return true;
    }

    /**
     * Returns null when the stored event type has no public equivalent. Otherwise it copies times
     * and locations, adds severity, and adds speeding or turn details parsed from the event's JSON
     * data.
     */
    private static GallevoEvent getGallevoEvent(Event event) {
        GallevoEventType eventType = DataTypeRegistry.toGallevoEventType(event.eventType);
        if (eventType == null) {
            return null;
        }
        GallevoEvent gallevoEvent = new GallevoEvent();
        gallevoEvent.type = eventType;
        gallevoEvent.startTime = event.timestamp;
        gallevoEvent.endTime = event.timestampEnd;
        gallevoEvent.startLocation = new GeoPoint(event.latitudeStart, event.longitudeStart);
        gallevoEvent.endLocation = new GeoPoint(event.latitudeEnd, event.longitudeEnd);
        // Severity is looked up for every mapped type; getSeverity returns NOT_AVAILABLE for types
        // it does not rate.
        gallevoEvent.severity = getSeverity(event);

        if (eventType == GallevoEventType.SPEEDING) {
            try {
                // When the JSON cannot be parsed, the event is still returned; it just lacks
                // speeding details, or keeps only those set before the failing line.
                JSONObject data = new JSONObject(event.data);
                // Speeds are stored in mph and converted here; -1 marks a missing value.
                GallevoEvent.SpeedingInfo speedingInfo =
                        gallevoEvent.speedingInfo = gallevoEvent.new SpeedingInfo();
                // Each speed key present is multiplied by the same constant, e.g. 60 × 0.4469444…
                // ≈ 26.82; an absent key gives -1.0.
                speedingInfo.speedLimit = data.has("speed_limit_mph")
                        ? data.getDouble("speed_limit_mph") * 0.4469444444444444 : -1.0;
                speedingInfo.maxUserSpeed = data.has("max_user_speed_mph")
                        ? data.getDouble("max_user_speed_mph") * 0.4469444444444444 : -1.0;
                speedingInfo.userSpeed = data.has("user_speed_mph")
                        ? data.getDouble("user_speed_mph") * 0.4469444444444444 : -1.0;
            } catch (JSONException e) {
                SdkLogger.debug("PublicAPIUtility", "getGallevoEvent",
                        "Error parsing speeding event.data %s", e.toString());
                ExceptionLogger.report(e);
            }
        } else if (eventType == GallevoEventType.HARD_TURN) {
            try {
                // The JSON value under the detector library's turn-type key is turned into a
                // number by the native library and then into HardTurnType; fromValue throws
                // IllegalArgumentException for an unknown number, and only JSONException is caught
                // here.
                HardTurnType turnType = HardTurnType.fromValue(
                        cdetectorlibJNI.CHardTurnEvent_turnTypeFromString(new JSONObject(event.data)
                                .get(cdetectorlibJNI.CHardTurnEvent_turnTypeKey()).toString()));
                // Turn types other than HARD_LEFT and HARD_RIGHT leave turnDirection at its
                // default.
                if (turnType == HardTurnType.HARD_LEFT) {
                    gallevoEvent.turnDirection = GallevoTurnDirection.LEFT;
                } else if (turnType == HardTurnType.HARD_RIGHT) {
                    gallevoEvent.turnDirection = GallevoTurnDirection.RIGHT;
                }
            } catch (JSONException e) {
                SdkLogger.debug("PublicAPIUtility", "getGallevoEvent",
                        "Error parsing hard turn event.data %s", e.toString());
                ExceptionLogger.report(e);
            }
        }
        return gallevoEvent;
    }

    /**
     * For one event type the severity comes from the stored severity level, for another from the
     * recorded magnitude; all other events have no severity.
     */
    private static GallevoEventSeverity getSeverity(Event event) {
        // The switch uses the event type's ordinal, so reordering that enum changes which events
        // get a severity.
        switch (event.eventType.ordinal()) {
            case 1: {
                // Level ordinals 0, 1 and 2 map to NOT_AVAILABLE, LOW and HIGH; any other level is
                // reported and treated as NOT_AVAILABLE.
                SignalQuality severityLevel = SignalQuality.fromValue(event.severity);
                switch (severityLevel.ordinal()) {
                    case 0:
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    case 1:
                        return GallevoEventSeverity.LOW;
                    case 2:
                        return GallevoEventSeverity.HIGH;
                    default:
                        ExceptionLogger.report(new IllegalStateException(
                                MessageUtil.newStringBuilder("Unknown severity: ")
                                        .append(severityLevel.name()).toString()));
                        return GallevoEventSeverity.NOT_AVAILABLE;
                }
            }
            case 2:
                try {
                    JSONObject data = new JSONObject(event.data);
                    if (!data.has("magnitude_mps2")) {
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    }
                    // The sign of the magnitude is ignored: -5.0 and 5.0 both give HIGH, and a
                    // value of exactly 4.4 gives LOW.
                    return Math.abs(data.getDouble("magnitude_mps2")) > 4.4
                            ? GallevoEventSeverity.HIGH : GallevoEventSeverity.LOW;
                } catch (JSONException e) {
                    SdkLogger.debug("PublicAPIUtility", "getSeverity", "Error parsing event.data %s",
                            e.toString());
                    ExceptionLogger.report(e);
                }
                // Reached only after a JSON parse failure, which has already been logged and
                // reported.
                return GallevoEventSeverity.NOT_AVAILABLE;
            default:
                return GallevoEventSeverity.NOT_AVAILABLE;
        }
    }

    /**
     * Returns true if both configurations are non-null and have the same SDK key, user id and
     * service level.
     */
    public static boolean isSameAccount(GallevoConfiguration oldConfig,
                                        GallevoConfiguration newConfig) {
        // The SDK key and driver id are compared with equals on the old configuration's values, so
        // these getters must not return null there.
        return oldConfig != null && newConfig != null &&
                oldConfig.getSdkKey().equals(newConfig.getSdkKey()) &&
                oldConfig.getDriverId().equals(newConfig.getDriverId()) &&
                newConfig.getDriverAttributes().getPriority().equals(
                        oldConfig.getDriverAttributes().getPriority());
    }

    /**
     * Deletes a file or a directory with all of its contents.
     */
    public static boolean deleteRecursively(File file) {
        // Children are deleted first because a directory can only be removed once it is empty. For
        // a plain file, listFiles returns null and the loop is skipped.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result covers only the top-level file or directory; failures on children are
        // ignored, but they leave the directory non-empty, so this delete then fails too.
        return file.delete();
    }

    /**
     * Reads the whole stream in 1024-byte chunks until end of stream and returns the bytes; the
     * caller keeps ownership of the input stream, which is not closed here.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                // A read of zero bytes just loops again; only -1 ends the loop.
                int read = inputStream.read(buffer, 0, 1024);
                if (read == -1) {
                    return outputStream.toByteArray();
                }
                outputStream.write(buffer, 0, read);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Returns the size of a file, or the total size of a directory's contents. Summing stops
     * when the total would overflow.
     */
    public static long getSize(File file) {
        // A missing file throws instead of returning 0, and a missing child inside a directory
        // throws the same way.
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " does not exist");
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            long size = 0L;
            if (children != null) {
                for (File child : children) {
                    // Sizes add up child by child; if a sum would wrap past Long.MAX_VALUE and
                    // turn negative, the loop stops and returns the last non-negative total.
                    long newSize = getSize(child) + size;
                    if (newSize < 0L) {
                        break;
                    }
                    size = newSize;
                }
            }
            return size;
        }
        return file.length();
    }

    /**
     * The mirror of assertOnLooper: it reports when the caller is on the given looper and has no
     * mainThread exemption. Passing null reports when the caller has no looper at all.
     */
    public static void assertNotOnLooper(final Looper looper) {
        final Looper myLooper = Looper.myLooper();

        if (myLooper != looper) {
            return;
        }

        final String actualThread =
                myLooper == null ? "null" : myLooper.getThread().getName();
        final String expectedThread =
                looper == null ? "null" : looper.getThread().getName();

        ExceptionLogger.report(new AssertionError(String.format(
                "Running on unexpected looper thread: %s when expecting %s",
                actualThread, expectedThread)));
    }

    /**
     * A missing config or schema version counts as version 0, so only stored configs with schema
     * version 3 or higher pass.
     */
    public static boolean hasSupportedSchemaVersion(GallevoSharedPreferences preferenceStore) {
        final SdkConfig sdkConfig = preferenceStore.getSdkConfig();
        return (sdkConfig == null || sdkConfig.schemaVersion == null ? 0 : sdkConfig.schemaVersion)
                >= 3;
    }

    /**
     * Walks from the given class up through its superclasses and collects instance fields that are
     * neither static, transient nor serialVersionUID. The walk stops before ObjectBuilder, at
     * Object's null superclass, or after DataPoint's own fields.
     */
    public static Field[] getDataPointFields(Class<?> eventType) {
        Set<Field> fields = new HashSet<Field>();
        try {
            Class classtype = eventType;
            while (true) {
                // ObjectBuilder is excluded entirely, while DataPoint is included and then ends
                // the walk.
                if (classtype == ObjectBuilder.class || classtype == null)
                    break;
                Field[] list = classtype.getDeclaredFields();
                for (int i = 0; i < list.length; i++) {
                    Field field = list[i];
                    boolean isTransient = Modifier.isTransient(field.getModifiers());

                    if (!Modifier.isStatic(field.getModifiers()) && !isTransient &&
                            !"serialVersionUID".equals(field.getName())) {
                        fields.add(field);
                    }
                }
                if (classtype == DataPoint.class)
                    break;
                classtype = classtype.getSuperclass();
            }
            // The fields come from a HashSet, so the returned array has no defined order; callers
            // must not rely on field position.
            return fields.toArray(new Field[fields.size()]);
        } catch (SecurityException e) {
            SdkLogger.debug("ReflectionUtility", "getDataPointFields",
                    MessageUtil.newStringBuilder("Security Exception in ")
                            .append(eventType.getName()).toString());
            // The SecurityException is logged with the class name and then rethrown unchanged.
            throw e;
        }
    }

    public static Handler createHandler(Looper looper) {
        return new LooperHandler(looper);
    }

    /**
     * Apart from the mainThread exemption, this passes only on the ZdHandlers looper and otherwise
     * reports through assertOnLooper.
     */
    public static void assertOnExecutorThread() {
        if (Thread.currentThread() == mainThread) {
            return;
        }
        assertOnLooper(ZdHandlers.getLooper());
    }

    /**
     * Moves an existing file from the app's top-level files directory into the "com.gallevo.sdk"
     * subdirectory, replacing any file there, and does nothing when the old file is absent.
     */
    public static void migrateFile(Context context, String filename) {
        File currentFileLocation = context.getFileStreamPath(filename);
        if (currentFileLocation != null && currentFileLocation.exists()) {
            File file =
                    new File(new File(context.getFilesDir(), "com.gallevo.sdk"),
                            filename);

            try {
                // The content goes through a UTF-8 string and back to bytes, so the copy is meant
                // for text files.
                GallevoUtil.writeBytes(
                        file,
                        GallevoUtil.readString(new FileInputStream(
                                currentFileLocation)).getBytes(),
                        false);
                // The old file is deleted only after the write succeeded; any IOException, whether
                // from reading or writing, skips the delete and leaves the old file in place.
                if (!currentFileLocation.delete()) {
                    ExceptionLogger.reportMessage("Unable to delete current file");
                }
            } catch (IOException e) {
                ExceptionLogger.reportMessage("Cannot read current file");
            }
        }
    }

    /**
     * Clearing lastHeader on every severity means the next write for each severity starts without
     * the remembered header.
     */
    public static void resetPendingState() {
        for(LogSeverity severity : LogSeverity.values()) {
            severity.lastHeader = null;
        }
    }

    public static final void logScheduler(final String tag, final String message) {
        SdkLogger.debug("GallevoScheduler", tag, message);
    }

    /**
     * Each severity is offered a flush; off the SDK thread every call returns without writing.
     */
    public static void flushAll() {
        for(LogSeverity severity : LogSeverity.values()) {
            GallevoUtil.maybeFlush(severity);
        }
    }

    /**
     * Consent needs a config with a misc section whose high-frequency GPS flag is exactly TRUE; a
     * missing section or a null flag count as not granted.
     */
    public static boolean isConsentGranted(SdkConfig sdkConfig) {
        return sdkConfig != null && sdkConfig.misc != null &&
                Boolean.TRUE.equals(sdkConfig.misc.enableHighFreqGpsAndroid);
    }

    /**
     * Returns the stored driver id only when appContext is set and the SDK was set up internally;
     * otherwise it returns null, which postDelayedWithTag turns into tag 0.
     */
    public static String getUserId() {
        if (appContext != null) {
            if (GallevoSharedPreferences.getInstance(appContext).isSdkSetupInternally()) {
                GallevoSharedPreferences preferenceStore =
                        GallevoImpl.getPreferenceStore(appContext);
                if (preferenceStore != null) {
                    return preferenceStore.getDriverId();
                }
            }
        }
        return null;
    }

    /**
     * Reads fileName from the SDK's files subdirectory and parses it as a JSON object, returning
     * null on a missing file, a read error or bad JSON.
     */
    public static JSONObject readJsonFile(Context context, String fileName) {
        String data;
        try {
            final File file =
                    new File(new File(context.getFilesDir(), "com.gallevo.sdk"), fileName);
            data = readString(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            // A missing file is expected and returns null without a log entry; other read errors
            // are logged first.
            return null;
        } catch (IOException e) {
            SdkLogger.debug("SdkMetricUtil", "readFromFile", MessageUtil.appendMessage(e,
                    MessageUtil.newStringBuilder("Exception occurred when reading the file: ")));
            return null;
        }

        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            SdkLogger.debug("SdkMetricUtil", "readFromFile", MessageUtil.appendMessage(e,
                    MessageUtil.newStringBuilder("Couldn't create JSON object: ")));
            return null;
        }
    }

    /**
     * Binds to the calling thread's looper when it has one, so posted work runs on the caller's
     * thread, and falls back to the main looper for threads without a looper.
     */
    public static Handler createMainHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return new Handler(looper);
    }

    /**
     * Uses the shared callback manager, which is created on first use if needed, to send any
     * callbacks held back so far.
     */
    public static void dispatchPendingCallbacks(Context context) {
        getCallbackManager().broadcastPendingCallbacks(context);
    }

    /**
     * Counts as the SDK thread when the current looper is the ZdHandlers looper, or when the
     * thread name starts with "ZDExecService1" even if that thread has no looper.
     */
    public static boolean isOnSdkThread() {
        return Looper.myLooper() == ZdHandlers.getLooper() ||
                Thread.currentThread().getName().startsWith("ZDExecService1");
    }

    /**
     * Logs the gallevo SDK settings to logcat
     */
    public static void logGallevoSettings(DiagnosticsReport report) {
        // Every warning type and every error reason is written as its own debug line; empty lists
        // log nothing.
        for (WarningInfo warning: report.warnings) {
            SdkLogger.debug("GallevoSettingsUtil",
                    "logGallevoSettings",
                    MessageUtil.newStringBuilder("settings error: ")
                            .append(warning.type.name()).toString());
        }
        for (ErrorInfo error : report.errors) {
            SdkLogger.debug("GallevoSettingsUtil",
                    "logGallevoSettings",
                    MessageUtil.newStringBuilder("settings warning: ")
                            .append(error.reason.name()).toString());
        }
    }

    /**
     * Request code 0 and the same SetupReceiver intent match the pending intent built in
     * setSetupAlarm, so both refer to one alarm.
     */
    public static PendingIntent createSetupPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SetupReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Calculates distance between two points on the globe
     */
    public static double distanceMeters(double fromLatitude, double fromLongitude,
                                        double toLatitude, double toLongitude) {
        // Uses the haversine formula on a sphere of radius 6371000 m. For two points one degree of
        // latitude apart on the same meridian, c = π/180, giving about 111195 m.
        double earthRadius = 6371000; //meters
        double deltaLatitude = Math.toRadians(toLatitude - fromLatitude);
        double deltaLongitude = Math.toRadians(toLongitude - fromLongitude);
        double a = Math.sin(deltaLatitude/2) * Math.sin(deltaLatitude/2) +
                Math.cos(Math.toRadians(fromLatitude)) * Math.cos(Math.toRadians(toLatitude)) *
                Math.sin(deltaLongitude/2) * Math.sin(deltaLongitude/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadius * c; //meters
    }

    /**
     * Synchronized so that concurrent first calls create only one SdkCallbackManager.
     */
    public static synchronized DriveInfoCallbacks getCallbackManager() {
        if (instance == null) {
            instance = new SdkCallbackManager();
        }
        return instance;
    }

    /**
     * The action string set here is the one getAccidentFromIntent checks; a null warning gives a
     * null intent, not an intent with no data.
     */
    public static Intent createAccidentIntent(DriveWarning accident) {
        if (accident == null) {
            return null;
        }
        Intent intent = new Intent("com.gallevo.sdk.accident");
        intent.putExtra("data", accident);
        return intent;
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Hard turn directions, identified by the values used by the detector library.
     */
    public enum HardTurnType {
        /**
         * Each constant's value comes from declaration order: HARD_LEFT gets 0 and HARD_RIGHT gets
         * 1. Inserting or reordering constants changes the numbers fromValue accepts.
         */
        HARD_LEFT,
        HARD_RIGHT;

        public final int value;

        HardTurnType() {
            // The counter lives in a nested class because an enum constructor cannot read the
            // enum's own static fields, and the nested class is initialized before the first
            // constant is built.
            value = OrdinalCounter.count++;
        }

        /**
         * The fast path uses the value as an array index when that constant holds the same value;
         * otherwise it searches every constant, and an unknown value throws
         * IllegalArgumentException.
         */
        public static HardTurnType fromValue(int value) {
            final HardTurnType[] enumValues = HardTurnType.class.getEnumConstants();
            if (value < enumValues.length && value >= 0 && enumValues[value].value == value) {
                return enumValues[value];
            }
            for (HardTurnType enumValue : enumValues) {
                if (enumValue.value == value) return enumValue;
            }
            throw new IllegalArgumentException("No enum " + HardTurnType.class + " with value " +
                    value);
        }

        private static class OrdinalCounter {
            public static int count = 0;
        }
    }

    /**
     * Get the intent data containing Accident information from the specified intent.
     *
     * @param intent An Intent.
     */
    public static DriveWarning getAccidentFromIntent(Intent intent) {
        // Any other action, including a null one, gives null; the parcelable is read only from
        // intents made by createAccidentIntent's action.
        if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
            return intent.getParcelableExtra("data");
        }

        return null;
    }

    /**
     * Reads the device's ANDROID_ID from secure settings through the content resolver.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static AutoStartMode getAutoStartModeOrDefault(AutoStartConfig settings) {
        // A null settings object or a null mode falls back to AutoStartMode.Default.
        if (settings != null && settings.tripStartDetectionModeAndroid != null) {
            return settings.tripStartDetectionModeAndroid;
        }
        return AutoStartMode.Default;
    }

    /**
     * Like getAccidentFromIntent, but for the drive-start action; the "data" extra is read only
     * when the action matches.
     */
    public static DriveStartInfo getDriveStartData(final Intent intent) {
        String action = intent.getAction();
        if ("com.gallevo.sdk.drive_start".equals(action)) {
            return intent.getParcelableExtra("data");
        }

        return null;
    }

    /**
     * The config itself must not be null. Without a log config, a default is built whose save
     * level is Debug and whose other fields are the builder's defaults.
     */
    public static SdkLogConfig getLogConfigOrDefault(SdkConfig sdkConfig) {
        if (sdkConfig.sdkLogConfig != null) {
            return sdkConfig.sdkLogConfig;
        }
        SdkLogConfig.Builder builder = new SdkLogConfig.Builder();
        builder.saveLevel = LogLevel.Debug;
        return builder.build();
    }

    /**
     * A null or empty list gives null instead of dividing by zero; e.g. [1.0, 2.0, 6.0] sums to
     * 9.0 and returns 3.0.
     */
    public static Double average(List<Double> valueList) {
        if (valueList == null || valueList.size() == 0) {
            return null;
        }

        double sum = 0;
        for (Double value : valueList) {
            sum += value;
        }

        return sum / valueList.size();
    }

    /**
     * Joins the version name and code with an underscore, e.g. name "2.1" and code 45 give
     * "2.1_45"; an unknown package gives the empty string.
     */
    public static String getAppVersion(Context context, String packageName) {
        String appVersion = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            long versionCode = AndroidApiHelper.getVersionCode(packageInfo);
            appVersion = packageInfo.versionName + "_" + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Failed to retrieve versionName and versionCode. Not much to do.
        }
        return appVersion;
    }

    /**
     * Reads the whole stream through readBytes and decodes it as UTF-8; the stream is left open.
     */
    public static String readString(InputStream inputStream) throws IOException {
        return new String(readBytes(inputStream), Charset.forName("UTF-8"));
    }

    /**
     * Reads the stored SDK config, which must hold an upload section, and schedules an upload only
     * when uploads at trip end are enabled.
     */
    public static void maybeInit(Context context, Scheduler scheduler) {
        final GallevoSharedPreferences preferenceStore =
                GallevoSharedPreferences.getInstance(context);
        final SdkConfig sdkConfig = preferenceStore.getSdkConfig();

        if (sdkConfig.upload.uploadAtEndOfTrip) {
            scheduleUpload(context, scheduler);
        }
    }

    /**
     * Returns false if the string is null, empty or contains any of the characters
     * '?', ' ', '\', '&amp;', '/', ';' or '#'.
     */
    public static boolean isSafeUrlParam(String stringToValidate) {
        // Any one of the listed characters anywhere rejects the value, e.g. "a/b" and "a b" are
        // rejected while "abc123" passes.
        return stringToValidate != null &&
                !"".equals(stringToValidate) &&
                !stringToValidate.matches(".*[? \\\\&/;#]+.*");
    }

    /**
     * Wraps the default in single quotes and doubles any quote inside, so "it's" becomes 'it''s';
     * a null default becomes the text 'null'. Existing rows get this value too, through
     * addColumnAndSetValue.
     */
    public static void addColumnWithStringDefault(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName,
            final String columnType,
            final String defaultValue) {
        addColumnAndSetValue(
                db,
                tableName,
                columnName,
                columnType,
                "'" + String.valueOf(defaultValue).replace("'", "''") + "'");
    }

    /**
     * Without a proxy URL, user, installation and service level go in the query of a direct call.
     * With a proxy, a random key is RSA-encrypted into a token, and the response is decrypted with
     * that key. An empty proxy URL, a missing token or a failed second decryption give 404 with no
     * payload. A decryption failure or a 401 clears the cached public key and tries once more with
     * retry false.
     */
    public static TaggedBytes authenticateSdk(Context context, String sdkKey, String userId,
                                    String installationId,
                                    DriverAttributes.Priority serviceLevel,
                                    boolean retry) {
        // The proxy URL is read from the manifest meta-data and cached in a static field; while it
        // is unset or null, the lookup runs again on each call.
        if (SdkApiClient.proxyUrl == null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA);
                SdkApiClient.proxyUrl = appInfo.metaData == null ? null :
                        appInfo.metaData.getString("com.gallevo.sdk.proxy_url",
                                null);
            } catch (PackageManager.NameNotFoundException e) {
                SdkApiClient.proxyUrl = null;
            }
        }
        final String proxyUrl = SdkApiClient.proxyUrl;
        // The direct path returns the raw response with no decryption and no retry.
        if (proxyUrl == null) {
            final String url = String.format(
                    "https://sdk-api.example/v6/authenticate_sdk?user_id=%s&installation_id=%s&service_level=%s",
                    userId,
                    installationId,
                    serviceLevel.toString());
            SdkLogger.debug("SDKApiClient", "getHttpResponse", "Network call to url %s", url);
            return HttpFunctions.get("auth", context, url, sdkKey);
        }
        // An empty proxy value in the manifest disables authentication without any network call.
        if (proxyUrl.isEmpty()) {
            SdkLogger.debug("SDKApiClient", "getHttpResponse",
                    "SdkAuth proxy url is empty in AndroidManifest - HTTP_NOT_FOUND");
            return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
        }

        // Random key that is sent encrypted with the server's public key and used to decrypt
        // the response.
        final SecureRandom random = new SecureRandom();
        StringBuilder keyBuilder = new StringBuilder();
        // The key is 12 characters drawn from the 62 letters and digits, followed by the current
        // Clock.now() value in decimal, so its length depends on that number's digits.
        for (int i = 0; i < 12; i++) {
            keyBuilder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                    .charAt(random.nextInt(62)));
        }
        final String key = keyBuilder.append(String.valueOf(Clock.now())).toString();

        GallevoSharedPreferences preferenceStore =
                GallevoSharedPreferences.getInstance(context);
        // The public key is cached in preferences; it is fetched from the proxy only when no key
        // is stored, and a failed fetch leaves it null, which later yields the 404 below.
        String publicKey = preferenceStore.getPublicKeyForEncryption();
        if (publicKey == null) {
            TaggedBytes publicKeyResponse = HttpFunctions.get("auth", context,
                    proxyUrl + "/v6/key_management/public_key", sdkKey);
            // A non-200 reply or an unparseable body leaves publicKey null, which leads to the
            // missing-token 404 below.
            if (publicKeyResponse.statusCode == HttpURLConnection.HTTP_OK) {
                byte[] payload = publicKeyResponse.payload;
                if (payload != null) {
                    try {
                        publicKey = new JSONObject(new String(payload)).getString("public_key");
                        preferenceStore.setPublicKeyForEncryption(publicKey);
                    } catch (JSONException e) {
                        SdkLogger.debug("SDKApiClient", "getPublicKey",
                                "Error parsing publicKey response");
                    }
                }
            }
        }

        String token;
        if (key != null && publicKey != null) {
            try {
                byte[] keyBytes = key.getBytes();
                // The stored key is Base64 text of an X.509 public key. Any failure in decoding,
                // key building or encryption is caught, and the token is left null.
                PublicKey rsaKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(
                                Base64.decode(publicKey, Base64.DEFAULT)));
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
                // URL-safe Base64 without line breaks lets the token go straight into the query
                // string below.
                token = Base64.encodeToString(cipher.doFinal(keyBytes),
                        Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (Exception e) {
                SdkLogger.debug("SDKApiClient", "getToken",
                        MessageUtil.newStringBuilder("Exception in generation sdk_auth token: ")
                                .append(e.getMessage()).toString());
                token = null;
            }
        } else {
            token = null;
        }
        if (token == null) {
            SdkLogger.debug("SDKApiClient", "getHttpResponse",
                    "Token for SdkAuth is null - HTTP_NOT_FOUND");
            return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
        }

        final String url = String.format(proxyUrl + "/v6/authenticate_sdk?token=%s", token);

        SdkLogger
                .debug("SDKApiClient", "getHttpResponse", "Network call to url %s", url);
        TaggedBytes responseArg = HttpFunctions.get("auth", context, url,
                sdkKey);
        // Only a 200 reply with a payload is decrypted, and the decrypted bytes replace the
        // payload in place. Other statuses are passed on as they are, apart from a 401 with retry
        // still allowed.
        if (responseArg.statusCode == 200 && responseArg.payload != null) {
            JNCryptor decryptor = new AES256JNCryptor(1000);
            try {
                responseArg.payload = decryptor.decryptData(
                        responseArg.payload,
                        key.toCharArray());
            } catch (CryptorException e) {
                SdkLogger.debug("SDKApiClient", "getHttpResponse",
                        MessageUtil.newStringBuilder("Exception decrypting sdk auth response: ")
                                .append(e.getMessage()).toString());
                // Clearing the cached key makes the retry fetch a fresh public key; retry false on
                // that call limits it to one extra attempt.
                if (retry) {
                    SdkLogger.debug("SDKApiClient", "getHttpResponse",
                            "Retrying sdk authentication");
                    GallevoSharedPreferences.getInstance(context).setPublicKeyForEncryption(null);
                    return authenticateSdk(
                            context, sdkKey, userId, installationId, serviceLevel, false);
                } else {
                    SdkLogger.debug("SDKApiClient", "getHttpResponse",
                            "Decryption failed - HTTP_NOT_FOUND");
                    return new TaggedBytes(404, null);
                }
            }
        } else if (responseArg.statusCode == 401 && retry) {
            // An unauthorized reply on the first attempt also clears the public key and retries
            // once; the retry's response replaces this one.
            SdkLogger.debug("SDKApiClient", "getHttpResponse",
                    "SdkConfig auth unauthorized. Retrying");
            GallevoSharedPreferences.getInstance(context).setPublicKeyForEncryption(null);
            responseArg = authenticateSdk(
                    context, sdkKey, userId, installationId, serviceLevel, false);
        }

        return responseArg;
    }

    /**
     * The same "com.gallevo.sdk" subdirectory used by writeFile, readJsonFile and migrateFile; it
     * is not created here.
     */
    public static File getSdkDirectory(Context context) {
        return new File(context.getFilesDir(), "com.gallevo.sdk");
    }

    public static Credentials getSdkKeyFromConfig(SdkConfig config) {
        // No config, or a config without a key, holds no credentials.
        return config == null || config.sdkKey2 == null ? null : decodeSdkKey(config.sdkKey2);
    }

    /**
     * Uses the system's metered flag for the active network; an unmetered network gives true.
     */
    public static boolean isUnmeteredNetwork(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        return !connectivityManager.isActiveNetworkMetered();
    }

    /**
     * The config bytes are loaded into an in-memory buffer and read as a Thrift binary struct. A
     * write failure is reported and gives null, while a Thrift read failure surfaces as a
     * NullPointerException to the caller.
     */
    public static SdkConfig
    parseSdkConfig(final byte[] sdkConfigBytes) {
        try {
            Transport transport = new BufferTransport();
            transport.write(sdkConfigBytes);
            BinaryProtocol protocol = new BinaryProtocol(transport);
            return SdkConfig.ADAPTER.read(protocol);
        } catch (IOException e) {
            SdkLogger.error(MessageUtil.appendMessage(e,
                    MessageUtil.newStringBuilder("Unable to write SDKConfig bytes to transport: ")));
            ExceptionLogger.report(e);
            return null;
        } catch (ThriftException e) {
            throw new NullPointerException("Couldn't read SdkConfig from binary protocol");
        }
    }

    /**
     * Adds the column unless it already exists.
     */
    public static void addColumnIfNotExists(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName,
            final String columnType) {
        // 1. Ensure DB is open; an ALTER TABLE on a closed DB would fail.
        if (!db.isOpen()) {
            String errorMessage = "DB is not open. Cannot execute " +
                    "addColumnIfNotExists for " + tableName + "," + columnName;
            ExceptionLogger.report(new IllegalStateException(errorMessage));
            SdkLogger.debug("SQLiteUtility", "addColumnIfNotExists", errorMessage);
            return;
        }

        // 2. Check if the column exists. If it does, this is a no-op.
        if (columnExists(db, tableName, columnName)) {
            return;
        }

        // 3. Create the column.
        String alterTableQuery = String.format(
                "ALTER TABLE %s ADD COLUMN %s %s;",
                tableName,
                columnName,
                columnType);
        // The table, column and type are put straight into the statement text, so they must be
        // valid SQL identifiers and a valid type.
        db.execSQL(alterTableQuery);
    }

    /**
     * No active network, or one that is not connected, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        context.getApplicationContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Authentication here allows one retry. The payload is kept only for HTTP 200; any other
     * status gives a null response alongside the status code.
     */
    public static GallevoAuthenticateResponse getAuthenticateResponse(
            Context context,
            GallevoConfiguration config,
            String installationId) {
        TaggedBytes authenticateResult =
                GallevoUtil.authenticateSdk(
                        context,
                        config.getSdkKey(),
                        config.getDriverId(),
                        installationId,
                        config.getDriverAttributes().getPriority(),
                        true);
        byte[] response =
                authenticateResult.statusCode == HttpURLConnection.HTTP_OK ?
                        authenticateResult.payload :
                        null;
        // A missing payload logs a warning unless the status is 401 or 403, which are left to the
        // caller to handle without this warning.
        if (response == null &&
                HttpURLConnection.HTTP_UNAUTHORIZED != authenticateResult.statusCode &&
                HttpURLConnection.HTTP_FORBIDDEN != authenticateResult.statusCode) {
            SdkLogger.warn("PublicAPIUtility", "getAuthenticateSDKResponse",
                    "Failed to verify gallevo api key.");
        }
        GallevoAuthenticateResponse authenticateResponse =
                new GallevoAuthenticateResponse(response, authenticateResult.statusCode);
        // The response is marked as coming from the network.
        authenticateResponse.networkResponse = true;
        return authenticateResponse;
    }


    /**
     * Without the wifi-state permission this returns true, so missing permission counts as
     * enabled.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean isEnabled = true;

        if (!AndroidApiHelper.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return isEnabled;
        }

        // On Nougat and later, a DeadSystemException from the wifi service counts as disabled and
        // any other exception is rethrown; before Nougat no exception is caught.
        if (AndroidApiHelper.isAtLeastNougat()) {
            try {
                WifiManager wm = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                isEnabled =  wm.isWifiEnabled();
            } catch (Exception ex) {
                // A dead system service is treated as wifi being disabled.
                if (ex.getClass() != DeadSystemException.class) {
                    throw ex;
                }
                isEnabled = false;
            }
        } else {
           WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            isEnabled = wm.isWifiEnabled();
        }

        return isEnabled;
    }

    /**
     * Merges two task outcomes: equal outcomes stay as they are, SUCCESS gives way to the other
     * outcome, and two different non-success outcomes become FAILURE. For example, SUCCESS with
     * FAILURE gives FAILURE.
     */
    public static GallevoWorker.TaskOutcome
    combineResult(
            final GallevoWorker.TaskOutcome previousResult,
            final GallevoWorker.TaskOutcome result) {
        if (previousResult == result) {
            return result;
        }
        if (previousResult == GallevoWorker.TaskOutcome.SUCCESS) {
            return result;
        }
        if (result == GallevoWorker.TaskOutcome.SUCCESS) {
            return previousResult;
        }
        return GallevoWorker.TaskOutcome.FAILURE;
    }

    /**
     * Does nothing before Lollipop, without an SDK instance, or without a power manager.
     */
    public static void maybeLogPowerSaveMode(Context context) {
        if (!AndroidApiHelper.isAtLeastLollipop()) {
            return;
        }

        final GallevoImpl gallevoInternal = GallevoImpl.getInstance(context);
        if (gallevoInternal == null) {
            return;
        }

        final PowerManager powerManager = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        final boolean currentPowerSaveMode = powerManager.isPowerSaveMode();
        final GallevoSharedPreferences prefs = gallevoInternal.getSharedPreferences();
        final boolean lastPowerSaveMode = prefs.isPowerSaverModeOn();

        // Only a change since the last stored state is logged; storing the new state means the
        // same state is not logged again on the next call.
        if (currentPowerSaveMode != lastPowerSaveMode) {
            final String gallevoMessage = "Power saver mode changed, with current " +
                    "enabled mode set to: " + currentPowerSaveMode;
            SdkLogger.debug("BatteryUtility", "maybeLogPowerSaverModeStatus", gallevoMessage);
            prefs.setLastPowerSaverModeStatus(currentPowerSaveMode);
        }
    }

    /**
     * Builds the detector list keyed by detector id. Entries missing a detector id, event type or
     * prod flag are dropped. Known detector ids keep the first entry seen. Unknown ids are kept
     * only when prod is true and an id can be derived from the event type.
     */
    public static List<EnabledEventDetector> getEventsToUpload(EventDetectionSdkConfig config) {
        if (config.v3Config == null) {
            return Collections.emptyList();
        }
        final V3Config v3Config = config.v3Config;
        if (v3Config.enabledDetectorsMap == null) {
            return Collections.emptyList();
        }
        final Map<String, EnabledEventDetector> enabledDetectorsByDetectorId = new HashMap<>();
        for (Map.Entry<String, EnabledEventDetector> entry : v3Config.enabledDetectorsMap.entrySet()) {
            final EnabledEventDetector ed = entry.getValue();
            final String keyDetectorId = entry.getKey();
            final boolean shouldUpload =
                    ed.eventDetectorId != null &&
                            ed.eventType != null &&
                            ed.isProd != null;
            if (!shouldUpload) {
                continue;
            }

            // For known ids, a later entry with the same key does not replace the first one, but a
            // derived entry below can still replace it, since that path uses put without a check.
            if (EventManagerUtil.isKnownDetector(keyDetectorId)) {
                if (!enabledDetectorsByDetectorId.containsKey(keyDetectorId)) {
                    enabledDetectorsByDetectorId.put(keyDetectorId, ed);
                }
                continue;
            }

            if (ed.isProd != Boolean.TRUE) {
                // Non-prod detectors with unknown ids are skipped.
                continue;
            }

            // For unknown detector ids, the detector id is derived from the event type.
            final DrivingEvent eventType = ed.eventType;
            final EventType actualType =
                    EventManagerUtil.toDetectorType(eventType);
            // With no detector type, or an empty or null derived id, the entry is dropped unless
            // its event is PhoneTap.
            String keyDetectorIdCorrect = actualType == null ?
                    null : cdetectorlibJNI.sa65689f__SWIG_0(actualType.nativeName);
            if (keyDetectorIdCorrect == null || keyDetectorIdCorrect.isEmpty()) {
                if (eventType == DrivingEvent.PhoneTap) {
                    // The PhoneTap event type has no detector type mapping.
                    keyDetectorIdCorrect = "sdk_phone_tap_v1";
                } else {
                    continue;
                }
            }

            // The stored entry is rebuilt with the derived id, keeping only the event type and
            // prod flag from the original.
            final EnabledEventDetector.Builder edBuilder = new EnabledEventDetector.Builder();
            edBuilder.detectorId = keyDetectorIdCorrect;
            edBuilder.eventType = ed.eventType;
            edBuilder.isProd = ed.isProd;
            enabledDetectorsByDetectorId.put(keyDetectorIdCorrect, edBuilder.build());
        }
        // Values come from a HashMap, so the list order is not defined.
        return new ArrayList<>(enabledDetectorsByDetectorId.values());
    }

    /**
     * Sends command 3, which starts the trip service but leaves tripServiceEnabled false.
     */
    public static void setSetupAlarmDelayRequest(Context context) {
        startTripService(context, 3);
    }

    /**
     * The notification id and notification are added only when a container is given; the start
     * result is not returned.
     */
    public static void startFileUploaderService(Context context,
                                                int calledFrom,
                                                NotificationContainer gallevoNotification) {
        SdkLogger.debug("GallevoServiceManager", "startFileUploaderService",
                "Starting FileUploader service for file upload");
        final Intent intent =
                new Intent(context, FileUploaderService.class).putExtra("calledFrom", calledFrom);
        if (gallevoNotification != null) {
            intent.putExtra("gallevoNotificationId",
                    gallevoNotification.getNotificationId());
            intent.putExtra("gallevoNotification",
                    gallevoNotification.getNotification());
        }

        AndroidApiHelper.startServiceCompat(context, intent);
    }

    /**
     * Base64-decodes the key and reads it as a Thrift Credentials struct. Bad Base64 or a buffer
     * write failure is logged, reported and gives null. A Thrift read failure is rethrown as a
     * NullPointerException.
     */
    public static Credentials
    decodeSdkKey(String sdkKeyString) {
        Exception exception;
        try {
            Transport transport = new BufferTransport();
            transport.write(Base64.decode(sdkKeyString, Base64.DEFAULT));
            BinaryProtocol protocol = new BinaryProtocol(transport);
            return Credentials.ADAPTER.read(protocol);
        } catch (IllegalArgumentException e) {
            exception = e;
            SdkLogger.error("Error decoding base64 string for sdkkey: %s",
                    e.getMessage());
        } catch (IOException e) {
            exception = e;
            SdkLogger.error(MessageUtil.appendMessage(e, MessageUtil.newStringBuilder(
                    "Unable to write sdkKey to transport: ")));
        } catch (ThriftException e) {
            throw new NullPointerException("Unable to read sdkKey from binary protocol: ");
        }
        // Reached only from the first two catch blocks, so exception is always set here.
        ExceptionLogger.report(exception);
        return null;
    }

    /**
     * The cast assumes the shared callback manager is an SdkCallbackManager, as getCallbackManager
     * creates; any other object assigned to instance makes this throw ClassCastException.
     */
    public static void notifyTripEnded(Context context, Trip trip,
                                       String livePartialTripEndReason) {
        ((SdkCallbackManager) GallevoUtil.getCallbackManager())
                    .driveEnd(context, trip.timestamp, livePartialTripEndReason);
    }

    /**
     * Cancels the pending setup alarm and then sets it one year ahead on the elapsed-realtime
     * clock, which does not wake the device; calling this again pushes the alarm further out.
     */
    public static void setSetupAlarm(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);
        final PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 0, new Intent(context, SetupReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first matches the earlier pending intent, since both use request code 0 and
        // the same SetupReceiver intent.
        alarmManager.cancel(pendingIntent);
        // One year.
        final long delayMillis = 31536000000L;

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis,
                pendingIntent);

        SdkLogger.debug("SetupAlarmManager", "setAlarm", "Setting setupAlarm for 31536000000");

    }

    /**
     * The result observer is launched before the disabled check, so it is registered even when no
     * upload job is scheduled.
     */
    public static void scheduleUpload(Context context, Scheduler scheduler) {
        final WorkerResultHandler observer = new WorkerResultHandler(context);
        scheduler.launch(observer);
        if (UploaderTask.sdkDisabled) {
            return;
        }
        // Schedules an UPLOAD job with no input data; the true flag is passed through to
        // WorkScheduler as is.
        WorkScheduler
                .getInstance(context)
                .scheduleType(
                        WorkScheduler.JobType.UPLOAD,
                        Data.EMPTY,
                        true);
    }

    /**
     * Posts the runnable with a delay, tagging the message with the hash code of the current
     * user id (0 if there is none).
     */
    public static void postDelayedWithTag(final Context context, final Runnable runnable,
                                          final long delayMillis, final Handler handler) {
        // Fills appContext if needed so getUserId can read preferences; this is the only place
        // besides initialize that sets it.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        final String userId = getUserId();
        final Message message = Message.obtain(handler, runnable);
        // The tag is the user id's hash code, with 0 when there is no user, so messages posted for
        // different users carry different tags.
        message.arg1 = (userId == null) ? 0 : userId.hashCode();
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Creates the SDK subdirectory when needed and replaces any existing file with this content;
     * close errors are ignored, while write errors reach the caller.
     */
    public static void writeFile(Context context, String filename,
                                 byte[] content) throws IOException {
        final File fileDir =
                new File(context.getFilesDir(), "com.gallevo.sdk");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        final File file = new File(fileDir, filename);
        final FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(content);
            os.flush();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets the same headers as setHeaders on an HttpsURLConnection; the extra headers are applied
     * last, so one with the same name replaces a standard header.
     */
    public static void setRequestHeaders(Context context, HttpsURLConnection conn,
                                         String sdkKey, okhttp3.Headers headers) {
        conn.setRequestProperty("Authorization", "SDKKEY " + sdkKey);
        conn.setRequestProperty("X-Build-Number", "android-6.0.0");
        conn.setRequestProperty("X-Device-Type", android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
        conn.setRequestProperty("X-Device-Os-Version", Integer.toString(android.os.Build.VERSION.SDK_INT));
        conn.setRequestProperty("X-Country-Code", TripHelper.getCountryCode(context));
        conn.setRequestProperty("X-App-Bundle-Id", context.getPackageName());
        conn.setRequestProperty("X-App-Version", getAppVersion(context, context.getPackageName()));

        // Set any additional headers
        if (headers != null) {
            // Headers are copied by index; setRequestProperty replaces earlier values, so only the
            // last of several headers with the same name is kept.
            for (int i = 0; i < headers.size(); i++) {
                conn.setRequestProperty(headers.name(i), headers.value(i));
            }
        }
    }

    /**
     * Same header set as setRequestHeaders for an OkHttp builder; header() replaces any value
     * already set under that name.
     */
    public static void setHeaders(Context context, okhttp3.Request.Builder builder, String sdkKey) {
        builder.header("Authorization", "SDKKEY " + sdkKey);
        builder.header("X-Build-Number", "android-6.0.0");
        builder.header("X-Device-Type", android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
        builder.header("X-Device-Os-Version", Integer.toString(android.os.Build.VERSION.SDK_INT));
        builder.header("X-Country-Code", TripHelper.getCountryCode(context));
        builder.header("X-App-Bundle-Id", context.getPackageName());
        builder.header("X-App-Version", getAppVersion(context, context.getPackageName()));
    }

    public static boolean columnExists(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName) {
        boolean columnExists = false;
        Cursor cursor = db.rawQuery(
                "PRAGMA table_info(" +
                        tableName + ")",
                null /* selectionArgs */);
        try{
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
                if (columnName.equals(cursor.getString(1))) {
                    columnExists = true;
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        return columnExists;
    }

    public static void dropTable(
            final SQLiteDatabase db,
            final String tableName) {
        // IF EXISTS makes dropping a missing table a no-op rather than an error.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * defaultValue must already be a SQL literal, such as the quoted text from
     * addColumnWithStringDefault or a bare number.
     */
    public static void addColumnAndSetValue(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName,
            final String columnType,
            final String defaultValue) {
        // 1. Ensure column exists.
        addColumnIfNotExists(db, tableName, columnName, columnType);

        // 2. Set the value for all existing rows.
        String updateQuery = "UPDATE " + tableName +
                " SET " + columnName + " = " + defaultValue;
        // The update runs on every row even when the column already existed, so existing values in
        // that column are overwritten; if the database was closed, the add step returned early and
        // this statement still runs.
        db.execSQL(updateQuery);
    }

}
