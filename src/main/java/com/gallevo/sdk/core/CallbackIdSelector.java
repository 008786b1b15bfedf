package com.gallevo.sdk.core;

import h.u.c.g_2;

/**
 * Sort key selector that yields a callback's id timestamp.
 */
public final class CallbackIdSelector extends g_2 implements h.u.b.l_2 {
  public static final CallbackIdSelector INSTANCE = new CallbackIdSelector();

  public CallbackIdSelector() {
    super(1);
  }

  @Override
  public Object h(Object item) {
    EventKey callback = (EventKey) item;
    return callback.timestamp;
  }
}
