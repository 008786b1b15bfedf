/*
 * Stores one activity recognition result as a compact JSON array of type and confidence pairs, and
 * reads it back when asked. fromActivityRecognitionResult builds the instance and serializes the
 * result's probable activities through activityListToJson. getDetectedActivities parses that
 * string again, and the confidence and most-probable lookups work on the parsed list. Parse
 * failures are logged and turned into a sentinel return value rather than thrown to the caller.
 */
package com.gallevo.sdk.data;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.core.Clock;
import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.MessageUtil;
import com.gallevo.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizedActivity extends DataPoint {

  /**
   * JSON text in the form written by activityListToJson, for example [{"type":0,"confidence":80}].
   */
  public String activity;
  public long generatedAtTimestamp;

  public static final String LOG_TAG = "RecognizedActivity";

  /**
   * Each element is written with a trailing comma, and the final comma is then overwritten with
   * the closing bracket, so types 0 and 3 with confidences 80 and 20 give
   * [{"type":0,"confidence":80},{"type":3,"confidence":20}]. The empty list returns early because
   * the overwrite would otherwise replace the opening bracket and leave "]".
   */
  public static String activityListToJson(List<DetectedActivity> activityList) {
    if (activityList.isEmpty()) {
      return "[]";
    }

    // capacity estimate: 27 characters per element plus the two brackets
    StringBuilder result = new StringBuilder(2 + activityList.size() * 27);
    result.append('[');
    for (DetectedActivity activity : activityList) {
      result.append("{\"type\":")
          .append(activity.getType())
          .append(",\"confidence\":")
          .append(activity.getConfidence())
          .append("},");
    }
    // replace last ',' with ']'
    result.setCharAt(result.length() - 1, ']');
    return result.toString();
  }

  public static RecognizedActivity fromActivityRecognitionResult(ActivityRecognitionResult result) {
    RecognizedActivity ra = new RecognizedActivity();
    // timestamp records when this object was made, while generatedAtTimestamp is the result's own
    // elapsed-realtime time converted through Clock.
    ra.timestamp = Clock.now();
    ra.generatedAtTimestamp = Clock.elapsedToWallTime(result.getElapsedRealtimeMillis());
    ra.activity = activityListToJson(result.getProbableActivities());
    return ra;
  }

  /**
   * Returns the confidence of the first entry with the given type, 0 when no entry has that type,
   * and -1 when the stored JSON cannot be parsed, so callers can tell a missing type from an
   * unreadable record.
   */
  private int getRequiredActivityConfidence(int activityType) {
    try {
      for (DetectedActivity activity : getDetectedActivities()) {
        if (activity.getType() == activityType) {
          return activity.getConfidence();
        }
      }
      return 0;
    } catch (JSONException e) {
      SdkLogger.debug(LOG_TAG, "getRequiredActivityConfidence", MessageUtil.appendMessage(e,
          MessageUtil.newStringBuilder("unable to extract activity recognition result: ")));
      return -1;
    }
  }

  /**
   * Parses the stored string again on every call and keeps the element order in which
   * activityListToJson wrote it.
   */
  public List<DetectedActivity> getDetectedActivities() throws JSONException {
    JSONArray jsonArray = new JSONArray(activity);
    List<DetectedActivity> activities = new ArrayList<>(jsonArray.length());
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      final int confidence = jsonObject.getInt("confidence");
      final int type = jsonObject.getInt("type");
      activities.add(new DetectedActivity(type, confidence));
    }
    return activities;
  }

  public int getInVehicleConfidence() {
    // activity type 0: in vehicle
    return getRequiredActivityConfidence(0);
  }

  public int getTiltingConfidence() {
    // activity type 5: tilting
    return getRequiredActivityConfidence(5);
  }

  /**
   * Returns the first parsed entry in stored order, or null after logging when the JSON cannot be
   * parsed.
   */
  public DetectedActivity getMostProbableActivity() {
    try {
      List<DetectedActivity> activities = getDetectedActivities();
      return activities.get(0);
    } catch (JSONException e) {
      SdkLogger.debug(LOG_TAG, "getMostProbableActivity", MessageUtil.appendMessage(e,
          MessageUtil.newStringBuilder("unable to extract activity recognition result: ")));
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || RecognizedActivity.class != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    RecognizedActivity that = (RecognizedActivity) o;
    return generatedAtTimestamp == that.generatedAtTimestamp && activity.equals(that.activity);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + activity.hashCode();
    // Folds the long into an int by XOR of its high and low 32 bits.
    result = 31 * result + (int) (generatedAtTimestamp ^ (generatedAtTimestamp >>> 32));
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    return 128;
  }
}
