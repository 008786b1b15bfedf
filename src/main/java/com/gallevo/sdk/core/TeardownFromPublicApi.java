/*
 * Tears down the SDK for a public API call. It records the teardown instrumentation first, then
 * tears down with the application context. With no instance it returns success and records
 * nothing.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

public class TeardownFromPublicApi extends GallevoImpl.CallbackTask {

  public final Context context;

  public TeardownFromPublicApi(
      ResultListener2 resultListener,
      Context context) {
    super(resultListener, null);
    this.context = context;
  }

  @Override
  public Result getResult() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    SdkLogger.debug("GallevoImpl", "doOnHandler",
        "Acme: Calling teardown on handler from public api");
    if (gallevo != null) {
      GallevoImpl.instrumentTeardownApi(context);
      return gallevo.teardown(context.getApplicationContext());
    } else {
      return Result.success();
    }
  }
}
