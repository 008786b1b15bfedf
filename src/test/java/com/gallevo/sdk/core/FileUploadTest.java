/*
 * Runs the public bulk upload with a provisioned config and checks what reaches the local
 * backend's upload area: a zip holding the error log, the preferences file and the driver's
 * database. A log entry is written and flushed and a GPS point inserted first, so each of these
 * exists on disk. The start intent Robolectric recorded is then used to build the upload service,
 * to check the notification it puts in the foreground, and a stop of that same service is looked
 * for.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.services.FileUploaderService;
import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bulk debug upload (public API uploadAllGallevoData): the SDK's log folder, its preferences
 * and its databases go to the file-upload endpoint while a foreground notification is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
  /**
   * Backend root; uploads land under uploads/ and the driver id inside it.
   */
  @Rule public SdkTestState.BackendStore kept = new SdkTestState.BackendStore();

  private DataStore store;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
  }

  @After
  public void tearDown() {
    // The test opens the store, so it is closed here.
    store.close();
  }

  @Test
  public void uploadsLogsPreferencesAndDatabases() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    GallevoContentProvider.appContext = context;
    UploaderTaskTest.provision(context, UploaderTaskTest.config(UploaderTaskTest.QUEUE).build());
    store = new DataStore(context, UploaderTaskTest.DRIVER);
    // One GPS point, so the driver's database exists as a file to upload.
    store.insert(UploaderTaskTest.gps(1_000L));
    SdkLogger.error("FileUploadTest", "upload", "in the zipped log folder");
    // Flushes the logged error to the ERROR log folder's current file, the entry the zip is
    // checked for.
    new LogFileManager().flush(LogSeverity.ERROR);

    Notification notification = new Notification.Builder(context, "uploads").build();
    AtomicReference<Result> result = new AtomicReference<>();
    GallevoImpl.uploadAllGallevoData(context,
        GallevoSharedPreferences.getInstance(context).getConfiguration(),
        new NotificationContainer(7, notification), result::set);
    // Blocks until the callback delivers a result.
    SdkTestState.await(result);

    assertNotNull(result.get());
    assertTrue(result.get().getMessage(), result.get().isSuccess());
    // The foreground service showed the app's notification while the upload ran, then stopped.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Robolectric records the start intent without running the service, so the test builds and
    // starts the service from that intent to see what it shows.
    FileUploaderService service =
        Robolectric.buildService(FileUploaderService.class, started).create().startCommand(0, 1).get();
    assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
    // The very notification instance the app passed in.
    assertSame(notification, shadowOf(service).getLastForegroundNotification());
    assertEquals(started.getComponent(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    File uploads = new File(kept.getRoot(), "uploads/" + UploaderTaskTest.DRIVER);
    // The log folder arrives zipped under the driver's name, while preferences and database come
    // as separate files.
    try (ZipFile zip = new ZipFile(new File(uploads, UploaderTaskTest.DRIVER + ".zip"))) {
      List<? extends ZipEntry> entries = Collections.list(zip.entries());
      assertTrue(entries.toString(),
          entries.stream().anyMatch(e -> e.getName().endsWith("/log/ERROR/current.txt")));
    }
    assertTrue(new File(uploads, "com.gallevo.sdk._prefs.xml").exists());
    assertTrue(new File(uploads, DataStore.getDatabaseName(UploaderTaskTest.DRIVER)).exists());
  }
}
