/*
 * Sends thrown errors and plain messages to one shared ErrorReporter, wrapping a message in a
 * RuntimeException first.
 */
package com.gallevo.sdk.core;

public class ExceptionLogger {

  public static final ErrorReporter logger = new ErrorReporter();

  public static void report(Throwable e) {
    logger.handleError(e);
  }

  public static void reportMessage(String message) {
    logger.handleError(new RuntimeException(message));
  }
}
