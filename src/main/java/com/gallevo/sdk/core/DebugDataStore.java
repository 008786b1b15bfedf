/*
 * Keeps a capped SQLite log of debug entries, each with a type, a JSON key, a JSON value and a
 * timestamp. Every insert adds one row and increments an in-memory counter. Once that counter
 * reaches 400, all rows are read back oldest first and everything up to the 200th oldest timestamp
 * is deleted. readEntries turns cursor rows back into DebugEntry objects and skips rows whose JSON
 * will not parse.
 */
package com.gallevo.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A quick and dirty class to store debug data about overall Gallevo health.
 *
 */
public class DebugDataStore {

  /**
   * The timestamp column is INTEGER so that the ordering and the "<=" delete compare numbers, not
   * text.
   */
  public static final String CREATE_TABLE_SQL =
      String.format(Locale.US, "CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
                    "debugData", "type",
                    "timestamp", "key",
                    "value");

  /**
   * Rows come back oldest first; trimIfNeeded relies on this to pick the cut-off row by index.
   */
  public static final String SELECT_SQL =
      String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s " +
                               "ORDER BY %s ASC",
                    "type",
                    "key",
                    "value",
                    "timestamp",
                    "debugData",
                    "timestamp");

  public final SQLiteDatabase database;
  /**
   * Counts rows inserted through this instance, minus rows deleted. It starts at zero, so rows
   * already in the table before construction are not counted.
   */
  public int entryCount;


  public DebugDataStore(SQLiteDatabase _database) {
    database = _database;
  }

  public void createTable() {
    database.execSQL(CREATE_TABLE_SQL);
  }

  /**
   * Example: at 400 counted entries, index 199 is the 200th oldest row, and every row at or before
   * its timestamp is deleted, which leaves about 200. Rows that share that timestamp are deleted
   * as well. If the table holds fewer than 200 rows, nothing is deleted and the counter stays at
   * or above 400, so the full read runs again on each insert.
   */
  public final void trimIfNeeded() {
    if (entryCount < 400) {
      return;
    }
    Cursor cursor = database.rawQuery(SELECT_SQL, null);
    List<DebugEntry> entries = readEntries(cursor);
    if (entries.size() >= 200) {
      deleteOlderThan(entries.get(199).timestamp);
    }
  }

  public void insert(DebugEntry debugInsert) {
    // The stored timestamp is the insert time from Clock.now(); the entry's own timestamp field is
    // ignored here.
    long timestamp = Clock.now();
    ContentValues values = new ContentValues();
    values.put("type", debugInsert.type);
    values.put("timestamp", timestamp);
    values.put("key", debugInsert.key.toString());
    values.put("value", debugInsert.getValueText());

    database.insert("debugData", null, values);

    // The counter is bumped before the trim check, so the 400th insert is the one that triggers
    // the first trim.
    entryCount++;
    trimIfNeeded();
  }

  /**
   * Takes ownership of the cursor and closes it. A null cursor gives an empty list.
   */
  public final List<DebugEntry> readEntries(Cursor cursor) {
    List<DebugEntry> entries = new ArrayList<>(0);
    if (cursor == null) {
      return entries;
    }
    try {
      entries = new ArrayList<>(cursor.getCount());
      for (boolean hasResult = cursor.moveToFirst(); hasResult;
           hasResult = cursor.moveToNext()) {


        String jsonKey = cursor.getString(cursor.getColumnIndex("key"));
        String jsonValue = cursor.getString(cursor.getColumnIndex("value"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        DebugEntry entry;
        // A row whose key or value is not valid JSON is logged, reported and skipped, so the list
        // can be shorter than the cursor's row count.
        try {
          entry = new DebugEntry(type, new JSONObject(jsonKey), new JSONObject(jsonValue),
                                 timestamp);
        } catch (JSONException e) {
          SdkLogger.debug("DebugDataStore", "getItemsFromCursor",
                          "Unable to read entry from debug database: %s", e.getMessage());
          ExceptionLogger.report(e);
          continue;
        }
        entries.add(entry);
      }
    } finally {
      cursor.close();
    }
    return entries;
  }


  /**
   * The bound is inclusive. The number of deleted rows is subtracted from entryCount so that the
   * next trim check stays in step with the table.
   */
  public void deleteOlderThan(long timestamp) {
    long rows = database.delete("debugData",
                                "timestamp" + " <= " + timestamp, null);
    entryCount -= rows;
  }

  public static class DebugEntry {
    public String type; // What kind of event was this?
    public JSONObject key; // Any identifiers that should go along with whatever event this was
    public JSONObject value; // The rest of the json involved with the event.
    public long timestamp;

    public DebugEntry(String type, JSONObject key, JSONObject value, long timestamp) {
      this.type = type;
      this.key = key;
      this.value = value;
      this.timestamp = timestamp;
    }

    /**
     * Serializes the value object for the TEXT "value" column; a null value would throw here.
     */
    public String getValueText() {
      return value.toString();
    }
  }

}
