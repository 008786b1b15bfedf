/*
 * Task that reports a possible trip when run. When stopped, it shuts the trip service down only if
 * no Gallevo instance or trip manager exists for the receiver's context.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

public class NoPowerLocationListener implements StoppableTask {

  public final NoPowerLocationUpdateReceiver receiver;

  public NoPowerLocationListener(NoPowerLocationUpdateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    SdkLogger.debug("NoPowerLocationUpdateReceiver", "run",
            "Detected potential auto trip using NoPowerUpdate");
    NoPowerLocationUpdateReceiver.notifyDisplacement(receiver);
  }

  @Override
  public void stop() {
    // With a live trip manager, the service is left running for it.
    GallevoImpl gallevo = GallevoImpl.getInstance(NoPowerLocationUpdateReceiver.getContext(receiver));
    if (gallevo == null || gallevo.getTripManager() == null) {
      GallevoUtil.stopTripService(NoPowerLocationUpdateReceiver.getContext(receiver));
    }
  }
}
