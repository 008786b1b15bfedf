package com.gallevo.sdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One log stream per severity: the entries waiting to be flushed to its log directory, the lock
 * guarding its files and the header of the file being written.
 */
public enum LogSeverity {
  /**
   * Declared from least to most severe, the reverse of the level order; WARN flushes at every 10
   * pending entries and ERROR at each one.
   */
  VERBOSE(4, 50),
  DEBUG(3, 50),
  INFO(2, 50),
  WARN(1, 10),
  ERROR(0, 1);

  /** Entries logged and not yet written to disk. */
  public final List<SdkLogEntry> entries = new ArrayList<>();
  /** Number of pending entries that makes a flush worthwhile. */
  public final int flushThreshold;
  /** Held while the severity's files are read or written. */
  public final Object fileLock = new Object();
  /** Header of the runtime that last wrote current.txt; null makes the next flush check it. */
  public LogHeader lastHeader;

  private final int level;

  LogSeverity(int level, int flushThreshold) {
    this.level = level;
    this.flushThreshold = flushThreshold;
  }

  /**
   * On the LogLevel value scale: ERROR 0 up to VERBOSE 4.
   */
  public int getLevel() {
    return level;
  }

  /**
   * Archived files kept for this severity: the configured file retention shared out over the
   * severities.
   */
  public int getLimit(Context context) {
    SdkLogConfig config = GallevoUtil.getLogConfigOrDefault(
        GallevoSharedPreferences.getInstance(context).getSdkConfig());
    // Integer division over the 5 severities: a retention of 12 files keeps 2 per severity, and
    // fewer than 5 keeps none.
    return config.maxRetentionFiles / values().length;
  }
}
