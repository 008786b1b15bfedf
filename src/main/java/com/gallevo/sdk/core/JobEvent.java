/*
 * Parcelable carrier for a job's tag, immediate and preferred flags, latency and execution
 * duration. writeToParcel and the private Parcel constructor must write and read the fields in the
 * same order, or values land in the wrong fields.
 */
package com.gallevo.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Job information that can be written to a Parcel.
 */
public class JobEvent implements Parcelable {
    public String tag;
    public boolean isImmediate;
    public boolean isPreferred;
    public long latency;
    public long executionDuration;

    /**
     * Booleans travel as ints; any nonzero value reads back as true, matching the 1 or 0 written
     * in writeToParcel.
     */
    private JobEvent(Parcel in) {
        tag = in.readString();
        isImmediate = in.readInt() != 0;
        isPreferred = in.readInt() != 0;
        latency = in.readLong();
        executionDuration = in.readLong();
    }

    public JobEvent(String tag, boolean isImmediate, boolean isPreferred, long latency, long executionDuration) {
        this.isImmediate = isImmediate;
        this.isPreferred = isPreferred;
        this.latency = latency;
        this.executionDuration = executionDuration;
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tag);
        out.writeInt(isImmediate ? 1 : 0);
        out.writeInt(isPreferred ? 1 : 0);
        out.writeLong(latency);
        out.writeLong(executionDuration);
    }

    /**
     * Needed by the Parcelable contract to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<JobEvent> CREATOR
            = new Creator<JobEvent>() {
        @Override
        public JobEvent createFromParcel(Parcel in) {
            return new JobEvent(in);
        }

        @Override
        public JobEvent[] newArray(int size) {
            return new JobEvent[size];
        }
    };
}
