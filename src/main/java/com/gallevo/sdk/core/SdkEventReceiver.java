/*
 * Feeds every local broadcast it is registered for to a fixed list of metric generators and, when
 * an intent arrives more than a day after the last flush, first writes their JSON into the debug
 * data store. The constructor builds one intent filter from all generators' event names and
 * registers it with the local broadcaster; the last flush time lives in shared preferences, where
 * -1 means unset.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives all the internal and external events with associated data and collects metrics
 * based on that.
 */
public class SdkEventReceiver extends BroadcastHandler {

  public final Context context;
  public final DataStore dataStore;
  public final GallevoSharedPreferences prefs;
  /**
   * When false, onReceive ignores intents, so neither flushing nor generator updates happen.
   */
  public boolean isActive = true;

  public List<ServiceCallbacks> handlers;

  public SdkEventReceiver(Context context, DataStore dataStore) {
    this.context = context;
    this.dataStore = dataStore;
    this.prefs = GallevoSharedPreferences.getInstance(this.context);
    // -1 marks no stored timestamp; seeding it with now starts the first one-day window at
    // construction.
    if (this.prefs.getLastSdkMetricTimestamp() == -1L) {
      this.prefs.setLastSdkMetricTimestamp(Clock.now());
    }

    this.handlers = createHandlers(context, dataStore);
    IntentFilter intentFilter = new IntentFilter();
    for (ServiceCallbacks serviceStats : handlers) {
      for (String eventName : serviceStats.getEventNames()) {
        intentFilter.addAction(eventName);
      }
    }

    register(LocalBroadcaster.getInstance(context), intentFilter);
  }

  public static List<ServiceCallbacks> createHandlers(Context context, DataStore dataStore) {
    List<ServiceCallbacks> handlers = new ArrayList<ServiceCallbacks>();
    handlers.add(new NetworkMetricGenerator(context));
    handlers.add(new InDetectionMetricGenerator(context));
    handlers.add(new GpsUsageMetricGenerator(context));
    handlers.add(new CpuMetricGenerator(context));
    handlers.add(new ActivityUsageMetricGenerator(dataStore));
    handlers.add(new JobSchedulerMetricGenerator(context));
    handlers.add(new TSMTransitionMetricGenerator(context));
    handlers.add(new DriveResumeMetricGenerator(context));
    handlers.add(new DiskUsageMetricGenerator(context));
    handlers.add(new PlayApiClientSuspendedMetricGenerator(context));
    handlers.add(new PublicApiMetricGenerator(context));
    return handlers;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!isActive) {
      return;
    }

    long currentTimestamp = Clock.now();
    long metricTimestamp = prefs.getLastSdkMetricTimestamp();
    if (metricTimestamp == -1L) {
      prefs.setLastSdkMetricTimestamp(currentTimestamp);
      metricTimestamp = currentTimestamp;
    }

    // Upload sdk metrics every 1 day.
    if (currentTimestamp - metricTimestamp > 86400000L) {
      // Reached only when strictly more than 86,400,000 ms have passed: a stored 0 with now at
      // 86,400,001 flushes, now at 86,400,000 does not.
      for (ServiceCallbacks metricSource : handlers) {
        JSONObject serviceMetrics = metricSource.toJson();
        // Generators returning null add no entry; each entry spans from the previous flush time to
        // now.
        if (serviceMetrics != null) {
          MetricType metricType = metricSource.getMetricType();
          JSONObject metricEntry = MetricsBuilder.buildCommonJson(
              prefs, metricTimestamp, currentTimestamp);
          try {
            // A failed put is swallowed, so the entry is still stored without metricType.
            metricEntry.put("metricType", metricType.value);
          } catch (JSONException e) {
          }
          dataStore.debugDataStore.insert(new DebugDataStore.DebugEntry(
              "SdkMetric", metricEntry, serviceMetrics, -1L));
        }
      }
      // Advanced only after all generators are written, so the next window starts at this intent's
      // time.
      prefs.setLastSdkMetricTimestamp(currentTimestamp);
    }

    // Runs after any flush, so the triggering intent counts toward the new window.
    for (ServiceCallbacks serviceStats : handlers) {
      serviceStats.handleIntent(intent);
    }
  }
}
