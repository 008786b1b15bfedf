/*
 * Counts drive resumes per tag and keeps a running mean of the timestamp carried by each resume
 * event, persisting the counters as JSON in a file in the SDK directory. The constructor migrates
 * and loads that file, or writes an empty one if none exists. Each "drive_resumes_event" intent
 * updates the in-memory map and rewrites the whole file at once. toJson reports what is on disk
 * and then clears both the map and the file, so each report covers only the events since the last
 * one. reset deletes the file but leaves the in-memory map as it is.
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

public class DriveResumeMetricGenerator extends ServiceCallbacks {

  public static final List<String> eventNames =
    Collections.singletonList("drive_resumes_event");

  private static class DriveResumeMetric {
    public int numResumes;
    public long averageMissedDuration;

    public DriveResumeMetric() {
      this.numResumes = 0;
      this.averageMissedDuration = 0;
    }

    /**
     * Any field missing from the JSON is logged and left at zero; numResumes is read first, so it
     * survives a missing averageMissedDuration.
     */
    public DriveResumeMetric(JSONObject metricJson) {
      try {
        this.numResumes = metricJson.getInt("numResumes");
        this.averageMissedDuration = metricJson.getLong("averageMissedDuration");
      } catch (JSONException e) {
        SdkLogger.debug("DriveResumesMetrics", "<init>",
                 MessageUtil.appendMessage(e,
                   MessageUtil.newStringBuilder("Couldn't extract field from JSON object when creating metric: ")));
      }
    }

    public JSONObject toJson() {
      JSONObject resultJson = new JSONObject();
      try {
        resultJson.put("numResumes", this.numResumes);
        resultJson.put("averageMissedDuration", this.averageMissedDuration);
      } catch (JSONException e) {
        SdkLogger.debug("DriveResumesMetrics", "toJson",
                 MessageUtil.appendMessage(e,
                   MessageUtil.newStringBuilder("Exception occurred when trying to convert DriveResumes metrics to JSON: ")));
        // Returning null here makes writeToFile stop without writing the file at all.
        return null;
      }
      return resultJson;
    }
  }

  public Context context;
  /**
   * Keyed by the tag of the incoming TimestampedTag; also the top-level keys of the persisted JSON
   * object.
   */
  public Map<String, DriveResumeMetric> metrics;

  public DriveResumeMetricGenerator(Context context) {
    this.context = context;

    // Migration runs before the existence check so that a file moved into the SDK directory is
    // found and loaded.
    GallevoUtil.migrateFile(context, "gallevo_DriveResumesMetricFile");

    this.metrics = new HashMap<>();
    File driveResumesMetricFile = new File(GallevoUtil.getSdkDirectory(this.context),
      "gallevo_DriveResumesMetricFile");

    if (!driveResumesMetricFile.exists()) {
      // Writes an empty JSON object, so the file exists from construction onward.
      resetMetrics();
    } else {
      JSONObject metricsJson = readFromFile();

      if (metricsJson != null) {
        try {
          Iterator<String> driverIds = metricsJson.keys();

          while (driverIds.hasNext()) {
            String driverId = driverIds.next();
            JSONObject driverMetricJson = metricsJson.getJSONObject(driverId);
            DriveResumeMetric driveResumeMetric = new DriveResumeMetric(driverMetricJson);
            this.metrics.put(driverId, driveResumeMetric);
          }
        } catch (JSONException e) {
          SdkLogger.debug("DriveResumeMetricGenerator", "loadGeneratorFields",
                   MessageUtil.appendMessage(e,
                     MessageUtil.newStringBuilder("Error occurred extracting driver resumes metric field from JSON: ")));
        }
      }
    }
  }

  public final void resetMetrics() {
    this.metrics = new HashMap<>();
    writeToFile();
  }

  @Override
  public void handleIntent(Intent intent) {
    String eventName = intent.getAction();

    if (eventName.equals("drive_resumes_event")) {
      TimestampedTag data = intent
        .getParcelableExtra("drive_resumes_event");

      // The first event for a tag starts from a zeroed metric.
      if (!this.metrics.containsKey(data.tag)) {
        this.metrics.put(data.tag, new DriveResumeMetric());
      }

      DriveResumeMetric metric = this.metrics.get(data.tag);
      metric.numResumes++;
      // Updates the mean incrementally with integer division, so it truncates: a mean of 100 over
      // 2 resumes plus a new value of 161 gives (100*2+161)/3 = 120.
      metric.averageMissedDuration =
        (metric.averageMissedDuration * (metric.numResumes - 1) + data.timestamp) / metric.numResumes;

      // Persists after every event so that counts survive a process restart between reports.
      writeToFile();
    }
  }

  @Override
  public void reset() {
    File driveResumesFile = new File(GallevoUtil.getSdkDirectory(this.context),
      "gallevo_DriveResumesMetricFile");

    // Only the file is removed; the next writeToFile recreates it from whatever is still in the
    // map.
    if (!driveResumesFile.delete()) {
      SdkLogger.info("DriveResumeMetricGenerator", "deleteMetricFile",
               "Unable to delete file: " + driveResumesFile.getName());
    }
  }

  @Override
  public JSONObject toJson() {
    // Reads the persisted file rather than the map, so the report reflects the last successful
    // write; resetMetrics then empties the map and overwrites the file.
    JSONObject metricFileJson = GallevoUtil.readJsonFile(this.context,
      "gallevo_DriveResumesMetricFile");
    resetMetrics();
    return metricFileJson;
  }

  @Override
  public List<String> getEventNames() {
    return eventNames;
  }

  @Override
  public MetricType getMetricType() {
    return MetricType.DriveResume;
  }

  public final void writeToFile() {
    JSONObject metricsJson = new JSONObject();

    for (String driverId : this.metrics.keySet()) {
      JSONObject metricJson = metrics.get(driverId).toJson();
      // One metric that fails to serialize abandons the whole write, leaving the previous file
      // contents in place.
      if (metricJson == null) {
        return;
      }

      try {
        metricsJson.put(driverId, metricJson);
      } catch (JSONException e) {
        SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
                 MessageUtil.appendMessage(e,
                   new StringBuilder().append("Couldn't store metrics for: ").append(driverId).append(": ")));
      }
    }

    try {
      GallevoUtil.writeFile(this.context,
        "gallevo_DriveResumesMetricFile",
                             metricsJson.toString().getBytes());
    } catch (FileNotFoundException e) {
      SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
               "Error opening driver resumes metric file: " + e.getMessage());
    } catch (IOException e) {
      SdkLogger.debug("DriveResumeMetricGenerator", "writeToFile",
               MessageUtil.appendMessage(e,
                 MessageUtil.newStringBuilder("Unable to close driver resumes metric output stream: ")));
    }
  }

  public final JSONObject readFromFile() {
    return GallevoUtil
      .readJsonFile(this.context,
        "gallevo_DriveResumesMetricFile");
  }
}
