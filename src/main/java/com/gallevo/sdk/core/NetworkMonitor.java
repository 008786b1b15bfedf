/*
 * Uploads stored debug data for the types the upload config enables. update() collects those type
 * names, reads every stored row through DebugDataStore and keeps the matching ones, then posts
 * them as JSON arrays in batches through the HTTP provider, signed with the SDK key of the stored
 * configuration. Each batch's rows are deleted only after the server answers 200. Nothing is read
 * or sent when no type is enabled, the device is offline or no configuration is stored.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.GallevoConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the debug data kept in the driver's database (metrics, diagnostics) to the debug-data
 * endpoint, for the debug data types the upload config enables, and removes what was accepted.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    private static final String URL = "https://sdk-api.example/v1/debug_data?encoding_format=gzjson";
    /**
     * Batches are cut from the filtered list by index, so 450 pending entries go out as entries 0
     * to 199, 200 to 399, and 400 to 449.
     */
    private static final int BATCH_SIZE = 200;

    public final Context context;
    public final DebugDataStore debugDataStore;

    /**
     * The DebugDataStore wraps the given database, and update() queries and deletes through that
     * same database.
     */
    public NetworkMonitor(Context context, SQLiteDatabase database) {
        this.context = context;
        this.debugDataStore = new DebugDataStore(database);
    }

    /**
     * Uploads the stored entries of the enabled types, oldest first, in batches; stops at the
     * first batch the server does not accept, which stays stored for the next run.
     */
    public void update(UploadSdkConfig uploadConfig) {
        List<String> enabledTypes = new ArrayList<>();
        // A null config, a null type list or entries with a null type leave the list empty, and
        // the check below then ends the run.
        if (uploadConfig != null && uploadConfig.enabledDebugDataTypesUploadConfig != null) {
            for (DebugDataTypeUploadConfig config : uploadConfig.enabledDebugDataTypesUploadConfig) {
                if (config.debugDataType != null) {
                    enabledTypes.add(config.debugDataType);
                }
            }
        }
        if (enabledTypes.isEmpty() || !GallevoUtil.isNetworkConnected(context)) {
            return;
        }
        GallevoConfiguration configuration =
                GallevoSharedPreferences.getInstance(context).getConfiguration();
        if (configuration == null) {
            return;
        }

        List<DebugDataStore.DebugEntry> pending = new ArrayList<>();
        // All stored rows are read and filtered in memory; rows of types that are not enabled are
        // neither sent nor deleted.
        for (DebugDataStore.DebugEntry entry : debugDataStore.readEntries(
                debugDataStore.database.rawQuery(DebugDataStore.SELECT_SQL, null))) {
            if (enabledTypes.contains(entry.type)) {
                pending.add(entry);
            }
        }

        for (int from = 0; from < pending.size(); from += BATCH_SIZE) {
            List<DebugDataStore.DebugEntry> batch =
                    pending.subList(from, Math.min(from + BATCH_SIZE, pending.size()));
            JSONArray body = new JSONArray();
            try {
                for (DebugDataStore.DebugEntry entry : batch) {
                    JSONObject item = new JSONObject();
                    item.put("type", entry.type);
                    item.put("key", entry.key);
                    item.put("value", entry.value);
                    body.put(item);
                }
            } catch (JSONException e) {
                ExceptionLogger.report(e);
                return;
            }
            TaggedBytes response = ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider)
                    .postLog("debugData", context, URL, configuration.getSdkKey(), body.toString());
            // Any status other than 200 also stops the later batches, while batches accepted
            // earlier in this run are already deleted.
            if (response.statusCode != 200) {
                SdkLogger.debug(TAG, "update", "Debug data upload failed with status: %d",
                        response.statusCode);
                return;
            }
            // Rows are matched by type and timestamp, the two values each entry carries into the
            // delete.
            for (DebugDataStore.DebugEntry entry : batch) {
                debugDataStore.database.delete("debugData", "type = ? AND timestamp = ?",
                        new String[]{entry.type, String.valueOf(entry.timestamp)});
            }
            SdkLogger.debug(TAG, "update", "Uploaded %d debug data entries", batch.size());
        }
    }
}
