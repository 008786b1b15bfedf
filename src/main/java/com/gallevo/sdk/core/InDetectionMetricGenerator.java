/*
 * Collects statistics from DriveStateEvent intents and keeps them in a JSON file in the SDK
 * directory. handleIntent folds each event into an entry keyed by the event's source name, into a
 * shared "total" entry and into a "details" list, then rewrites the whole file. The constructor
 * rebuilds the map from that file, and writeToFile serializes it back. toJson hands out the file
 * contents and then starts over with an empty map. Because the metrics map mixes value types, any
 * code reading it must treat the "details" key apart from the rest.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InDetectionMetricGenerator extends ServiceCallbacks {
    /**
     * Returned by getEventNames, and the only action handleIntent acts on.
     */
    public static final List<String> SUPPORTED_EVENTS =
            Collections.singletonList("in_detection_event");

    public Context context;

    // key: the event reason
    // value: metrics about the event
    public Map<String, Object> metrics;

    /**
     * Holds one entry per handled event, copied from the event's fields. Unlike the aggregates it
     * is never averaged, so the details list grows by one per event until toJson or resetMetrics
     * replaces the map.
     */
    private class DetailMetrics {
        public long duration;
        public String nextState;
        public String nextStateReason;
        public int previousActivityInDriveConfidence;
        public int currentActivityInDriveConfidence;

        public DetailMetrics(long duration, String nextState, String nextStateReason, int
                previousActivityInDriveConfidence, int currentActivityInDriveConfidence) {
            this.duration = duration;
            this.nextState = nextState;
            this.nextStateReason = nextStateReason;
            this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
            this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
        }

        public DetailMetrics(JSONObject metricJson) {
            // A missing or mistyped key stops parsing at that field. Earlier fields keep their
            // values and later ones stay at zero or null, and the half-filled object is still
            // added to the list by the constructor.
            try {
                duration = metricJson.getLong("duration");
                nextState = metricJson.getString("nextState");
                nextStateReason = metricJson.getString("nextStateReason");
                previousActivityInDriveConfidence = metricJson.getInt
                        ("previousActivityInDriveConfidence");
                currentActivityInDriveConfidence = metricJson.getInt
                        ("currentActivityInDriveConfidence");
            } catch (JSONException j) {
                SdkLogger.debug("DetailMetrics", "<init>",
                        "Couldn't extract field from JSON object when creating metric: " +
                                j.getMessage());
            }
        }
    }

    /**
     * Keeps counts and running averages of duration and GPS point count, split into events whose
     * next state is IN_DRIVE and all others, plus totals over both groups.
     */
    private static class InDetectionStateMetrics {
        public int tripStartCount = 0;
        public long tripStartAverageDuration = 0;
        public int tripStartAverageNumGPSPoints = 0;
        public int falseInDetectionCount = 0;
        public long falseInDetectionAverageDuration = 0;
        public int falseInDetectionAverageNumGPSPoints = 0;
        public int totalCount = 0;
        public long totalAverageDuration = 0;
        public int totalAverageNumGPSPoints = 0;

        public InDetectionStateMetrics() {
        }

        public InDetectionStateMetrics(JSONObject metricJson) {
            // As in DetailMetrics, a bad field is only logged, and the fields after it keep their
            // zero defaults.
            try {
                tripStartCount = metricJson.getInt("tripStartCount");
                tripStartAverageDuration = metricJson.getLong("tripStartAverageDuration");
                tripStartAverageNumGPSPoints = metricJson.
                        getInt("tripStartAverageNumGPSPoints");
                falseInDetectionCount = metricJson.getInt("falseInDetectionCount");
                falseInDetectionAverageDuration = metricJson.
                        getLong("falseInDetectionAverageDuration");
                falseInDetectionAverageNumGPSPoints = metricJson.
                        getInt("falseInDetectionAverageNumGPSPoints");
                totalCount = metricJson.getInt("totalCount");
                totalAverageDuration = metricJson.getLong("totalAverageDuration");
                totalAverageNumGPSPoints = metricJson.getInt("totalAverageNumGPSPoints");
            } catch (JSONException j) {
                SdkLogger.debug("InDetectionStateMetrics", "<init>",
                        "Couldn't extract field from JSON object when creating metric: " +
                                j.getMessage());
            }
        }

        public void update(DriveStateEvent event) {
            UserState nextState = event.nextState;
            // Returning before the total block keeps totalCount equal to tripStartCount plus
            // falseInDetectionCount.
            if (nextState == UserState.TEARDOWN) {
                // TEARDOWN events are not counted
                return;
            }

            if (nextState == UserState.IN_DRIVE) {
                tripStartCount++;
                // Computes an incremental mean in integer arithmetic. The count is raised first,
                // so the old average is weighted by count minus one. Example: an average of 10
                // over one event plus a new duration of 15 gives (10*1+15)/2 = 12, because the
                // half is dropped; each update truncates like this.
                tripStartAverageDuration = (tripStartAverageDuration * (tripStartCount - 1)
                        + event.duration) / tripStartCount;
                tripStartAverageNumGPSPoints = (tripStartAverageNumGPSPoints * (tripStartCount - 1)
                        + event.numGpsPoints) / tripStartCount;
            } else {
                // Any next state other than IN_DRIVE and TEARDOWN counts as a false in-detection.
                falseInDetectionCount++;
                falseInDetectionAverageDuration = (falseInDetectionAverageDuration *
                        (falseInDetectionCount - 1) + event.duration) / falseInDetectionCount;
                falseInDetectionAverageNumGPSPoints = (falseInDetectionAverageNumGPSPoints
                        * (falseInDetectionCount - 1) + event.numGpsPoints) / falseInDetectionCount;
            }

            totalCount++;
            totalAverageDuration =
                    (totalAverageDuration * (totalCount - 1) + event.duration) / totalCount;
            totalAverageNumGPSPoints =
                    (totalAverageNumGPSPoints * (totalCount - 1) + event.numGpsPoints) / totalCount;

        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("tripStartCount", tripStartCount);
                json.put("tripStartAverageDuration", tripStartAverageDuration);
                json.put("tripStartAverageNumGPSPoints", tripStartAverageNumGPSPoints);
                json.put("falseInDetectionCount", falseInDetectionCount);
                json.put("falseInDetectionAverageDuration",
                        falseInDetectionAverageDuration);
                json.put("falseInDetectionAverageNumGPSPoints",
                        falseInDetectionAverageNumGPSPoints);
                json.put("totalCount", totalCount);
                json.put("totalAverageDuration", totalAverageDuration);
                json.put("totalAverageNumGPSPoints", totalAverageNumGPSPoints);
                // terminatedCount is always written as 0, and the JSON constructor does not read
                // it back.
                json.put("terminatedCount", 0);
            } catch (JSONException e) {
                SdkLogger.debug("InDetectionStateMetrics", "toJson",
                        "Exception occurred when trying to convert inDetectionState " +
                                "metrics to JSON: " + e.getMessage());
                // A null here makes writeToFile return without writing the file.
                return null;
            }
            return json;
        }
    }

    public InDetectionMetricGenerator(Context context) {
        this.context = context;
        // migrateFile runs before the existence check, so the check sees the file as it stands
        // after migration.
        GallevoUtil.migrateFile(context, "gallevo_inDetectionStateMetricFile");
        this.metrics = new HashMap<>();

        // check if state file exists, if not create new and return
        File file = new File(GallevoUtil.getSdkDirectory(this.context),
                "gallevo_inDetectionStateMetricFile");
        // When there is no file yet, resetMetrics writes an empty JSON object and leaves the map
        // empty.
        if (!file.exists()) {
            resetMetrics();
            return;
        }
        JSONObject logJson = readFromFile();
        if (logJson != null) {
            try {
                Iterator<String> reasons = logJson.keys();
                String reason;
                boolean hasDetails = false;
                while (reasons.hasNext()) {
                    reason = reasons.next();
                    // "details" holds an array rather than a metrics object, so it is parsed after
                    // the loop. Every other key is read as one InDetectionStateMetrics.
                    if (reason.equals("details")) {
                        hasDetails = true;
                        continue;
                    }
                    metrics.put(reason, new InDetectionStateMetrics(logJson.getJSONObject(reason)));
                }

                if (hasDetails) {
                    JSONArray detailMetricsJson = logJson.getJSONArray("details");
                    final int length = detailMetricsJson.length();
                    List<DetailMetrics> details = new ArrayList<DetailMetrics>();
                    for (int i = 0; i < length; i++) {
                        JSONObject metricJson = detailMetricsJson.getJSONObject(i);
                        DetailMetrics metric = new DetailMetrics(metricJson);
                        details.add(metric);
                    }
                    metrics.put("details", details);
                }
            } catch (JSONException j) {
                SdkLogger.debug("InDetectionStateMetricGenerator", "loadGeneratorFields",
                        "Error occurred extracting inDetectionState metric field from JSON: " +
                                j.getMessage());
            }
        }
    }

    public final void resetMetrics() {
        this.metrics = new HashMap<>();
        writeToFile();
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        switch(action) {
            case "in_detection_event":
                DriveStateEvent driveStateEvent = intent.getParcelableExtra
                        ("in_detection_event");

                // Each event goes into two aggregates, its own source entry and "total", so
                // "total" sums every source. Both entries are created on first use.
                if (!metrics.containsKey(driveStateEvent.getSourceName())) {
                    metrics.put(driveStateEvent.getSourceName(), new InDetectionStateMetrics());
                }
                InDetectionStateMetrics metric = (InDetectionStateMetrics)
                        metrics.get(driveStateEvent.getSourceName());
                metric.update(driveStateEvent);

                if (!metrics.containsKey("total")) {
                    metrics.put("total", new InDetectionStateMetrics());
                }
                metric = (InDetectionStateMetrics) metrics.get("total");
                metric.update(driveStateEvent);

                if (!metrics.containsKey("details")) {
                    metrics.put("details", new ArrayList<DetailMetrics>());
                }
                // The raw cast is needed because map values are Object. The constructor also
                // stores details as an ArrayList, so the cast holds for loaded data.
                ArrayList<DetailMetrics> details = (ArrayList) metrics.get("details");
                details.add(new DetailMetrics(
                        driveStateEvent.duration,
                        driveStateEvent.nextState.name(),
                        driveStateEvent.nextStateReason,
                        driveStateEvent.previousActivityInDriveConfidence,
                        driveStateEvent.currentActivityInDriveConfidence));
                // The whole map is serialized after every event. If the write succeeds, a later
                // constructor reloads everything handled so far.
                writeToFile();
                break;
        }
    }

    @Override
    public void reset() {
        File file = new File(GallevoUtil.getSdkDirectory(context),
                "gallevo_inDetectionStateMetricFile");
        // Only the file is removed. The in-memory map is kept, so the next writeToFile writes its
        // contents again.
        if (!file.delete()) {
            SdkLogger.info("InDetectionStateMetricGenerator", "deleteMetricFile",
                    "Unable to delete file: " + file.getName());
        }
    }

    @Override
    public JSONObject toJson() {
        // Reading must come before clearing. The caller gets the file as last written, then the
        // map is emptied and an empty object is written, so each call returns only what arrived
        // since the previous call.
        JSONObject json = GallevoUtil.readJsonFile(context,
                "gallevo_inDetectionStateMetricFile");
        this.metrics = new HashMap<>();
        writeToFile();
        return json;
    }

    @Override
    public List<String> getEventNames() {
        return SUPPORTED_EVENTS;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.InDetectionState;
    }

    public final void writeToFile() {
        JSONObject json = new JSONObject();
        Iterator<String> reasons = metrics.keySet().iterator();
        while (reasons.hasNext()) {
            String reason = reasons.next();
            // Details are written as a JSON array under the same key, matching how the constructor
            // reads them back.
            if (reason.equals("details")) {
                List<DetailMetrics> details = (ArrayList<DetailMetrics>) metrics.get("details");
                JSONArray detailJsonArray = new JSONArray();
                for (DetailMetrics detail: details) {
                    JSONObject detailJson = new JSONObject();
                    try {
                        detailJson.put("duration", detail.duration);
                        detailJson.put("nextState", detail.nextState);
                        detailJson.put("nextStateReason", detail.nextStateReason);
                        detailJson.put("previousActivityInDriveConfidence",
                                detail.previousActivityInDriveConfidence);
                        detailJson.put("currentActivityInDriveConfidence",
                                detail.currentActivityInDriveConfidence);
                    } catch (JSONException j) {
                        SdkLogger.debug("InDetectionStateMetricGenerator", "writeToFile",
                                "Couldn't store metrics for: details: " + j.getMessage());
                    }

                    // The object is added even when a put failed, so an entry can lack its later
                    // fields.
                    detailJsonArray.put(detailJson);
                }

                try {
                    json.put("details", detailJsonArray);
                } catch (JSONException j) {
                    SdkLogger.debug("InDetectionStateMetricGenerator", "writeToFile",
                            "Couldn't store metrics for: details: " + j.getMessage());
                }

                continue;
            }
            JSONObject metric = ((InDetectionStateMetrics)metrics.get(reason)).toJson();
            // A failing entry stops the whole write: the file keeps its previous contents, and
            // later keys are not serialized.
            if (metric == null) {
                return;
            }

            try {
                json.put(reason, metric);
            } catch (JSONException j) {
                SdkLogger.debug("InDetectionStateMetricGenerator", "writeToFile",
                        "Couldn't store metrics for: " + reason + ": " + j.getMessage());
            }
        }
        // open file and write json object
        try {
            // Write errors are only logged and never rethrown, so callers cannot tell whether the
            // file changed.
            GallevoUtil.writeFile(context, "gallevo_inDetectionStateMetricFile",
                    json.toString().getBytes());
        } catch (FileNotFoundException f) {
            SdkLogger.debug("InDetectionStateMetricGenerator", "writeToFile",
                    "Error opening inDetectionState metric file: " + f.getMessage());
        } catch (IOException i) {
            SdkLogger.debug("InDetectionStateMetricGenerator", "writeToFile",
                    "Unable to close inDetectionState metric output stream: " + i.getMessage());
        }
    }

    /**
     * The constructor skips loading when this returns null.
     */
    public final JSONObject readFromFile() {
        return GallevoUtil.readJsonFile(context,
                "gallevo_inDetectionStateMetricFile");
    }
}
