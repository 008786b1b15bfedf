package com.gallevo.sdk.core;

import java.util.concurrent.TimeUnit;

/**
 * Holds the default delay value.
 */
public class DefaultDelays {
  /**
   * 5 minutes expressed in seconds, that is 300; mutable and static, so any change is seen
   * process-wide.
   */
  public static int delaySeconds = (int) TimeUnit.MINUTES.toSeconds(5);

  /**
   * No delay.
   */
  public static final int ZERO_SEC = 0;
}
