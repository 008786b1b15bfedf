/*
 * Represents a one-degree latitude/longitude cell whose data blob comes from a local store when
 * fresh and is otherwise downloaded over HTTP. loadGrid checks the store first: a fresh row
 * supplies gridBlob and the callback fires at once with true. Otherwise a GridFetchCallback is
 * launched on the given scheduler, and it calls fetchGisData and persists the outcome. Subclasses
 * supply the URL, path, headers and fallback blob that fetchGisData uses. Equality and hashing use
 * only the coordinates and the concrete class, so the mutable fields can change without disturbing
 * hash-based collections.
 */
package com.gallevo.sdk.core;

import android.content.ContentValues;
import android.content.Context;

import com.gallevo.sdk.data.GPS;

import okhttp3.Headers;

public abstract class BaseGrid {
  public final long gridLat;
  public final long gridLong;

  // These fields are mutable
  public long lastUpdated;
  public long lastVisitTime;
  public byte[] gridBlob;

  public BaseGrid(long gridLat, long gridLong, long lastUpdated, byte[] gridBlob) {
    this.gridLat = gridLat;
    this.gridLong = gridLong;
    this.lastUpdated = lastUpdated;
    this.lastVisitTime = Clock.now();
    this.gridBlob = gridBlob;
  }

  public BaseGrid(GPS fix) {
    // Flooring before the cast maps a latitude of -12.3 to -13 rather than -12, so each cell
    // covers [n, n+1). lastUpdated, lastVisitTime and gridBlob keep their Java defaults of 0, 0
    // and null here.
    this.gridLat = (long) Math.floor(fix.latitude);
    this.gridLong = (long) Math.floor(fix.longitude);
  }

  public void loadGrid(final Context context, final BaseGridDataStore dataStore, final Scheduler ioExecutor,
      final String gallevoKey, final LoadCallback callback) {
    BaseGrid dbGrid = dataStore.getPoint(this);
    // The test uses >=, so a row updated exactly MAX_AGE_MILLIS ago still counts as fresh.
    boolean dataExistsInDb = (dbGrid != null)
        && (dbGrid.lastUpdated >= (Clock.now() - BaseGridDataStore.MAX_AGE_MILLIS));
    if (dataExistsInDb) {
      ContentValues values = new ContentValues();
      values.put("lastVisitTimestamp", dbGrid.lastVisitTime);
      dataStore.database.update(dataStore.getTableName(), values,
          "gridLat = ? AND gridLong = ?", BaseGridDataStore.toQueryArgs(this));
    }
    if (dataExistsInDb) {
      gridBlob = dbGrid.gridBlob;
      callback.onLoaded(true);
      return;
    }
    GallevoUtil.assertOnExecutorThread();
    final Context appContext = context.getApplicationContext();
    // Fetch runs off the main thread; the callback is posted for both success and failure
    ioExecutor.launch(new GridFetchCallback(this, context, gallevoKey, dataStore, appContext, callback));
  }

  public final boolean fetchGisData(Context context, String gallevoKey) {
    if (ConnectivityUtil.isNetworkUnavailable(context)) {
      return false;
    }

    SdkLogger.debug(
      "BaseGrid", "fetchGisData",
      "Downloading GisGrid for (%d,%d)",
      gridLat, gridLong
    );
    TaggedBytes blobBytes =
      ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider).get(getUrl(), context, getPath(), gallevoKey, getRequestHeaders());
    // A 400 still counts as success, with the default blob. Any other non-200 status returns false
    // and leaves gridBlob and both timestamps untouched.
    switch (blobBytes.statusCode) {
      case 200:
        gridBlob = blobBytes.payload;
        break;
      case 400:
        SdkLogger.debug("BaseGrid", "fetchGisData", "Blob download failed, using default blob");
        gridBlob = getDefaultBlob();
        break;
      default:
        return false;
    }
    lastVisitTime = lastUpdated = Clock.now();
    return true;
  }

  public abstract byte[] getDefaultBlob();

  public abstract Headers getRequestHeaders();

  public abstract String getPath();

  public abstract String getUrl();

  @Override // java.lang.Object
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Comparing getClass means two different subclasses for the same cell are never equal.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    BaseGrid grid = (BaseGrid) other;
    if (this.gridLat != grid.gridLat) {
      return false;
    }
    if (this.gridLong != grid.gridLong) {
      return false;
    }
    return true;
  }

  @Override // java.lang.Object
  public int hashCode() {
    // Each long is folded to 32 bits by XOR of its halves, then combined as 31*lat + long; cell
    // (1,2) hashes to 33.
    return (((int) (this.gridLat ^ (this.gridLat >>> 32))) * 31)
        + ((int) (this.gridLong ^ (this.gridLong >>> 32)));
  }

  public interface LoadCallback {
    void onLoaded(boolean isSuccessful);
  }
}
