/*
 * Collects per-job scheduling metrics from job_event intents and keeps them as JSON in one file.
 * createJobEventIntent builds the intent whose extras handleIntent reads. handleIntent updates the
 * counts, the running latency average and the summed execution time under the job's normalized
 * tag, and rewrites the file after each event. toJson turns summed execution times into averages,
 * returns the collected object and starts a fresh empty one. Each call therefore reports only what
 * arrived since the previous one.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JobSchedulerMetricGenerator extends ServiceCallbacks
{
    /**
     * The event names this generator handles, matching the action of the intents built by
     * createJobEventIntent.
     */
    public static final List<String> TAGS = Collections.singletonList("job_event");

    private static final String REQUEST_TYPE_REQUIRED = "Required";
    private static final String REQUEST_TYPE_PREFERRED = "Preferred";
    private static final String REQUEST_TYPE_IMMEDIATE = "Immediate";

    private static final String averageExecutedTimeKey = "averageExecutionTime";

    public final Context context;
    public JSONObject metrics;

    public JobSchedulerMetricGenerator(Context context) {
        this.context = context;
        GallevoUtil.migrateFile(context, "gallevo_job_scheduler_metric_file");
        metrics = GallevoUtil.readJsonFile(context, "gallevo_job_scheduler_metric_file");
        // If the read yields null, collection starts from an empty object.
        if (metrics == null) {
            metrics = new JSONObject();
        }
    }


    public static Intent createJobEventIntent(String tag,
                                       long latencyMs,
                                       long executionDuration,
                                       boolean isImmediate)
    {
        // isPreferred is not put into the intent; handleIntent derives the request type from the
        // tag prefix instead.
        return new Intent("job_event")
                .putExtra("tag", tag)
                .putExtra("latency", latencyMs)
                .putExtra("isImmediate", isImmediate)
                .putExtra("executionDuration", executionDuration);
    }

    public static void flushMetricsToFile(Context context, JSONObject metrics) {
        // Writes the whole object each time. An IOException is reported and logged but not
        // rethrown, so the in-memory metrics are kept.
        try {
            GallevoUtil.writeFile(
                    context,
                    "gallevo_job_scheduler_metric_file",
                    metrics.toString().getBytes());
        } catch (IOException ioe) {
            ExceptionLogger.report(ioe);
            SdkLogger.debug(JobSchedulerMetricGenerator.class.getSimpleName(),
                    "flushMetricsToFile",
                    "Failed to write job scheduler metrics");

        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (!"job_event".equals(intent.getAction())) {
            return;
        }
        String tag = intent.getStringExtra("tag");
        // The prefix is stripped by its length: "gallevo_required_" is 17 characters and
        // "gallevo_" is 8. A tag with neither prefix is counted as Required.
        boolean isRequiredJob = tag.startsWith("gallevo_required_");
        String requestType = REQUEST_TYPE_REQUIRED;
        if (isRequiredJob) {
            tag = tag.substring(17);
        } else if (tag.startsWith("gallevo_")) {
            // preferred job
            requestType = REQUEST_TYPE_PREFERRED;
            tag = tag.substring(8);
        }
        // Lowercased after stripping, so gallevo_required_Upload and gallevo_upload share the key
        // upload but count under Required and Preferred respectively.
        tag = tag.toLowerCase(Locale.US);
        // sometimes for UploadJob, there is an immediate attribute
        // in which case, override the request Type
        if ("upload".equals(tag) &&
                intent.getBooleanExtra("isImmediate", false)) {
            requestType = REQUEST_TYPE_IMMEDIATE;
        }
        // A missing extra defaults to 0, which still counts as a run and pulls the latency average
        // down.
        long latencyMs = intent.getLongExtra("latency", 0);
        long executionDuration = intent.getLongExtra(
                "executionDuration", 0);

        try {
            JSONObject jobTypeObject = metrics.optJSONObject(tag);
            if (jobTypeObject == null) {
                jobTypeObject = new JSONObject();
                metrics.put(tag, jobTypeObject);
            }
            String countKey = "num" + requestType;
            // A new job type has no count, so optInt gives 0 and the first event sets the average
            // to its own latency.
            int curCount = jobTypeObject.optInt(countKey);
            int newCount = curCount + 1;
            jobTypeObject.put(countKey, newCount);

            String averageLatencyKey = "averageLatency" + requestType;
            long averageLatency = jobTypeObject.optLong(averageLatencyKey);
            // Running mean in long arithmetic, truncated at each step: with 2 prior runs averaging
            // 100 and a new latency of 105, (200 + 105) / 3 = 101.
            averageLatency = (averageLatency * curCount + latencyMs) / newCount;
            jobTypeObject.put(averageLatencyKey, averageLatency);

            // Kept as a plain sum across all request types; it becomes an average only when toJson
            // runs.
            jobTypeObject.put(averageExecutedTimeKey,
                    executionDuration + jobTypeObject.optLong(averageExecutedTimeKey));
            // Persisted after every event so the file holds the latest counts.
            flushMetricsToFile(context, metrics);
        } catch (JSONException e) {
            ExceptionLogger.report(e);
            SdkLogger.debug(JobSchedulerMetricGenerator.class.getSimpleName(),
                    "recordJobComplete",
                    "Unable to process metrics for job scheduler: " + e.getMessage());
        }

    }

    /**
     * For every job type, turns the summed execution time into an average over all
     * required, preferred and immediate runs.
     */
    private void calculateAverageExecutionTimeCounts() {
        final JSONObject metricSnapshot = metrics;
        Iterator<String> jobTypes = metricSnapshot.keys();
        while (jobTypes.hasNext()) {
            String jobType = jobTypes.next();
            try {
                JSONObject jobTypeObject = metricSnapshot.getJSONObject(jobType);
                int numRequired = jobTypeObject.optInt("numRequired", 0);
                int numPreferred = jobTypeObject.optInt("numPreferred", 0);
                int numImmediate = jobTypeObject.optInt("numImmediate", 0);

                int totalCount = numRequired + numPreferred + numImmediate;
                // Job types with no recorded runs or no execution time are left as they are.
                // Example: a sum of 900 with numRequired 2, numPreferred 1 and numImmediate 0
                // becomes 300.
                if (totalCount > 0 && jobTypeObject.has(averageExecutedTimeKey)) {
                    jobTypeObject.put(averageExecutedTimeKey,
                            jobTypeObject.getLong(averageExecutedTimeKey) / totalCount);
                }
            } catch (JSONException e) {
                SdkLogger.debug(JobSchedulerMetricGenerator.class.getSimpleName(),
                        "calculateAverageExecutionTimeCounts",
                        "unable to extract json object for job type: "  + e.getMessage());
            }
        }

    }

    @Override
    public void reset() {
        File jobSchedulerFile = new File(
                GallevoUtil.getSdkDirectory(context),
                "gallevo_job_scheduler_metric_file"
        );

        // Only the file is deleted; the in-memory metrics are untouched and are written back by
        // the next flush.
        if (!jobSchedulerFile.delete()) {
            SdkLogger.info(
                    JobSchedulerMetricGenerator.class.getSimpleName(),
                    "deleteMetricFile",
                    "Unable to delete file: " + jobSchedulerFile.getName()
            );
        }
    }


    @Override
    public JSONObject toJson() {
        JSONObject metricSnapshot;
        // Averaging changes metrics in place, so it must run before the object is handed out and
        // replaced.
        calculateAverageExecutionTimeCounts();
        metricSnapshot = metrics;
        metrics = new JSONObject();
        // The empty object is persisted so the file no longer holds the metrics just returned.
        flushMetricsToFile(context, metrics);
        return metricSnapshot;
    }



    @Override
    public List<String> getEventNames() {
        return TAGS;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.JobScheduler;
    }
}
