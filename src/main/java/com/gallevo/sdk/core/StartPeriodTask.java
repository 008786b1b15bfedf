/*
 * Switches the SDK into a requested trip period as a callback task. getResult fails with
 * SDK_NOT_SETUP before setup, otherwise records a public API event and either reports success at
 * once or delegates to GallevoImpl.startInsurancePeriod.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener2;

public class StartPeriodTask extends GallevoImpl.CallbackTask {
    public final Context context;
    public final TripPeriod targetPeriod;

    public StartPeriodTask(ResultListener2 listener, Context context, TripPeriod targetPeriod) {
        super(listener);
        this.context = context;
        this.targetPeriod = targetPeriod;
    }

    @Override
    public Result getResult() {
        if (!GallevoImpl.isSdkSetup(context)) {
            Result error = Result.failure(ErrorCode.SDK_NOT_SETUP,
                "Cannot call startInsurancePeriod before setup.");
            GallevoUtil.maybeLogResultForUser(error);
            return error;
        }

        PublicApiMetricGenerator.sendPublicApiEvent(context, "startPeriod1");

        TripPeriod prev = GallevoImpl.getPreferenceStore(context).getInsurancePeriod();
        // Asking for the period already stored does no work and still succeeds.
        if (prev == targetPeriod) {
            return Result.success();
        } else {
            return GallevoImpl.startInsurancePeriod(context, targetPeriod, null);
        }
    }
}
