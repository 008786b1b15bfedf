/*
 * Holds one drive's summary data, waypoints, detected events, score, per-event ratings and
 * warnings, and moves it across Android Parcels. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so adding or reordering a field means changing both
 * together, and subclasses that call super(in) inherit the same layout. Nullable enums (user mode,
 * insurance period) travel as a name string or null, while drive type and phone position are
 * written by name unconditionally. equals and hashCode cover every field, whereas toString reports
 * only counts for waypoints and events.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevo.sdk.core.MessageUtil;

import java.util.ArrayList;

/**
 * A drive with its events, ratings and score.
 */
public class DriveInfo implements Parcelable {
  // region DriveWarningType

  /** Type of a drive warning, parcelled by name. */
  public enum DriveWarningType implements Parcelable {
    /**
     * The only constant; CREATOR resolves it back by name with valueOf, so renaming it breaks
     * reading parcels written under the old name.
     */
    UnexpectedTripDuration;

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Writes the constant's name rather than its ordinal, paired with the valueOf lookup in
      // CREATOR below.
      dest.writeString(name());
    }

    /**
     * Creator for {@link android.os.Parcelable}.
     * @hide
     */
    public static final Parcelable.Creator<DriveWarningType> CREATOR =
        new Parcelable.Creator<DriveWarningType>() {
          @Override
          public DriveWarningType createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name with no matching constant and
            // NullPointerException for a null string.
            return DriveWarningType.valueOf(source.readString());
          }

