/*
 * Kotlin one-argument function object that returns an EventKey's timestamp, used as the primary
 * sort key when pending callbacks are replayed.
 */
package com.gallevo.sdk.core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CallbackIdSelector extends Lambda implements Function1 {
  public static final CallbackIdSelector INSTANCE = new CallbackIdSelector();

  public CallbackIdSelector() {
    super(1);
  }

  @Override
  public Object invoke(Object item) {
    EventKey callback = (EventKey) item;
    return callback.timestamp;
  }
}
