/*
 * Builds an event feedback record that confirms or rejects one event in a drive, and submits it
 * through the running SDK instance as a Result. The drive id is parsed into the trip timestamp,
 * which links the feedback to its trip. The caller's event timestamp and type are copied as given.
 * A non-numeric id, or an SDK that is not set up, returns a failure instead of submitting.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.Result;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.feedback.EventFeedback;

/**
 * Task to handle Add Event feedback.
 */
public class AddEventFeedbackTask extends GallevoImpl.CallbackTask {
  public final String driveId;
  public final long eventTimestamp;
  public final boolean eventDetected;
  public final GallevoEventType eventType;
  public final Context context;

  public AddEventFeedbackTask(ResultListener2 resultListener, String driveId,
      long eventTimestamp, boolean eventDetected, GallevoEventType eventType,
      Context context) {
    super(resultListener, null);
    this.driveId = driveId;
    this.eventTimestamp = eventTimestamp;
    this.eventDetected = eventDetected;
    this.eventType = eventType;
    this.context = context;
  }

  @Override
  public Result getResult() {
    EventFeedback eventFeedback = new EventFeedback();
    eventFeedback.timestamp = Clock.now();

    try {
      // The id must be decimal text, as in "1500000000000". Anything else returns before any other
      // field is filled.
      eventFeedback.tripTimestamp = Long.parseLong(driveId);
    } catch (NumberFormatException nfe) {
      return Result.failure(ErrorCode.GALLEVO_SDK_ERROR,
          "Invalid driveId: " + driveId +
              ". Feedback ignored.");
    }

    eventFeedback.eventTimestamp = eventTimestamp;
    // The flag is inverted here: eventDetected true stores falseEvent false, and eventDetected
    // false marks the event as a false positive.
    eventFeedback.falseEvent = !eventDetected;
    // The public event type is mapped to the internal DrivingEvent value that the record stores.
    eventFeedback.eventType = DataTypeRegistry.toDetectedEventType(eventType);

    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo != null) {
      // The metric is recorded only on the set-up path, so failed calls made before setup leave no
      // metric.
      PublicApiMetricGenerator.sendPublicApiEvent(context, "addEventOccurrence");
      return gallevo.submitEventFeedback(eventFeedback);
    } else {
      return Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call addEventFeedback before setup.");
    }
  }
}
