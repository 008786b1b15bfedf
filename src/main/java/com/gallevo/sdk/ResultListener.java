package com.gallevo.sdk;

/**
 * Callback that receives a {@link TripState}.
 */
public interface ResultListener {
  /**
   * Called with the trip state the caller asked for.
   */
  void onResult(TripState tripState);
}
