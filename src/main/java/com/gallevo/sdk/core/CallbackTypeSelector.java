/*
 * Kotlin one-argument function object that returns the code of an EventKey's type, used to order
 * callbacks that share a timestamp.
 */
package com.gallevo.sdk.core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CallbackTypeSelector extends Lambda implements Function1 {
  public static final CallbackTypeSelector INSTANCE = new CallbackTypeSelector();

  public CallbackTypeSelector() {
    super(1);
  }

  @Override
  public Object invoke(Object item) {
    EventKey callback = (EventKey) item;
    return callback.type.code;
  }
}
