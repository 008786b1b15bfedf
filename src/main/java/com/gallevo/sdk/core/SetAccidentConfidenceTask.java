/*
 * Applies an accident-confidence setting as a callback task whose listener gets the result.
 * getResult fails with SDK_NOT_SETUP when GallevoImpl has no instance for the context, and
 * otherwise records a public-API event and returns what applyAccidentConfidence gives.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

public class SetAccidentConfidenceTask extends GallevoImpl.CallbackTask {

  public final GallevoAccidentConfidence confidence;
  public final Context context;

  public SetAccidentConfidenceTask(
      ResultListener2 resultListener,
      GallevoAccidentConfidence confidence,
      Context context) {
    super(resultListener, null);
    this.confidence = confidence;
    this.context = context;
  }

  @Override
  public Result getResult() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    // A null instance means setup has not run, so the failure is logged for the user and returned
    // before any metric is sent.
    if (gallevo == null) {
      final Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call setAccidentConfidence before setup.");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    PublicApiMetricGenerator.sendPublicApiEvent(context, "setAccidentConfidence");

    return gallevo.applyAccidentConfidence(context, confidence);
  }
}
