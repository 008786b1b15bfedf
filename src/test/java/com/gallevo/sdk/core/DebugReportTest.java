/*
 * One test writes an INFO line through SdkLogger, flushes it and archives the INFO log file, then
 * asks for a debug report. It waits until debug_data/SdkLog.jsonl under the kept backend folder
 * contains that line. SdkTestState.reset runs at the start of the test and again in tearDown.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug report (GallevoImpl.sendDebugReport): the upload it starts also sends the log files
 * below the config's upload level.
 */
@RunWith(StandInRunner.class)
public class DebugReportTest {
  @Rule public SdkTestState.BackendStore kept = new SdkTestState.BackendStore();

  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  @Test
  public void aDebugReportUploadsTheLogsBelowTheUploadLevel() throws Exception {
    SdkTestState.reset();
    Context context = RuntimeEnvironment.getApplication();
    // Filled in before anything is logged, because the SDK's log writer takes its application
    // context from this field.
    GallevoContentProvider.appContext = context;
    SdkTestState.plugIn(context);
    SdkTestState.storeSetUpState(context, GallevoDriveDetectionMode.INSURANCE);
    SdkConfig.SdkConfigBuilder config = UploaderTaskTest.config(UploaderTaskTest.QUEUE);
    config.schemaVersion = 3;
    UploaderTaskTest.provision(context, config.build());
    SdkLogger.info("DebugReportTest", "report", "below the upload level");
    // Flushes the INFO line into current.txt, then archives that file so the report's upload can
    // send it.
    new LogFileManager().flush(LogSeverity.INFO);
    LogFileManager.compressAndArchive(new File(LogFileManager.getLogDir(
        context, UploaderTaskTest.DRIVER, LogSeverity.INFO), "current.txt"));

    File logs = new File(kept.getRoot(), "debug_data/SdkLog.jsonl");
    assertTrue(GallevoImpl.sendDebugReport(context).isSuccess());
    // The upload does not finish within sendDebugReport, so runUntil is given the condition to
    // wait for; the assertion after it fails if the line never arrived.
    SdkTestState.runUntil(() -> uploaded(logs).contains("below the upload level"));
    assertTrue(uploaded(logs).contains("below the upload level"));
  }

  private static String uploaded(File logs) {
    try {
      return new String(Files.readAllBytes(logs.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A file that is missing or unreadable reads as empty, so the wait condition stays false
      // until the upload writes the file.
      return "";
    }
  }
}
