/*
 * Serves as the RawMotionManager host, holding the TripProcessor given to its constructor.
 */
package com.gallevo.sdk.core;

public class ProcessorListener implements RawMotionManager.Host {
  public final TripProcessor processor;

  public ProcessorListener(DetectorManager detectorManager, TripProcessor processor) {
    this.processor = processor;
  }
}
