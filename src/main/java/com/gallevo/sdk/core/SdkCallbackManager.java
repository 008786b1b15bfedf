/*
 * Delivers drive lifecycle callbacks to the host app as broadcasts aimed at the receiver class
 * saved in shared preferences. Start, end, analyzed and accident callbacks are also saved as
 * EventKey rows in the callback store, keyed by an id and an event type, so they can be replayed.
 * dispatchIntent takes a delivered intent and deletes its matching row; for end and analyzed it
 * also drops the extra drive info cached in DriveInfoMap. broadcastPendingCallbacks reads the rows
 * that are left, sorts them by id and then by type code, and rebuilds and re-sends each one. Every
 * callback returns early when no receiver class is set.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkCallbackManager implements DriveInfoCallbacks {

  /**
   * JSON field names used in the data text of saved callback rows; replay reads the same names
   * back.
   */
  public final String gpsTimestampKey;

  public final String driverIdKey;

  public final String accidentTimestampKey;

  public final String accidentSessionIdKey;

  public SdkCallbackManager() {
    gpsTimestampKey = "gps_timestamp";
    driverIdKey = "driver_id";
    accidentTimestampKey = "accident_event_timestamp";
    accidentSessionIdKey = "accident_session_id";
  }

  /**
   * Each callback checks this first, so when no receiver class is configured nothing is saved,
   * cached or broadcast.
   */
  public final boolean isCallbackTargetSet(Context context) {
    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
    Class<?> callbackClass = preferences.getAppIntentService();
    return (callbackClass != null);
  }

  /**
   * The trip timestamp serves as both driveId and start time. dispatchIntent parses driveId back
   * into a long to find the saved TRIP_START row.
   */
  public final DriveStartInfo buildDriveStartInfo(Trip trip, GPS gps) {
    DriveStartInfo driveStartInfo = new DriveStartInfo();
    driveStartInfo.driveId = String.valueOf(trip.timestamp);
    driveStartInfo.startTimeMillis = trip.timestamp;
    driveStartInfo.trackingId = TripHelper.emptyToNull(trip.trackingId);
    driveStartInfo.sessionId = TripHelper.emptyToNull(trip.sessionId);
    driveStartInfo.insurancePeriod = TripHelper.toPeriod(trip.insurancePeriod);
    // Without a GPS fix the start location stays unset.
    if (gps != null) {
      driveStartInfo.startLocation = new GeoPoint(gps.smoothedLatitude, gps.smoothedLongitude);
    }
    return driveStartInfo;
  }

  /**
   * Null arguments are simply left out: buildTripJson(null, null) gives "{}", while driveStart
   * saves only gps_timestamp and end/analyzed save only driver_id.
   */
  public final String buildTripJson(String driverId, GPS gps) {
    JSONObject tripData = new JSONObject();
    try {
      if (driverId != null) {
        tripData.put(driverIdKey, driverId);
      }
      if (gps != null) {
        tripData.put(gpsTimestampKey, gps.timestamp);
      }
    } catch (JSONException e) {
      // put can fail only on unusual values, such as a non-finite number, so a failure is treated
      // as a programming error.
      throw new IllegalStateException(e);
    }
    return tripData.toString();
  }

  public final void logDebug(String tag, String msg) {
    SdkLogger.debug("SdkCallbackManager", tag, msg);
  }

  /**
   * If populateDriveInfo fails, the whole callback is skipped: nothing is saved, cached or
   * broadcast. On success the row is keyed by tripId with type TRIP_ANALYZED, and the broadcast
   * carries tripId in "data" along with the driver id.
   */
  @Override
  public void driveAnalyzed(Context context, long tripId, String driverId) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl == null) {
      return;
    }
    AnalyzedDriveInfo extraCallbackInfo = new AnalyzedDriveInfo();
    if (!GallevoUtil.populateDriveInfo(gallevoImpl.getDataStore(), tripId,
                                          extraCallbackInfo)) {
      String message = String.format("Skipping driveAnalyzed broadcast" +
                                     " for driverId: %s and trip timestamp: %d", driverId, tripId);
      logDebug("broadcastTripAnalyzed", message);
      return;
    }
    // Only the driver id is saved. The analyzed info is rebuilt from the data store when this
    // callback is replayed.
    EventKey callback = new EventKey(tripId, buildTripJson(driverId, null),
                                     TripEventType.TRIP_ANALYZED);
    // insert into db for replaying callback later
    DataStore dataStore = gallevoImpl.getDataStore();
    if (dataStore != null) {
      SdkCallbackDataStore sdkCallbackDataStore = dataStore.callbackStore;
      if (sdkCallbackDataStore != null) {
        sdkCallbackDataStore.saveCallback(callback);
      }
    }
    // cache the extra drive info
    DriveInfoCallbacks.DriveInfoMap.INSTANCE.saveCallback(tripId, driverId,
                                                          TripEventType.TRIP_ANALYZED,
                                                          extraCallbackInfo);
    // Sent after the row is saved, so if the app never confirms delivery through dispatchIntent,
    // the row stays behind for replay.
    Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
    intent.putExtra("data", tripId);
    intent.putExtra("driver_id", driverId);
    sendBroadcastIntent(context, intent);
  }

  /**
   * Saves a row keyed by the numeric warning id, then always broadcasts, even when no store is
   * available to save it.
   */
  @Override
  public void accident(Context context, DriveWarning accidentInfo) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl != null) {
      DataStore dataStore = gallevoImpl.getDataStore();
      if (dataStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = dataStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          // warningId must be a decimal long; otherwise Long.parseLong throws
          // NumberFormatException before anything is broadcast.
          long accidentId = Long.parseLong(accidentInfo.warningId);
          JSONObject accidentData = new JSONObject();
          try {
            accidentData.put(accidentTimestampKey, accidentInfo.timestampMillis);
            // The accident timestamp is kept so that replay can find the matching Event, and the
            // label is kept so that replay can put it back on the rebuilt report.
            accidentData.put(accidentSessionIdKey, accidentInfo.label);
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
          sdkCallbackDataStore.saveCallback(
              new EventKey(accidentId, accidentData.toString(), TripEventType.ACCIDENT));
        }
      }
    }
    Intent intent = GallevoUtil.createAccidentIntent(accidentInfo);
    sendBroadcastIntent(context, intent);
  }

  /**
   * Resume is broadcast only. It is never saved, so it is not replayed and dispatchIntent ignores
   * it.
   */
  @Override
  public void driveResume(Context context, Trip trip, Event resumeEvent) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    DriveResumeInfo resumeInfo = new DriveResumeInfo();
    resumeInfo.driveId = String.valueOf(trip.timestamp);
    resumeInfo.startTimeMillis = trip.timestamp;
    resumeInfo.trackingId = TripHelper.emptyToNull(trip.trackingId);
    resumeInfo.sessionId = TripHelper.emptyToNull(trip.sessionId);
    resumeInfo.resumeTimeMillis = resumeEvent.timestamp;
    // Example: a resume event spanning 1000 to 4000 gives an elapsedMillis of 3000.
    resumeInfo.elapsedMillis = resumeEvent.timestampEnd - resumeEvent.timestamp;
    resumeInfo.insurancePeriod = TripHelper.toPeriod(trip.insurancePeriod);
    Intent intent = new Intent("com.gallevo.sdk.drive_resume");
    intent.putExtra("data", resumeInfo);
    sendBroadcastIntent(context, intent);
  }

  /**
   * The saved row is keyed by trip timestamp and holds only the last GPS timestamp; replay uses it
   * to reload the trip and its start fix.
   */
  @Override
  public void driveStart(Context context, Trip trip, GPS lastGPS) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl != null) {
      DataStore dataStore = gallevoImpl.getDataStore();
      if (dataStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = dataStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          // store driverStartInfo as an EventKey in DB for replaying callback later
          sdkCallbackDataStore.saveCallback(new EventKey(trip.timestamp, buildTripJson(null,
                                                                               lastGPS),
                                                         TripEventType.TRIP_START));
        }
      }
    }
    // The broadcast is sent whether or not the row could be saved.
    DriveStartInfo driveStartInfo = buildDriveStartInfo(trip, lastGPS);
    Intent intent = new Intent("com.gallevo.sdk.drive_start");
    intent.putExtra("data", driveStartInfo);
    sendBroadcastIntent(context, intent);
  }

  /**
   * Settings are broadcast only, with no row saved for replay.
   */
  @Override
  public void settings(Context context, boolean isSdkEnabled, boolean isWarningEnabled) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    Intent intent = new Intent("com.gallevo.sdk.settings");
    intent.putExtra("data", isSdkEnabled);
    intent.putExtra("warning", isWarningEnabled);
    sendBroadcastIntent(context, intent);
  }

  /**
   * Same flow as driveAnalyzed, but with EstimatedDriveInfo and type TRIP_END.
   */
  @Override
  public void driveEnd(Context context, long tripId, String driverId) {
    if (!isCallbackTargetSet(context)) {
      return;
    }
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl == null) {
      return;
    }
    EstimatedDriveInfo extraCallbackInfo = new EstimatedDriveInfo();
    if (!GallevoUtil.populateDriveInfo(gallevoImpl.getDataStore(), tripId,
                                          extraCallbackInfo)) {
      String message = String.format("Skipping driveEnd broadcast" +
                                     " for driverId: %s and trip timestamp: %d", driverId, tripId);
      logDebug("broadcastTripEnd", message);
      return;
    }
    EventKey callback = new EventKey(tripId, buildTripJson(driverId, null),
                                     TripEventType.TRIP_END);
    // insert into db for replaying callback later
    DataStore dataStore = gallevoImpl.getDataStore();
    if (dataStore != null) {
      SdkCallbackDataStore sdkCallbackDataStore = dataStore.callbackStore;
      if (sdkCallbackDataStore != null) {
        sdkCallbackDataStore.saveCallback(callback);
      }
    }
    // cache the extra drive info
    DriveInfoCallbacks.DriveInfoMap.INSTANCE.saveCallback(tripId, driverId,
                                                          TripEventType.TRIP_END,
                                                          extraCallbackInfo);
    Intent intent = new Intent("com.gallevo.sdk.drive_end");
    intent.putExtra("data", tripId);
    intent.putExtra("driver_id", driverId);
    sendBroadcastIntent(context, intent);
  }

  /**
   * Deletes the saved row for a delivered callback so it is not replayed. Start and accident rows
   * are looked up in the shared DataStore.instance, while end and analyzed rows are looked up in
   * the store of the intent's driver_id. Other actions are ignored.
   */
  @Override
  public void dispatchIntent(Intent intent) {
    if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
      DriveStartInfo driveStartInfo = GallevoUtil.getDriveStartData(intent);
      // Reverses buildDriveStartInfo, where driveId is the trip timestamp as a string.
      long timestamp = Long.parseLong(driveStartInfo.driveId);
      DataStore mainStore = DataStore.instance;
      if (mainStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = mainStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          // the callback has been dispatched and no longer needs replaying
          sdkCallbackDataStore.deleteCallback(timestamp, TripEventType.TRIP_START);
        }
      }
    } else if ("com.gallevo.sdk.drive_end".equals(intent.getAction())) {
      // A missing "data" extra gives -1, which matches no saved trip id.
      long timestamp = intent.getLongExtra("data", -1);
      String driverId = intent.getStringExtra("driver_id");
      DataStore driverStore = DataStore.forDriverId(driverId);
      // The cached drive info is removed even when no store exists for that driver.
      DriveInfoCallbacks.DriveInfoMap.INSTANCE.removeCallback(timestamp, driverId,
                                                              TripEventType.TRIP_END);
      if (driverStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = driverStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          // the callback has been dispatched and no longer needs replaying
          sdkCallbackDataStore.deleteCallback(timestamp, TripEventType.TRIP_END);
        }
      }
    } else if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
      long timestamp = intent.getLongExtra("data", -1);
      String driverId = intent.getStringExtra("driver_id");
      DataStore driverStore = DataStore.forDriverId(driverId);
      DriveInfoCallbacks.DriveInfoMap.INSTANCE.removeCallback(timestamp, driverId,
                                                              TripEventType.TRIP_ANALYZED);
      if (driverStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = driverStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          sdkCallbackDataStore.deleteCallback(timestamp, TripEventType.TRIP_ANALYZED);
        }
      }
    } else if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
      DriveWarning accidentInfo = GallevoUtil.getAccidentFromIntent(intent);
      // Uses the same warningId-to-long key that accident() used when saving.
      long accidentId = Long.parseLong(accidentInfo.warningId);
      DataStore mainStore = DataStore.instance;
      if (mainStore != null) {
        SdkCallbackDataStore sdkCallbackDataStore = mainStore.callbackStore;
        if (sdkCallbackDataStore != null) {
          // the callback has been dispatched and no longer needs replaying
          sdkCallbackDataStore.deleteCallback(accidentId, TripEventType.ACCIDENT);
        }
      }
    }
  }

  /**
   * Replays saved callbacks in a set order. Start and accident intents are rebuilt from stored
   * data and sent here. End and analyzed are re-run through driveEnd and driveAnalyzed, which
   * repeat their own checks and send their own broadcast.
   */
  @Override
  public void broadcastPendingCallbacks(Context context) {
    if (context == null) {
      return;
    }
    if (!isCallbackTargetSet(context)) {
      return;
    }
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl == null) {
      return;
    }
    SdkCallbackDataStore callbackStore = gallevoImpl.getDataStore().callbackStore;
    List<EventKey> driveCallbackList;
    // A closed database is treated as having nothing to replay.
    if (!callbackStore.database.isOpen()) {
      driveCallbackList = Collections.emptyList();
    } else {
      Cursor cursor = callbackStore.database.rawQuery(callbackStore.SELECT_SQL, null);
      driveCallbackList = Collections.emptyList();
      if (cursor.moveToFirst()) {
        driveCallbackList = new ArrayList<>();
        do {
          long timestamp = cursor.getLong(cursor.getColumnIndex(callbackStore.COLUMN_TIMESTAMP));
          String callbackType =
              cursor.getString(cursor.getColumnIndex(callbackStore.COLUMN_TYPE));
          String data = cursor.getString(cursor.getColumnIndex(callbackStore.COLUMN_DATA));
          // The type column must hold an enum constant name; any other text makes valueOf throw
          // IllegalArgumentException.
          driveCallbackList.add(new EventKey(timestamp, data, TripEventType.valueOf(callbackType)));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    // replay in order of id, then of callback type
    driveCallbackList = kotlin.collections.CollectionsKt.sortedWith(driveCallbackList,
        kotlin.comparisons.ComparisonsKt.compareBy(CallbackIdSelector.INSTANCE, CallbackTypeSelector.INSTANCE));
    // Example of the sort: rows (200, TRIP_END), (100, TRIP_END) and (100, TRIP_START) are
    // replayed in id order 100, 100, 200, and the two id-100 rows are ordered by their type codes.
    try {
      for (EventKey callback : driveCallbackList) {
        logDebug("broadcastPendingCallbacks",
            MessageUtil.newStringBuilder("broadcasting pending callback: Type: ")
                .append(callback.type)
                .append(", id: ")
                .append(callback.timestamp)
            .toString());
        // Stays null when a start or accident intent cannot be built; the check below then logs
        // and skips that row.
        Intent intent = null;
        switch (callback.type) {
          case TRIP_START:
            JSONObject tripData;
            tripData = new JSONObject(callback.data);
            long tripId = callback.timestamp;
            // If the partial trip no longer exists, startInfo stays null and no start broadcast is
            // made.
            PartialTrip trip = GallevoImpl.sInstance.getDataStore()
                .findById(PartialTrip.class, tripId);
            DriveStartInfo startInfo = null;
            if (trip != null) {
              GPS lastGPS = null;
              if (tripData.has(gpsTimestampKey)) {
                // found gps timestamp
                String gpsTimestamp = tripData.getString(gpsTimestampKey);
                // gps_timestamp was saved as a number; getString returns its text, which is parsed
                // back to the GPS row id. When the field is absent, the start info has no
                // location.
                lastGPS = GallevoImpl.sInstance.getDataStore()
                    .findById(GPS.class, Long.parseLong(gpsTimestamp));
              }
              startInfo = buildDriveStartInfo(trip, lastGPS);
            }
            if (startInfo != null) {
              intent = new Intent("com.gallevo.sdk.drive_start");
              intent.putExtra("data", startInfo);
            }
            break;
          case TRIP_ANALYZED:
            tripData = new JSONObject(callback.data);
            tripId = callback.timestamp;
            String driverId = tripData.getString(driverIdKey);
            // Re-running the full callback re-checks the drive info and re-saves and re-caches the
            // row; continue skips the shared send at the bottom because driveAnalyzed has already
            // broadcast.
            driveAnalyzed(context, tripId, driverId);
            continue;
          case TRIP_END:
            tripData = new JSONObject(callback.data);
            tripId = callback.timestamp;
            driverId = tripData.getString(driverIdKey);
            driveEnd(context, tripId, driverId);
            continue;
          case ACCIDENT:
            JSONObject accidentData;
            accidentData = new JSONObject(callback.data);
            long accidentId = callback.timestamp;
            // The timestamp saved by accident() is also the id of the Event row looked up below.
            long accidentTimestamp = Long.parseLong(accidentData.getString(accidentTimestampKey));
            DriveWarning accidentInfo = null;
            Event accidentEvent = GallevoImpl.sInstance.getDataStore()
                .findById(Event.class, accidentTimestamp);
            if (accidentEvent != null) {
              accidentInfo = CollisionEventHandler.createAccidentReport(context, accidentEvent,
                                                                        accidentId);
              // The label is restored only when it was saved; otherwise the rebuilt report keeps
              // whatever createAccidentReport set.
              if (accidentData.has(accidentSessionIdKey)) {
                accidentInfo.label = accidentData.getString(accidentSessionIdKey);
              }
            }
            intent = GallevoUtil.createAccidentIntent(accidentInfo);
            break;
          // Types that have no replay handling are skipped.
          default:
            continue;
        }
        if (intent != null) {
          sendBroadcastIntent(context, intent);
        } else {
          logDebug("broadcastPendingCallbacks", "failed to build intent, skipping broadcast");
        }
      }
    } catch (JSONException e) {
      // Any saved JSON that is malformed or missing a required field, such as driver_id, ends the
      // loop here, so later callbacks in the sorted list are not sent in this call.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A null intent is ignored. Each broadcast is made explicit by setting the configured receiver
   * class, and it is dropped when no class is set.
   */
  public final void sendBroadcastIntent(Context context, Intent intent) {
    if (intent == null) {
      return;
    }
    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
    Class<?> callbackClass = preferences.getAppIntentService();
    if (callbackClass != null) {
      intent.setClass(context, callbackClass);
      context.sendBroadcast(intent);
    }
  }
}
