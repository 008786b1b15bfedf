/*
 * Keeps running wake-lock statistics (acquisition count, total and average duration) and writes
 * them to the gallevo_cpu_metrics file after every event, so the counts survive a restart. The
 * constructor restores the counters from that file, handleIntent adds to them, and toJson hands
 * back the saved snapshot and starts a new period from zero.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuMetricGenerator extends ServiceCallbacks {

  public static final List<String> METRIC_NAMES =
    Collections.singletonList("wake_lock_event");

  public int numAcquisitions;
  public long averageDuration;
  public long totalDuration;
  public Context context;

  public CpuMetricGenerator(Context context) {
    this.context = context;
    GallevoUtil.migrateFile(context, "gallevo_cpu_metrics");

    // If the file yields no JSON the counters stay at zero; a JSON error midway leaves set only
    // the fields read before it.
    JSONObject jsonObject = GallevoUtil.readJsonFile(this.context, "gallevo_cpu_metrics");
    if (jsonObject != null) {
      try {
        numAcquisitions = jsonObject.getInt("numAcquisitions");
        averageDuration = jsonObject.getLong("averageDuration");
        totalDuration = jsonObject.getLong("totalDuration");
      } catch (JSONException e) {
        SdkLogger.debug("CPUMetricGenerator", "loadGeneratorFields",
                "Couldn't retrieve CPU metrics from file " + e.getMessage());
      }
    }
  }

  @Override
  public void handleIntent(Intent intent) {
    if (intent.getAction().equals("wake_lock_event")) {
      long duration = intent.getLongExtra("wake_lock_duration", 0L);
      numAcquisitions++;
      totalDuration += duration;
      // Integer division truncates: a total of 2501 ms over 2 acquisitions gives an average of
      // 1250.
      averageDuration = totalDuration / numAcquisitions;
      writeToFile();
    }
  }

  @Override
  public void reset() {
    // Only the file is deleted; the in-memory counters are kept, so the next writeToFile recreates
    // the file from them.
    File cpuFile = new File(GallevoUtil.getSdkDirectory(this.context), "gallevo_cpu_metrics");
    if (!cpuFile.delete()) {
      SdkLogger.info("CPUMetricGenerator", "deleteMetricFile",
              "Unable to delete file: " + cpuFile.getName());
    }
  }

  @Override
  public JSONObject toJson() {
    // The file is read before the counters are zeroed and rewritten, so the returned JSON holds
    // the period that just ended.
    JSONObject cpuJson = GallevoUtil.readJsonFile(context, "gallevo_cpu_metrics");
    numAcquisitions =  0;
    averageDuration = 0;
    totalDuration = 0;
    writeToFile();
    return cpuJson;
  }

  @Override
  public List<String> getEventNames() {
    return METRIC_NAMES;
  }

  @Override
  public MetricType getMetricType() {
    return MetricType.CPU;
  }

  public final void writeToFile() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("numAcquisitions", numAcquisitions);
      jsonObject.put("averageDuration", averageDuration);
      jsonObject.put("totalDuration", totalDuration);
    } catch (JSONException e) {
      SdkLogger.debug("CPUMetricGenerator", "writeToFile", "Unable to add CPU metric fields to file: "
              + e.getMessage());
      return;
    }

    try {
      GallevoUtil.writeFile(context, "gallevo_cpu_metrics", jsonObject.toString().getBytes());
    } catch (IOException e) {
      SdkLogger.debug("CPUMetricGenerator", "writeToFile", "Unable to write cpu metric to file: " + e
              .getMessage());
    }
  }
}
