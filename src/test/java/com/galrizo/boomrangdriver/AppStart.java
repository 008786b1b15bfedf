package com.galrizo.boomrangdriver;

import android.os.Looper;

import backend.BackendStandIns;
import dartside.DartChannel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start (not a test; surefire runs it only when named): Robolectric builds MainActivity, whose
 * Flutter engine registers the app's channel, and the Dart side sends the calls given in the
 * system property {@code calls} ({@code method key=value ...; method ...}) over that channel,
 * printing each reply. The backend stand-ins run meanwhile.
 *
 * <pre>mvn -q test -Dtest=AppStart -Dcalls="checkForUpdate; startDriveWithPeriod1"</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    BackendStandIns backend = BackendStandIns.start(new File("stubs/data"),
        new File(System.getProperty("standIns.store", "target/stand-in-store")));
    try {
      DartChannel channel = openChannel();
      for (String call : System.getProperty("calls", "").split(";")) {
        String[] words = call.trim().split("\\s+");
        // An empty property, a trailing ';' or a blank call leaves one empty word after the split,
        // and that call is skipped.
        if (words[0].isEmpty()) {
          continue;
        }
        Map<String, String> arguments = new LinkedHashMap<>();
        for (int i = 1; i < words.length; i++) {
          int eq = words[i].indexOf('=');
          // Splits at the first '=': "a=b=c" gives key "a" and value "b=c". A word without '=' has
          // eq -1, so it goes in under the key "" with the whole word as value, and later bare
          // words overwrite it.
          arguments.put(words[i].substring(0, Math.max(eq, 0)), words[i].substring(eq + 1));
        }
        System.out.println(words[0] + " " + arguments + " -> "
            + describe(send(channel, words[0], arguments)));
      }
    } finally {
      // Stopped even when a call throws, so that port 443 is free for the next run.
      backend.stop();
    }
  }

  /**
   * Builds MainActivity, whose Flutter engine registers the app's channel, and opens the Dart
   * side of that channel.
   */
  static DartChannel openChannel() throws Exception {
    // setup() takes the activity through create, start and resume, so the channel is registered
    // before it is opened.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The name is read from the activity's own field, so the Dart side always uses the name the
    // app registered.
    Field channelName = MainActivity.class.getDeclaredField("channelName");
    channelName.setAccessible(true);
    return new DartChannel(activity.getFlutterEngine(), (String) channelName.get(activity));
  }

  private static DartChannel.Reply send(DartChannel channel, String method,
      Map<String, String> arguments) throws InterruptedException {
    DartChannel.Reply reply = channel.invokeMethod(method, arguments);
    // 30 s, the same limit that describe() reports for an unanswered call.
    long deadline = System.currentTimeMillis() + 30000;
    while (!reply.isAnswered() && System.currentTimeMillis() < deadline) {
      // Under Robolectric, tasks posted to the main looper run only when it is idled, so the reply
      // can only arrive here. The sleep leaves time for work done on other threads.
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return reply;
  }

  private static String describe(DartChannel.Reply reply) {
    if (!reply.isAnswered()) {
      return "no reply within 30 s";
    }
    if (reply.isNotImplemented()) {
      return "not implemented";
    }
    if (reply.getErrorCode() != null) {
      return "error " + reply.getErrorCode() + ": " + reply.getErrorMessage();
    }
    return "value " + reply.getValue();
  }
}
