/*
 * Marks a DriveInfo whose events, rating and score are estimates; it adds no fields, so parcelling
 * reuses DriveInfo's layout and only the CREATOR chosen decides which class is rebuilt.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A drive with estimated events, rating and score.
 */
public class EstimatedDriveInfo extends DriveInfo {
    public EstimatedDriveInfo() {
    }

    /**
     * Delegates the whole read to DriveInfo(Parcel).
     */
    private EstimatedDriveInfo(Parcel in) {
        super(in);
    }

    /**
     * @hide
     */
    public static final Parcelable.Creator<EstimatedDriveInfo> CREATOR =
        new Parcelable.Creator<EstimatedDriveInfo>() {
          public EstimatedDriveInfo createFromParcel(Parcel in) {
            return new EstimatedDriveInfo(in);
          }

          public EstimatedDriveInfo[] newArray(int size) {
            return new EstimatedDriveInfo[size];
          }
        };
}
