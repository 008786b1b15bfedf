package com.gallevo.sdk.utilities;

import com.gallevo.sdk.cdetectorlib.CLoggerSinkIf;
import com.gallevo.sdk.core.SdkLogger;

/**
 * Sink for the native detector's log lines: each one goes to SdkLogger under the tag the native
 * side gives, with "native" as the event type.
 */
public class JLoggerSink extends CLoggerSinkIf {

  /**
   * One shared sink; the private constructor keeps it the only instance.
   */
  public static final JLoggerSink instance = new JLoggerSink();

  private static final String EVENT_TYPE = "native";

  private JLoggerSink() {
  }

  @Override
  public void logDebug(String tag, String message) {
    // Each level maps to the SdkLogger call of the same level; the tag is passed through
    // unchanged.
    SdkLogger.debug(tag, EVENT_TYPE, message);
  }

  @Override
  public void logInfo(String tag, String message) {
    SdkLogger.info(tag, EVENT_TYPE, message);
  }

  @Override
  public void logWarn(String tag, String message) {
    SdkLogger.warn(tag, EVENT_TYPE, message);
  }

  @Override
  public void logError(String tag, String message) {
    SdkLogger.error(tag, EVENT_TYPE, message);
  }
}
