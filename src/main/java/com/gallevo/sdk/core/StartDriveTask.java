/*
 * Callback task that starts a drive session. When no process name is given it uses an internal
 * one, and it fails with SDK_NOT_SETUP when no SDK instance exists. Otherwise it records the
 * public API call and returns the result of startSessionInternal.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

public class StartDriveTask extends GallevoImpl.CallbackTask {
  public final String processName;
  public final Context context;

  public StartDriveTask(ResultListener2 resultListener, String processName, Context context) {
    super(resultListener, null);
    this.processName = processName;
    this.context = context;
  }

  @Override
  public Result getResult() {
    String processName = this.processName;
    if (processName == null) {
      processName = "com.gallevo.sdk.internal";
    }
    SdkLogger.debug(
        "GallevoImpl", "doOnHandler", "Calling startDrive with %s", processName);
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl == null) {
      Result result = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call startDrive before setup.");
      GallevoUtil.maybeLogResultForUser(result);
      return result;
    }

    // The metric is sent only after setup is confirmed, so calls that fail before setup are not
    // counted.
    PublicApiMetricGenerator.sendPublicApiEvent(context, "startDrive");
    return gallevoImpl.startSessionInternal(context, processName);
  }
}
