/*
 * Runs the SDK's upload job against backends that keep what they receive as files under the rule's
 * root folder: SQS messages under sqs/gallevo and debug-data records as JSONL files under
 * debug_data. setUp stores a config and driver in shared preferences and installs a DataStore as
 * the global instance. The helpers build that config, make GPS points and decode sent messages
 * back into DataPackets. One test schedules the job through WorkManager and checks packets,
 * watermarks, log archives and debug entries; the other runs UploaderTask directly against a queue
 * that refuses the send.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import androidx.work.Data;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.services.GallevoWorker.TaskOutcome;
import com.gallevo.sdk.utilities.GallevoContentProvider;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload job against the backend stand-ins: data points go to the SQS queue through the
 * code's Uploader, log files and debug data to the debug-data endpoint through HttpFunctions.
 */
@RunWith(StandInRunner.class)
public class UploaderTaskTest {
  /**
   * The driver that both the stored configuration and the test's DataStore are keyed to.
   */
  static final String DRIVER = "driver-7";
  static final String QUEUE = "https://queue.sqs.example/000000000000/gallevo";

  /**
   * Its root folder holds what the backends received; sentPackets and the debug_data checks read
   * from it.
   */
  @Rule public SdkTestState.BackendStore kept = new SdkTestState.BackendStore();

