package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Drive-state change carried as a Parcel. Enums travel by their name(), so renaming a UserState or
 * DetectionSource constant breaks reading parcels that used the old name.
 */
public class DriveStateEvent implements Parcelable {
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
    public int count;
    public int flags;
    public String label;
    public int priority;
    public DetectionSource source;
    public UserState state;
    public long timestamp;

    /**
     * Reads fields in exactly the order writeToParcel writes them: state, timestamp, source,
     * count, label, priority, flags. Changing only one side shifts every later field.
     */
    private DriveStateEvent(Parcel parcel) {
        this.state = UserState.valueOf(parcel.readString());
        this.timestamp = parcel.readLong();
        this.source = DetectionSource.valueOf(parcel.readString());
        this.count = parcel.readInt();
        this.label = parcel.readString();
        this.priority = parcel.readInt();
        this.flags = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DriveStateEvent(UserState state, long timestamp, DetectionSource source, int count, String label, int priority, int flags) {
        this.state = state;
        this.timestamp = timestamp;
        this.source = source;
        this.count = count;
        this.label = label;
        this.priority = priority;
        this.flags = flags;
    }

    /**
     * Throws NullPointerException when source is null.
     */
    public String getSourceName() {
        return this.source.name();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        String str = null;
        parcel.writeString(this.state == null ? null : this.state.name());
        parcel.writeLong(this.timestamp);
        if (this.source != null) {
            str = this.source.name();
        }
        parcel.writeString(str);
        parcel.writeInt(this.count);
        parcel.writeString(this.label);
        parcel.writeInt(this.priority);
        parcel.writeInt(this.flags);
    }
}
