/*
 * Aggregates GPS-usage events into per-state, per-label running averages of the event's timestamp
 * and point count, plus a grand total of timestamps. Each state also keeps a "total" entry across
 * all labels. The state is mirrored to a JSON file in the SDK directory. The constructor migrates
 * and loads that file or creates it empty, and every "gps_usage_event" intent updates the maps and
 * rewrites the whole file. toJson returns the file contents and then clears everything, while
 * reset only deletes the file. On disk, each state name maps to an object of label-to-metric
 * entries, beside a top-level "totalDuration" number.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsUsageMetricGenerator extends ServiceCallbacks {

  public static final List<String> eventNames =
    Collections.singletonList("gps_usage_event");

  private static class GpsUsageMetric {
    public int count;
    public long averageDuration;
    public int averageNumPoints;

    public GpsUsageMetric() {
      this.count = 0;
      this.averageDuration = 0;
      this.averageNumPoints = 0;
    }

    /**
     * Fields missing from the JSON are logged and keep their zero defaults; fields read before the
     * missing one keep their loaded values.
     */
    public GpsUsageMetric(JSONObject metricJson) {
      try {
        this.count = metricJson.getInt("count");
        this.averageDuration = metricJson.getLong("averageDuration");
        this.averageNumPoints = metricJson.getInt("averageNumPoints");
      } catch (JSONException e) {
        SdkLogger.debug("GpsUsageMetrics", "<init>",
                 MessageUtil.appendMessage(e,
                   MessageUtil.newStringBuilder("Couldn't extract field from JSON object when creating metric: ")));
      }
    }

    /**
     * Each average is updated incrementally with integer division: averageNumPoints 10 after one
     * event plus an event count of 15 gives (10*1+15)/2 = 12, truncated from 12.5.
     */
    public void recordEvent(TripStateEvent event) {
      this.count++;
      this.averageDuration = (this.averageDuration * (this.count - 1) + event.timestamp) / this.count;
      this.averageNumPoints =
        (this.averageNumPoints * (this.count - 1) + event.count) / this.count;
    }

    public JSONObject toJson() {
      JSONObject resultJson = new JSONObject();
      try {
        resultJson.put("count", this.count);
        resultJson.put("averageDuration", this.averageDuration);
        resultJson.put("averageNumPoints", this.averageNumPoints);
      } catch (JSONException e) {
        SdkLogger.debug("GpsUsageMetrics", "toJson",
                 MessageUtil.appendMessage(e,
                   MessageUtil.newStringBuilder("Exception occurred when trying to convert gpsUsage metrics to JSON: ")));
        return null;
      }
      return resultJson;
    }
  }

  public Context context;
  /**
   * Outer key is the event's state name, inner key is its label or "total"; the two levels match
   * the nesting of the persisted JSON.
   */
  public Map<String, Map<String, GpsUsageMetric>> usageMap;
  /**
   * Accumulates event.timestamp across all events and is persisted beside the state entries under
   * the "totalDuration" key.
   */
  public long totalDuration = 0;

  public GpsUsageMetricGenerator(Context context) {
    this.context = context;

    // Runs before the existence check so that a migrated file is picked up by the load below.
    GallevoUtil.migrateFile(context, "gallevo_gpsUsageMetricFile");

    this.usageMap = new HashMap<>();
    File gpsUsageMetricFile = new File(GallevoUtil.getSdkDirectory(this.context),
      "gallevo_gpsUsageMetricFile");
    if (!gpsUsageMetricFile.exists()) {
      // Writes a file holding only totalDuration 0, so the file exists from construction onward.
      resetMetrics();
    } else {
      JSONObject metricsJson = readFromFile();

      if (metricsJson != null) {
        try {
          Iterator<String> stateNames = metricsJson.keys();

          while (stateNames.hasNext()) {
            String stateName = stateNames.next();

            // totalDuration sits at the same level as the state names, so it is read here and
            // skipped for the nested parse.
            if (stateName.equals("totalDuration")) {
              this.totalDuration = metricsJson.getLong("totalDuration");
              continue;
            }

            Map<String, GpsUsageMetric> gpsUsageMetricMap = new HashMap<>();
            JSONObject stateJson = metricsJson.getJSONObject(stateName);

            Iterator<String> driverIds = stateJson.keys();
            while (driverIds.hasNext()) {
              String driverId = driverIds.next();
              JSONObject driverMetricJson = stateJson.getJSONObject(driverId);
              GpsUsageMetric gpsUsageMetric = new GpsUsageMetric(driverMetricJson);
              gpsUsageMetricMap.put(driverId, gpsUsageMetric);
            }
            this.usageMap.put(stateName, gpsUsageMetricMap);
          }
        } catch (JSONException e) {
          // A malformed entry ends loading; states parsed before it stay in usageMap.
          SdkLogger.debug("GpsUsageMetricGenerator", "loadGeneratorFields",
                   MessageUtil.appendMessage(e,
                     MessageUtil.newStringBuilder("Error occurred extracting gps usage metric field from JSON: ")));
        }
      }
    }
  }

  public final void resetMetrics() {
    this.usageMap = new HashMap<>();
    this.totalDuration = 0;
    writeToFile();
  }

  @Override
  public void handleIntent(Intent intent) {
    String eventName = intent.getAction();

    if (eventName.equals("gps_usage_event")) {
      TripStateEvent data = intent
        .getParcelableExtra("gps_usage_event");
      // A new state gets both its label entry and the "total" entry; an existing state only gains
      // the label if it is missing.
      if (!this.usageMap.containsKey(data.getStateName())) {
        Map<String, GpsUsageMetric> driverIdMap = new HashMap<>();
        driverIdMap.put(data.label, new GpsUsageMetric());
        driverIdMap.put("total", new GpsUsageMetric());
        this.usageMap.put(data.getStateName(), driverIdMap);
      } else {
        Map<String, GpsUsageMetric> driverIdMap = this.usageMap.get(data.getStateName());
        if (!driverIdMap.containsKey(data.label)) {
          driverIdMap.put(data.label, new GpsUsageMetric());
        }
      }

      // The same event is folded into the label's metric and the state's total, so "total"
      // averages over every label in that state.
      this.usageMap.get(data.getStateName()).get(data.label).recordEvent(data);
      this.usageMap.get(data.getStateName()).get("total").recordEvent(data);

      this.totalDuration += data.timestamp;

      // The full file is rewritten on each event so that the figures survive a restart before the
      // next report.
      writeToFile();
    }
  }

  @Override
  public void reset() {
    File gpsUsageFile = new File(GallevoUtil.getSdkDirectory(this.context),
      "gallevo_gpsUsageMetricFile");

    // Only the file goes; usageMap and totalDuration stay in memory and are written again on the
    // next event.
    if (!gpsUsageFile.delete()) {
      SdkLogger.info("GpsUsageMetricGenerator", "deleteMetricFile",
               "Unable to delete file: " + gpsUsageFile.getName());
    }
  }

  @Override
  public JSONObject toJson() {
    // Reports what was last written to disk, then resetMetrics clears the maps and overwrites the
    // file with an empty state.
    JSONObject gpsUsageFileJson = GallevoUtil.readJsonFile(this.context,
      "gallevo_gpsUsageMetricFile");
    resetMetrics();
    return gpsUsageFileJson;
  }

  @Override
  public List<String> getEventNames() {
    return eventNames;
  }

  @Override
  public MetricType getMetricType() {
    return MetricType.GpsUsage;
  }

  public final void writeToFile() {
    JSONObject metricsJson = new JSONObject();

    for (String driverState : usageMap.keySet()) {
      // This local shadows the usageMap field and holds only the label map for driverState.
      Map<String, GpsUsageMetric> usageMap = this.usageMap.get(driverState);
      JSONObject usageJson = new JSONObject();

      for (String driverId : usageMap.keySet()) {
        JSONObject metricJson = usageMap.get(driverId).toJson();
        if (metricJson == null) {
          // A null from any metric abandons the whole write, including totalDuration, so the
          // previous file stays on disk.
          return;
        }

        try {
          usageJson.put(driverId, metricJson);
        } catch (JSONException e) {
          SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                   MessageUtil.appendMessage(e,
                     new StringBuilder().append("Couldn't store metrics for: ").append(driverId).append(": ")));
        }
      }

      try {
        metricsJson.put(driverState, usageJson);
      } catch (JSONException e) {
        SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
                 MessageUtil.appendMessage(e,
                   new StringBuilder().append("Couldn't store metrics for: ").append(driverState).append(": ")));
      }
    }


    try {
      // Written last, after all state entries, so a failure here still leaves metricsJson complete
      // but the file unwritten.
      metricsJson.put("totalDuration", this.totalDuration);
      GallevoUtil.writeFile(this.context,
        "gallevo_gpsUsageMetricFile", metricsJson.toString().getBytes());
    } catch (FileNotFoundException e) {
      SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
               "Error opening gps usage metric file: " + e.getMessage());
    } catch (IOException e) {
      SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
               MessageUtil.appendMessage(e,
                 MessageUtil.newStringBuilder("Unable to close gps usage metric output stream: ")));
    } catch (JSONException e) {
      SdkLogger.debug("GpsUsageMetricGenerator", "writeToFile",
               MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("Couldn't store metrics for: totalDuration: ")));
    }
  }

  public final JSONObject readFromFile() {
    return GallevoUtil
      .readJsonFile(this.context,
        "gallevo_gpsUsageMetricFile");
  }
}
