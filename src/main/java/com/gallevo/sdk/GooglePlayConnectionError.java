/*
 * A WarningInfo that carries a Google Play services ConnectionResult under the
 * GOOGLE_PLAY_CONNECTION_ERROR failure reason, parcelled as the inherited type name followed by
 * the result.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class GooglePlayConnectionError extends WarningInfo {
    public final com.google.android.gms.common.ConnectionResult connectionResult;

    public GooglePlayConnectionError(com.google.android.gms.common.ConnectionResult connectionResult) {
        super(FailureReason.GOOGLE_PLAY_CONNECTION_ERROR);
        this.connectionResult = connectionResult;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The type name goes first and the result second, because the Parcel constructor runs
        // super(in) before reading the result; swapping them breaks reading.
        dest.writeString(type.name());
        dest.writeParcelable(connectionResult, flags);
    }

    protected GooglePlayConnectionError(Parcel in) {
        super(in);
        // Needs ConnectionResult's class loader so readParcelable can rebuild the library class.
        this.connectionResult = in.readParcelable(com.google.android.gms.common.ConnectionResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<GooglePlayConnectionError> CREATOR = new Parcelable.Creator<GooglePlayConnectionError>() {
        @Override
        public GooglePlayConnectionError createFromParcel(Parcel source) {
            return new GooglePlayConnectionError(source);
        }

        @Override
        public GooglePlayConnectionError[] newArray(int size) {
            return new GooglePlayConnectionError[size];
        }
    };
}
