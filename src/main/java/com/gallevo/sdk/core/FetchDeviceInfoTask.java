/*
 * Logs which sensors the device reports, after checking that the SDK is set up and recording a
 * public API metric. It returns the Result for the base task to deliver.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

/**
 * Logs which sensors the device offers to the SDK.
 */
public class FetchDeviceInfoTask extends GallevoImpl.CallbackTask {
  public final Context context;

  public FetchDeviceInfoTask(ResultListener2 resultListener, Context context) {
    super(resultListener, null);
    this.context = context;
  }

  @Override
  public Result getResult() {
    // Before setup, the call fails with SDK_NOT_SETUP and returns early, so no metric is sent and
    // no sensors are probed.
    if (!GallevoImpl.isSdkSetup(context)) {
      Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call fetchDeviceInfo before setup.");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    PublicApiMetricGenerator.sendPublicApiEvent(context, "fetchDeviceInfo");
    SdkLogger.debug("GallevoImpl", "fetchDeviceInfo", "Sensor availability: %s",
        SensorAvailability.detect(context).sensors);
    return Result.success();
  }
}
