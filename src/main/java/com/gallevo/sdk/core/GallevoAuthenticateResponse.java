/*
 * Pairs serialized SDK config bytes with an HTTP status; create() either gets them from the server
 * or rebuilds them from saved preferences, and networkResponse records which path was taken.
 */
package com.gallevo.sdk.core;

import android.content.Context;


import java.net.HttpURLConnection;
import java.util.Arrays;

public class GallevoAuthenticateResponse {
  public int statusCode;

  public byte[] sdkConfig;
  public boolean networkResponse = false;

  public GallevoAuthenticateResponse(
      byte[] config,
      int statusCode) {
    this.sdkConfig = config;
    this.statusCode = statusCode;
  }

  public static GallevoAuthenticateResponse create(
      Context context,
      GallevoSharedPreferences prefs,
      com.gallevo.sdk.GallevoConfiguration developerConfig,
      String installationId) {
    GallevoAuthenticateResponse response = null;
    // If any check fails, the request goes to the server: an unsupported saved schema, a different
    // account, or no recorded successful authentication (-1).
    if (!(GallevoUtil.hasSupportedSchemaVersion(prefs) &&
          GallevoUtil.isSameAccount(developerConfig, prefs.getConfiguration()) &&
          prefs.getLastAuthenticationSuccessTimestamp() != -1L)){
      /* hit the server */
      response = GallevoUtil.getAuthenticateResponse(context, developerConfig, installationId);
      response.networkResponse = true;
    } else if(prefs.getSdkConfig() != null) {
      /* use local preferences */
      response = new GallevoAuthenticateResponse(prefs.getSdkConfigBytes(), HttpURLConnection.HTTP_OK);
      response.networkResponse = false;
    }
    return response;
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof GallevoAuthenticateResponse)) {
      return false;
    }
    GallevoAuthenticateResponse toCheck = (GallevoAuthenticateResponse) obj;
    // networkResponse is left out, so a cached and a network response with equal bytes and status
    // are equal.
    return statusCode == toCheck.statusCode && Arrays.equals(sdkConfig, toCheck.sdkConfig);
  }

  public String toString() {
    // Parses the bytes so the config prints as its fields rather than as an array reference.
    SdkConfig obj = GallevoUtil.parseSdkConfig(sdkConfig);
    StringBuilder builder = new StringBuilder();
    builder.append("GallevoAuthenticateResponse{")
        .append("statusCode=")
        .append(statusCode)
        .append(", sdkConfig=")
        .append(obj)
        .append(", isNetworkResponse=")
        .append(networkResponse)
        .append('}');
    return builder.toString();
  }
}
