/*
 * Grid data store for transit grids: it gives the base store its table name, a file prefix and the
 * app's files directory, and builds each grid point as a GisGridRequest at the given coordinates.
 * Companion finds that directory and passes it with the prefix to a helper to clear old files.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class TransitGridTable extends BaseGridDataStore {
    public static final Companion Companion = new Companion(null);
    /**
     * deleteOldFiles matches on this prefix, so the store's files and the ones selected for
     * removal share one name pattern.
     */
    public static String FILE_PREFIX = "gallevo_transit_";
    public static String TABLE_NAME = "grids";

    public TransitGridTable(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    public BaseGrid createPoint(long gridLat, long gridLong) {
        return new GisGridRequest(gridLat, gridLong, 0L, null);
    }

    @Override
    public String getFilePrefix() {
        return FILE_PREFIX;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public File getStorageDir() {
        Companion companion = Companion;
        Context context = this.context;
        return companion.getStorageDirectory(context);
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
        }

        public final void deleteOldFiles(Context context) {
            // The files directory is shared with the rest of the app, so FILE_PREFIX is what
            // limits which files the helper acts on.
            GallevoUtil.deleteFilesWithPrefix(getStorageDirectory(context), TransitGridTable.FILE_PREFIX);
        }

        public final File getStorageDirectory(Context context) {
            return context.getFilesDir();
        }
    }
}
