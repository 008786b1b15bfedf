package com.gallevo.sdk.core;

import android.content.Context;

/**
 * ready starts false and is never set in this class.
 */
public class DetectorManager {
  public RawMotionManager detector;
  public RawMotionManager.Host listener;

  public boolean ready = false;

  public DetectorManager(Context context, TripProcessor processor) {
    // The listener has to exist before the detector is created, because the factory receives it.
    listener = new ProcessorListener(this, processor);
    detector = ServiceFactories.factory.createRawMotionManager(context, listener);
  }
}
