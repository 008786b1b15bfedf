/*
 * Starts a drive in an insurance period as a callback task, then, given a valid tracking id,
 * starts the period and a session under that id. getResult reports a setup failure, an invalid id,
 * the period's failure or the session's result.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

/**
 * Starts an insurance period together with a manual drive tagged with the tracking id, reporting
 * the result to the listener.
 */
public class StartDriveWithSessionTask extends GallevoImpl.CallbackTask {
  public final TripPeriod period;
  public final String trackingId;
  public final Context context;

  public StartDriveWithSessionTask(ResultListener2 resultListener, TripPeriod period,
      String trackingId, Context context) {
    super(resultListener, null);
    this.period = period;
    this.trackingId = trackingId;
    this.context = context;
  }

  @Override
  public Result getResult() {
    if (!GallevoImpl.isSdkSetup(context)) {
      Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call startInsurancePeriod before setup.");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    // This runs before the tracking-id check, so it happens even when the task then fails with
    // INVALID_TRACKING_ID.
    GallevoImpl.startDriveWithPeriod(context, period);

    if (trackingId == null || "".equals(trackingId) || !GallevoUtil.isSafeUrlParam(trackingId)) {
      Result error = Result.failure(ErrorCode.INVALID_TRACKING_ID,
          "Not a valid tracking id. It should be a non empty string without the characters"
              + " disallowed by Gallevo.isValidInputParameter(String).");
      GallevoUtil.maybeLogResultForUser(error);
      return error;
    }
    // Limit the tracking id to 64 characters
    String id = trackingId.substring(0, Math.min(trackingId.length(), 64));

    // The id compared below is already cut to 64 characters, so a 70-character id keeps only its
    // first 64, and ids that differ only after that count as equal.
    GallevoSharedPreferences preferences = GallevoImpl.getPreferenceStore(context);
    // The same period with the same tracking id is already running.
    if (preferences.getInsurancePeriod() == period && id.equals(preferences.getTrackingId())) {
      // A repeat call with the same period and id succeeds without restarting the period or the
      // session.
      return Result.success();
    }
    Result result = GallevoImpl.startInsurancePeriod(context, period, id);
    // A failed period start is returned unchanged, and no session is started.
    if (!result.isSuccess()) {
      return result;
    }
    return GallevoImpl.getInstance(context).startSessionInternal(context, id);
  }
}
