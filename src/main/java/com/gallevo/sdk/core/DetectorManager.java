package com.gallevo.sdk.core;

import android.content.Context;

/**
 * started starts false and is never set in this class.
 */
public class DetectorManager {
  public RawMotionManager motionManager;
  public RawMotionManager.Host listener;

  public boolean started = false;

  public DetectorManager(Context context, TripProcessor processor) {
    // The listener has to exist before the detector is created, because the factory receives it.
    listener = new ProcessorListener(this, processor);
    motionManager = ServiceFactories.factory.createRawMotionManager(context, listener);
  }
}
