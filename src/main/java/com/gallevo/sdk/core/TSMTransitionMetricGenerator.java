/*
 * Counts trip state machine transitions, keyed first by the state entered and then by the state
 * left, and keeps the counts in a JSON file in the SDK directory. The constructor loads any counts
 * already in that file. handleIntent adds one per transition event and rewrites the whole file.
 * toJson returns the file's contents, then clears both the memory map and the file. writeToFile
 * keeps the file in step with the map after each change, while reset deletes only the file.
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

public class TSMTransitionMetricGenerator extends ServiceCallbacks {

    /**
     * The single action this generator handles; handleIntent checks for the same string and also
     * uses it as the extra key that holds the StateChange.
     */
    public static final List<String> EVENT_NAMES =
            Collections.singletonList("trip_state_machine_transition_event");

    public Context context;
    /**
     * The outer key is the to-state name and the inner key is the from-state name; the file keeps
     * the same nesting, with each leaf an object such as {"count": 3}.
     */
    public Map<String, Map<String, TransitionMetric>> metrics;

    public TSMTransitionMetricGenerator(final Context context) {
        this.context = context;

        GallevoUtil.migrateFile(context, "gallevo_TSMTransitionMetricFile");

        metrics = new HashMap<String, Map<String, TransitionMetric>>();
        // With no file yet, an empty one is written at once so that later reads find valid JSON;
        // otherwise the stored counts are loaded.
        if (!new File(GallevoUtil.getSdkDirectory(this.context),
                "gallevo_TSMTransitionMetricFile").exists()) {
            resetAndWrite();
        } else {
            final JSONObject json = readFromFile();

            // When readFromFile returns null, metrics stays the empty map created above.
            if (json == null) {
                return;
            }

            // A JSONException stops loading: to-states already put remain, and the one being
            // parsed when it failed is dropped.
            try {
                Iterator<String> it = json.keys();

                while (it.hasNext()) {
                    final String metricLabel = it.next();
                    final Map<String, TransitionMetric> currentMetric =
                            new HashMap<String, TransitionMetric>();

                    final JSONObject transitions = json.getJSONObject(metricLabel);

                    final Iterator<String> nestedIt = transitions.keys();

                    while(nestedIt.hasNext()) {
                        final String nestedKey = nestedIt.next();
                        currentMetric.put(nestedKey, new TransitionMetric(
                                transitions.getJSONObject(nestedKey)));
                    }

                    metrics.put(metricLabel, currentMetric);
                }

            } catch (final JSONException e) {
                SdkLogger.debug("TSMTransitionMetricGenerator", "loadGeneratorFields",
                        MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("Error occurred extracting gps usage metric " +
                                "field from JSON: ")));
            }
        }
    }

    public final void resetAndWrite() {
        metrics = new HashMap<String, Map<String,
                TransitionMetric>>();
        writeToFile();
    }

    @Override
    public void handleIntent(final Intent intent) {
        if (intent.getAction().equals("trip_state_machine_transition_event")) {
            final StateChange stateChange =
                    intent.getParcelableExtra(
                            "trip_state_machine_transition_event");

            // Create the map for the toState if it didn't exist
            if (!metrics.containsKey(stateChange.getToName())) {
                final Map<String, TransitionMetric> newEntry = new HashMap<String, TransitionMetric>();
                newEntry.put(stateChange.getFromName(), new TransitionMetric());
                metrics.put(stateChange.getToName(), newEntry);

            } else {
                final Map<String, TransitionMetric> nestedMap =
                        metrics.get(stateChange.getToName());
                if (!nestedMap.containsKey(stateChange.getFromName())) {
                    nestedMap.put(stateChange.getFromName(), new TransitionMetric());
                }
            }
            // Both maps exist by now, so this lookup finds the entry; for example, two events from
            // X to Y and one from Z to Y leave Y's map holding X with count 2 and Z with count 1.
            metrics.get(stateChange.getToName()).get(stateChange.getFromName()).count++;

            // The file is rewritten on every counted event, so it follows the in-memory counts as
            // long as writeToFile completes.
            writeToFile();
        }
    }

    // Remove the TSM transition metrics file
    @Override
    public void reset() {
        // Only the file is deleted; the in-memory counts stay, so the next writeToFile recreates
        // the file with them.
        final File metricFile = new File(
                GallevoUtil.getSdkDirectory(context), "gallevo_TSMTransitionMetricFile");

        if (!metricFile.delete()) {
            SdkLogger.info("TSMTransitionMetricGenerator", "deleteMetricFile",
                    "Unable to delete file: " + metricFile.getName());
        }
    }

    // Return the TSM transition metrics and reset the object
    @Override
    public JSONObject toJson() {
        // Reads from the file rather than from memory, and must run before the clear below, which
        // overwrites the file with an empty object.
        final JSONObject data = GallevoUtil
                .readJsonFile(context, "gallevo_TSMTransitionMetricFile");
        metrics = new HashMap<String, Map<String,
                TransitionMetric>>();
        writeToFile();
        return data;
    }

    @Override
    public List<String> getEventNames() {
        return EVENT_NAMES;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.TripStateMachineTransition;
    }

    // Persist the TSM transition metrics to the file
    public final void writeToFile() {
        final JSONObject json = new JSONObject();
        for (final String toState : metrics.keySet()) {
            final Map<String, TransitionMetric> entry = metrics.get(toState);

            final JSONObject entryJSON = new JSONObject();
            for (final String fromState : entry.keySet()) {
                final JSONObject intermediateJSON;

                // If any leaf cannot be serialized, the method returns here without writing, and
                // the previous file contents stay in place.
                if ((intermediateJSON = entry.get(fromState).toJson()) == null) {
                    return;
                }

                // A failed put drops only this from-state; the rest of the map is still written.
                try {
                    entryJSON.put(fromState, intermediateJSON);
                } catch (final JSONException e) {
                    SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
                            MessageUtil.appendMessage(e,
                                    new StringBuilder("Couldn't store metrics for: " + fromState + ": ")));
                }
            }

            try {
                json.put(toState, entryJSON);
            } catch (final JSONException e) {
                SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
                        MessageUtil.appendMessage(e,
                                new StringBuilder("Couldn't store metrics for: " + toState + ": ")));
            }
        }

        try {
            GallevoUtil.writeFile(context,
                    "gallevo_TSMTransitionMetricFile", json.toString().getBytes());
        } catch (FileNotFoundException ex) {
            SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
                    "Error opening state change metric file: " + ex.getMessage());
        } catch (IOException ex) {
            SdkLogger.debug("TSMTransitionMetricGenerator", "writeToFile",
                    MessageUtil.appendMessage(ex,
                            MessageUtil.newStringBuilder("Unable to close state change metric output stream: ")));
        }
    }

    // Retrieve the TSM transition metrics data from the file
    public final JSONObject readFromFile() {
        return GallevoUtil.readJsonFile(context, "gallevo_TSMTransitionMetricFile");
    }

    private static class TransitionMetric {
        public int count;

        public TransitionMetric() {
            count = 0;
        }

        /**
         * When the count key is missing or is not an int, count keeps the default 0 and the error
         * is only logged.
         */
        private TransitionMetric(final JSONObject object) {
            try {
                count = object.getInt("count");
            } catch (final JSONException e) {
                SdkLogger.debug("TSMTransitionMetrics", "<init>",
                        MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("Couldn't extract field from JSON object when" +
                                " creating metric: ")));
            }
        }

        public final JSONObject toJson() {
            final JSONObject result = new JSONObject();

            try {
                result.put("count", count);
            } catch (final JSONException e) {
                SdkLogger.debug("TSMTransitionMetrics", "toJson",
                        MessageUtil.appendMessage(e, MessageUtil.newStringBuilder("Exception occurred when trying to convert " +
                                "gpsUsage metrics to JSON: ")));
                // A null result makes writeToFile abandon the whole write.
                return null;
            }

            return result;
        }
    }
}
