/*
 * Keeps each driver's data in a database named after the driver id. The static instance is the
 * current store: getInstance and forDriverId hand it out, and getInstance opens a separate store
 * for any other driver. Every write alias funnels into insert, which turns a point's stored public
 * fields into JSON by reflection. Every read funnels into getDataPoints, which selects rows by
 * class simple name and time range and rebuilds each one with fromJson. Filters on prod, event
 * type or accuracy run in memory after the query, and truncate applies the limit afterwards. The
 * flag fields below live only in memory.
 */
package com.gallevo.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripTrail;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's store of one driver: every data point it gathers or derives (fixes, motion, trips,
 * events, ...), the pending app callbacks and the debug data, in one SQLite database per driver.
 * <p>
 * Data points are kept in one table, one row per point: its class, its timestamp and its public
 * fields as JSON. Time ranges are inclusive at both ends; a limit of 0 or less means no limit.
 */
public class DataStore {

  /**
   * The single table that all data points share. The type column holds the class's simple name.
   */
  private static final String TABLE = "DataPoint";
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_TYPE = "type";
  private static final String COLUMN_TIMESTAMP = "timestamp";
  private static final String COLUMN_DATA = "data";

  /**
   * Extra of a broadcast intent holding the data point.
   */
  public static final String DATA_POINT_EXTRA_KEY = "DATA_POINT_EXTRA_KEY";

  /**
   * The store of the driver the SDK is set up for; null while it is not set up.
   */
  public static DataStore instance;

  public enum SortOrder {
    ASC,
    DESC
  }

  public final Context context;
  public final String driverId;
  public final SQLiteDatabase database;
  public final SdkCallbackDataStore callbackStore;
  public final DebugDataStore debugDataStore;
  public boolean gpsStorageEnabled = true;

  /**
   * These flags are changed only through their setters. They are not written to the database, so a
   * new store starts with them false.
   */
  public boolean eventsUpdated;
  public boolean dirty;
  public boolean uploadPending;
  public boolean accidentDataSaved;
  public boolean insurancePeriodActive;

  public DataStore(Context context, String driverId) {
    // The application context is used so the store holds no shorter-lived context.
    this.context = context.getApplicationContext();
    this.driverId = driverId;
    // On the first open, onCreate builds every table below in this same database.
    this.database = new OpenHelper(this.context, getDatabaseName(driverId)).getWritableDatabase();
    // Both sub-stores use this connection, so close() ends theirs too.
    this.callbackStore = new SdkCallbackDataStore(database);
    this.debugDataStore = new DebugDataStore(database);
  }

  private static class OpenHelper extends SQLiteOpenHelper {

    private final Context context;

    OpenHelper(Context context, String name) {
      // Schema version 1. onUpgrade does nothing, so raising the version changes no table.
      super(context, name, null, 1);
      this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The autoincrement id records insertion order. getDataPoints uses it to order rows that
      // share a timestamp.
      db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
          + COLUMN_TYPE + " TEXT NOT NULL, " + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
          + COLUMN_DATA + " TEXT NOT NULL)");
      // The index covers (type, timestamp), which is what every query and delete here filters on.
      db.execSQL("CREATE INDEX " + TABLE + "_type_time ON " + TABLE + " (" + COLUMN_TYPE + ", "
          + COLUMN_TIMESTAMP + ")");
      // The callback, debug, transit-grid and stop-sign-grid tables are created in the same
      // database file.
      new SdkCallbackDataStore(db).createTable();
      new DebugDataStore(db).createTable();
      new TransitGridTable(context, db).createTable();
      new StopSignGridTable(context, db, null).createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  public static String getDatabaseName(String driverId) {
    // For example, driver "abc" gets "com.gallevo.sdk.db.abc".
    return "com.gallevo.sdk.db." + driverId;
  }

  /**
   * The current store when it belongs to the driver, else a new store of that driver, which the
   * caller closes.
   */
  public static DataStore getInstance(Context context, String driverId) {
    DataStore current = instance;
    // Only the store of the same driver is shared. Any other gets its own connection, which is not
    // made the current instance.
    if (current != null && current.driverId.equals(driverId)) {
      return current;
    }
    return new DataStore(context, driverId);
  }

