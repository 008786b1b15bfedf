/*
 * Tears down the SDK when an external message asks for it, passing the application context. With
 * no instance there is nothing to tear down, and the task returns success. Unlike the public API
 * path, it records no teardown instrumentation.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

public class TeardownFromExternalMessage extends GallevoImpl.CallbackTask {

  public final Context context;

  public TeardownFromExternalMessage(
      ResultListener2 resultListener,
      Context context) {
    super(resultListener, null);
    this.context = context;
  }

  @Override
  public Result getResult() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    SdkLogger.debug("GallevoImpl", "doOnHandler",
        "Acme: Calling teardown as external message on handler");
    if (gallevo != null) {
      return gallevo.teardown(context.getApplicationContext());
    } else {
      return Result.success();
    }
  }
}
