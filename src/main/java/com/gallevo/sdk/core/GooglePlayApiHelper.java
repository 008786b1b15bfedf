/*
 * Static helpers around Google Play services connections. onConnectionSuspended turns a suspension
 * cause into a readable reason, broadcasts a suspension metric intent locally and logs it.
 * logResultOnFailure attaches a callback that logs and reports a pending status only when it
 * fails.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.PendingResult;

import com.gallevo.sdk.WarningInfo;

public class GooglePlayApiHelper
{
    private static final String TAG = GooglePlayApiHelper.class.getSimpleName();
    public static boolean hasWarning;
    public static WarningInfo warningInfo;


    public static void onConnectionSuspended(Context context, String tag, long duration, int cause) {
        String reason = "Not connected";
        // Causes 1 and 2 get their own labels, and any other code, including 0, is logged as Not
        // connected. The label only goes to the log; the raw cause goes into the intent.
        if (cause == 1) {
            reason = "Service Disconnected";
        } else if (cause == 2) {
            reason = "Network lost";
        }

        Intent suspendedIntent = PlayApiClientSuspendedMetricGenerator.createSuspensionIntent(
                cause,
                duration,
                tag);

        LocalBroadcaster.getInstance(context).sendBroadcast(suspendedIntent);

        SdkLogger.debug(
                TAG,
                "handleOnConnectionSuspended",
                "Connection suspended in %s, cause: %s",
                tag,
                reason);
    }

    public static void logResultOnFailure(PendingResult<Status> result, final String message) {
        result.setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
            @Override
            public void onResult(Status result) {
                Status status = result;
                // Successful results are ignored; a failure is both logged and reported as an
                // IllegalStateException that carries the status code name.
                if (!status.isSuccess()) {
                    String logMessage = "Failed: " + message + " -> " + com.google.android.gms.common.api.CommonStatusCodes
                            .getStatusCodeString(status.getStatusCode());
                    SdkLogger.debug(TAG, "onResult", logMessage);
                    ExceptionLogger.report(
                            new IllegalStateException(logMessage));
                }
            }
        });
    }
}
