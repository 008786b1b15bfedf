/*
 * Checks how the preferences singleton keeps the SDK config. One test stores the config in Thrift
 * binary form and reads it back after the cached state is dropped. Two others check that a legacy
 * JSON text config left under an old string key is moved into the binary key, and that an event
 * number the client does not know is left out of the moved config. Before and after each test the
 * singleton loses its preference handle and cached state, and the log level goes back to INFO,
 * because reading a config changes that level.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GallevoSharedPreferencesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Runs both before and after each test. Nulling the handle makes getInstance bind again to this
   * test's Application, which Robolectric creates anew for every test, and the level is reset
   * because the first test leaves it at VERBOSE.
   */
  @Before
  @After
  public void freshInstance() {
    GallevoSharedPreferences.INSTANCE.preferences = null;
    GallevoSharedPreferences.reset();
    SdkLogger.minLevel = Log.INFO;
  }

  /**
   * Writes credentials holding only an application id with Thrift's binary protocol and
   * Base64-encodes them, so that getApplicationKey can be checked against the id passed in.
   */
  private static String sdkKey(String applicationId) throws IOException {
    Credentials credentials = new Credentials.SdkKeyBuilder().setApplicationId(applicationId).build();
    BufferTransport buffer = new BufferTransport();
    Credentials.ADAPTER.write(new BinaryProtocol(buffer), credentials);
    return Base64.encodeToString(buffer.b.readByteArray(), Base64.DEFAULT);
  }

  @Test
  public void sdkConfigIsStoredAndReadBack() throws IOException {
    SdkConfig config = SdkConfigTest.fullConfig(sdkKey("app-1"));
    GallevoSharedPreferences.getInstance(context).setSdkConfigBytes(SdkConfigTest.toBytes(config));

    // Only the stored form is left: the next reads parse it again.
    GallevoSharedPreferences.reset();
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    // The round trip must keep every field that fullConfig sets, so struct equality covers all
    // nested structs.
    assertEquals(config, prefs.getSdkConfig());
    assertEquals("app-1", prefs.getApplicationKey());
    // The config's save level sets the SDK log level.
    assertEquals(Log.VERBOSE, SdkLogger.minLevel);
  }

  @Test
  public void legacyTextConfigIsMovedToTheBinaryKey() throws IOException {
    SdkConfig config = SdkConfigTest.fullConfig(sdkKey("app-2"));
    BufferTransport buffer = new BufferTransport();
    config.write(new JsonProtocol(buffer));
    SharedPreferences stored =
        context.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);
    // The JSON text goes under the legacy string key, where the migration looks for it; nothing is
    // written to the binary key.
    stored.edit().putString("gallevo_sdk_config", buffer.b.readUtf8()).commit();

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    // The reset comes after the instance exists, so the getSdkConfig call below reads what the
    // migration stored rather than state cached while getInstance ran.
    GallevoSharedPreferences.reset();

    assertEquals(config, prefs.getSdkConfig());
    // Once the config has moved, the legacy key is gone, so the migration is not repeated.
    assertFalse(stored.contains("gallevo_sdk_config"));
  }

  @Test
  public void legacyTextConfigWithAnEventUnknownHereIsMovedWithoutIt() throws IOException {
    SdkConfig config = SdkConfigTest.fullConfig(sdkKey("app-3"));
    BufferTransport buffer = new BufferTransport();
    config.write(new JsonProtocol(buffer));
    // A newer server's event, number 127, where this client's PhoneUse (7) stood.
    String text = buffer.b.readUtf8().replace("{\"7\":\"phone_use\"}", "{\"127\":\"phone_use\"}");
    SharedPreferences stored =
        context.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);
    stored.edit().putString("gallevo_sdk_config", text).commit();

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    GallevoSharedPreferences.reset();

    // fullConfig's enabledEvents holds only the PhoneUse entry, so dropping the renumbered entry
    // leaves the map empty rather than failing the whole parse.
    assertTrue(prefs.getSdkConfig().eventDetection.enabledEvents.isEmpty());
    // The rest of the config still moves across unchanged, as the upload struct shows.
    assertEquals(config.upload, prefs.getSdkConfig().upload);
    assertFalse(stored.contains("gallevo_sdk_config"));
  }
}
