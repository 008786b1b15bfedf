package com.gallevo.sdk.core;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver of the SDK's in-process broadcasts that remembers whether it is registered.
 */
public abstract class BroadcastHandler extends BroadcastReceiver {

  public boolean registered;

  public void register(LocalBroadcaster broadcaster, IntentFilter filter) {
    this.registered = true;
    broadcaster.register(this, filter);
  }

  public void unregister(LocalBroadcaster broadcaster) {
    // Guarded by the flag, so repeated unregister calls reach the broadcaster only once per
    // register.
    if (registered) {
      registered = false;
      broadcaster.unregister(this);
    }
  }
}