  /**
   * The current store when it belongs to the driver, else null.
   */
  public static DataStore forDriverId(String driverId) {
    DataStore current = instance;
    if (current != null && current.driverId.equals(driverId)) {
      return current;
    }
    return null;
  }

  public void close() {
    // The static is cleared only when this is the current store, so closing a store of another
    // driver leaves the current one in place.
    if (instance == this) {
      instance = null;
    }
    database.close();
  }

  // ---- writes

  /**
   * Stores the point. A trip (or partial trip) is one row per start time and the client snapshot
   * one row, so saving either replaces the row stored before.
   */
  public void insert(DataPoint point) {
    // The simple class name is the row key; for example, a Trip is stored under "Trip".
    String type = typeOf(point.getClass());
    if (point instanceof ClientSnapshot) {
      // Deleting every snapshot row first leaves at most one.
      database.delete(TABLE, COLUMN_TYPE + " = ?", new String[] {type});
    } else if (point instanceof Trip) {
      // Removes the row of the same class and start time, so saving a trip again replaces it.
      // Trips at other start times stay.
      database.delete(TABLE, COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " = ?",
          new String[] {type, String.valueOf(point.timestamp)});
    }
    ContentValues values = new ContentValues();
    values.put(COLUMN_TYPE, type);
    values.put(COLUMN_TIMESTAMP, point.timestamp);
    // If toJson fails partway, it logs the error and returns what it built, so a row is still
    // inserted.
    values.put(COLUMN_DATA, toJson(point).toString());
    database.insert(TABLE, null, values);
  }

  /**
   * This and each save/insert/update/add method below only forward to insert.
   */
  public void save(DataPoint point) {
    insert(point);
  }

  public void insertDataPoint(DataPoint point) {
    insert(point);
  }

  public void saveDataPoint(DataPoint point) {
    insert(point);
  }

  public void saveActivity(RecognizedActivity activity) {
    insert(activity);
  }

  public void saveBarometer(Barometer barometer) {
    insert(barometer);
  }

  public void saveEvent(Event event) {
    insert(event);
  }

  public void addEvent(Event event) {
    insert(event);
  }

  public void saveDetectorInfo(DetectorInfo detectorInfo) {
    insert(detectorInfo);
  }

  public void insertDetectorInfo(DetectorInfo detectorInfo) {
    insert(detectorInfo);
  }

  public void savePartialTrip(PartialTrip partialTrip) {
    insert(partialTrip);
  }

  public void updateTrip(Trip trip) {
    insert(trip);
  }

  public void saveSnapshot(ClientSnapshot snapshot) {
    insert(snapshot);
  }

  /**
   * Deletes the points of the class stored in the time range.
   */
  public int delete(Class<? extends DataPoint> type, long start, long end) {
    // Both ends are included and the count of rows removed is returned. For example,
    // delete(GPS.class, 0, 700) removes GPS rows stamped 0 through 700.
    return database.delete(TABLE,
        COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " >= ? AND " + COLUMN_TIMESTAMP + " <= ?",
        new String[] {typeOf(type), String.valueOf(start), String.valueOf(end)});
  }

