/*
 * Carries a tag string and a timestamp between components as a Parcelable. The private Parcel
 * constructor must read the fields in the order writeToParcel writes them, string then long, or
 * the values come back wrong.
 */
package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

public class TimestampedTag implements Parcelable {
  public String tag;
  public long timestamp;

  public TimestampedTag(String tag, long timestamp) {
    this.tag = tag;
    this.timestamp = timestamp;
  }

  private TimestampedTag(Parcel in) {
    tag = in.readString();
    timestamp = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null tag is written as a null string and reads back as null.
    dest.writeString(this.tag == null ? null : this.tag);
    dest.writeLong(timestamp);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<TimestampedTag> CREATOR = new Creator<TimestampedTag>() {
    @Override
    public TimestampedTag createFromParcel(Parcel in) {
      return new TimestampedTag(in);
    }

    @Override
    public TimestampedTag[] newArray(int size) {
      return new TimestampedTag[size];
    }
  };
}