  private Context context;
  private DataStore store;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
    context = RuntimeEnvironment.getApplication();
    // The content provider's static context is set before the config is provisioned and the store
    // opened.
    GallevoContentProvider.appContext = context;
    SdkTestState.plugIn(context);
    provision(context, config(QUEUE).build());
    // This store becomes the global DataStore.instance; the first test writes to the SDK
    // instance's store instead.
    store = new DataStore(context, DRIVER);
    DataStore.instance = store;
  }

  @After
  public void tearDown() {
    store.close();
  }

  /**
   * A config enabling uploads of GPS (and the other types) to the queue and of SdkMetric debug
   * data, logs saved from Debug, sent from Warn.
   */
  static SdkConfig.SdkConfigBuilder config(String queueUrl, DataType... others)
      throws IOException {
    // The key carries the AWS credentials, the region and the queue URL the uploader sends to.
    Credentials.SdkKeyBuilder key = new Credentials.SdkKeyBuilder();
    key.applicationId = "app-1";
    key.awsAccessKey = "AKIDSTANDIN";
    key.awsSecretKey = "stand-in-secret";
    key.awsRegion = "us-east-1";
    key.sqsUrl = queueUrl;

    DataTypeUploadConfig.DataTypeUploadConfigBuilder gps =
        new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
    // GPS is always the first enabled type; extra types are appended after it in argument order,
    // with no check for duplicates.
    gps.dataType = DataType.GPS;
    DebugDataTypeUploadConfig.Builder metric = new DebugDataTypeUploadConfig.Builder();
    metric.debugDataType = "SdkMetric";
    UploadSdkConfig.UploadSdkConfigBuilder upload = new UploadSdkConfig.UploadSdkConfigBuilder();
    // Wrapped in an ArrayList because Arrays.asList is fixed-size, and the add below would throw
    // UnsupportedOperationException.
    upload.enabledTypesUploadConfig = new ArrayList<>(Arrays.asList(gps.build()));
    for (DataType type : others) {
      DataTypeUploadConfig.DataTypeUploadConfigBuilder other =
          new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
      other.dataType = type;
      upload.enabledTypesUploadConfig.add(other.build());
    }
    // Only SdkMetric debug data is enabled, so SdkDiagnostic entries are expected to stay in the
    // store.
    upload.enabledDebugDataTypesUploadConfig = Arrays.asList(metric.build());
    SdkLogConfig.Builder log = new SdkLogConfig.Builder();
    // Debug and above are saved to log files and Warn and above are uploaded, so INFO logs stay
    // local.
    log.saveLevel = LogLevel.Debug;
    log.uploadLevel = LogLevel.Warn;
    SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
    config.sdkKey = SdkTestState.sdkKey(key.build());
    config.upload = upload.build();
    config.sdkLogConfig = log.build();
    config.misc = new MiscSdkConfig.MiscSdkConfigBuilder().build();
    // The builder is returned unbuilt so a caller can still change fields, as the first test does
    // with schemaVersion.
    return config;
  }

  /** The stored set-up state: the config and the driver, as a set-up SDK keeps them. */
  static void provision(Context context, SdkConfig config) throws IOException {
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    // The config is stored serialised through SdkConfigTest.toBytes, alongside an AUTO_ON
    // configuration and the same driver id.
    prefs.setSdkConfigBytes(SdkConfigTest.toBytes(config));
    prefs.setConfiguration(
        new GallevoConfiguration("sdk-key", DRIVER, GallevoDriveDetectionMode.AUTO_ON));
    prefs.setDriverId(DRIVER);
  }

  static GPS gps(long timestamp) {
    // Only the timestamp and coordinates are set; every other field keeps its default.
    GPS gps = new GPS();
    gps.timestamp = timestamp;
    gps.latitude = 37.77;
    gps.longitude = -122.42;
    return gps;
  }

  /** The messages the SQS stand-in kept, decoded as the data packets the uploader built. */
  static List<DataPacket> sentPackets(File kept) throws IOException {
    // listFiles returns null when the directory is missing, which here means nothing was sent.
    File[] files = new File(kept, "sqs/gallevo").listFiles();
    if (files == null) {
      return Collections.emptyList();
    }
    // Sorted by file name so the returned order is stable from run to run.
    Arrays.sort(files);
    DataPacket[] packets = new DataPacket[files.length];
    for (int i = 0; i < files.length; i++) {
      BufferTransport transport = new BufferTransport();
      // Each file holds one Base64 message body; its decoded bytes are read back into a DataPacket
      // with Thrift's binary protocol.
      transport.write(Base64.decode(Files.readAllBytes(files[i].toPath()), Base64.DEFAULT));
      packets[i] = DataPacket.SERIALIZER.read(new BinaryProtocol(transport));
    }
    return Arrays.asList(packets);
  }

  /**
   * Behind a stored set-up state, an upload work run by WorkManager and GallevoWorker analyses the
   * ended trip and uploads it with the fixes, the log files and the debug data.
   */
  @Test
  public void uploadsDataLogsAndDebugDataToTheBackend() throws Exception {
    // The set-up state is stored first, and its config is then replaced by one that also enables
    // TripSummary, with schema version 3.
    SdkTestState.storeSetUpState(context, GallevoDriveDetectionMode.INSURANCE);
    SdkConfig.SdkConfigBuilder config = config(QUEUE, DataType.TripSummary);
    config.schemaVersion = 3;
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    prefs.setSdkConfigBytes(SdkConfigTest.toBytes(config.build()));
    String driver = prefs.getDriverId();
    // Data goes into the SDK instance's store, which the scheduled job reads, not into the test's
    // own store.
    DataStore sdkStore = GallevoImpl.getInstance(context).getDataStore();
    sdkStore.insert(gps(1_000L));
    sdkStore.insert(gps(2_000L));
    // An ENDED trip spanning both points, which the job must analyse before uploading.
    Trip trip = new Trip();
    trip.timestamp = 1_000L;
    trip.timestampEnd = 2_000L;
    trip.state = Trip.TripState.ENDED;
    sdkStore.updateTrip(trip);
    // One ERROR line and one INFO line are flushed and archived in their own severity folders;
    // only the ERROR archive is at or above the Warn upload level.
    SdkLogger.error("UploaderTaskTest", "upload", "a warning for the backend");
    SdkLogger.info("UploaderTaskTest", "upload", "below the upload level");
    new LogFileManager().flush(LogSeverity.ERROR);
    new LogFileManager().flush(LogSeverity.INFO);
    File logDir = LogFileManager.getLogDir(context, driver, LogSeverity.ERROR);
    LogFileManager.compressAndArchive(new File(logDir, "current.txt"));
    File infoDir = LogFileManager.getLogDir(context, driver, LogSeverity.INFO);
    LogFileManager.compressAndArchive(new File(infoDir, "current.txt"));
    // One debug entry of each type; only SdkMetric is enabled for upload.
    sdkStore.debugDataStore.insert(new DebugDataStore.DebugEntry("SdkMetric",
        new JSONObject().put("metricType", 14), new JSONObject().put("total", 1), 0L));
    sdkStore.debugDataStore.insert(new DebugDataStore.DebugEntry("SdkDiagnostic",
        new JSONObject().put("check", 1), new JSONObject().put("ok", true), 0L));

    // Upload work is scheduled with zero delay; the run counts as complete once the last-upload
    // timestamp has been set.
    WorkScheduler.getInstance(context).scheduleWork(WorkScheduler.JobType.UPLOAD.getTag(), 0,
        null, Data.EMPTY, false);
    SdkTestState.runUntil(() -> prefs.getLastUploadJobTimestamp() > 0);

    List<DataPacket> packets = sentPackets(kept.getRoot());
    // The GPS packet comes first, then TripSummary; the GPS watermark moves to 2000, the timestamp
    // of the last point sent.
    assertEquals(2, packets.size());
    assertEquals(DataType.GPS, packets.get(0).dataType);
    assertEquals(driver, packets.get(0).driverId);
    assertEquals(DataType.TripSummary, packets.get(1).dataType);
    assertEquals(Trip.TripState.ANALYZED, sdkStore.findByTimestamp(Trip.class, 1_000L).state);
    assertEquals(2_000L, sdkStore.getClientSnapshot().getUploadWatermark(DataType.GPS));

    List<String> logs = Files.readAllLines(new File(kept.getRoot(), "debug_data/SdkLog.jsonl").toPath(),
        StandardCharsets.UTF_8);
    assertEquals(1, logs.size());
    JSONObject logKey = new JSONObject(logs.get(0)).getJSONObject("key");
    assertEquals(driver, logKey.getString("driver_id"));
    assertEquals(LogSeverity.ERROR.getLevel(), logKey.getInt("level"));
    assertTrue(logs.get(0).contains("a warning for the backend"));
    // Uploaded ERROR archives carry the uploaded_ prefix, so the folder holds only those and the
    // current file; the INFO folder must contain none.
    for (String name : logDir.list()) {
      assertTrue(name, name.equals("current.txt") || name.startsWith("uploaded_"));
    }
    for (String name : infoDir.list()) {
      assertFalse(name, name.startsWith("uploaded_"));
    }

    assertTrue(new File(kept.getRoot(), "debug_data/SdkMetric.jsonl").exists());
    assertFalse(new File(kept.getRoot(), "debug_data/SdkDiagnostic.jsonl").exists());
    List<DebugDataStore.DebugEntry> left = sdkStore.debugDataStore.readEntries(
        sdkStore.database.rawQuery(DebugDataStore.SELECT_SQL, null));
    // Uploaded metrics are gone; diagnostics (the test's and the settings check's) stay.
    assertFalse(left.isEmpty());
    assertTrue(left.stream().allMatch(entry -> "SdkDiagnostic".equals(entry.type)));
  }

  @Test
  public void aRefusedSendLeavesTheDataForTheNextRun() throws Exception {
    // Replaces the setUp config with one naming a queue that refuses the send.
    provision(context, config("https://queue.sqs.example/000000000000/no.such-queue").build());
    store.insert(gps(1_000L));

    // Runs the task directly, without WorkManager, under a fresh coroutine Job.
    TaskOutcome outcome = new UploaderTask(context).runJob(JobKt.Job(null));

    // A refused send asks for a retry, keeps the GPS watermark at 0 and leaves no message, so the
    // point is still pending for a later run.
    assertEquals(TaskOutcome.RETRY, outcome);
    assertEquals(0L, store.getClientSnapshot().getUploadWatermark(DataType.GPS));
    assertTrue(sentPackets(kept.getRoot()).isEmpty());
  }
}
