/*
 * Stores pending SDK callbacks in one SQLite table keyed by trip timestamp plus event type, with a
 * text payload. saveCallback writes or replaces a row and deleteCallback removes a row by the same
 * key. Both return silently when the database is closed or their argument is null.
 */
package com.gallevo.sdk.core;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SdkCallbackDataStore {

  private final String TABLE_NAME = "SdkCallback";

  final String COLUMN_TIMESTAMP = "tripTimestamp";
  final String COLUMN_TYPE = "type";
  final String COLUMN_DATA = "data";

  /**
   * The composite primary key allows at most one row per (tripTimestamp, type) pair. The statement
   * has no IF NOT EXISTS, so createTable must run only once per database or SQLite raises an
   * error.
   */
  private final String CREATE_TABLE_SQL =
      "CREATE TABLE "
          + TABLE_NAME
          + " ("
          + COLUMN_TIMESTAMP
          + " INTEGER, "
          + COLUMN_TYPE
          + " TEXT, "
          + COLUMN_DATA
          + " TEXT, PRIMARY KEY ("
          + COLUMN_TIMESTAMP
          + ", "
          + COLUMN_TYPE
          + "))";

  final String SELECT_SQL =
      "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIMESTAMP + " ASC";

  final SQLiteDatabase database;

  public SdkCallbackDataStore(SQLiteDatabase database) {
    this.database = database;
  }

  public final void createTable() {
    database.execSQL(CREATE_TABLE_SQL);
  }

  public void deleteCallback(long tripTimestamp, TripEventType type) {
    if (!database.isOpen() || type == null) {
      return;
    }
    logDebug(
        "deleteCallback", "deleting callback with tripTimestamp: " + tripTimestamp + ", type: " + type);

    String clause = COLUMN_TIMESTAMP + "=? AND " + COLUMN_TYPE + "=?";

    // The type is stored and matched by its enum name, so renaming a TripEventType constant leaves
    // existing rows unmatched.
    String[] args = new String[] {String.valueOf(tripTimestamp), type.name()};
    int result = database.delete(TABLE_NAME, clause, args);
    if (result == 0) {
      logDebug("deleteCallback", "Failed deleting callback");
    }
  }

  public void saveCallback(EventKey key) {
    if (!database.isOpen() || key == null) {
      return;
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_TIMESTAMP, key.timestamp);
    values.put(COLUMN_TYPE, key.type.name());
    values.put(COLUMN_DATA, key.data);

    logDebug("saveCallback", "Saving callback with tripTimestamp: " + key.timestamp + ", type: " + key.type.name());
    // CONFLICT_REPLACE overwrites any row with the same key, so saving twice keeps only the latest
    // data.
    long result = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (result == -1) {
      logDebug("saveCallback", "Failed saving callback");
    }
  }

  private void logDebug(String tag, String message) {
    SdkLogger.debug("SdkCallbackDataStore", tag, message);
  }
}
