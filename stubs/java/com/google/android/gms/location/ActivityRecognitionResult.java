// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult:
// the activities recognized at one moment, most probable first, as sent in an Intent extra to the
// PendingIntents registered for activity updates.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers only the activity list and the two times, with no getMostProbableActivity or
 * getActivityConfidence as the Play services class has.
 */
public class ActivityRecognitionResult implements Parcelable {
  static final String EXTRA_ACTIVITY_RESULT =
      "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

  private final List<DetectedActivity> probableActivities;
  private final long time;
  private final long elapsedRealtimeMillis;

  /**
   * Accepts an empty list, unlike the Play services constructor, which rejects a result without at
   * least one detected activity.
   */
  public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
      long elapsedRealtimeMillis) {
    List<DetectedActivity> sorted = new ArrayList<>(probableActivities);
    Collections.sort(sorted, (a, b) -> Integer.compare(b.getConfidence(), a.getConfidence()));
    this.probableActivities = Collections.unmodifiableList(sorted);
    this.time = time;
    this.elapsedRealtimeMillis = elapsedRealtimeMillis;
  }

  public static ActivityRecognitionResult extractResult(Intent intent) {
    return intent == null ? null : intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
  }

  public List<DetectedActivity> getProbableActivities() {
    return probableActivities;
  }

  public long getTime() {
    return time;
  }

  public long getElapsedRealtimeMillis() {
    return elapsedRealtimeMillis;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(probableActivities.size());
    for (DetectedActivity activity : probableActivities) {
      dest.writeInt(activity.getType());
      dest.writeInt(activity.getConfidence());
    }
    dest.writeLong(time);
    dest.writeLong(elapsedRealtimeMillis);
  }

  public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR =
      new Parcelable.Creator<ActivityRecognitionResult>() {
        @Override public ActivityRecognitionResult createFromParcel(Parcel in) {
          int count = in.readInt();
          List<DetectedActivity> activities = new ArrayList<>(count);
          for (int i = 0; i < count; i++) {
            activities.add(new DetectedActivity(in.readInt(), in.readInt()));
          }
          return new ActivityRecognitionResult(activities, in.readLong(), in.readLong());
        }

        @Override public ActivityRecognitionResult[] newArray(int size) {
          return new ActivityRecognitionResult[size];
        }
      };
}
