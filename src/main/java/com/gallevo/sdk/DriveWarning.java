/*
 * Describes a single warning raised at a time and place, with tag, label, crash-detection
 * confidence and details, and moves it across Android Parcels. writeToParcel and the private
 * Parcel constructor share one field order, and equals and hashCode compare the same seven fields.
 * warningId and details are dereferenced in equals and hashCode, and confidence also in
 * writeToParcel, so those must be set.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A warning attached to a drive.
 */
public class DriveWarning implements Parcelable {
    public String warningId;
    public long timestampMillis;
    public GeoPoint location;
    public String tag;
    public String label;
    public GallevoAccidentConfidence confidence;
    public String details;

    public DriveWarning() {
    }

    private DriveWarning(Parcel in) {
        warningId = in.readString();
        timestampMillis = in.readLong();
        location = in.readParcelable(GeoPoint.class.getClassLoader());
        tag = in.readString();
        label = in.readString();
        // valueOf throws if the parcel holds a name with no matching GallevoAccidentConfidence
        // constant.
        confidence = GallevoAccidentConfidence.valueOf(in.readString());
        details = in.readString();
    }

    /**
     * @hide
     */
    public static final Creator<DriveWarning> CREATOR = new Creator<DriveWarning>() {
        @Override
        public DriveWarning createFromParcel(Parcel in) {
            return new DriveWarning(in);
        }

        @Override
        public DriveWarning[] newArray(int size) {
            return new DriveWarning[size];
        }
    };

    /**
     * @hide
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @hide
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(warningId);
        dest.writeLong(timestampMillis);
        dest.writeParcelable(location, flags);
        dest.writeString(tag);
        dest.writeString(label);
        // confidence.name() requires a non-null confidence; the matching read uses valueOf.
        dest.writeString(confidence.name());
        dest.writeString(details);
    }

    /**
     * This method compares all the fields of the two warnings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so instances of subclasses never compare equal to a DriveWarning.
        if (o == null || DriveWarning.class != o.getClass()) {
            return false;
        }

        DriveWarning that = (DriveWarning) o;
        if (timestampMillis != that.timestampMillis) {
            return false;
        }
        if (!warningId.equals(that.warningId)) {
            return false;
        }
        // Nullable fields match when both are null; confidence is an enum, so comparing references
        // is enough.
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        } else if (tag != null ? !tag.equals(that.tag) : that.tag != null) {
            return false;
        } else if (label != null ? !label.equals(that.label) : that.label != null) {
            return false;
        } else if (confidence != that.confidence) {
            return false;
        }
        // details is compared without a null check, unlike the other string fields.
        return details.equals(that.details);
    }

    @Override
    public int hashCode() {
        // Same 31-multiplier scheme over the fields equals compares; a null location, tag or label
        // contributes 0.
        int result = warningId.hashCode();
        result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + confidence.hashCode();
        result = 31 * result + details.hashCode();
        return result;
    }
}
