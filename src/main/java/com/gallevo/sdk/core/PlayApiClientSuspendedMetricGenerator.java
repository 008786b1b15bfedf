/*
 * Records Play API client suspension events as JSON in an SDK file and hands them over as a
 * metric. createSuspensionIntent builds the intent that handleIntent consumes; handleIntent reads
 * the file, adds one record under "details" and writes it back. toJson returns the stored content
 * and overwrites the file with a placeholder, while reset deletes the file. getEventNames and
 * getMetricType tell the caller which action to route here and which metric this is.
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

public class PlayApiClientSuspendedMetricGenerator extends ServiceCallbacks {
    public Context context;
    /**
     * The one action handled; it must match the string used in createSuspensionIntent and
     * handleIntent.
     */
    public static final List<String> SUSPENSION_EVENT_ACTIONS = Collections.singletonList("playApiClientSuspensionEvent");

    public PlayApiClientSuspendedMetricGenerator(Context context) {
        this.context = context;
        GallevoUtil.migrateFile(context, "gallevo_play_api_client_suspended_metrics");
    }

    public static Intent createSuspensionIntent(int cause, long suspensionTimestamp, String clientType) {
        return new Intent("playApiClientSuspensionEvent").putExtra("cause", cause).putExtra("suspensionTimestamp", suspensionTimestamp).putExtra("clientType", clientType);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents with any other action are ignored.
        if (intent.getAction().equals("playApiClientSuspensionEvent")) {
            // Missing extras are recorded as -1 for cause and timestamp and null for clientType.
            int intExtra = intent.getIntExtra("cause", -1);
            long longExtra = intent.getLongExtra("suspensionTimestamp", -1L);
            String stringExtra = intent.getStringExtra("clientType");
            JSONObject readJsonFile = GallevoUtil.readJsonFile(this.context, "gallevo_play_api_client_suspended_metrics");
            // No file, or one that could not be read as JSON, starts a fresh record set.
            if (readJsonFile == null) {
                readJsonFile = new JSONObject();
            }
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("cause", intExtra);
                jSONObject.put("suspensionTimestamp", longExtra);
                jSONObject.put("clientType", stringExtra);
                // JSONObject.accumulate stores the first record as a plain object; a second one
                // turns "details" into a two-element array, and later ones are appended to it.
                readJsonFile.accumulate("details", jSONObject);
                GallevoUtil.writeFile(this.context, "gallevo_play_api_client_suspended_metrics", readJsonFile.toString().getBytes());
            } catch (JSONException e) {
                SdkLogger.debug("PlayApiClientSuspendedMetricGenerator", "writeToFile",
                        MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("Unable to add metric fields to the object: ")));
            } catch (IOException e2) {
                SdkLogger.debug("PlayApiClientSuspendedMetricGenerator", "writeToFile",
                        MessageUtil.appendMessage(e2, MessageUtil.newStringBuilder("Unable to write metric to file: ")));
            }
        }
    }

    @Override
    public void reset() {
        File file = new File(GallevoUtil.getSdkDirectory(this.context), "gallevo_play_api_client_suspended_metrics");
        // File.delete also returns false when the file does not exist, so this log line also
        // appears after a reset with nothing stored.
        if (!file.delete()) {
            StringBuilder sb = MessageUtil.newStringBuilder("Unable to delete file: ");
            sb.append(file.getName());
            SdkLogger.info("PlayApiClientSuspendedMetricGenerator", "deleteMetricFile", sb.toString());
        }
    }

    // Returns the stored metrics and resets the file to an empty record.
    @Override
    public JSONObject toJson() {
        JSONObject readJsonFile = GallevoUtil.readJsonFile(this.context, "gallevo_play_api_client_suspended_metrics");
        JSONObject jSONObject = new JSONObject();
        try {
            // This placeholder is stored as a plain object, so the next handleIntent turns
            // "details" into an array whose first element is this empty object.
            jSONObject.accumulate("details", new JSONObject());
            GallevoUtil.writeFile(this.context, "gallevo_play_api_client_suspended_metrics", jSONObject.toString().getBytes());
        } catch (JSONException | IOException unused) {
        }
        // Null when no readable file existed.
        return readJsonFile;
    }

    @Override
    public List<String> getEventNames() {
        return SUSPENSION_EVENT_ACTIONS;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.PlayApiClient;
    }
}
