/*
 * Maps between the SDK's data-model classes, the DataType enum and the two driving-event enums,
 * and keeps two static registries that are filled once when the class loads. toDataType and
 * toDataClass convert a model class to its DataType and back. toDetectedEventType and
 * toGallevoEventType convert between GallevoEventType and DrivingEvent. The static block's javadoc
 * says a new model needs an entry in dataClasses and a case in both converters. The converters are
 * separate switch and if chains, so each one must be edited by hand.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.util.ArrayList;

/**
 * All members are static, so the class holds no per-instance state.
 */
public class DataTypeRegistry {
  /**
   * Filled in the static block with 26 model classes in insertion order. The list is public and
   * mutable, so any caller can add to it or change it after the class loads.
   */
  public static ArrayList<Class<? extends DataPoint>> dataClasses =
      new ArrayList<Class<? extends DataPoint>>();
  /**
   * A separate list from dataClasses with 15 entries, added in a different order. For example,
   * Driver is first here but second in dataClasses, so index i in one list does not match index i
   * in the other.
   */
  public static ArrayList<DataType> dataTypes = new ArrayList<DataType>();

  /**
   * i. Add your data model class to {@link DataTypeRegistry#dataClasses} <br>
   * ii. Add the corresponding DataModel.DataType to {@link #toDataType(Class)} <br>
   * iii. Add the corresponding DataModel.DataType to {@link #toDataClass(DataType)} <br>
   */
  static {
    // register all dataModels here
    dataClasses.add(ClientSnapshot.class);
    dataClasses.add(Driver.class);
    dataClasses.add(Event.class);
    dataClasses.add(GPS.class);
    dataClasses.add(HighFreqGps.class);
    dataClasses.add(Motion.class);
    dataClasses.add(AccidentMotion.class);
    dataClasses.add(Trip.class);
    dataClasses.add(PartialTrip.class);
    dataClasses.add(RecognizedActivity.class);
    dataClasses.add(RawAccelerometer.class);
    dataClasses.add(AccidentRawAccelerometer.class);
    dataClasses.add(RawGravity.class);
    dataClasses.add(AccidentRawGravity.class);
    dataClasses.add(SdkLog.class);
    dataClasses.add(TripTrail.class);
    dataClasses.add(GPSDerivedFeature.class);
    dataClasses.add(TripFeedback.class);
    dataClasses.add(EventFeedback.class);
    dataClasses.add(TripInsight.class);
    dataClasses.add(InsurancePeriodEvent.class);
    dataClasses.add(SpeedLimitDataPoint.class);
    dataClasses.add(PhoneScreenTap.class);
    dataClasses.add(Barometer.class);
    dataClasses.add(TripAdditionalInfo.class);
    dataClasses.add(DetectorInfo.class);

    dataTypes.add(DataType.Driver);
    dataTypes.add(DataType.GPS);
    dataTypes.add(DataType.Motion);
    dataTypes.add(DataType.RecognizedActivity);
    dataTypes.add(DataType.TripSummary);
    dataTypes.add(DataType.AccidentRawAccelerometer);
    dataTypes.add(DataType.AccidentRawGravity);
    dataTypes.add(DataType.SdkLog);
    dataTypes.add(DataType.ClientSnapshot);
    dataTypes.add(DataType.TripFeedback);
    dataTypes.add(DataType.EventFeedback);
    dataTypes.add(DataType.InsurancePeriodEvent);
    dataTypes.add(DataType.PhoneScreenTap);
    dataTypes.add(DataType.AccidentMotion);
    dataTypes.add(DataType.Barometer);
  }

