/*
 * Counts how often each public API method is called and keeps the counts in a JSON file.
 * sendPublicApiEvent broadcasts a local "publicApiEvent" intent carrying the method name.
 * handleIntent reacts to that action by reading the file, adding one to that method's "total", and
 * writing the file back. toJson returns the stored counts and then deletes the file, so each
 * report covers calls made since the previous one. reset also deletes the file.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PublicApiMetricGenerator stores the call count of
 * the public api methods passed to the Sdk.
 */
public class PublicApiMetricGenerator extends ServiceCallbacks {

    public Context context;

    /**
     * The one action this generator registers for through getEventNames; handleIntent ignores any
     * other action.
     */
    public static final List<String> publicApiEventActions = Collections.singletonList("publicApiEvent");

    public PublicApiMetricGenerator(Context context) {
        this.context = context;
        GallevoUtil.migrateFile(context, "gallevo_public_api_metrics");
    }

    public static void sendPublicApiEvent(Context context, String methodName) {
        Intent intent = new Intent("publicApiEvent")
          .putExtra("methodName", methodName);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }


    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("publicApiEvent".equals(intent.getAction())) {
            String methodName = intent.getStringExtra("methodName");
            // For example, {"start":{"total":2}} with an event for "start" becomes
            // {"start":{"total":3}}, and an event for "stop" adds {"stop":{"total":1}}.
            JSONObject metricJson = GallevoUtil.readJsonFile(context, "gallevo_public_api_metrics");
            if (metricJson == null) {
                // No stored metrics yet, start a new JSONObject
                metricJson = new JSONObject();
            }
            JSONObject metricObject = new JSONObject();
            try {
                if(metricJson.has(methodName)) {
                    metricObject = metricJson.getJSONObject(methodName);
                    int counts = metricObject.getInt("total")+ 1;
                    metricObject.put("total", counts);
                } else {
                    metricObject.put("total", 1);
                }
                metricJson.put(methodName, metricObject);
                // Rewrites the whole file with every method's counts, not just the one that
                // changed.
                GallevoUtil.writeFile(context, "gallevo_public_api_metrics", metricJson.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                SdkLogger.debug("PublicApiMetricGenerator", "writeToFile", MessageUtil.appendMessage(ex, MessageUtil.newStringBuilder("Unable to add metric fields to the JSON Object: ")));
            } catch (IOException ex) {
                SdkLogger.debug("PublicApiMetricGenerator", "writeToFile", MessageUtil.appendMessage(ex, MessageUtil.newStringBuilder("Unable to write metric to file: ")));
            }
        }
    }

    private void deleteMetricFile() {
        final File metricFile = new File(GallevoUtil.getSdkDirectory(context), "gallevo_public_api_metrics");
        // File.delete also returns false when the file does not exist, so deleting with no stored
        // metrics logs the message too.
        boolean successfullyDeleted = metricFile.delete();
        if(!successfullyDeleted) {
            SdkLogger.info("PublicApiMetricGenerator", "deleteMetricFile",
                    MessageUtil.concat("Unable to delete file: ", metricFile.getName()));
        }
    }

    @Override
    public void reset() {
        deleteMetricFile();
    }

    @Override
    public List<String> getEventNames() {
        return publicApiEventActions;
    }

    @Override
    public JSONObject toJson() {
        // Reads before deleting, so the returned counts are the last ones stored and the next
        // event starts a fresh file.
        JSONObject metricJson = GallevoUtil.readJsonFile(context, "gallevo_public_api_metrics");
        deleteMetricFile();
        return metricJson;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.PublicApiInstrumentation;
    }
}
