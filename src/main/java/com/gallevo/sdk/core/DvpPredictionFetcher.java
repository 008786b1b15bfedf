/*
 * Builds the request for a trip classification and returns the server's parsed JSON answer. It
 * takes the trip's first stored feature record, the first and last GPS fix in the trip's time
 * range, and identity and build details, then posts them with the application key through the
 * shared HTTP provider. Missing features or locations, and JSON errors, surface as
 * IllegalArgumentException. A non-200 response gives null instead, so callers have to handle both
 * outcomes.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DvpPredictionFetcher {

  public JSONObject getDvpPredictionResponse(Context context, DataStore driveDatabase, Trip trip) {
    GallevoSharedPreferences driveStore = GallevoSharedPreferences.getInstance(context);

    // Get the latest DVP features
    ArrayList<TripAdditionalInfo> tripAdditionalInfos = driveDatabase.getDataPoints(TripAdditionalInfo.class,
          trip.timestamp, trip.timestampEnd, 1);
    try {
      // A trip with no TripAdditionalInfo in its time range is rejected with IllegalArgumentException.
      if (tripAdditionalInfos.isEmpty()) {
        throw new IllegalArgumentException("No trip features were found");
      }
      // The stored feature string must itself be a JSON object; otherwise the JSONException is
      // reported and rethrown below.
      JSONObject tripFeatures = new JSONObject(tripAdditionalInfos.get(0).tripFeaturesForDvp);
      // The ascending and descending orders with a limit of one give the earliest and latest GPS
      // fix inside the trip window.
      JSONObject startLocation = buildLocationJson(driveDatabase, trip, DataStore.SortOrder.ASC);
      JSONObject endLocation = buildLocationJson(driveDatabase, trip, DataStore.SortOrder.DESC);
      if (startLocation.length() == 0 || endLocation.length() == 0) {
        throw new IllegalArgumentException("Empty location points were found");
      }
      JSONObject payload = new JSONObject();
      payload.put("dvp_version", cdetectorlibJNI.s609cb12());
      payload.put("driver_id", driveStore.getDriverId());
      payload.put("user_id", driveStore.getConfiguration().getDriverId());
      payload.put("device_type", trip.deviceType);
      payload.put("timestamp", trip.timestamp);
      payload.put("timestamp_end", trip.timestampEnd);
      payload.put("dvp_features", tripFeatures);
      payload.put("sdk_build_number", trip.buildNumber);
      payload.put("start_location", startLocation);
      payload.put("end_location", endLocation);
      payload.put("timezone", TimeZone.getDefault().getID());

      final String applicationKey = driveStore.getApplicationKey();
      final String appRequestUrl = "https://sdk-api.example/sdk/v1/dvp_classify";

      // Relies on HttpFunctions.provider being an HttpProviderImpl; any other provider type throws
      // ClassCastException here.
      TaggedBytes taggedResponse = ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider).post(
              "dvpFeatureGeneration", context,
              appRequestUrl, payload, applicationKey);

      int responseCode = taggedResponse.statusCode;
      // Only an exact 200 is treated as success; every other status is logged and yields null.
      if (responseCode != 200) {
        SdkLogger.debug("DvpPredictionFetcher",
                "getDvpPredictionResponse", "HTTP Response: " + responseCode);
        return null;
      }

      String payloadResult;
      // The body is decoded as UTF-8 and must parse as a JSON object, or the catch below turns the
      // failure into an IllegalArgumentException.
      payloadResult = new String(taggedResponse.payload, Charset.forName("UTF-8"));
      return new JSONObject(payloadResult);
    } catch (JSONException jsonException) {
      ExceptionLogger.report(jsonException);
      // Only JSONException is caught here, so the IllegalArgumentExceptions thrown above pass
      // through with their own messages.
      throw new IllegalArgumentException("Error parsing or adding values to payload");
    }
  }

  public final JSONObject buildLocationJson(DataStore driveDatabase, Trip trip,
                                       DataStore.SortOrder sortOrder) throws JSONException {
    JSONObject locationPoint = new JSONObject();
    // An empty result leaves locationPoint with no keys, which the caller treats as a missing
    // location.
    List<GPS> locations = driveDatabase.getSortedDataPoints(GPS.class, trip.timestamp, trip.timestampEnd, 1, sortOrder);

    if (!locations.isEmpty()) {
      locationPoint.put("latitude", locations.get(0).latitude);
      locationPoint.put("longitude", locations.get(0).longitude);
    }
    return locationPoint;
  }
}
