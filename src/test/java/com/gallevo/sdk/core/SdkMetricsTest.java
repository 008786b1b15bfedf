/*
 * Makes network calls against the running backend, moves the main-looper clock 25 hours forward,
 * and then scans the DataStore's debug entries for the NetworkUsage metric. The metric must show
 * two failed calls under the "auth" tag: the two made on the first day. The third call falls into
 * the next day, so it is not part of that metric.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SDK metrics: the network calls of a day are counted per tag and, once the day is over, kept as
 * an SdkMetric entry of the debug data that the upload job sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkMetricsTest {
  /**
   * An authentication URL on an example host; the backend answers it with a failure, and those
   * calls are what the metric counts.
   */
  static final String AUTH = "https://sdk-api.example/v6/authenticate_sdk?user_id=d&installation_id=i";

  @Rule public SdkTestState.BackendStore backend = new SdkTestState.BackendStore();

  private DataStore store;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
  }

  @After
  public void tearDown() {
    // The store is opened in the test body, so the test must set it before this runs.
    store.close();
  }

  @Test
  public void aDaysNetworkCallsAreKeptAsAMetric() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    UploaderTaskTest.provision(context, UploaderTaskTest.config(UploaderTaskTest.QUEUE).build());
    store = new DataStore(context, UploaderTaskTest.DRIVER);
    // The receiver is constructed for its effect on the store; the test keeps no reference to it.
    new SdkEventReceiver(context, store);

    // Two calls on the first day, both counted under the "auth" tag.
    HttpFunctions.get("auth", context, AUTH, "sdk-key");
    HttpFunctions.get("auth", context, AUTH, "sdk-key");
    // Lets the SDK thread record the calls before the clock moves.
    SdkTestState.idleSdkThread();
    // 25 hours is more than a day, so the next call closes the first day's counts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
    HttpFunctions.get("auth", context, AUTH, "sdk-key");
    SdkTestState.idleSdkThread();

    JSONObject network = null;
    // Reads every debug entry with the store's own query and keeps the last one whose key marks
    // NetworkUsage.
    for (DebugDataStore.DebugEntry entry :
        store.debugDataStore.readEntries(store.database.rawQuery(DebugDataStore.SELECT_SQL, null))) {
      if (entry.key.getInt("metricType") == MetricType.NetworkUsage.value) {
        network = entry.value;
      }
    }
    assertNotNull(network);
    JSONObject refused = network.getJSONObject("auth").getJSONObject("total").getJSONObject("failure");
    // 2 = the first day's two refused calls; the third call belongs to the day that is still open.
    assertEquals(2, refused.getInt("numCalls"));
  }
}
