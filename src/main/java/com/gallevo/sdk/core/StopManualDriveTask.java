package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

/**
 * Task to send a command to stop a manual drive.
 */
public class StopManualDriveTask extends GallevoImpl.CallbackTask {
    public final Context context;

    public StopManualDriveTask(ResultListener2 callback, Context context) {
        super(callback, null);
        this.context = context;
    }

    /**
     * Fails with SDK_NOT_SETUP when no GallevoImpl instance exists yet; otherwise records the
     * public API call and then stops the insurance period.
     */
    @Override
    public Result getResult() {
        SdkLogger.debug("GallevoImpl", "doOnHandler", "Calling stopManualDrive");
        GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
        if (gallevoImpl == null) {
            Result result = Result.failure(ErrorCode.SDK_NOT_SETUP,
                    "Cannot call stopManualDrive before setup.");
            GallevoUtil.maybeLogResultForUser(result);
            return result;
        }

        PublicApiMetricGenerator.sendPublicApiEvent(
                context, "stopManualDrive");

        return gallevoImpl.stopInsurancePeriodInternal(context);
    }
}
