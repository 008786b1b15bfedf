package com.gallevo.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Grid store for stop-sign data, with its own table and file prefix. The grids it builds carry the
 * driver id, which decrypts their blobs.
 */
public class StopSignGridTable extends BaseGridDataStore {
    /**
     * The prefix and table name keep this store's files and rows apart from those of other grid
     * stores.
     */
    public static final String FILE_PREFIX = "gallevo_stop_sign_";
    public static final String TABLE_NAME = "stop_sign_grids";

    private final String driverId;

    public StopSignGridTable(Context context, SQLiteDatabase db, String driverId) {
        super(context, db);
        this.driverId = driverId;
    }

    @Override
    public BaseGrid createPoint(long gridLat, long gridLong) {
        // Every grid starts with 0L and null, and carries the driver id given to this store.
        return new StopSignGrid(gridLat, gridLong, 0L, null, driverId);
    }

    @Override
    public String getFilePrefix() {
        return FILE_PREFIX;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
