/*
 * Describes a trip status change with a timestamp, a label and a count, and lets it travel inside
 * an Intent as a Parcelable. send builds the event and broadcasts it through LocalBroadcaster
 * under the action "gps_usage_event", using that same string as the key of the extra.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class TripStateEvent implements Parcelable {
  public enum TripStatus {
    afterTripEnd,
    inTrip,
    falseInDetection
  }

  public TripStatus state;
  public long timestamp;
  public String label;
  public int count;

  private TripStateEvent(Parcel in) {
    // Reads must follow writeToParcel's order exactly (string, long, string, int), or every later
    // field is misread.
    this.state = TripStatus.valueOf(in.readString());
    this.timestamp = in.readLong();
    this.label = in.readString();
    this.count = in.readInt();
  }

  public TripStateEvent(TripStatus state,
                        long timestamp,
                        String label,
                        int count) {
    this.state = state;
    this.timestamp = timestamp;
    this.label = label;
    this.count = count;
  }

  public static void send(Context context, TripStatus state, long timestamp, String label, int count) {
    LocalBroadcaster manager = LocalBroadcaster.getInstance(context);
    TripStateEvent event = new TripStateEvent(state, timestamp, label, count);
    Intent intent = new Intent();
    intent.setAction("gps_usage_event");
    intent.putExtra("gps_usage_event", event);
    manager.sendBroadcast(intent);
  }

  public String getStateName() {
    return state.name();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The status is stored by enum name and restored with valueOf, so renaming an enum constant
    // breaks events parcelled with the old name.
    dest.writeString(this.state == null ? null : this.state.name());
    dest.writeLong(this.timestamp);
    dest.writeString(this.label);
    dest.writeInt(this.count);
  }

  /**
   * Android uses this creator to rebuild events from a Parcel, for example when a receiver reads
   * the extra from the broadcast Intent.
   */
  public static final Parcelable.Creator<TripStateEvent> CREATOR = new Parcelable.Creator<TripStateEvent>() {
    public TripStateEvent createFromParcel(Parcel source) {
      return new TripStateEvent(source);
    }

    public TripStateEvent[] newArray(int size) {
      return new TripStateEvent[size];
    }
  };
}
