/*
 * When its job result arrives, it requests a fresh authentication response using the saved
 * configuration and the device's Android ID. It stores the response only on HTTP 200; otherwise it
 * logs an error and uploads debug data. Either way it then posts a TripResumeTask.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.receiver.GallevoPackageReplacedReceiver;

import java.net.HttpURLConnection;

import kotlinx.coroutines.Job;

/**
 * Fetches the latest sdk configuration and stores it.
 * In case of failure the SDK is torn down.
 */
public class SdkConfigFetcher implements ResultCallback<Job> {

  public final Context context;

  public SdkConfigFetcher(GallevoPackageReplacedReceiver receiver,
                          Context context) {
    this.context = context;
  }

  @Override
  public void onResult(Job job) {
    GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);
    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                                                Settings.Secure.ANDROID_ID);
    GallevoAuthenticateResponse authResponse =
        GallevoAuthenticateResponse.create(context, sharedPreferences,
                                    sharedPreferences.getConfiguration(), deviceId);
    // A null response and any status other than 200 take the same failure path.
    if (authResponse == null || authResponse.statusCode != HttpURLConnection.HTTP_OK) {
      SdkLogger.error("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
                  "Couldn't fetch sdk config. Tearing down the sdk.");
      GallevoImpl.uploadDebugData(context, null);
    } else {
      SdkLogger.debug("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
                  "Sdk config fetched. Setting auth response");
      sharedPreferences.setAuthenticateResponse(authResponse);
    }
    // Posted after both branches, so the task runs whether or not the refresh succeeded.
    ZdHandlers.post(context, new TripResumeTask(this));
  }
}
