/*
 * Checks the log pipeline's files across two runtimes of the SDK, each provisioned with a
 * different application id in its SDK key. After each runtime a warning is logged and flushed at
 * WARN. The second runtime's header must archive the first runtime's file as a gzip file next to
 * "current.txt", and "current.txt" must then hold only the new header and the new entry.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log pipeline's files: one runtime per file, a new runtime's header archives the old file. */
@RunWith(RobolectricTestRunner.class)
public class LogFileManagerTest {
  private Context context;

  @Before
  public void setUp() {
    SdkTestState.reset();
    context = RuntimeEnvironment.getApplication();
    // The content provider keeps a static context, so it is pointed at this test's Application.
    GallevoContentProvider.appContext = context;
  }

  /** The application id in the first line (the header) of a log file. */
  private static String headerApplicationId(List<String> lines) throws Exception {
    return new JSONObject(lines.get(0)).getString(LogHeader.Field.APPLICATION_ID.key);
  }

  @Test
  public void entriesOfANewRuntimeGoToANewFileAfterArchivingTheOld() throws Exception {
    // The builder is kept so that the second runtime reuses the same config with only its SDK key
    // changed.
    SdkConfig.SdkConfigBuilder config = UploaderTaskTest.config(UploaderTaskTest.QUEUE);
    UploaderTaskTest.provision(context, config.build());
    SdkLogger.warn("LogFileManagerTest", "run", "from the first runtime");
    // The flush at WARN writes the pending warning to the WARN log directory.
    new LogFileManager().flush(LogSeverity.WARN);

    // The next runtime comes with another application (a new SDK key).
    Credentials.SdkKeyBuilder key = new Credentials.SdkKeyBuilder();
    // A key with only an application id, different from the first runtime's "app-1".
    key.applicationId = "app-2";
    config.sdkKey = SdkTestState.sdkKey(key.build());
    UploaderTaskTest.provision(context, config.build());
    SdkLogger.warn("LogFileManagerTest", "run", "from the second runtime");
    new LogFileManager().flush(LogSeverity.WARN);

    File dir = LogFileManager.getLogDir(context, UploaderTaskTest.DRIVER, LogSeverity.WARN);
    // Every file other than "current.txt" counts as an archive, and exactly one is expected: the
    // first runtime's file.
    File[] archived = dir.listFiles((d, name) -> !name.equals("current.txt"));
    assertEquals(1, archived.length);
    List<String> old;
    // Archives are gzip-compressed, so they are read through GZIPInputStream as UTF-8 lines.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new GZIPInputStream(new FileInputStream(archived[0])), StandardCharsets.UTF_8))) {
      old = reader.lines().collect(Collectors.toList());
    }
    List<String> current = Files.readAllLines(new File(dir, "current.txt").toPath());
    assertEquals("app-1", headerApplicationId(old));
    assertEquals("app-2", headerApplicationId(current));
    assertTrue(String.join("\n", old).contains("from the first runtime"));
    // Two lines means the header plus one entry, so the first runtime's entry did not carry over
    // into the new file.
    assertEquals(2, current.size());
    assertTrue(current.get(1).contains("from the second runtime"));
  }
}
