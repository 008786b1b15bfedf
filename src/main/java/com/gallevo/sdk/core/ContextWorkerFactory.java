/*
 * Defers SDK setup into a callback task: the constructor stores the context, configuration and the
 * two classes, and getResult later passes them to GallevoImpl.setup and returns its Result.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.GallevoConfiguration;

/**
 * Runs GallevoImpl.setup with the application context and passes its Result to the callback task.
 */
public class ContextWorkerFactory extends GallevoImpl.CallbackTask {

  public final Context context;
  public final GallevoConfiguration configuration;
  public final Class appIntentServiceClass;
  public final Class notificationProviderClass;

  public ContextWorkerFactory(ResultListener2 callback, Context context, GallevoConfiguration
      configuration, Class appIntentServiceClass,
      Class notificationProviderClass) {
    super(callback, null);
    this.context = context;
    this.configuration = configuration;
    this.appIntentServiceClass = appIntentServiceClass;
    this.notificationProviderClass = notificationProviderClass;
  }

  @Override
  public Result getResult() {
    // Setup always receives the application-level context, whatever kind of context was passed to
    // the constructor.
    return GallevoImpl
        .setup(context.getApplicationContext(), configuration, appIntentServiceClass,
            notificationProviderClass);
  }
}
