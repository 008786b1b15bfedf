/*
 * Accumulates network call statistics from network_event intents into a JSON tree kept in memory
 * and in gallevo_network_metric_file in the SDK directory. Each event updates both its own tag
 * entry and a top-level total entry. Within each entry it updates the wifi or data bucket, chosen
 * by isPreferred, plus an aggregate total bucket. Within each bucket it updates the success or
 * failure record, chosen by isImmediate, plus a total record. After every event the tree is
 * written back to the file, toJson returns the stored file and resets it to empty, and reset
 * deletes the file.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMetricGenerator extends ServiceCallbacks {

    public static final List<String> NETWORK_EVENT_ACTIONS =
            Collections.singletonList("network_event");

    public Context context;
    public JSONObject metricsJson;

    /**
     * Data class to store details for network metrics.
     */
    private static class NetworkMetric {
        /**
         * Counters for one leaf record: number of calls, running mean of execution duration, and
         * an accumulated total.
         */
        public int numCalls;
        public long averageLatency;
        public int numBytes;

        public NetworkMetric(JSONObject networkMetricJson) {
            try {
                // Fields are read in order, so if one is missing or not numeric, it and every
                // later field stay 0 and only a debug message is logged.
                numCalls = networkMetricJson.getInt("numCalls");
                averageLatency = networkMetricJson.getInt("averageLatency");
                numBytes = networkMetricJson.getInt("numBytes");
            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetrics",
                        "<init>",
                        "Couldn't extract field from JSON object when creating metric: "
                                + e.getMessage());
            }

        }

        /**
         * Returns null if building the object fails.
         */
        public JSONObject toJson() {
            JSONObject networkMetricJson = new JSONObject();
            try {
                networkMetricJson.put("numCalls", this.numCalls);
                networkMetricJson.put("averageLatency", this.averageLatency);
                networkMetricJson.put("numBytes", this.numBytes);
                return networkMetricJson;

            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetrics", "toJson", "Error occurred when creating network "
                        + "metric JSON: " + e.getMessage());
                return null;
            }
        }
    }

    public NetworkMetricGenerator(Context context) {
        this.context = context;

        // Migration runs before the existence check, so a file moved into the SDK directory is
        // picked up instead of being reset.
        GallevoUtil.migrateFile(context, "gallevo_network_metric_file");
        File file = new File(GallevoUtil.getSdkDirectory(this.context),
                "gallevo_network_metric_file");
        if (!file.exists()) {
            resetMetrics();
        } else {
            // If this read yields null, handleIntent later replaces it with an empty object.
            this.metricsJson = GallevoUtil.readJsonFile(context, "gallevo_network_metric_file");
        }
    }

    /**
     * Reset to empty Json object and write to file
     */
    public final void resetMetrics() {
        // Also overwrites the file with an empty JSON object.
        metricsJson = new JSONObject();
        writeToFile();
    }

    /**
     * Calculate metrics based on event and add to data object.
     *
     * @param networkEvent Data from network event.
     * @param data         Data object that keeps count for success or failure.
     */
    public final void accumulateMetric(JobEvent networkEvent, NetworkMetric data) {
        // Keeps a running mean without storing the samples: the old mean is multiplied by the
        // previous call count, the new duration is added, and the sum is divided by the new count.
        // For example, a mean of 100 over 2 calls plus a duration of 130 gives (100*2+130)/3 =
        // 110. The division is integer, so fractions are truncated.
        data.numCalls++;
        data.averageLatency = ((data.averageLatency * (data.numCalls - 1)) +
                networkEvent.executionDuration) / data.numCalls;
        data.numBytes += networkEvent.latency;
    }

    public final void updateMetrics(JobEvent networkEvent, String tag) throws JSONException {
        // Metrics of a tag are split into wifi, data and total, each holding counts for
        // success, failure and total
        JSONObject metricJson = metricsJson.getJSONObject(tag);

        if (!metricJson.has("wifi")) {
            metricJson.put("wifi", new JSONObject());
        }

        if (!metricJson.has("data")) {
            metricJson.put("data", new JSONObject());
        }

        if (!metricJson.has("total")) {
            metricJson.put("total", new JSONObject());
        }

        // Preferred events go to wifi, all others to data.
        JSONObject typeMetricJson = metricJson.getJSONObject("wifi");

        if (!networkEvent.isPreferred) {
            typeMetricJson = metricJson.getJSONObject("data");
        }

        // Creates any missing success, failure and total records, with zero counts, so the
        // getJSONObject calls below do not throw.
        ensureMetricFields(typeMetricJson);

        String key = "failure";
        if (networkEvent.isImmediate) {
            key = "success";
        }

        // Each record is decoded, updated and stored back as a new object, so one event increments
        // four records per call: the chosen result and the total within the network bucket, then
        // the same two within the entry's total bucket.
        NetworkMetric metric = new NetworkMetric(typeMetricJson.getJSONObject(key));
        accumulateMetric(networkEvent, metric);
        typeMetricJson.put(key, metric.toJson());

        metric = new NetworkMetric(typeMetricJson.getJSONObject("total"));
        accumulateMetric(networkEvent, metric);
        typeMetricJson.put("total", metric.toJson());

        JSONObject totalMetricJson = metricJson.getJSONObject("total");

        ensureMetricFields(totalMetricJson);
        key = "failure";
        if (networkEvent.isImmediate) {
            key = "success";
        }
        metric = new NetworkMetric(totalMetricJson.getJSONObject(key));
        accumulateMetric(networkEvent, metric);
        totalMetricJson.put(key, metric.toJson());

        metric = new NetworkMetric(totalMetricJson.getJSONObject("total"));
        accumulateMetric(networkEvent, metric);
        totalMetricJson.put("total", metric.toJson());

    }

    public final void ensureMetricFields(JSONObject metricJson) throws JSONException {
        if (!metricJson.has("success")) {
            JSONObject innerJson = null;
            try {
                innerJson = new JSONObject();
                innerJson.put("numCalls", 0);
                innerJson.put("averageLatency", 0L);
                innerJson.put("numBytes", 0);
            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetrics", "toJson", "Error occurred when creating network "
                        + "metric JSON: " + e.getMessage());
                innerJson = null;
            }
            metricJson.put("success", innerJson);
        }

        if (!metricJson.has("failure")) {
            JSONObject innerJson = null;
            try {
                innerJson = new JSONObject();
                innerJson.put("numCalls", 0);
                innerJson.put("averageLatency", 0L);
                innerJson.put("numBytes", 0);
            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetrics", "toJson", "Error occurred when creating network "
                        + "metric JSON: " + e.getMessage());
                innerJson = null;
            }
            metricJson.put("failure", innerJson);
        }

        if (!metricJson.has("total")) {
            JSONObject innerJson = null;
            try {
                innerJson = new JSONObject();
                innerJson.put("numCalls", 0);
                innerJson.put("averageLatency", 0L);
                innerJson.put("numBytes", 0);
            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetrics", "toJson", "Error occurred when creating network "
                        + "metric JSON: " + e.getMessage());
                innerJson = null;
            }
            metricJson.put("total", innerJson);
        }
    }

    /**
     * Update metrics based on the intent received.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent.getAction().equals("network_event")) {
            JobEvent networkEvent = intent.getParcelableExtra("network_event");
            try {
                if (metricsJson == null) {
                    SdkLogger.debug("NetworkMetricGenerator", "processIntent",
                            "Network metrics Json is NULL. Initializing.");
                    metricsJson = new JSONObject();
                }

                // The tag entry and the top-level total entry must exist before updateMetrics
                // reads them. If an event's tag is itself "total", that entry is updated twice.
                if (!metricsJson.has(networkEvent.tag)) {
                    metricsJson.put(networkEvent.tag, new JSONObject());
                }

                if (!metricsJson.has("total")) {
                    metricsJson.put("total", new JSONObject());
                }

                // One event therefore changes eight records: four under its tag and four under the
                // top-level total.
                updateMetrics(networkEvent, networkEvent.tag);
                updateMetrics(networkEvent, "total");

                // Reached only when both updates succeed. On JSONException the in-memory tree may
                // be partly updated and unsaved until the next successful write.
                writeToFile();
            } catch (JSONException e) {
                SdkLogger.debug("NetworkMetricGenerator", "processIntent",
                        "Unable to update network metrics Json object: " + e.getMessage());
            }
        }
    }

    /**
     * Delete metrics file.
     */
    @Override
    public void reset() {
        File file = new File(GallevoUtil.getSdkDirectory(this.context),
                "gallevo_network_metric_file");
        // Only the file is deleted, and metricsJson in memory is left as is. The next writeToFile
        // recreates the file from it.
        boolean deleted = file.delete();

        if (!deleted) {
            SdkLogger.info("NetworkMetricGenerator", "deleteMetricFile",
                    "Unable to delete file: " + file.getName());
        }
    }

    @Override
    public JSONObject toJson() {
        // Reads from the file, not from memory, and then clears both. Each call therefore returns
        // the counts written since the previous call, or null if the read yields nothing.
        JSONObject value = GallevoUtil.readJsonFile(
                this.context, "gallevo_network_metric_file");
        metricsJson = new JSONObject();
        writeToFile();
        return value;
    }

    @Override
    public List<String> getEventNames() {
        // The only action this generator handles.
        return NETWORK_EVENT_ACTIONS;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.NetworkUsage;
    }


    /**
     * Write metrics Json object to file.
     */
    public final void writeToFile() {
        try {
            // Serializes the whole tree with the platform default charset and replaces the file
            // contents. Failures are only logged, so the in-memory tree and the file can diverge.
            GallevoUtil.writeFile(this.context, "gallevo_network_metric_file",
                    metricsJson.toString().getBytes());
        } catch (FileNotFoundException e) {
            SdkLogger.debug("NetworkMetricGenerator", "writeToFile",
                    "Error opening network metric file: " + e.getMessage());
        } catch (IOException e) {
            SdkLogger.debug("NetworkMetricGenerator", "writeToFile",
                    "Unable to close network metric output stream: " + e.getMessage());
        }
    }
}