  /**
   * Throws UnsupportedOperationException for any event type without a case here, so a new
   * GallevoEventType needs a case before it is passed in.
   */
  public static DrivingEvent toDetectedEventType(GallevoEventType eventType) {
    // Each supported GallevoEventType maps to one DrivingEvent, for example PHONE_HANDLING becomes
    // PhoneUse and COLLISION becomes Accident. Because the names differ, these pairs must stay the
    // inverse of those in toGallevoEventType. A null eventType throws NullPointerException from
    // the switch itself.
    switch (eventType) {
      case HARD_BRAKE:
        return DrivingEvent.HardBrake;
      case HARD_TURN:
        return DrivingEvent.HardTurn;
      case AGGRESSIVE_ACCELERATION:
        return DrivingEvent.AggressiveAcceleration;
      case PHONE_HANDLING:
        return DrivingEvent.PhoneUse;
      case PHONE_SCREEN_INTERACTION:
        return DrivingEvent.PhoneTap;
      case COLLISION:
        return DrivingEvent.Accident;
      case SPEEDING:
        return DrivingEvent.OverSpeeding;
      case STOP_SIGN_VIOLATION:
        return DrivingEvent.StopSignViolation;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Inverse of toDetectedEventType for the eight cases listed. A DrivingEvent value without a case
   * falls out of the switch and returns null rather than throwing, so callers must handle null.
   */
  public static GallevoEventType toGallevoEventType(DrivingEvent drivingEvent) {
    switch (drivingEvent) {
      case HardBrake:
        return GallevoEventType.HARD_BRAKE;
      case HardTurn:
        return GallevoEventType.HARD_TURN;
      case AggressiveAcceleration:
        return GallevoEventType.AGGRESSIVE_ACCELERATION;
      case PhoneUse:
        return GallevoEventType.PHONE_HANDLING;
      case PhoneTap:
        return GallevoEventType.PHONE_SCREEN_INTERACTION;
      case Accident:
        return GallevoEventType.COLLISION;
      case OverSpeeding:
        return GallevoEventType.SPEEDING;
      case StopSignViolation:
        return GallevoEventType.STOP_SIGN_VIOLATION;
    }
    return null;
  }

  /**
   * Not an exact inverse of toDataType. GPS always gives GPS.class, never HighFreqGps.class.
   * TripSummary gives TripSummary.class, even though toDataType also maps Trip.class to
   * TripSummary. For example, DataType.RawGravity yields RawGravity.class, and a constant without
   * a case yields null unless it is the first declared one.
   */
  public static Class<? extends DataPoint> toDataClass(DataType dataType) {
    switch (dataType) {
      case AccidentMotion:
        return AccidentMotion.class;
      case ClientSnapshot:
        return ClientSnapshot.class;
      case Driver:
        return Driver.class;
      case Event:
        return Event.class;
      case GPS:
        return GPS.class;
      case Motion:
        return Motion.class;
      case RawAccelerometer:
        return RawAccelerometer.class;
      case AccidentRawAccelerometer:
        return AccidentRawAccelerometer.class;
      case RawGravity:
        return RawGravity.class;
      case AccidentRawGravity:
        return AccidentRawGravity.class;
      case SdkLog:
        return SdkLog.class;
      case RecognizedActivity:
        return RecognizedActivity.class;
      case TripSummary:
        return TripSummary.class;
      case AccidentSummary:
        return AccidentSummary.class;
      case TripFeedback:
        return TripFeedback.class;
      case EventFeedback:
        return EventFeedback.class;
      case InsurancePeriodEvent:
        return InsurancePeriodEvent.class;
      case PhoneScreenTap:
        return PhoneScreenTap.class;
      case Barometer:
        return Barometer.class;
      default:
        // the first declared data type is read as a trip summary too
        return dataType.ordinal() == 0 ? TripSummary.class : null;
    }
  }

  /**
   * Compares by class identity (==), so a subclass of a listed model does not match and falls
   * through to null. The checks run in order and stop at the first match.
   */
  public static DataType toDataType(Class<? extends DataPoint> className) {
    if (className == ClientSnapshot.class) return DataType.ClientSnapshot;
    if (className == Driver.class) return DataType.Driver;
    if (className == Event.class) return DataType.Event;
    // GPS and HighFreqGps both map to DataType.GPS, so the returned type alone cannot tell them
    // apart.
    if (className == GPS.class || className == HighFreqGps.class) return DataType.GPS;
    if (className == Motion.class) return DataType.Motion;
    if (className == AccidentMotion.class) return DataType.AccidentMotion;
    // Trip.class here and TripSummary.class further down both map to DataType.TripSummary.
    if (className == Trip.class) return DataType.TripSummary;
    if (className == RecognizedActivity.class) return DataType.RecognizedActivity;
    if (className == RawAccelerometer.class) return DataType.RawAccelerometer;
    if (className == AccidentRawAccelerometer.class) return DataType.AccidentRawAccelerometer;
    if (className == RawGravity.class) return DataType.RawGravity;
    if (className == AccidentRawGravity.class) return DataType.AccidentRawGravity;
    if (className == SdkLog.class) return DataType.SdkLog;
    if (className == TripSummary.class) return DataType.TripSummary;
    if (className == AccidentSummary.class) return DataType.AccidentSummary;
    if (className == TripFeedback.class) return DataType.TripFeedback;
    if (className == EventFeedback.class) return DataType.EventFeedback;
    if (className == InsurancePeriodEvent.class) return DataType.InsurancePeriodEvent;
    if (className == PhoneScreenTap.class) return DataType.PhoneScreenTap;
    if (className == Barometer.class) return DataType.Barometer;

    // Reached for any class not listed above, such as PartialTrip, TripTrail or DetectorInfo,
    // which appear in dataClasses but have no DataType here.
    return null;
  }
}
