package com.gallevo.sdk.core;

/**
 * Specifies that an object is timestamped.
 */
public interface Timestamped {

  /**
   * The timestamp associated with this object.
   *
   * @return a timestamp
   */
  long getTimestamp();
}
