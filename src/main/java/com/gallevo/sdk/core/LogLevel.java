package com.gallevo.sdk.core;

/**
 * Log level of the SDK config (save, upload and client levels), read from and written as an i32.
 * A smaller value is more severe: a severity is kept or uploaded when its level is at most the
 * configured value. The declaration order (ordinals 0 to 4, ERROR up to VERBOSE) is what
 * SdkLogger.setLogLevel maps.
 */
public enum LogLevel implements ValueEnum {
  Error(0),
  Warn(1),
  Info(2),
  Debug(3),
  Verbose(4);

  /**
   * Each value equals the constant's ordinal, so stored codes and ordinals agree only while this
   * declaration order holds.
   */
  public final int value;

  LogLevel(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Maps a stored code back to its constant; an unknown code returns null.
   */
  public static LogLevel findByValue(int value) {
    // A code outside 0 to 4 gives null, so callers must handle a missing level.
    switch (value) {
      case 0: return Error;
      case 1: return Warn;
      case 2: return Info;
      case 3: return Debug;
      case 4: return Verbose;
      default: return null;
    }
  }
}
