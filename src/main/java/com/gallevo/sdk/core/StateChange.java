/*
 * Records a transition between two UserState values, from and to, and sends it through an Android
 * Parcel. It writes each state by its enum name and reads it back with UserState.valueOf.
 */
package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * StateChange represents the transition from user state 'from' to user state 'to'.
 */
public class StateChange implements Parcelable {
  public static final Parcelable.Creator<StateChange> CREATOR =
      new Parcelable.Creator<StateChange>() {
        public StateChange createFromParcel(Parcel in) {
          return new StateChange(in);
        }

        public StateChange[] newArray(int size) {
          return new StateChange[size];
        }
      };
  public UserState from;
  public UserState to;

  /**
   * Reads from and to in the same order writeToParcel writes them; changing one order without the
   * other swaps the two states.
   */
  private StateChange(Parcel in) {
    this.from = UserState.valueOf(in.readString());
    this.to = UserState.valueOf(in.readString());
  }

  public StateChange(UserState from, UserState to) {
    this.from = from;
    this.to = to;
  }

  /**
   * Requires from to be non-null; the same holds for to in getToName.
   */
  public String getFromName() {
    return from.name();
  }

  public String getToName() {
    return to.name();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(from == null ? null : from.name());
    dest.writeString(to == null ? null : to.name());
  }
}
