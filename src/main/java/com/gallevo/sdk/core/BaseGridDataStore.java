/*
 * Stores grid cells, keyed by gridLat and gridLong, as SQLite rows holding a fetch time and a
 * last-visit time, with each cell's blob kept in a file named from the file prefix and the
 * coordinates. Subclasses supply the table name, the file prefix and the point factory. insert
 * first prunes stale and rarely visited rows through deletePoints, which also removes their files,
 * then writes the blob and upserts the row. getPoint looks up one cell and readPoint rebuilds it,
 * blob included. createTable must have run before any query.
 */
package com.gallevo.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A store to persist grid data, geographically separated into "buckets" (imagine a two-dimensional
 * map divided into squares). The amount of data stored per grid isn't bounded by this class.
 * <p>
 * Data is stored in an SQLite database. For each grid row, a blob is also stored in flash, with a
 * predictable, indexable name.
 */
public abstract class BaseGridDataStore {
  /**
   * Cutoff for fetchTimestamp, used by insert: 60 days is 5,184,000,000 ms.
   */
  public static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(60);
  public Context context;
  public SQLiteDatabase database;

  public BaseGridDataStore(Context context, SQLiteDatabase database) {
    this.context = context;
    this.database = database;
  }

  /**
   * Builds the prefix, then gridLat, an underscore, gridLong and ".json"; prefix "p" with gridLat
   * 12 and gridLong -5 gives "p12_-5.json".
   */
  public static String buildFileName(BaseGrid point, String baseName) {
    StringBuilder b = new StringBuilder(baseName);
    b.append(point.gridLat);
    b.append('_');
    b.append(point.gridLong);
    b.append(".json");

    return b.toString();
  }

  public abstract String getTableName();
  public abstract String getFilePrefix();
  public abstract BaseGrid createPoint(long gridLat, long gridLong);

  public File getStorageDir() {
    return GallevoUtil.getSdkDirectory(context);
  }

  /**
   * The composite primary key allows only one row per cell, which the CONFLICT_REPLACE upsert in
   * insert relies on; plain CREATE TABLE fails if the table already exists.
   */
  public void createTable() {
    StringBuilder b = new StringBuilder("CREATE TABLE ");
    b.append(getTableName());
    b.append("(");
    b.append("gridLat");
    b.append(" INTEGER, ");
    b.append("gridLong");
    b.append(" INTEGER, ");
    b.append("fetchTimestamp");
    b.append(" INTEGER, ");
    b.append("lastVisitTimestamp");
    b.append(" INTEGER, PRIMARY KEY (");
    b.append("gridLat");
    b.append(", ");
    b.append("gridLong");
    b.append("))");

    database.execSQL(b.toString());
  }

  public void recreateTable() {
    GallevoUtil.dropTable(database, getTableName());
    createTable();
  }

  /**
   * Collects the matching coordinates first so each cell's blob file can be deleted, then deletes
   * the rows with the same clause and returns the number of rows removed.
   */
  public int deletePoints(String whereStatement, String... selectionArgs) {
    try (Cursor used = database.query(
      getTableName(),
      new String[]{"gridLat", "gridLong"},
      whereStatement,
      selectionArgs,
      null, null, null)) {

      // A null cursor returns 0 without deleting any rows.
      if (used == null) {
        return 0;
      }
      while (used.moveToNext()) {
        BaseGrid toDelete = createPoint(used.getLong(0), used.getLong(1));
        toDelete.gridBlob = null;
        toDelete.lastUpdated = 0L;
        context.deleteFile(buildFileName(toDelete, getFilePrefix()));
      }
    }

    return database.delete(getTableName(), whereStatement, selectionArgs);
  }

  /**
   * Consumes only the cursor's next row and returns null for a null, empty or exhausted cursor;
   * lastVisitTimestamp is not read back.
   */
  public final BaseGrid readPoint(Cursor result) {
    if (result == null || result.getCount() == 0 || !result.moveToNext()) {
      return null;
    }

    BaseGrid point = createPoint(
      result.getLong(result.getColumnIndex("gridLat")),
      result.getLong(result.getColumnIndex("gridLong")));
    point.lastUpdated = result.getLong(result.getColumnIndex("fetchTimestamp"));
    try {
      String fileName = buildFileName(point, getFilePrefix());
      File f = new File(getStorageDir(), fileName);
      point.gridBlob = GallevoUtil.readBytes(new FileInputStream(f));
    } catch (IOException e) {
      SdkLogger.debug(
              "BaseGridDataStore",
              "instantiatePoint",
              "Failed reading the blob file: " + e.getMessage());
      // A row whose blob file can't be read yields null, just like a missing row.
      return null;
    }
    return point;
  }

  public boolean insert(BaseGrid point) {
    // Drops every row fetched more than MAX_AGE_MILLIS before now.
    int deleted =
      deletePoints("fetchTimestamp < ?", String.valueOf(Clock.now() - MAX_AGE_MILLIS));

    // Drop points visited before the 6th most recently visited one.
    try (Cursor deletion = database.query(
      getTableName(),
      new String[]{"lastVisitTimestamp"},
      "",
      null, null, null,
      "lastVisitTimestamp DESC",
      String.valueOf(6))) {

      // With visits 100, 90, 80, 70, 60 and 50 at the top, the sixth value is 50 and only rows
      // below 50 go, so ties at 50 survive; fewer than six rows prunes nothing.
      if (deletion != null && deletion.getCount() == 6 && deletion.moveToLast()) {
        deleted += deletePoints("lastVisitTimestamp < ?", String.valueOf(deletion.getLong(0)));
      }
    }

    SdkLogger.debug("BaseGridDataStore", "insert", "Removed %d points", deleted);

    SdkLogger.debug(
            "BaseGridDataStore",
            "insert",
            "Saving point: (%d, %d) lastVisitTimestamp:%d",
            point.gridLat,
            point.gridLong,
            point.lastVisitTime);

    String fileName = buildFileName(point, getFilePrefix());
    // The file is written before the row, so an IOException returns false and leaves the table row
    // for this cell unchanged.
    try {
      File f = new File(getStorageDir(), fileName);
      GallevoUtil.writeBytes(f, point.gridBlob, false);
    } catch (IOException e) {
      return false;
    }

    ContentValues values = new ContentValues();
    values.put("gridLat", point.gridLat);
    values.put("gridLong", point.gridLong);
    values.put("fetchTimestamp", point.lastUpdated);
    values.put("lastVisitTimestamp", point.lastVisitTime);
    // Replaces any existing row for the same coordinates; its result is ignored, so true is
    // returned once the file write succeeds.
    database.insertWithOnConflict(
      getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return true;
  }

  /**
   * Only gridLat and gridLong of the argument are used, through toQueryArgs.
   */
  public final BaseGrid getPoint(BaseGrid point) {
    String[] bounds = toQueryArgs(point);

    try (Cursor result = database.query(getTableName(), null,
      "gridLat = ? AND gridLong = ?", bounds, null, null, null)) {

      if (result == null) {
        return null;
      }
      return readPoint(result);
    }
  }

  /**
   * The order matches the "gridLat = ? AND gridLong = ?" placeholders in getPoint.
   */
  public static String[] toQueryArgs(BaseGrid date) {
    return new String[]{String.valueOf(date.gridLat), String.valueOf(date.gridLong)};
  }
}
