/*
 * A WarningInfo that carries a Google Play services LocationSettingsResult under the
 * GOOGLE_PLAY_SETTINGS_ERROR failure reason, parcelled as the inherited type name followed by the
 * result.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class GooglePlaySettingsError extends WarningInfo {
    public final com.google.android.gms.location.LocationSettingsResult googlePlaySettingsResult;

    public GooglePlaySettingsError(com.google.android.gms.location.LocationSettingsResult googlePlaySettingsResult) {
        super(FailureReason.GOOGLE_PLAY_SETTINGS_ERROR);
        this.googlePlaySettingsResult = googlePlaySettingsResult;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The type name goes first and the result second, because the Parcel constructor runs
        // super(in) before reading the result; swapping them breaks reading.
        dest.writeString(type.name());
        dest.writeParcelable(googlePlaySettingsResult, flags);
    }

    protected GooglePlaySettingsError(Parcel in) {
        super(in);
        // Needs LocationSettingsResult's class loader so readParcelable can rebuild the library
        // class.
        this.googlePlaySettingsResult = in.readParcelable(com.google.android.gms.location.LocationSettingsResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<GooglePlaySettingsError> CREATOR = new Parcelable.Creator<GooglePlaySettingsError>() {
        @Override public GooglePlaySettingsError createFromParcel(Parcel source) {
            return new GooglePlaySettingsError(source);
        }

        @Override public GooglePlaySettingsError[] newArray(int size) {
            return new GooglePlaySettingsError[size];
        }
    };
}
