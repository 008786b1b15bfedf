package com.gallevo.sdk;

/**
 * This can be used to get updates of the associated api call.
 *
 */
public interface ResultListener2 {

  /**
   * Once Execution has completed this is the associated response type
   */
  void onResult(Result result);

}
