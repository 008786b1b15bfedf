/*
 * Marks a DriveInfo as the analyzed result of a drive; it adds no fields, so parcelling reuses
 * DriveInfo's layout and only the CREATOR chosen decides which class is rebuilt.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drive that has been analyzed for driving events, rating and score.
 */
public class AnalyzedDriveInfo extends DriveInfo {
    public AnalyzedDriveInfo() {
    }

    /**
     * Delegates the whole read to DriveInfo(Parcel).
     */
    private AnalyzedDriveInfo(Parcel in) {
        super(in);
    }

    /**
     * @hide
     */
    public static final Parcelable.Creator<AnalyzedDriveInfo> CREATOR =
        new Parcelable.Creator<AnalyzedDriveInfo>() {
          public AnalyzedDriveInfo createFromParcel(Parcel in) {
            return new AnalyzedDriveInfo(in);
          }

          public AnalyzedDriveInfo[] newArray(int size) {
            return new AnalyzedDriveInfo[size];
          }
        };
}
