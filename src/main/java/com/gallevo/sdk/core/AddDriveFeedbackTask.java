/*
 * Builds a trip feedback record for one drive, with a corrected transport mode, and submits it
 * through the running SDK instance as a Result. The drive id has to parse as a long, because it
 * becomes the trip timestamp that ties the feedback to its trip. An unparsable id gives a failure
 * Result, and so does an SDK that has not been set up.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.transport.TransportMode;
import com.gallevo.sdk.data.feedback.TripFeedback;

/**
 * Task to add the driveFeedback.
 */
public class AddDriveFeedbackTask extends GallevoImpl.CallbackTask {
  public final String driveId;
  public final TransportMode category;
  public final Context context;

  public AddDriveFeedbackTask(ResultListener2 resultListener, String driveId,
      TransportMode category, Context context) {
    super(resultListener, null);
    this.driveId = driveId;
    this.category = category;
    this.context = context;
  }

  @Override
  public Result getResult() {
    final TripFeedback tripFeedback = new TripFeedback();
    tripFeedback.timestamp = Clock.now();

    try {
      // The id is read as decimal text, so "1500000000000" becomes 1500000000000L. Any other text,
      // such as "abc", returns the failure below before the mode is set or anything is sent.
      tripFeedback.tripTimestamp = Long.parseLong(driveId);
    } catch (NumberFormatException nfe) {
      return Result.failure(ErrorCode.GALLEVO_SDK_ERROR,
          "Invalid driveId: " + driveId +
              ". Feedback ignored");
    }
    GallevoImpl.setTransportationMode(tripFeedback,
    		category);
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo != null) {

         // The metric is sent only when an instance exists, so calls made before setup are not
         // counted.
         PublicApiMetricGenerator.sendPublicApiEvent(context,
                "addDriveCategory");
      return gallevo.submitTripFeedback(tripFeedback);
    } else {
      return Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call addDriveCategoryFeedback before setup.");
    }
  }
}
