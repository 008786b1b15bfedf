package com.gallevo.sdk.core;

import h.u.c.g_2;

/**
 * Secondary sort key selector that yields the callback type's numeric code.
 */
public final class CallbackTypeSelector extends g_2 implements h.u.b.l_2 {
  public static final CallbackTypeSelector INSTANCE = new CallbackTypeSelector();

  public CallbackTypeSelector() {
    super(1);
  }

  @Override
  public Object h(Object item) {
    EventKey callback = (EventKey) item;
    return callback.type.code;
  }
}
