/*
 * Builds a storage-usage metric when asked for JSON: the size of this driver's database file plus
 * the size of each log-severity directory, summed into one total. It takes no events, since
 * getEventNames is empty and handleIntent and reset do nothing. So all of its work happens in
 * toJson, which reads the file system fresh on every call and keeps no state between calls except
 * the context.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskUsageMetricGenerator extends ServiceCallbacks {

  public Context context;

  public DiskUsageMetricGenerator(Context context) {
    this.context = context;
  }

  @Override
  public void handleIntent(Intent intent) { // No action needed to be taken
  }

  @Override
  public void reset() { // No action needed to be taken
  }

  @Override
  public JSONObject toJson() {
    String driverId = GallevoSharedPreferences.getInstance(context).getDriverId();
    File dbFile = context.getDatabasePath(DataStore.getDatabaseName(driverId));
    // Starts at zero so that a failing size lookup counts as an empty database rather than
    // aborting the metric.
    long dbSize = 0;
    try {
      dbSize = GallevoUtil.getSize(dbFile);
    } catch (IllegalArgumentException ignored) {
    }
    long bytesLogged = 0;
    JSONObject logSizes = new JSONObject();
    for (LogSeverity severity : LogSeverity.values()) {
      File logFile = LogFileManager.getLogDir(context, driverId, severity);
      long directorySize = 0;
      try {
        directorySize = GallevoUtil.getSize(logFile);
      } catch (IllegalArgumentException ignored) {
      }
      try {
        // A failed put only drops this severity's entry from logSizes; its size is still added to
        // bytesLogged below.
        logSizes.put(severity.name(), directorySize);
      } catch (JSONException e) {
        SdkLogger.debug("DiskUsageMetricGenerator", "finalizeMetric",
                 MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("JsonException: ")));
      }
      bytesLogged += directorySize;
    }
    try {
      JSONObject message = new JSONObject();
      // For example, a 4096-byte database with log directories of 1000 and 500 bytes gives
      // totalSizeBytes 5596, dbSizeBytes 4096 and one logSizeBytes entry per severity.
      message.put("totalSizeBytes", bytesLogged + dbSize);
      message.put("dbSizeBytes", dbSize);
      message.put("logSizeBytes", logSizes);
      return message;
    } catch (JSONException e) {
      SdkLogger.debug("DiskUsageMetricGenerator",
               "finalizeMetric", "Error occurred while obtaining the size of the DB on Phone: %s",
               e.getMessage());
      return null;
    }
  }

  @Override
  public List<String> getEventNames() {
    return Collections.emptyList();
  }

  @Override
  public MetricType getMetricType() {
    return MetricType.StorageUsage;
  }

}