  /**
   * Sends the point to the SDK's listeners of the action.
   */
  public void broadcast(DataPoint point, String action) {
    Intent intent = new Intent(action);
    intent.putExtra(DATA_POINT_EXTRA_KEY, point);
    // Goes only to receivers registered with the in-process LocalBroadcaster.
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Writes go to the database at once, so there is nothing to flush.
   */
  public void flush(boolean immediately) {
  }

  /**
   * Does nothing, like flush.
   */
  public void commit(boolean immediately) {
  }

  /**
   * Each setter only stores its flag.
   */
  public void setEventsUpdated(boolean eventsUpdated) {
    this.eventsUpdated = eventsUpdated;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public void setUploadPending(boolean uploadPending) {
    this.uploadPending = uploadPending;
  }

  public void setAccidentDataSaved(boolean accidentDataSaved) {
    this.accidentDataSaved = accidentDataSaved;
  }

  public void setInsurancePeriodActive(boolean insurancePeriodActive) {
    this.insurancePeriodActive = insurancePeriodActive;
  }

  // ---- reads

  public <T extends DataPoint> ArrayList<T> getDataPoints(Class<T> type, long start, long end,
                                                          int limit, SortOrder order) {
    // Ties on timestamp follow the row id in the same direction. ASC gives insertion order, and
    // DESC puts the newest row first.
    String orderBy = COLUMN_TIMESTAMP + (order == SortOrder.DESC ? " DESC, " : " ASC, ")
        + COLUMN_ID + (order == SortOrder.DESC ? " DESC" : " ASC");
    ArrayList<T> points = new ArrayList<>();
    // The limit becomes SQL LIMIT only when it is above 0; otherwise all matching rows are
    // returned.
    try (Cursor cursor = database.query(TABLE, new String[] {COLUMN_TIMESTAMP, COLUMN_DATA},
        COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " >= ? AND " + COLUMN_TIMESTAMP + " <= ?",
        new String[] {typeOf(type), String.valueOf(start), String.valueOf(end)},
        null, null, orderBy, limit > 0 ? String.valueOf(limit) : null)) {
      while (cursor.moveToNext()) {
        // A row that fails to parse is skipped, so fewer points than the limit can come back.
        T point = fromJson(type, cursor.getString(1));
        if (point != null) {
          // The column's timestamp is set over any value read from the JSON.
          point.timestamp = cursor.getLong(0);
          points.add(point);
        }
      }
    }
    return points;
  }

  public <T extends DataPoint> ArrayList<T> getDataPoints(Class<T> type, long start, long end,
                                                          int limit) {
    return getDataPoints(type, start, end, limit, SortOrder.ASC);
  }

  public <T extends DataPoint> ArrayList<T> queryDataPoints(Class<T> type, long start, long end,
                                                            int limit) {
    return getDataPoints(type, start, end, limit, SortOrder.ASC);
  }

  public <T extends DataPoint> ArrayList<T> getSortedDataPoints(Class<T> type, long start,
                                                                long end, int limit,
                                                                SortOrder order) {
    return getDataPoints(type, start, end, limit, order);
  }

  /**
   * The point of the class stored last with the timestamp, or null.
   */
  public <T extends DataPoint> T getById(Class<T> type, long timestamp) {
    // All rows at exactly that timestamp come back in insertion order, so the last one is the
    // newest.
    ArrayList<T> points = getDataPoints(type, timestamp, timestamp, -1, SortOrder.ASC);
    return points.isEmpty() ? null : points.get(points.size() - 1);
  }

  public <T extends DataPoint> T findById(Class<T> type, long timestamp) {
    return getById(type, timestamp);
  }

  public <T extends DataPoint> T findByTimestamp(Class<T> type, long timestamp) {
    return getById(type, timestamp);
  }

  /**
   * Trips that started in the range.
   */
  public ArrayList<Trip> getTrips(long start, long end, int limit) {
    return getDataPoints(Trip.class, start, end, limit, SortOrder.ASC);
  }

  public ArrayList<Trip> queryTrips(long start, long end, int limit) {
    return getTrips(start, end, limit);
  }

  /**
   * The last trip that started in the range, or null.
   */
  public Trip findTrip(long start, long end) {
    // DESC with limit 1 gives the latest start. If several trips share it, the newest row wins.
    ArrayList<Trip> trips = getDataPoints(Trip.class, start, end, 1, SortOrder.DESC);
    return trips.isEmpty() ? null : trips.get(0);
  }

  /**
   * Events in the range; with prodOnly, only those of detectors in production.
   */
  public ArrayList<Event> getEvents(long start, long end, int limit, boolean prodOnly) {
    // The limit cannot go to SQL because filtering happens afterwards. For example, 10 events with
    // 4 not in production leave 6, and a limit of 5 keeps the first 5.
    ArrayList<Event> events = getDataPoints(Event.class, start, end, -1, SortOrder.ASC);
    if (prodOnly) {
      for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
        if (!it.next().prod) {
          it.remove();
        }
      }
    }
    return truncate(events, limit);
  }

  public ArrayList<Event> queryEvents(long start, long end, int limit, boolean prodOnly) {
    return getEvents(start, end, limit, prodOnly);
  }

  public ArrayList<Event> getEventsOfType(long start, long end, DrivingEvent eventType,
                                          int limit) {
    ArrayList<Event> events = getDataPoints(Event.class, start, end, -1, SortOrder.ASC);
    for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
      // Enum constants are compared by identity.
      if (it.next().eventType != eventType) {
        it.remove();
      }
    }
    return truncate(events, limit);
  }

