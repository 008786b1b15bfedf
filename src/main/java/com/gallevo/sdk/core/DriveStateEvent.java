/*
 * Parcelable record of one drive state change: the next state, its duration, the detection source,
 * the GPS point count, a reason, and the previous and current in-drive confidence. Enum fields
 * travel as their constant names and are rebuilt with valueOf. A null enum is written as a null
 * string and reads back as null. CREATOR rebuilds an event by reading fields in the order
 * writeToParcel wrote them.
 */
package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveStateEvent implements Parcelable {
    /**
     * Android reads a parcel back into an event through this CREATOR; newArray only allocates an
     * empty array.
     */
    public static final Creator<DriveStateEvent> CREATOR = new Creator<DriveStateEvent>() {
        @Override
        public DriveStateEvent createFromParcel(Parcel parcel) {
            return new DriveStateEvent(parcel);
        }

        @Override
        public DriveStateEvent[] newArray(int i) {
            return new DriveStateEvent[i];
        }
    };
    public int numGpsPoints;
    public int currentActivityInDriveConfidence;
    public String nextStateReason;
    public int previousActivityInDriveConfidence;
    public DetectionSource source;
    public UserState nextState;
    public long duration;

    /**
     * Reads fields in exactly the order writeToParcel writes them: nextState, duration, source,
     * numGpsPoints, nextStateReason, previousActivityInDriveConfidence and
     * currentActivityInDriveConfidence. Changing only one side shifts every later field.
     */
    private DriveStateEvent(Parcel parcel) {
        String nextStateName = parcel.readString();
        // valueOf throws IllegalArgumentException when the name matches no UserState constant.
        this.nextState = nextStateName == null ? null : UserState.valueOf(nextStateName);
        this.duration = parcel.readLong();
        String sourceName = parcel.readString();
        // valueOf throws IllegalArgumentException when the name matches no DetectionSource
        // constant.
        this.source = sourceName == null ? null : DetectionSource.valueOf(sourceName);
        this.numGpsPoints = parcel.readInt();
        this.nextStateReason = parcel.readString();
        this.previousActivityInDriveConfidence = parcel.readInt();
        this.currentActivityInDriveConfidence = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the event carries no file descriptors.
        return 0;
    }

    public DriveStateEvent(UserState nextState, long duration, DetectionSource source, int numGpsPoints, String nextStateReason, int previousActivityInDriveConfidence, int currentActivityInDriveConfidence) {
        this.nextState = nextState;
        this.duration = duration;
        this.source = source;
        this.numGpsPoints = numGpsPoints;
        this.nextStateReason = nextStateReason;
        this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
        this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
    }

    /**
     * Throws NullPointerException when source is null, even though a null source parcels without
     * error.
     */
    public String getSourceName() {
        return this.source.name();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        String str = null;
        // A null state is sent as a null string so the reading constructor can rebuild it as null.
        parcel.writeString(this.nextState == null ? null : this.nextState.name());
        parcel.writeLong(this.duration);
        if (this.source != null) {
            str = this.source.name();
        }
        parcel.writeString(str);
        parcel.writeInt(this.numGpsPoints);
        parcel.writeString(this.nextStateReason);
        parcel.writeInt(this.previousActivityInDriveConfidence);
        parcel.writeInt(this.currentActivityInDriveConfidence);
    }
}
