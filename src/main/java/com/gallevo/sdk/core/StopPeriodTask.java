package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

/**
 * Stops the insurance period (and a manual drive running in it), reporting the result to the
 * listener.
 */
public class StopPeriodTask extends GallevoImpl.CallbackTask {
  public final Context context;

  public StopPeriodTask(ResultListener2 resultListener, Context context) {
    super(resultListener, null);
    this.context = context;
  }

  @Override
  public Result getResult() {
    // Before setup, nothing is done, not even the metric event.
    if (!GallevoImpl.isSdkSetup(context)) {
      Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call stopPeriod before setup.");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    // The metric is sent only once setup has passed, before the period is stopped.
    PublicApiMetricGenerator.sendPublicApiEvent(context, "stopPeriod");

    return GallevoImpl.stopInsurancePeriod(context);
  }
}
