/*
 * A single Robolectric test runs CleanUpTask once over a log folder and a store prepared with
 * known ages, then checks exactly which files and GPS points remain. It reuses UploaderTaskTest's
 * config, provisioning and GPS helpers, so the driver and queue come from there. tearDown closes
 * the store.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.services.GallevoWorker.TaskOutcome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily cleanup job: log files past their retention or count, and stored data past its
 * retention, but never data not uploaded yet.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanUpTaskTest {
  private DataStore store;

  @After
  public void tearDown() {
    store.close();
  }

  @Test
  public void prunesLogFilesAndUploadedDataPastRetention() throws Exception {
    SdkTestState.reset();
    Context context = RuntimeEnvironment.getApplication();
    SdkConfig.SdkConfigBuilder config = UploaderTaskTest.config(UploaderTaskTest.QUEUE);
    SdkLogConfig.Builder log = new SdkLogConfig.Builder();
    log.maxRetentionFiles = (short) 10; // two files per severity
    config.sdkLogConfig = log.build();
    config.datastoreConfig = new DatastoreConfig.Builder().build(); // 3 days outside trips
    UploaderTaskTest.provision(context, config.build());
    store = new DataStore(context, UploaderTaskTest.DRIVER);

    long now = Clock.now();
    long day = TimeUnit.DAYS.toMillis(1);
    store.insert(UploaderTaskTest.gps(now - 10 * day));
    store.insert(UploaderTaskTest.gps(now - 9 * day));
    store.insert(UploaderTaskTest.gps(now - TimeUnit.HOURS.toMillis(1)));
    ClientSnapshot snapshot = store.getClientSnapshot();
    // The watermark at now minus 10 days marks only the 10-day point as uploaded. Both old points
    // are past the 3-day retention, but only the 10-day one may be deleted; the 9-day point stays
    // because it is not uploaded yet.
    snapshot.setUploadWatermark(DataType.GPS, now - 10 * day);
    snapshot.timestamp = now;
    store.saveSnapshot(snapshot);

    File logDir = LogFileManager.getLogDir(context, UploaderTaskTest.DRIVER, LogSeverity.WARN);
    logDir.mkdirs();
    // Eight files of 100 bytes each in the WARN folder. The test expects only current.txt and the
    // two newest dated files to stay. The uploaded_ file, the 40-, 4- and 3-day files, and
    // notes.log must all be removed.
    for (String name : new String[] {"current.txt", "uploaded_" + (now - day) + ".txt",
        (now - 40 * day) + ".txt", (now - 4 * day) + ".txt", (now - 3 * day) + ".txt",
        (now - 2 * day) + ".txt", (now - day) + ".txt", "notes.log"}) {
      Files.write(new File(logDir, name).toPath(), new byte[100]);
    }

    // JobKt.Job(null) creates a new coroutine Job with no parent for runJob to run under.
    TaskOutcome outcome = new CleanUpTask(context, store).runJob(JobKt.Job(null));

    assertEquals(TaskOutcome.SUCCESS, outcome);
    List<String> left = new ArrayList<>(Arrays.asList(logDir.list()));
    // Sorted as strings: the millisecond names all have the same number of digits, so they sort
    // oldest first, and digits sort before the c of current.txt.
    left.sort(null);
    assertEquals(Arrays.asList((now - 2 * day) + ".txt", (now - day) + ".txt", "current.txt"), left);
    List<Long> kept = new ArrayList<>();
    for (GPS gps : store.getGpsPoints(0L, now, -1)) {
      kept.add(gps.timestamp);
    }
    assertEquals(Arrays.asList(now - 9 * day, now - TimeUnit.HOURS.toMillis(1)), kept);
  }
}