          @Override
          public DriveWarningType[] newArray(int size) {
            return new DriveWarningType[size];
          }
        };
  }

  // endregion

  public DriveInfo() {
  }

  /**
   * Reads in the same order writeToParcel writes; a mismatch at any step shifts every later field.
   */
  public DriveInfo(Parcel in) {
    driveId = in.readString();
    startTimeMillis = in.readLong();
    endTimeMillis = in.readLong();
    // Drive type has no null check because writeToParcel always writes its name.
    driveType = GallevoDriveType.valueOf(in.readString());
    String userModeString = in.readString();
    // User mode may be absent; a null string maps back to a null field instead of reaching
    // valueOf.
    userMode = (userModeString == null ? null : GallevoUserMode.valueOf(userModeString));
    distanceMeters = in.readDouble();
    averageSpeed = in.readDouble();
    maxSpeed = in.readDouble();
    // Like drive type, phone position is always written by name, so it is read without a null
    // check.
    phonePosition = PhonePosition.valueOf(in.readString());
    trackingId = in.readString();
    sessionId = in.readString();
    // Fills the list created by the field initializer, which runs before this constructor body.
    in.readTypedList(waypoints, Waypoint.CREATOR);
    in.readTypedList(events, GallevoEvent.CREATOR);
    // Needs DriveScore's class loader to locate the concrete class; the result replaces the
    // default DriveScore from the initializer.
    score = in.readParcelable(DriveScore.class.getClassLoader());
    String driveInsurancePeriodString = in.readString();
    // When the string is null, insurancePeriod keeps its default of null.
    if (driveInsurancePeriodString != null) {
      insurancePeriod = TripPeriod.valueOf(driveInsurancePeriodString);
    }
    eventRatings = in.readParcelable(DriveRatings.class.getClassLoader());

    // Warnings come last because writeToParcel writes them last; each element is rebuilt through
    // DriveWarningType.CREATOR.
    in.readTypedList(warnings, DriveWarningType.CREATOR);
  }

  /**
   * Creator for {@link android.os.Parcelable}.
   * @hide
   */
  public static final Parcelable.Creator<DriveInfo> CREATOR =
      new Parcelable.Creator<DriveInfo>() {
        public DriveInfo createFromParcel(Parcel in) {
          return new DriveInfo(in);
        }

        public DriveInfo[] newArray(int size) {
          return new DriveInfo[size];
        }
      };

  /**
   * Unique identifier for the drive.
   */
  public String driveId;

  /**
   * Moment in time when the drive started.
   */
  public long startTimeMillis;

  /**
   * Moment in time when the drive ended.
   */
  public long endTimeMillis;

  /**
   * Classification of the drive.
   */
  public GallevoDriveType driveType;

  /**
   * User mode for the drive.
   */
  public GallevoUserMode userMode;

  /**
   * Distance covered in a drive in meters.
   */
  public double distanceMeters = 0;

  /**
   * Average speed of the drive.
   */
  public double averageSpeed = -1;

  /**
   * Maximum speed of the drive.
   */
  public double maxSpeed = -1;

  /** Position of the phone in the vehicle */
  public PhonePosition phonePosition = PhonePosition.UNKNOWN;

  /**
   * Optional tracking id of the drive.
   */
  public String trackingId;

  /**
   * Session id of the drive.
   */
  public String sessionId;

  /**
   * Waypoints of the drive.
   */
  public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

  /**
   * Events detected during the drive.
   */
  public ArrayList<GallevoEvent> events = new ArrayList<GallevoEvent>();

  /**
   * Score of the drive.
   */
  public DriveScore score = new DriveScore();

  /**
   * Insurance period of the drive.
   */
  public TripPeriod insurancePeriod;

  /**
   * Drive's score for different events
   */
  public DriveRatings eventRatings = new DriveRatings();

  /**
   * Warnings for the drive.
   */
  public ArrayList<DriveWarningType> warnings = new ArrayList<DriveWarningType>();

  @Override
  /**
   * @hide
   */
  public int describeContents() {
    return 0;
  }

  @Override
  /**
   * Two drives are equal when all their attributes are equal.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Uses getClass rather than instanceof, so a DriveInfo never equals an AnalyzedDriveInfo or
    // EstimatedDriveInfo, even with equal fields.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    DriveInfo driveInfo = (DriveInfo) other;

    if (startTimeMillis != driveInfo.startTimeMillis) {
      return false;
    }
    if (endTimeMillis != driveInfo.endTimeMillis) {
      return false;
    }
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
    // doubleToLongBits hashing in hashCode.
    if (Double.compare(driveInfo.distanceMeters, distanceMeters) != 0) {
      return false;
    }
    if (Double.compare(driveInfo.averageSpeed, averageSpeed) != 0) {
      return false;
    }
    if (Double.compare(driveInfo.maxSpeed, maxSpeed) != 0) {
      return false;
    }
    // driveId must be non-null on this side or this throws NullPointerException; trackingId and
    // sessionId below are null-checked instead.
    if (!driveId.equals(driveInfo.driveId)) {
      return false;
    }
    // Enums are compared by reference, which also handles null on either side.
    if (driveType != driveInfo.driveType) {
      return false;
    }
    if (userMode != driveInfo.userMode) {
      return false;
    }
    if (phonePosition != driveInfo.phonePosition) {
      return false;
    }
    // ArrayList.equals compares element by element in order, so the same waypoints in a different
    // order make the drives unequal.
    if (!waypoints.equals(driveInfo.waypoints))  {
      return false;
    }
    if (trackingId != null ? !trackingId.equals(driveInfo.trackingId) : driveInfo.trackingId != null) {
      return false;
    }
    if (sessionId != null ? !sessionId.equals(driveInfo.sessionId) : driveInfo.sessionId != null) {
      return false;
    }
    if (insurancePeriod != driveInfo.insurancePeriod) {
      return false;
    }
    if (!events.equals(driveInfo.events)) {
      return false;
    }
    // score and eventRatings are dereferenced directly, so they must be non-null on this side.
    if (!score.equals(driveInfo.score)) {
      return false;
    }
    if (!eventRatings.equals(driveInfo.eventRatings)) {
      return false;
    }
    if (!warnings.equals(driveInfo.warnings)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    // Uses the multiply-by-31 scheme over the same fields equals compares, so equal drives hash
    // equally; driveId, driveType and phonePosition must be non-null here.
    result = driveId.hashCode();
    // Folds the 64-bit value into 32 bits by XORing its high half into its low half, e.g.
    // 0x1_00000005 gives 1 ^ 5 = 4.
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    result = 31 * result + (int) (endTimeMillis ^ (endTimeMillis >>> 32));
    result = 31 * result + driveType.hashCode();
    result = 31 * result + (userMode != null ? userMode.hashCode() : 0);
    // Hashing the bit pattern keeps the -1 speed defaults and NaN consistent with Double.compare
    // in equals.
    temp = Double.doubleToLongBits(distanceMeters);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(averageSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(maxSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + phonePosition.hashCode();
    result = 31 * result + waypoints.hashCode();
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    result = 31 * result + events.hashCode();
    result = 31 * result + score.hashCode();
    result = 31 * result + eventRatings.hashCode();
    result = 31 * result + warnings.hashCode();
    return result;
  }

  @Override
  /**
   * @hide
   */
  public String toString() {
    StringBuilder sb = MessageUtil.newStringBuilder("DriveInfo{driveId='");
    // Waypoints and events appear only as counts and the score only as its value field, so score
    // must be non-null here.
    sb.append(driveId)
        .append('\'')
        .append(", startTimeMillis=")
        .append(startTimeMillis)
        .append(", endTimeMillis=")
        .append(endTimeMillis)
        .append(", driveType=")
        .append(driveType)
        .append(", userMode=")
        .append(userMode)
        .append(", distanceMeters=")
        .append(distanceMeters)
        .append(", averageSpeed=")
        .append(averageSpeed)
        .append(", maxSpeed=")
        .append(maxSpeed)
        .append(", waypoints=")
        .append(waypoints.size())
        .append(", trackingId='")
        .append(trackingId)
        .append('\'')
        .append(", sessionId='")
        .append(sessionId)
        .append('\'')
        .append(", events=")
        .append(events.size())
        .append(", insurancePeriod=")
        .append(insurancePeriod)
        .append(", score=")
        .append(score.value)
        .append(", event ratings=")
        .append(eventRatings.toString())
        .append(", warnings=")
        .append(warnings.toString())
        .append('}');

    return sb.toString();
  }

  @Override
  /**
   * @hide
   */
  public void writeToParcel(Parcel dest, int flags) {
    // This write order is the format DriveInfo(Parcel) reads back; keep the two in step.
    dest.writeString(driveId);
    dest.writeLong(startTimeMillis);
    dest.writeLong(endTimeMillis);
    // driveType and phonePosition are written by name without a null check, so both must be set
    // before parcelling.
    dest.writeString(driveType.name());
    // A null user mode is written as a null string, which the reader turns back into null.
    dest.writeString((userMode == null ? null : userMode.name()));
    dest.writeDouble(distanceMeters);
    dest.writeDouble(averageSpeed);
    dest.writeDouble(maxSpeed);
    dest.writeString(phonePosition.name());
    dest.writeString(trackingId);
    dest.writeString(sessionId);
    dest.writeTypedList(waypoints);
    dest.writeTypedList(events);
    // flags are passed through so nested parcelables receive the same write flags.
    dest.writeParcelable(score, flags);
    dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
    dest.writeParcelable(eventRatings, flags);
    dest.writeTypedList(warnings);
  }
}
