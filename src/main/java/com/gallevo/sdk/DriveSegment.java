/*
 * Represents one timed point of a drive or non-driving period, with speed, heading, location, tag,
 * details and insurance period, and carries it across Android Parcels. The private Parcel
 * constructor, reached through CREATOR, reads fields in exactly the order writeToParcel writes
 * them. equals and hashCode cover the same eight fields, so equal segments hash equally.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A segment of a drive or non-driving period.
 */
public class DriveSegment implements Parcelable {
    /**
     * Unique identifier of the Drive segment.
     */
    public String segmentId;

    /**
     * Start time of the drive segment.
     */
    public long timestampMillis;

    /**
     * Speed. Defaults to -1.
     */
    public double speed = -1;

    /**
     * Heading. Defaults to 0.
     */
    public double heading = 0;

    /**
     * Location of the drive segment.
     */
    public GeoPoint location;

    /**
     * Optional tag for the segment.
     */
    public String tag;

    /** Detailed information about a segment. */
    public String details;

    /** Insurance period of the segment. */
    public TripPeriod insurancePeriod = null;

    public DriveSegment() {
    }

    private DriveSegment(Parcel in) {
        segmentId = in.readString();
        timestampMillis = in.readLong();
        speed = in.readDouble();
        heading = in.readDouble();
        // location may be null: writeParcelable writes a null marker that readParcelable turns
        // back into null.
        location = in.readParcelable(GeoPoint.class.getClassLoader());
        tag = in.readString();
        details = in.readString();
        String driveInsurancePeriodString = in.readString();
        // A null string leaves insurancePeriod at its null default; otherwise valueOf must find a
        // TripPeriod with that name.
        if (driveInsurancePeriodString != null) {
            insurancePeriod = TripPeriod.valueOf(driveInsurancePeriodString);
        }
    }

    /**
     * @hide
     */
    public static final Parcelable.Creator<DriveSegment> CREATOR =
        new Parcelable.Creator<DriveSegment>() {
          @Override public DriveSegment createFromParcel(Parcel in) {
            return new DriveSegment(in);
          }

          @Override public DriveSegment[] newArray(int size) {
            return new DriveSegment[size];
          }
        };

    /**
     * This method compares all the fields of the two drive segments.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so an instance of any subclass is never equal to a DriveSegment.
        if (o == null || DriveSegment.class != o.getClass()) {
            return false;
        }

        DriveSegment that = (DriveSegment) o;
        if (timestampMillis != that.timestampMillis) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and separates 0.0 from -0.0, consistent with
        // doubleToLongBits in hashCode; the -1 default compares like any other value.
        if (Double.compare(that.speed, speed) != 0 ) {
            return false;
        }
        if (Double.compare(that.heading, heading) != 0 ) {
            return false;
        }
        // segmentId must be non-null on this side or this throws NullPointerException; the
        // remaining object fields are compared null-safely.
        if (!segmentId.equals(that.segmentId)) {
            return false;
        }
        // Returns false on the first differing nullable field; a field that is null on both sides
        // counts as equal.
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        } else if (tag != null ? !tag.equals(that.tag) : that.tag != null) {
            return false;
        } else if (insurancePeriod != null ? !insurancePeriod.equals(that.insurancePeriod) :
                   that.insurancePeriod != null) {
            return false;
        }
        return details != null ? details.equals(that.details) : that.details == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;

        // segmentId must be non-null here too; the other fields follow the 31-multiplier scheme,
        // with null contributing 0.
        result = segmentId.hashCode();
        // XORs the high 32 bits into the low 32 bits before truncating, e.g. 0x1_00000005 gives 1
        // ^ 5 = 4.
        result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
        temp = Double.doubleToLongBits(speed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(heading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
        return result;
    }

    /**
     * @hide
     */
    @Override public int describeContents() {
        return 0;
    }


    /**
     * @hide
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        // This order is the format the private Parcel constructor reads; a field added here must
        // be read at the same position there.
        dest.writeString(segmentId);
        dest.writeLong(timestampMillis);
        dest.writeDouble(speed);
        dest.writeDouble(heading);
        dest.writeParcelable(this.location, flags);
        dest.writeString(tag);
        dest.writeString(details);
        // The enum travels by name, with null for an absent period.
        dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
    }
}
