/*
 * Resets the SDK as a callback task that always reports success: it tears down any running
 * instance, then clears the preferences and deletes the SDK directory.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

/**
 * Tears the SDK down and removes everything it stored: preferences and its files.
 */
public class ResetSdkTask extends GallevoImpl.CallbackTask {
  public final Context context;

  public ResetSdkTask(ResultListener2 resultListener, Context context) {
    super(resultListener, null);
    this.context = context;
  }

  @Override
  public Result getResult() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo != null) {
      gallevo.teardown(context.getApplicationContext());
    }
    // Runs even when no instance exists, so a reset before setup still clears what is stored.
    GallevoSharedPreferences.getInstance(context).clear();
    GallevoUtil.deleteRecursively(GallevoUtil.getSdkDirectory(context));
    return Result.success();
  }
}
