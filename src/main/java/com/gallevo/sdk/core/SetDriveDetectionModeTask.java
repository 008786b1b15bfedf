/*
 * Applies a drive detection mode through the running SDK instance and returns the Result of doing
 * so. Before setup it logs an SDK_NOT_SETUP failure for the user and returns it without sending a
 * public API metric. When the SDK is set up, the metric is sent first and then the mode is applied
 * with this context.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.GallevoDriveDetectionMode;

public class SetDriveDetectionModeTask extends GallevoImpl.CallbackTask {

  public final Context context;
  public final GallevoDriveDetectionMode mode;

  public SetDriveDetectionModeTask(
      ResultListener2 resultListener,
      Context context,
      GallevoDriveDetectionMode mode) {
    super(resultListener, null);
    this.context = context;
    this.mode = mode;
  }


  @Override
  public Result getResult() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo == null) {
      // SDK not setup. Log error and return.
      final Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call setGallevoDriveDetectionMode before setup.");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    PublicApiMetricGenerator.sendPublicApiEvent(context, "setGallevoDriveDetectionMode");

    return gallevo.applyDriveDetectionMode(context, mode);
  }
}