  public ArrayList<GPS> getGpsPoints(long start, long end, int limit) {
    return getDataPoints(GPS.class, start, end, limit, SortOrder.ASC);
  }

  public ArrayList<GPS> queryPoints(long start, long end, int limit) {
    return getGpsPoints(start, end, limit);
  }

  /**
   * Fixes in the range whose horizontal accuracy is at most maxAccuracy meters.
   */
  public ArrayList<GPS> getGpsPoints(long start, long end, int limit, int maxAccuracy) {
    ArrayList<GPS> points = getDataPoints(GPS.class, start, end, -1, SortOrder.ASC);
    for (Iterator<GPS> it = points.iterator(); it.hasNext(); ) {
      // A fix whose accuracy equals the bound is kept. For example, with maxAccuracy 20, a fix of
      // 20 stays and a fix of 21 goes.
      if (it.next().horizontalAccuracy > maxAccuracy) {
        it.remove();
      }
    }
    return truncate(points, limit);
  }

  public ArrayList<GPS> queryGps(long start, long end, int limit, int maxAccuracy) {
    return getGpsPoints(start, end, limit, maxAccuracy);
  }

  public ArrayList<TripInsight> getTripInsights(long start, long end, int limit) {
    return getDataPoints(TripInsight.class, start, end, limit, SortOrder.ASC);
  }

  public ArrayList<SpeedLimitDataPoint> getSpeedLimitDataPoints(long start, long end, int limit) {
    return getDataPoints(SpeedLimitDataPoint.class, start, end, limit, SortOrder.ASC);
  }

  public ArrayList<TripTrail> getTripTrails(long start, long end, int limit) {
    return getDataPoints(TripTrail.class, start, end, limit, SortOrder.ASC);
  }

  public List<Driver> getDrivers(long start, long end, int limit) {
    return getDataPoints(Driver.class, start, end, limit, SortOrder.ASC);
  }

  /**
   * The stored client snapshot, or a new one when none is stored yet.
   */
  public ClientSnapshot getClientSnapshot() {
    // The whole time range is read newest first. A fresh snapshot returned when none exists is not
    // saved.
    ArrayList<ClientSnapshot> snapshots =
        getDataPoints(ClientSnapshot.class, Long.MIN_VALUE, Long.MAX_VALUE, 1, SortOrder.DESC);
    return snapshots.isEmpty() ? new ClientSnapshot() : snapshots.get(0);
  }

  public ClientSnapshot getUploadWatermarks() {
    return getClientSnapshot();
  }

  private static <T> ArrayList<T> truncate(ArrayList<T> list, int limit) {
    // Drops entries from the end, so the earliest ones are kept. A limit of 0 or less keeps all of
    // them.
    while (limit > 0 && list.size() > limit) {
      list.remove(list.size() - 1);
    }
    return list;
  }

  // ---- rows

  private static String typeOf(Class<?> type) {
    return type.getSimpleName();
  }

