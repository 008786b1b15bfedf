/*
 * Bundles warnings and errors into one report that crosses process or component boundaries as a
 * Parcel. Both lists are wrapped read-only at construction. writeToParcel writes warnings then
 * errors as typed lists, and the private Parcel constructor reads them back in that same order
 * through each element type's CREATOR.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnosticsReport implements Parcelable {
  public final List<WarningInfo> warnings;
  public final List<ErrorInfo> errors;

  public DiagnosticsReport(List<WarningInfo> warnings, List<ErrorInfo> errors) {
    this.warnings = Collections.unmodifiableList(warnings);
    this.errors = Collections.unmodifiableList(errors);
  }

  private DiagnosticsReport(Parcel in) {
    List<WarningInfo> w = new ArrayList<>();
    List<ErrorInfo> e = new ArrayList<>();

    // Lists are written with writeTypedList, so they must be read back as typed lists
    in.readTypedList(w, WarningInfo.CREATOR);
    in.readTypedList(e, ErrorInfo.CREATOR);
    this.warnings = Collections.unmodifiableList(w);
    this.errors = Collections.unmodifiableList(e);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here must match the reads in the Parcel constructor; swapping these two would hand
    // error entries to WarningInfo.CREATOR.
    dest.writeTypedList(warnings);
    dest.writeTypedList(errors);
  }

  public static final Parcelable.Creator<DiagnosticsReport> CREATOR
      = new Parcelable.Creator<DiagnosticsReport>() {
    public DiagnosticsReport createFromParcel(Parcel in) {
      return new DiagnosticsReport(in);
    }

    public DiagnosticsReport[] newArray(int size) {
      return new DiagnosticsReport[size];
    }
  };
}