  /**
   * The public, non-static, non-final fields of the point, walked like GallevoParcelable does:
   * strings, primitives and enums (by name), plus byte arrays (Base64) and maps.
   */
  private static JSONObject toJson(DataPoint point) {
    JSONObject json = new JSONObject();
    try {
      // getFields also returns public fields inherited from superclasses.
      for (Field field : point.getClass().getFields()) {
        if (!isStored(field)) {
          continue;
        }
        Object value = field.get(point);
        // Null fields are left out, so on read they keep their constructor defaults.
        if (value == null) {
          continue;
        }
        Class<?> fieldType = field.getType();
        // Enums are stored by constant name. On read, a name with no matching constant makes
        // fromJson throw and the row is dropped.
        if (fieldType.isEnum()) {
          json.put(field.getName(), ((Enum<?>) value).name());
        } else if (fieldType == byte[].class) {
          json.put(field.getName(), Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof Map) {
          JSONObject map = new JSONObject();
          for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object key = entry.getKey();
            map.put(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key),
                entry.getValue());
          }
          json.put(field.getName(), map);
        } else if (fieldType == String.class || fieldType.isPrimitive()) {
          json.put(field.getName(), value);
        }
      }
    } catch (IllegalAccessException | JSONException e) {
      // On failure, the JSON holds the fields written so far.
      ExceptionLogger.report(e);
    }
    return json;
  }

  /**
   * Non-static fields that can be set, and maps, which are filled in place.
   */
  private static boolean isStored(Field field) {
    int modifiers = field.getModifiers();
    // Static fields are skipped. Final fields are skipped unless they are maps.
    return !Modifier.isStatic(modifiers)
        && (!Modifier.isFinal(modifiers) || Map.class.isAssignableFrom(field.getType()));
  }

  /**
   * Rebuilds a point through its public no-argument constructor; null if the row cannot be read.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T extends DataPoint> T fromJson(Class<T> type, String data) {
    try {
      JSONObject json = new JSONObject(data);
      // Needs an accessible no-argument constructor; without one, the row reads as null.
      T point = type.newInstance();
      for (Field field : type.getFields()) {
        String name = field.getName();
        if (!isStored(field) || !json.has(name)) {
          continue;
        }
        Class<?> fieldType = field.getType();
        if (fieldType == String.class) {
          // A value of the wrong JSON kind throws JSONException, which turns the whole row into
          // null.
          field.set(point, json.getString(name));
        } else if (fieldType == int.class) {
          field.setInt(point, json.getInt(name));
        } else if (fieldType == long.class) {
          field.setLong(point, json.getLong(name));
        } else if (fieldType == boolean.class) {
          field.setBoolean(point, json.getBoolean(name));
        } else if (fieldType == double.class) {
          field.setDouble(point, json.getDouble(name));
        } else if (fieldType == float.class) {
          // Floats come back as doubles from JSON and are narrowed.
          field.setFloat(point, (float) json.getDouble(name));
        } else if (fieldType.isEnum()) {
          field.set(point, Enum.valueOf((Class<Enum>) fieldType, json.getString(name)));
        } else if (fieldType == byte[].class) {
          field.set(point, Base64.decode(json.getString(name), Base64.NO_WRAP));
        } else if (Map.class.isAssignableFrom(fieldType)) {
          // A final map is filled in place. Entries are added to what the constructor put there,
          // and a null map stays null.
          Map map = (Map) field.get(point);
          if (map == null) {
            continue;
          }
          // For a raw Map, keys are read as strings and values as JSON returns them.
          Type keyType = field.getGenericType() instanceof ParameterizedType
              ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]
              : String.class;
          Type valueType = field.getGenericType() instanceof ParameterizedType
              ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1]
              : Object.class;
          JSONObject entries = json.getJSONObject(name);
          for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object mapKey = keyType instanceof Class && ((Class<?>) keyType).isEnum()
                ? Enum.valueOf((Class<Enum>) keyType, key) : key;
            // The declared value type picks the boxed numeric form. Any other value type takes the
            // JSON value as returned.
            Object mapValue = valueType == Long.class ? (Object) entries.getLong(key)
                : valueType == Integer.class ? (Object) entries.getInt(key)
                : valueType == Double.class ? (Object) entries.getDouble(key)
                : entries.get(key);
            map.put(mapKey, mapValue);
          }
        }
      }
      return point;
    } catch (JSONException | InstantiationException | IllegalAccessException
        | IllegalArgumentException e) {
      ExceptionLogger.report(e);
      return null;
    }
  }
}
